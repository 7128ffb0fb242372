package com.priretia.psyche.rule;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Stores the rules that can be used for parsing.
 *
 */
public class RuleDictionary {

	/** 
	 * Value set by convention if there's no breakpoint 
	 */
	public static final int NO_BREAKPOINT = -1;

	/**
	 * The first element to be matched (this element can be safely omitted in the input)
	 */
	private String firstElement = null;

	/**
	 * The full path of the css stylesheet (null if none).
	 */
	private String cssStylesheet = null;

	/**
	 * The namespace of the psych.
	 */
	private String namespace = null;


	/**
	 * Stays 0 until set. PsychiLoader sets it on every psychi element, using NO_BREAKPOINT when
	 * the value is missing or not an integer.
	 */
	private int breakpoint;

	/**
	 * Stores the rules.
	 */
	private Map rules;

	/**
	 * Adds a rule to the dictionary.
	 *
	 * @param rule The rule to add to the dictionary.
	 */
	public final void addRule(Rule rule) {
		// Hashtable rejects null keys, so every rule name must be non-null.
		if(this.rules == null) this.rules = new Hashtable();
		// A rule whose name is already present is ignored, so the first one added wins.
		if(!this.rules.containsKey(rule.getName())) {
			if(rule.isAttribute()) {
				int order = 0;
				// Counts the attribute rules added earlier with the same default parent (or none),
				// so the attribute rules of one parent rank 0, 1, ... in the order they are added.
				// Iteration order does not matter because only a count is taken.
				Iterator iter = this.rules.keySet().iterator();
				while((rule != null)&&(iter.hasNext())) {
					Rule found = this.getRule((String)iter.next());
					if((found.isAttribute())&&(Objects.equals(found.getDefaultParent(), rule.getDefaultParent()))) {
						order++;
					}
				}
				rule.setAttributeRanking(order);
			}
			this.rules.put(rule.getName(), rule);
		}
	}

	/**
	 * Returns whether there's a rule for this entry.
	 *
	 * @param ruleName the name of the rule.
	 * @return whether there's a rule for this entry.
	 */
	public final boolean hasRule(String ruleName) {
		// Also false before any rule has been added.
		if((this.rules != null)&&(this.rules.containsKey(ruleName))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the attribute rule matching the specified attribute name and tag. It takes in account
	 * the default parent of the rule if there is any.<br />
	 * If the element parameter is null, the first element is used.
	 *
	 * @param attribute the attribute found.
	 * @param element The current tag in the psy.
	 * @return the attribute rule associated with the specified tag, or null if none matches.
	 */
	public final Rule getAttributeRule(String attribute, String element) {
		if(element == null) {
			// A null element falls back to firstElement, which may itself be null.
			element = this.firstElement;
		}
		if(this.rules == null) return null;
		Iterator iter = this.rules.keySet().iterator();
		Rule found;
		while(iter.hasNext()) {
			found = this.getRule((String)iter.next());
			// Matches the tag with or without a leading "@". A rule with no default parent matches
			// under any element. Hashtable order is unspecified, so when several rules match,
			// which one is returned is not the insertion order.
			if((found.isAttribute())&&((found.getTag().equals(attribute))||(found.getTag().equals('@' + attribute)))&&((found.getDefaultParent() == null)||(found.getDefaultParent().length() == 0)||((this.hasRule(found.getDefaultParent()))&&(this.getRule(found.getDefaultParent()).getTag().equals(element))))) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the specified rule targetted by the name.
	 *
	 * @param ruleName The name of the rule to get.
	 * @return the specified rule targetted by the name.
	 */
	public final Rule getRule(String ruleName) {
		// Null both for an unknown name and before any rule has been added.
		if(this.rules == null) return null;
		return (Rule)this.rules.get(ruleName);
	}

	/**
	 * Returns the namespace.
	 *
	 * @return the namespace.
	 */
	public final String getNamespace() {
		return this.namespace;
	}

	/**
	 * Sets the namespace.
	 *
	 * @param _namespace the namespace.
	 */
	public final void setNamespace(String _namespace) {
		this.namespace = _namespace;
	}

	/**
	 * Returns the breakpoint of the dictionary.
	 *
	 * @return the breakpoint, or {@link #NO_BREAKPOINT}.
	 */
	public final int getBreakpoint() {
		return this.breakpoint;
	}
	
	/**
	 * Sets the breakpoint of the dictionary.
	 * @param _breakpoint
	 */
	public final void setBreakpoint(int _breakpoint) {
		this.breakpoint = _breakpoint;
	}

	/**
	 * Returns an iterator on all of the rule names defined for this psy.
	 *
	 * @return an iterator on all of the rule names defined for this psy.
	 */
	public final Iterator getRuleNames() {
		return this.rules.keySet().iterator();
	}

	/**
	 * Returns the first tag. In Psychi, the first element does not need to be handled.
	 * 
	 * @return the first element.
	 */
	public final String getFirstElement() {
		return firstElement;
	}

	/**
	 * @param _firstElement
	 */
	public final void setFirstElement(String _firstElement) {
		this.firstElement = _firstElement;
	}

	/**
	 * Returns the name of the Css Stylesheet that can be used for this document.
	 * 
	 * @return the name of the Css Stylesheet that can be used for this document.
	 */
	public final String getCssStylesheet() {
		return this.cssStylesheet;
	}

	/**
	 * @param _cssStylesheet
	 */
	public final void setCssStylesheet(String _cssStylesheet) {
		this.cssStylesheet = _cssStylesheet;
	}

}
