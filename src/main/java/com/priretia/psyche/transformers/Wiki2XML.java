package com.priretia.psyche.transformers;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.util.ContextStack;
import com.priretia.psyche.util.PsycheUtils;
import com.priretia.psyche.wiki.SmartString;
import org.apache.xerces.impl.xpath.regex.Match;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Transforms wiki data into XML using the rules of a psychi rule dictionary.
 */
public class Wiki2XML extends Transformer {

  /**
   * The wiki data stored as a SmartString.
   */
  private SmartString wiki;

  /**
   * The StringBuffer containing the serialized XML output from Psyche's XML reading.
   */
  protected StringBuffer xmlOutput = null;

  /**
   * The context stack that does the analysis part for this transformer.
   */
  protected ContextStack stack;

  /**
   * Creates a Wiki2XML transformer that will use the rules of the specified ruleset to parse
   * wiki data.
   *
   * @param psychiIn
   *          the InputStream to read the psychi data from.
   * @throws PsycheParseException
   *           if the psychi data could not be parsed successfully.
   */
  public Wiki2XML(InputStream psychiIn) throws PsycheParseException {
    super(psychiIn);
  }

  /**
   * Creates a Wiki2XML transformer that will use the rules of the specified psychi file to parse
   * wiki data.
   *
   * @param psychiIn
   *          the path of the psychi file to read the psychi data from.
   * @throws PsycheParseException
   *           if the psychi data could not be parsed successfully.
   */
  public Wiki2XML(String psychiIn) throws FileNotFoundException, PsycheParseException {
    super(psychiIn);
  }

  /**
   * Reads the wiki data from the specified InputStream, parses it and outputs the
   * results.
   *
   * @param wikiIn
   *          the InputStream to read wiki data from.
   * @throws PsycheGeneralException
   *           if for any reason the Transformer was unable to parse the wiki data
   * @throws PsycheParseException
   *           if the parser found invalid wiki data.
   */
  public void parse(InputStream wikiIn)
      throws PsycheGeneralException, PsycheParseException {
    // Read the wiki data ...
    try {
      this.readWiki(wikiIn);
    } catch (IOException e) {
      // Read failures are wrapped, so callers of parse only handle Psyche exceptions.
      throw new PsycheGeneralException("Error reading the Wiki data: "+e.getMessage(), e);
    }
    // Create a DOM and ContextStack
    Document dom = PsycheUtils.createNewDom();
    // The root takes the dictionary's first element name, or "ROOT" when the dictionary has none.
    dom.appendChild(dom.createElement((this.getRulesDictionnary().getFirstElement()==null)?"ROOT":this.getRulesDictionnary().getFirstElement()));
    this.stack = new ContextStack(dom, this.getRulesDictionnary());
    // Parse the content
    this.parseWiki();
  }

  /**
   * This is the main Wiki-parsing loop. Reads the wiki data, finds the corresponding
   * tags and transforms them into XML using the rule dictionary.
   *
   * @throws PsycheGeneralException
   *           if a rule generates an infinite loop.
   */
  protected final void parseWiki() throws PsycheGeneralException {
    // String management variables
    int from = 0; // The cursor for searching which rule to use.
    int before = 0;
    List rulesAtThisPosition = new ArrayList(8);
    // Invariant: every char before from has been passed to the stack, either as text or as a tag.
    MatchedRule nextRule = this.getNextPossibleRule(0);
    while (nextRule != null) {
      int pos = nextRule.position;
      // Check if the cursor is before the rule
      if (pos>=from) {
        // Handle text before
        this.stack.handleText(this.wiki.substring(from, pos));
        // Try to handle the tag
        boolean ruleHandled;
        if (nextRule.isStart)
          ruleHandled = this.stack.handleStart(nextRule.rule);
        else
          ruleHandled = this.stack.handleEnd(nextRule.rule);
        // before keeps the old cursor. A zero-length match leaves from unchanged, which the loop
        // guard below detects.
        before = from;
        from = pos+nextRule.lengthMatched;
        // A tag the stack rejects is written out as plain text, so no input characters are
        // dropped.
        if (!ruleHandled)
          this.stack.handleText(this.wiki.substring(pos, from));
      }
      MatchedRule oldRule = nextRule;
      // Get the next tag occurence.
      nextRule = this.getNextPossibleRule(from);
      // Prevent endless loop
      if (before==from) {
        // The cursor did not move on this pass, so the same position is searched again. Each rule
        // tried here is remembered, and meeting an equal one again (same name, same start or end
        // kind) means the loop would never advance, so it stops with an error.
        if (nextRule != null) {
          if (rulesAtThisPosition.contains(nextRule)) {
            throw new PsycheGeneralException("Rule design issue: rule "+oldRule.rule.getName()+" generates an infinite loop.");
          }
          rulesAtThisPosition.add(oldRule);
        }
      } else {
        // Any cursor movement clears the history, so a rule may match again at a new position.
        rulesAtThisPosition = new ArrayList(8);
      }
    }
    // Flushes the text after the last match. finishParsing runs after this last text and before
    // the DOM is serialised.
    this.stack.handleText(this.wiki.substring(from, this.wiki.length()));
    this.stack.finishParsing();
    // Each parse replaces the previous output.
    this.xmlOutput = new StringBuffer(this.stack.getSerializedDom());
  }

  /**
   * Returns the next rule that can be applied.
   *
   * @param from
   *          the index to search the rule from.
   * @return the next rule that can be applied.
   */
  private MatchedRule getNextPossibleRule(int from) {
    MatchedRule nextRule = null;
    // Rules are compared in this iteration order. The earliest position wins, then the lower
    // priority, then the longer lengthToCompare. On a full tie the rule seen first is kept.
    Iterator rules = this.getRulesDictionnary().getRuleNames();
    while (rules.hasNext()) {
      String ruleName = (String)rules.next();
      // A rule with a max level (-1 means none) is skipped when the stack is deeper than that
      // level, unless a rule of that name is already open in the stack.
      Rule newRule = this.getRulesDictionnary().getRule(ruleName);
      // Test if we can apply this rule under this context.
      //   We first test if the maxLevel has been reached and if the rule is in the stack.
      if (newRule.getMaxLevel() != Rule.DEFAULT_MAX_LEVEL && newRule.getMaxLevel() < (this.stack.size())
          && !this.stack.containsRuleNamed(ruleName)) {
        continue;
      }
      // We got a candidate for the rule to process...
      nextRule = this.compareRules(newRule, from, nextRule);
    }
    // We don't need to process de Rule Start/End, etc.
    return nextRule;
  }

  /**
   * Compares a rule with the previous rule and outputs the one that matters first.
   *
   * @param newRule
   *          the rule to test
   * @param from
   *          the position to start looking from.
   * @param oldRule
   *          the oldRule that we already found.
   * @return the rule that matched the closest from the specified position.
   */
  private MatchedRule compareRules(Rule newRule, int from, MatchedRule oldRule) {
    Match match = new Match();
    // default values
    int positionStart = -1;
    int positionEnd   = -1;
    int startLength = 0;
    int startLengthToCompare = 0;
    int endLength   = 0;
    int endLengthToCompare = 0;
    // test the start tag ...
    if (newRule.hasRule(true) && !this.stack.isCurrentRuleAtomic() && newRule.getStartMatcher().matches(this.wiki.toString(), from, this.wiki.length(), match)) {
      // Only lengthMatched is consumed from the text. lengthToCompare also adds group 2 when the
      // pattern has one: a 3-char match with a 2-char group 2 gives startLength 3 and
      // startLengthToCompare 5.
      positionStart = match.getBeginning(0);
      startLength = match.getCapturedText(0).length();
      startLengthToCompare = startLength;
      if (match.getNumberOfGroups() > 2)
        startLengthToCompare += match.getCapturedText(2).length();
    }
    // test the Start Of Line ...
    if (from == 0) {
      // At the start of the text the first char is the start-of-file marker. It is swapped for the
      // start-of-line marker so that rules anchored at a line start can match the first line. This
      // second match is kept only if it lies strictly earlier than the first.
      this.wiki.replaceCharAt(0, SmartString.SOL);
      if (newRule.hasRule(true) && !this.stack.isCurrentRuleAtomic() && newRule.getStartMatcher().matches(this.wiki.toString(), from, this.wiki.length(), match) && (positionStart==-1 || positionStart > match.getBeginning(0))) {
        positionStart = match.getBeginning(0);
        startLength = match.getCapturedText(0).length();
        startLengthToCompare = startLength;
        if (match.getNumberOfGroups() > 2)
          startLengthToCompare += match.getCapturedText(2).length();
      }
      // The start-of-file marker must be back before the end tag test and before every later
      // search.
      this.wiki.replaceCharAt(0, SmartString.SOF);
    }
    // test the end tag...
    if (newRule.hasRule(false) && newRule.getEndMatcher().matches(this.wiki.toString(), from, this.wiki.length(), match)) {
      positionEnd = match.getBeginning(0);
      endLength = match.getCapturedText(0).length();
      endLengthToCompare = endLength;
      // Unlike the start test, group 2 is only added when group 1 also captured text.
      if (match.getNumberOfGroups() > 2 && match.getCapturedText(1) != null)
        endLengthToCompare += match.getCapturedText(2).length();
    }
    // Choose the "main" position (with the lowest position in the string)
    int validpos = -1;
    if (positionStart == -1) {
      // Only end matched ...
      validpos = positionEnd;
    } else if (positionEnd == -1) {
      // Only start matches ...
      validpos = positionStart;
    } else {
      // Smallest one ...
      validpos = Math.min(positionStart, positionEnd);
    }
    // If no match at all -> return the old rule
    if (validpos == -1)
      return oldRule;
    // the priority is determined within the constructor of MatchedRule (isStart, position and length should be set)
    boolean isStart = (validpos == positionStart);
    // When start and end match at the same position, the start reading is built first and the end
    // reading is tried below.
    MatchedRule candidate = new MatchedRule(newRule, validpos, (isStart)?startLength:endLength, (isStart)?startLengthToCompare:endLengthToCompare, isStart);
    // Now manage the priority ...
    if (candidate.priority == -1)
      return oldRule;
    // If start and end matched at the same position, use the end
    // interpretation when it has a better (lower) priority.
    if (positionEnd == positionStart) {
      MatchedRule endCandidate = new MatchedRule(newRule, validpos, endLength, endLengthToCompare, false);
      // The end reading replaces the start reading only if it is usable and has a strictly lower
      // priority.
      if (endCandidate.priority != -1 && endCandidate.priority < candidate.priority) {
        candidate = endCandidate;
      }
    }
    // The candidate is valid, compare it with the old rule
    if (oldRule == null)      return candidate;
    else if (validpos > oldRule.position)  return oldRule;
    else if (validpos < oldRule.position)  return candidate;
    // Now is the time to compare the priority ...
    // Low priority -> the candidate matters!
    else if (candidate.priority < oldRule.priority) return candidate;
    // if == then it is an arbitrary decision to keep the longest for now (could be the shortest)
    else if (candidate.priority == oldRule.priority && candidate.lengthToCompare > oldRule.lengthToCompare) return candidate;
    // If same priority and same length -> then that's preferable to use the first declared -> return the oldRule.
    else return oldRule;
  }

  // Wiki2XML.MatchedRule ***********************************************************************************************

  /**
   * A simple class that determines which rule matched first in the text and chooses which interpretation
   * of the rule takes priority.
   *
   */
  private class MatchedRule {

    /**
     * The rule that matched
     */
    private Rule rule;
    /**
     * The position where the rule matched
     */
    private int  position;
    /**
     * The length of the rule
     */
    private int  lengthMatched;
    /**
     * The length of the rule that should be compared: length + parent tag length
     */
    private int lengthToCompare;
    /**
     * <code>true</code> if this rule matched a start tag.
     */
    private boolean isStart;
    /**
     * The priority of the rule.
     */
    private double priority = -1;

    /**
     * Creates a new MatchedRule with the values given and sets the priority of
     * the rule.
     *
     * @param rule
     *          the Rule that matched.
     * @param position
     *          the position of the rule in the text.
     * @param lengthMatched
     *          the length of the rule.
     * @param lengthToCompare
     *          the length used to compare rules of the same priority.
     * @param isStart
     *          true if this is a Start tag occurence, false if this an end
     *          occurence.
     */
    public MatchedRule(Rule rule, int position, int lengthMatched, int lengthToCompare, boolean isStart) {
      this.rule = rule;
      this.position = position;
      this.lengthMatched = lengthMatched;
      this.lengthToCompare = lengthToCompare;
      this.isStart = isStart;
      this.setRulePriority();
    }

    /**
     * This method sets a priority for a matched rule based on:
     * <ol>
     * <li>If the rule is an end and is on top of the stack, it sets 1.5
     * <li>If the rule is an end and is somewhere up the stack, it sets the
     * distance of the rule from the top of the stack + 0.5
     * <li>If the rule is a start, has a parent and that parent is on top of the
     * stack, it sets 1
     * <li>If the rule is a start, has a parent and the parent is in the stack, it
     * sets the distance of the parent from the top of the stack + 0.5
     * <li>If the rule is a start and has no parent, it sets Integer.MAX_VALUE
     * <li>else it sets -1
     * </ol>
     */
    private void setRulePriority() {
      // First case, The rule is up the stack
      if (!this.isStart && !stack.isEmpty() && this.rule.equals(stack.peek())) {
        // Lower values win. An end on top of the stack gets 1.5. That loses to a start whose
        // parent is on top (1) but beats any end further down. A start without a parent gets
        // Integer.MAX_VALUE, the weakest usable value, and -1 marks the match as unusable.
        priority = 1.5;
      }
      // Rule is somewhere up in the stack -> we have to take the last thing opened!!!
      else if (!this.isStart && stack.contains(this.rule) && !stack.isCurrentRuleAtomic()) {
        // This is the distance from the top plus 0.5. With a stack of size 4 and the rule at index
        // 1 it gives 4 - 1 + 0.5 = 3.5, so closing a deeper element ranks worse.
        priority = stack.size() - stack.indexOf(this.rule) + 0.5;
      }
      // Rule has a parent + the parent is up the stack
      else if (
          isStart && !stack.isEmpty() &&
          this.rule.getDefaultParent() != null &&
          !stack.isCurrentRuleAtomic() &&
          this.rule.getDefaultParent().length() != 0 &&
          getRulesDictionnary().hasRule(this.rule.getDefaultParent()) &&
          getRulesDictionnary().getRule(this.rule.getDefaultParent()).equals(stack.peek())
          ) {
        // hasRule is checked before getRule, so getRule is only called here for a parent name the
        // dictionary knows.
        priority = 1;
      }
      // Rule has a parent + the parent is up the stack...
      else if (isStart && this.rule.getDefaultParent() != null && !stack.isCurrentRuleAtomic() && this.rule.getDefaultParent().length() != 0 &&
               stack.contains(getRulesDictionnary().getRule(this.rule.getDefaultParent())))
        priority = stack.size() - stack.indexOf((getRulesDictionnary().getRule(this.rule.getDefaultParent())))+0.5;
      // Rule isn't mandatory (and not up in the stack)
      else if (isStart && !stack.isCurrentRuleAtomic() && (this.rule.getDefaultParent() == null || this.rule.getDefaultParent().length() == 0))
        priority = Integer.MAX_VALUE;
      // Don't use this match.
      else priority = -1;
    }

    public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append(this.rule);
      buff.append(" (");
      buff.append((this.isStart)? "start" : "end");
      buff.append(")");
      buff.append("pos: ");
      buff.append(this.position);
      buff.append(", prio: ");
      buff.append(this.priority);
      buff.append(", lenmatched: ");
      buff.append(this.lengthMatched);
      buff.append(", lenCompare: ");
      buff.append(this.lengthToCompare);
      return buff.toString();
    } //toString

    /**
     * Equality ignores position, lengths and priority. The loop guard therefore treats every match
     * of one rule and kind as the same.
     */
    public boolean equals(Object obj) {
      // equal when the rule names match and both are starts or both are ends
      if (!(obj instanceof MatchedRule))
        return false;
      MatchedRule r = (MatchedRule)obj;
      if (!this.rule.getName().equals(r.rule.getName()))
        return false;
      else if (this.isStart == r.isStart)
        return true;
      return false;
    } //equals
  } // End MatchedRule

  // wiki reading, outputting, main entry point *************************************************************************

  /**
   * Reads the wiki data from the specified InputStream, turning each line break
   * (LF, CR or CR LF) into an end of line and a start of line marker.
   *
   * @param wikiIn
   *          the InputStream to read from.
   */
  protected final void readWiki(InputStream wikiIn) throws IOException {
    // create a SmartString to hold the formatted Wiki data.
    this.wiki = new SmartString();
    // add a start of file.
    this.wiki.appendSOF();
    // Read the data and add it to the SmartString.
    char c;
    int read;
    // A CR yields an end-of-line and start-of-line pair and sets this flag. An LF right after it
    // is then dropped, so "a CR LF b" yields a, EOL, SOL, b with a single break.
    boolean previousWasR = false;
    while ((read = wikiIn.read()) != -1) {
      // Each byte becomes one char; no charset decoding is done.
      c = (char) read;
      if (c == '\n') {
        if (previousWasR) {
          previousWasR = false;
          continue;
        } else {
          this.wiki.appendEOL();
          this.wiki.appendSOL();
        }
      } else if (c == '\r') {
        this.wiki.appendEOL();
        this.wiki.appendSOL();
        previousWasR = true;
      } else {
        this.wiki.append(c);
        previousWasR = false;
      }
    }
    // Closes the stream after a full read, including the stream opened by parse(String).
    wikiIn.close();
  }


  // Transformer ********************************************************************************************************

  /**
   * Returns a <code>StringBuffer</code> containing the result of the parsing.
   *
   * @return the parsing result or <code>null</code> if nothing has been parsed yet.
   */
  public StringBuffer getOutput() throws PsycheGeneralException {
    // Stays null until the first parse completes.
    return this.xmlOutput;
  }

  /**
   * Main entry point.
   *
   * @param args
   *          the psychi path and the wiki path; the fixed sample paths are used when absent.
   */
  public static void main(String[] args) {
    // Fixed sample paths are used when an argument is absent.
    String psychi = (args.length > 0) ? args[0] : "c:\\atemp\\psyche\\standard.psychi";
    String wikisample = (args.length > 1) ? args[1] : "c:\\atemp\\psyche\\standard.wiki";
    try {
      Wiki2XML w2x = new Wiki2XML(psychi);
      w2x.parse(wikisample);
      System.out.println (w2x.getOutput());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
