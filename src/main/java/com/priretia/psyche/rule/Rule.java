package com.priretia.psyche.rule;

import org.apache.xerces.impl.xpath.regex.RegularExpression;

/**
 * Determines the rules that are used.
 *
 */
public class Rule {

	/**
	 * The maximum level possible, here means no maximum. 
	 */
	public static final int DEFAULT_MAX_LEVEL = -1;

	/**
	 * The maximum position possible, here means no maximum 
	 */
	public static final int DEFAULT_MAX_POS = -1;

	/**
	 * The minimum level by default.
	 */
	public static final int DEFAULT_MIN_LEVEL = 1;

	/**
	 * The minimum position possible by default
	 */
	public static final int DEFAULT_MIN_POS = 1;

	// Fields related to the hierarchy ------------------------------------------------------------

	/**
	 * The name of the default parent rule tied to this rule. Null if there is no default
	 * parent.
	 */
	private String defaultParent;

	/** The maximum level at which the rule will work. */
	private int maxLevel;

	/** The minimum level at which the rule should work. */
	private int minLevel;

	/** The maximum position among the siblings. */
	private int maxPos;

	/** The minimum position among the siblings. */
	private int minPos;

	// Fields related to the parse ----------------------------------------------------------------

	/** The compiled matcher for the end information. */
	private RegularExpression endMatcher;

	/** The compiled matcher for the start information. */
	private RegularExpression startMatcher;

	/** The rule string used to consume.*/
	private String startConsume;

	/** The rule string used to consume.*/
	private String endConsume;

	/** The String to determine whether the start should be processed. */
	private String startLookAhead;

	/** The String to determine whether the end should be processed. */
	private String endLookAhead;

	// Miscellaneous fields -----------------------------------------------------------------------

	/** Whether this element should be output as an attribute */
	private boolean attribute = false;

	/** Whether the content of this rule can be treated atomically. */
	private boolean atomic = false;

	/** Whether the content of this tag is never empty. */
	private boolean neverEmpty = false;

	/** Name of the rule. */
	private String name;

	/** The html tag that the rule is tied to. */
	private String html;

	/** The tag in the psy file that the rule refers to. */
	private String tag;

	/** The rank of this attribute rule among the attribute rules added before it. */
	private int attributeRanking = 0;


// Constructors -------------------------------------------------------------------------------

	/**
	 * Instantiates the Rule.
	 *
	 * @param _name The name of the rule.
	 */
	public Rule(String _name) {
		// Everything else keeps its Java default until set: 0 for levels and positions, null for
		// strings and matchers, false for flags.
		this.name = _name;
	}

	// Overriding methods -------------------------------------------------------------------------

	/**
	 * Returns the name of the rule.
	 *
	 * @return the name of the rule.
	 */
	public final String toString() {
		// Returns null if the rule was created with a null name.
		return getName();
	}

	// Accessors ----------------------------------------------------------------------------------

	/**
	 * Returns whether this rule is output as an attribute.
	 * 
	 * @return whether this rule is output as an attribute.
	 */
	public final boolean isAttribute() {
		return attribute;
	}

	/**
	 * Sets whether this rule is output as an attribute.
	 * 
	 * @param _attribute
	 */
	public final void setAttribute(boolean _attribute) {
		this.attribute = _attribute;
	}

	/**
	 * Returns the default parent for this rule.
	 *
	 * @return the default parent tied to this rule.
	 */
	public final String getDefaultParent() {
		return this.defaultParent;
	}

	/**
	 * Sets the default parent for this rule.
	 *
	 * @param _defaultParent, the default parent for this rule.
	 */
	public final void setDefaultParent(String _defaultParent) {
		this.defaultParent = _defaultParent;
	}

	/**
	 * Returns the mask used to consume the end.
	 *
	 * @return the mask used to consume the end.
	 */
	public final String getEndConsume() {
		return endConsume;
	}

	/**
	 * Returns the mask used to determine whether the end tag needs to be processed.
	 *
	 * @return the mask used to determine whether the end tag needs to be processed.
	 */
	public final String getEndLookAhead() {
		return this.endLookAhead;
	}

	/**
	 * Sets the mask used to consume the end tag (and compiles the regEx).
	 *
	 * @param _endConsume The mask used to consume the end tag (and output it).
	 */
	public final void setEndConsume(String _endConsume) {
		this.endConsume = _endConsume;
		// Uses the current endLookAhead as well, so setting the consume and look-ahead strings in
		// either order gives the same matcher.
		this.computeMatcher(false);
	}

	/**
	 * Returns the compiled end matcher.
	 *
	 * @return the compiled end matcher.
	 */
	public final RegularExpression getEndMatcher() {
		return this.endMatcher;
	}

	/**
	 * Sets the compiled end matcher.
	 * 
	 * <p>Usually used internally by {@link #setEndConsume(String)} or {@link #setEndLookAhead(String)};
	 *
	 * @param _endMatcher
	 */
	public final void setEndMatcher(RegularExpression _endMatcher) {
		// Replaced by the next call to setEndConsume or setEndLookAhead.
		this.endMatcher = _endMatcher;
	}

	/**
	 * Returns the maximum level that this rule handles.
	 *
	 * @return the maximum level that this rule handles.
	 */
	public final int getMaxLevel() {
		return this.maxLevel;
	}

	/**
	 * Sets the maximum level this rule can handle.
	 *
	 * @param _maxLevel, the maximum level for the rule.
	 */
	public final void setMaxLevel(int _maxLevel) {
		this.maxLevel = _maxLevel;
	}

	/**
	 * Returns the maximum position (in the level) that this rule handles.
	 *
	 * @return the maximum position (in the level) that this rule handles.
	 */
	public final int getMaxPos() {
		return this.maxPos;
	}

	/**
	 * Sets the maximum position (in the level) that this rule handles.
	 *
	 * @param _maxPos, the maximum position for the rule.
	 */
	public final void setMaxPos(int _maxPos) {
		this.maxPos = _maxPos;
	}

	/**
	 * Returns the minimum level this rule handles.
	 *
	 * @return the minimum level this rule handles.
	 */
	public final int getMinLevel() {
		return this.minLevel;
	}

	/**
	 * Sets the min level this rule can handle.
	 *
	 * @param _minLevel, the min level for the rule.
	 */
	public final void setMinLevel(int _minLevel) {
		this.minLevel = _minLevel;
	}

	/**
	 * Returns the minimum position (among siblings) this rule handles.
	 *
	 * @return the minimum position (among siblings) this rule handles.
	 */
	public final int getMinPos() {
		return this.minPos;
	}

	/**
	 * Sets the minimum position (among siblings) this rule handles.
	 *
	 * @param _minPos, the min position for the rule.
	 */
	public final void setMinPos(int _minPos) {
		this.minPos = _minPos;
	}

	/**
	 * Returns the name of the rule.
	 *
	 * @return the name of the rule.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Sets the name of the rule.
	 *
	 * @param _name, the name of the rule.
	 */
	public final void setName(String _name) {
		this.name = _name;
	}

	/**
	 * Returns the mask used to consume the start.
	 *
	 * @return the mask used to consume the start.
	 */
	public final String getStartConsume() {
		return this.startConsume;
	}

	/**
	 * Sets the mask used to consume the start tag (and compiles the regEx).
	 *
	 * @param _startConsume, the mask used to consume (and output) the start.
	 */
	public final void setStartConsume(String _startConsume) {
		this.startConsume = _startConsume;
		this.computeMatcher(true);
	}

	/**
	 * Computes the start or end regExp for this rule.
	 *
	 * @param start whether to compute the start (<code>true</code>) or the end matcher.
	 */
	private void computeMatcher(boolean start) {
		if(start) {
			// Both parts are escaped, so they match as literal text. For example, consume "<b>"
			// with look-ahead "x." gives "(<b>)(?=(x\.))". Group 1 is the consumed text; the
			// look-ahead is tested but not consumed. A null or empty consume string gives "()",
			// which matches the empty string.
			this.startMatcher = new RegularExpression("(" + Rule.delimitForRegExp(this.startConsume) + ")" + ((this.startLookAhead != null)&&(this.startLookAhead.length() != 0) ? "(?=(" + Rule.delimitForRegExp(this.startLookAhead) + "))" : ""));
		} else {
			this.endMatcher = new RegularExpression("(" + Rule.delimitForRegExp(this.endConsume) + ")" + ((this.endLookAhead != null)&&(this.endLookAhead.length() != 0) ? "(?=(" + Rule.delimitForRegExp(this.endLookAhead) + "))" : ""));	
		}

	}

	/**
	 * Returns the mask used to determine whether the start tag needs to be processed.
	 *
	 * @return the mask used to determine whether the start tag needs to be processed.
	 */
	public final String getStartLookAhead() {
		return this.startLookAhead;
	}

	/**
	 * Sets the mask used to determine whether the start tag needs to be processed.
	 *
	 * @param _startLookAhead, the mask used to determine whether the start tag needs to be processed.
	 */
	public final void setStartLookAhead(String _startLookAhead) {
		this.startLookAhead = _startLookAhead;
		// Compiles even while startConsume is still null; the consume part is then the empty group
		// "()".
		this.computeMatcher(true);
	}

	/**
	 * Sets the mask used to determine whether the end tag needs to be processed.
	 *
	 * @param _endLookAhead, the mask used to determine whether the end tag needs to be processed.
	 */
	public final void setEndLookAhead(String _endLookAhead) {
		this.endLookAhead = _endLookAhead;
		this.computeMatcher(false);
	}

	/**
	 * Returns the compiled start matcher.
	 *
	 * @return the compiled start matcher.
	 */
	public final RegularExpression getStartMatcher() {
		return this.startMatcher;
	}

	/**
	 * Indicates whether there's a rule for the start or the end element.
	 * 
	 * @param start whether to use start (<code>true</code>) or end.
	 * 
	 * @return whether there's a rule.
	 */
	public boolean hasRule(boolean start) {
		// For the chosen side, true if either the consume string or the look-ahead string is
		// non-empty. Null and "" count the same.
		return (start?((getStartConsume() != null)&&(getStartConsume().length() != 0)) || ((getStartLookAhead() != null)&&(getStartLookAhead().length() != 0)):((getEndConsume() != null)&&(getEndConsume().length() != 0)) || ((getEndLookAhead() != null)&&(getEndLookAhead().length() != 0)));
	}

	/**
	 * Sets the compiled start matcher.
	 *
	 * @param _startMatcher
	 */
	public final void setStartMatcher(RegularExpression _startMatcher) {
		this.startMatcher = _startMatcher;
	}

	/**
	 * Returns the html tag that the rule is tied to.
	 *
	 * @return The html tag that the rule is tied to.
	 */
	public final String getHtml() {
		return this.html;
	}

	/**
	 * Sets the html tag that the rule is tied to.
	 *
	 * @param _html
	 */
	public final void setHtml(String _html) {
		this.html = _html;
	}

	// Static methods -----------------------------------------------------------------------------

	/**
	 * Escapes the regular expression metacharacters of the string (empty string for null or empty input).
	 */
	private static String delimitForRegExp(String in) {
		if((in == null)||(in.length() == 0)) return "";
		// The backslash must be escaped first. Otherwise the backslashes added by the later steps
		// would be doubled again. For example, "a.b*" becomes "a\.b\*".
		String out = Rule.replaceAllOccurrences(in, "\\", "\\\\");
		out = Rule.replaceAllOccurrences(out, ".", "\\.");
		out = Rule.replaceAllOccurrences(out, "*", "\\*");
		out = Rule.replaceAllOccurrences(out, "+", "\\+");
		out = Rule.replaceAllOccurrences(out, "{", "\\{");
		out = Rule.replaceAllOccurrences(out, "[", "\\[");
		out = Rule.replaceAllOccurrences(out, "]", "\\]");
		out = Rule.replaceAllOccurrences(out, "}", "\\}");
		out = Rule.replaceAllOccurrences(out, "?", "\\?");
		out = Rule.replaceAllOccurrences(out, "(", "\\(");
		out = Rule.replaceAllOccurrences(out, ")", "\\)");
		out = Rule.replaceAllOccurrences(out, "|", "\\|");
		out = Rule.replaceAllOccurrences(out, "^", "\\^");
		out = Rule.replaceAllOccurrences(out, "$", "\\$");
		return out;
	}

	/**
	 * Replaces every occurrence of the pattern in the string.
	 *
	 * @param in
	 * @param pattern
	 * @param replacement
	 * @return the string with the replacements, or an empty string for null or empty input.
	 */
	private static String replaceAllOccurrences(String in, String pattern, String replacement) {
		if((in == null)||(in.length() == 0)) return "";
		// The search resumes just after the inserted text. For example, replacing "." with "\." in
		// "a..b": the first match at 1 gives "a\..b", index becomes 2, the search restarts at 3
		// and finds the second dot, giving "a\.\.b". Skipping the insert this way relies on the
		// replacement being at most one character longer than the pattern.
		int index = -1;
		do {
			index = in.indexOf(pattern, index+1);
			if(index == -1) {
				return in;
			} else {
				in = in.substring(0, index) + replacement + in.substring(index+pattern.length());
				index += pattern.length();
			}
		} while(true);
	}

	/**
	 * Returns the tag in the psy file this rule is tied to.
	 *
	 * @return the tag in the psy file this rule is tied to.
	 */
	public final String getTag() {
		return tag;
	}

	/**
	 * Sets the tag in the psy file this rule is tied to.
	 *
	 * <p>If the tag starts with <code>@</code> {@link #setAttribute(boolean)}.
	 * 
	 * @param _tag The tag in the psy file this rule is tied to.
	 */
	public final void setTag(String _tag) {
		// The tag must be non-null. A leading "@" is stripped and marks the rule as an attribute.
		// A tag without "@" leaves the attribute flag unchanged rather than resetting it.
		if(_tag.startsWith("@")) {
			_tag = _tag.substring(1);
			this.attribute = true;
		}
		this.tag = _tag;
	}

	/**
	 * Whether the content of this element can be handled in an atomic fashion.
	 *
	 * @return whether the content of this element can be handled in an atomic fashion.
	 */
	public final boolean isAtomic() {
		return atomic;
	}

	/**
	 * Sets whether the content of the rule can be handled as an atomic unit.
	 * 
	 * @param _atomic Set to true or false.
	 */
	public final void setAtomic(boolean _atomic) {
		this.atomic = _atomic;
	}

	/**
	 * Whether the content of this element will not be empty.
	 *
	 * @return Whether the content of this element will not be empty.
	 */
	public final boolean isNeverEmpty() {
		return neverEmpty;
	}

	/**
	 * Sets whether the content of this rule will not be empty.
	 *
	 * @param _neverEmpty Set to true or false.
	 */
	public final void setNeverEmpty(boolean _neverEmpty) {
		this.neverEmpty = _neverEmpty;
	}

	/**
	 * Returns the attribute ranking of the rule (helps establish a partial order).
	 *
	 * @return the attribute ranking of the rule (helps establish a partial order).
	 */
	public final int getAttributeRanking() {
		return attributeRanking;
	}

	/**
	 * Sets the attribute ranking of the rule (used to establish a partial order).
	 *
	 * @param _attributeRanking the int used for ranking.
	 */
	public final void setAttributeRanking(int _attributeRanking) {
		// Set by RuleDictionary.addRule when an attribute rule is added.
		this.attributeRanking = _attributeRanking;
	}

}
