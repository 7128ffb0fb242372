package com.priretia.psyche.util;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.rule.RuleDictionary;
import com.priretia.psyche.wiki.SmartString;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A stack of the contexts to handle the wiki-to-xml parsing.
 */
public class ContextStack extends Stack {

  /** If the text has to be echoed in an html tag. */
  private boolean useHTMLTag = false;

  /** The current text to handle. */
  private String currentText = null;

  /** The current element. */
  private Element currentElement = null;

  /** The dictonary to handle. */
  private RuleDictionary dict;







  /**
   * Creates a new ContextStack from the specified document.
   * @param theDom The DOM document to handle.
   * @param dictionary The dictionary.
   */
  public ContextStack(Document theDom, RuleDictionary dictionary) {
    this.currentElement = theDom.getDocumentElement();
    this.dict = dictionary;
  }






  /**
   * Returns <code>true</code> if the specified rule is within the allowed level limits.
   * @param rule The rule to check.
   * @return <code>true</code> if the specified rule is within the level limits;
   *         <code>false</code> otherwise.
   */
  private boolean isRuleWithinLevelForStart(Rule rule) {
    // The new rule would sit at level size+1, e.g. level 3 on a stack of 2. Only the minimum is
    // checked.
    if (rule.getMinLevel() <= this.size()+1) return true;
    else return false;
  }

  /**
   * Returns <code>true</code> if the specified rule is within the allowed position.
   * @param rule The rule to check.
   * @param elem The element to check.
   * @return <code>true</code> if the specified rule is within the position limits;
   *         <code>false</code> otherwise.
   */
  private boolean isRuleWithinPositionForStart(Rule rule, Node elem) {
    // The new element would be child number nb+1. With 2 element children, a rule with max
    // position 2 is refused; -1 means no maximum.
    int nb = getNbOfChildren(elem);
    if (rule.getMaxPos() != Rule.DEFAULT_MAX_POS && rule.getMaxPos() < nb+1) return false;
    if (rule.getMinPos() > nb+1) return false;
    return true;
  }

  /**
   * Returns <code>true</code> if the specified rule has the specified rule as parent.
   * @param rule The rule to check.
   * @param parent The rule to compare it with.
   * @return <code>true</code> if the rule has this parent; <code>false</code> otherwise.
   */
  private boolean hasRuleThisParent(Rule rule, Rule parent) {
    // The default parent must name a rule present in the dictionary and equal to parent. With no
    // default parent this is false.
    if (rule.getDefaultParent() != null && rule.getDefaultParent().length() != 0
      && dict.hasRule(rule.getDefaultParent())
      && dict.getRule(rule.getDefaultParent()).equals(parent)) return true;
    else return false;
  }

  /**
   * Analyzes the rule and handle the start, that is push it on the stack and create the
   * appropriate element.
   * <p>This methods tries to find the adequate element in the stack in order to properly
   * nest the elements.
   * @param rule The rule to start.
   * @return <code>true</code> if the process succeeded; <code>false</code> otherwise.
   */
  public final boolean handleStart(Rule rule) {
    // if the stack is empty we can push
    if (this.isEmpty()) {
      // An empty stack checks only position, not level or parent.
      if (this.isRuleWithinPositionForStart(rule, this.currentElement)) {
        this.pushNewRule(rule);
        return true;
      } else return false;
    }

    // 1. If the parent rule is the top of the stack push the rule !
    if (this.hasRuleThisParent(rule, (Rule) this.peek()) &&
        this.isRuleWithinLevelForStart(rule) &&
        this.isRuleWithinPositionForStart(rule, this.currentElement)) {
      // Nested as a child of the top rule's element; max level is not checked on this path.
      this.pushNewRule(rule);
      return true;
    }
    // if the rule is equal to the top rule, or the rule has no max level or one equal to
    // the stack size and its parent is the rule under the top one, and the position is allowed,
    // replace the top rule.
    if ((rule.equals(this.peek()) ||
        ((rule.getMaxLevel() == Rule.DEFAULT_MAX_LEVEL || rule.getMaxLevel() == this.size())
              && this.size() > 1 && this.hasRuleThisParent(rule, (Rule) this.get(this.size()-2))))
        && this.isRuleWithinPositionForStart(rule, this.currentElement.getParentNode())) {
      // take it out of the stack
      this.pop();
      // The old top is closed first, so the new element becomes its sibling; this is why position
      // was checked against the current element's parent.
      this.pushNewRule(rule);
      return true;
    }
    // 2. Or if the rule has a max level !
    if (rule.getMaxLevel() != Rule.DEFAULT_MAX_LEVEL && rule.getMaxLevel() <= this.size()) {
      // if the rule is compatible
      if (rule.getDefaultParent() == null || rule.getDefaultParent().length() == 0
          || this.containsRuleNamed(rule.getDefaultParent())
          || rule.getMaxLevel() == this.indexOf(dict.getRule(rule.getDefaultParent()))) {
        // get the corresponding DOM node
        int index = rule.getMaxLevel();
        // get the parent DOM Node
        int start = this.size();
        Node n = this.currentElement.getParentNode();
        // Walks up size - maxLevel steps from the parent, to the element that will hold the new
        // one after the pops below. With element rules only, size 3 and maxLevel 2 take one step,
        // to depth 1, matching the pops down to size 1.
        while (start-- != index && n != null) {
          n = n.getParentNode();
        }
        // Position is checked before any pop, so a refused start leaves the stack and the DOM
        // untouched.
        if (!this.isRuleWithinPositionForStart(rule, n)) return false;
        // pop the rules
        while (this.size()+1 != index) {
          // Pops down to size maxLevel - 1 so the new rule lands at level maxLevel. maxLevel must
          // be at least 1, or the size never reaches that target.
          this.pop();
        }
        // push the new rule
        this.pushNewRule(rule);
        return true;
      } else return false;
    }
    // 3. If the rule can be started and has no parent push it in the stack
    else if (this.isRuleWithinLevelForStart(rule) &&
             (rule.getDefaultParent() == null ||
             rule.getDefaultParent().length() == 0)) {
      // Parentless rules nest under the top at any depth, provided the minimum level is met.
      this.pushNewRule(rule);
      return true;
    // 4. else return false
    } else return false;
  }

  /**
   * Returns the number of children for this element. This method counts only the ELEMENT_NODE
   * type nodes.
   * @param elem The element.
   * @return The number of children.
   */
  private static int getNbOfChildren(Node elem) {
    int nb = 0;
    for (int i=0; i<elem.getChildNodes().getLength(); i++) {
      if (elem.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) nb++;
    }
    return nb;
  }

  /**
   * Returns true if the stack contains the specified rule.
   * @param ruleName The name of the rule.
   * @return <code>true</code> if the rule is found; <code>false</code> otherwise.
   */
  public final boolean containsRuleNamed(String ruleName) {
    if (ruleName == null) return false;
    for (int i=0; i<this.size(); i++) {
      if (((Rule)this.get(i)).getName().equals(ruleName)) return true;
    }
    return false;
  }

  /**
   * Pushes the new rule into the stack, eventually pushes the related DOM element into the
   * DOM tree.
   * @param rule The rule to add.
   */
  private void pushNewRule(Rule rule) {
    // Pending text is flushed into the outer element before the child is created, keeping DOM
    // order equal to wiki order. Before an attribute rule it stays in the element.
    checkText();
    if (!rule.isAttribute()) {
      Element elem = this.currentElement.getOwnerDocument().createElement(useHTMLTag?rule.getHtml():rule.getTag());
      this.currentElement.appendChild(elem);
      this.currentElement = elem;
      this.push(rule);
    } else {
      // Attribute rules create no element and leave currentElement in place, so text gathered
      // under them becomes an attribute value in checkText.
      this.push(rule);
    }
  }

  /**
   * Analyzes the rule and handle the end, that is pull it out of the stack and add the text
   * to the corresponding DOM element.
   * <p>If the rule exists in the stack more than once, the first occurence is taken into
   * account and every rule above it is closed.
   * @param rule The rule to remove.
   * @return <code>true</code> if the rule was found; <code>false</code> otherwise.
   */
  public final boolean handleEnd(Rule rule) {
    // if the stack is empty leave.
    if (this.isEmpty()) return false;
    // the current rule is the same that the one to end
    if (this.peek().equals(rule)) {
      this.pop();
      return true;
    // get the index of the first occurence of that rule
    } else {
      // indexOf finds the earliest pushed occurrence. Popping until size equals it closes that
      // rule and everything above, so ending a on [a, b, c] empties the stack.
      int index = this.indexOf(rule);
      // rule not found
      if (index == -1) return false;
      // pop the rules
      while (this.size() != index) {
        this.pop();
      }
      return true;
    }
  }

  /**
   * If the <code>currentText</code> is not <code>null</code>, adds it as a text node to the
   * DOM tree; then sets <code>currentText</code> to <code>null</code>.
   */
  private void checkText() {
    if (currentText != null) {
      if (this.empty()) {
        // With no open rule, text goes straight under the document element.
        this.currentElement.getOwnerDocument().getDocumentElement().appendChild(
          this.currentElement.getOwnerDocument().createTextNode(this.currentText));
      } else {
        boolean attribute = ((Rule)this.peek()).isAttribute();
        if (!attribute) {
          if (this.currentElement.hasChildNodes()
            && this.currentElement.getLastChild().getNodeType() == Node.TEXT_NODE) {
            // Text next to existing text is merged into one node rather than added as a sibling.
            Text child = (Text) this.currentElement.getLastChild();
            child.setData(child.getData() + this.currentText);
          } else {
            this.currentElement.appendChild(this.currentElement.getOwnerDocument().createTextNode(this.currentText));
          }
        } else {
          // The text is set on the current element under the rule's tag, replacing any earlier
          // value.
          this.currentElement.setAttribute(((Rule)this.peek()).getTag(), this.currentText);
        }
      }
    }
    currentText = null;
  }

  /**
   * Parses the text passed as parameter and add it to the current text, which is to be used to
   * create a text node once the method <code>checkText()</code> is called.
   * @param text The text to parse.
   */
  public final void handleText(String text) {
    String toAdd = this.parseText(text);
    if (toAdd == null) return;
    // Text accumulates across calls until the next push or pop flushes it.
    if (this.currentText == null) {
      this.currentText = toAdd;
    } else {
      this.currentText += toAdd;
    }
  }

  /**
   * Parses the text.
   * <ul>
   *   <li>Eventually removes the leading &lt;sof&gt; character.</li>
   *   <li>Replaces the sequences End-Of-Line/Start-Of-Line by a line feed.</li>
   *   <li>Removes the exotic characters &lt;eol&gt; and &lt;sol&gt;.</li>
   * </ul>
   * @param text The text to parse.
   * @return The parsed text.
   */
  private String parseText(String text) {
    if (text == null || text.length() == 0) return null;
    // Only one leading SOF is removed.
    if (text.startsWith(""+SmartString.SOF)) {
      text = text.substring(1);
    }
    // An EOL immediately followed by SOL becomes one line feed. Lone markers left afterwards are
    // removed, so "x<eol>y" gives "xy".
    text =  text.replaceAll(new String(new char[]{SmartString.EOL, SmartString.SOL}), "\n");
    int index = -1;
    // now remove the remaining <eol> and <sol> characters
    while ((index = text.indexOf(SmartString.EOL)) != -1) {
      text = text.substring(0, index) + text.substring(index+1);
    }
    while ((index = text.indexOf(SmartString.SOL)) != -1) {
      text = text.substring(0, index) + text.substring(index+1);
    }
    return text;
  }

  /**
   * Pops the last element in the stack.
   * Also moves in the DOM tree.
   */
  public final synchronized Object pop() {
    // Text is flushed before moving up, so it lands in the element being closed or in its
    // attribute.
    checkText();
    if (!this.isEmpty() && !((Rule)this.peek()).isAttribute()
      && this.currentElement.getParentNode() != null
      && this.currentElement.getParentNode() instanceof Element) {
      Element dad = (Element)this.currentElement.getParentNode();
      // A never-empty rule's element is detached if it still has no children after the flush.
      if (((Rule) this.peek()).isNeverEmpty() && (!this.currentElement.hasChildNodes())) {
        dad.removeChild(this.currentElement);
      }
      // if the text is to be output as html
      if (this.useHTMLTag) {
        // html specific action go here
        if (!this.currentElement.hasAttribute("class")) {
          this.currentElement.setAttribute("class", ((Rule)this.peek()).getTag());
        }
        // a href without any content ?
        if ("a".equals(this.currentElement.getTagName()) && !this.hasContent(this.currentElement) &&
            this.currentElement.hasAttribute("href")) {
          this.currentElement.appendChild(
            this.currentElement.getOwnerDocument().createTextNode(
              this.currentElement.getAttribute("href")));

        }
      }

      // currentElement moves up only for element rules and never past the document element, whose
      // parent is not an Element.
      this.currentElement = dad;
    }
    // An empty stack yields null rather than the EmptyStackException of Stack.
    if (this.isEmpty()) return null;
    return super.pop();
  }

  /**
   * Returns <code>true</code> if the element has text content.
   * @param elem The element.
   * @return <code>true</code> if the element has text content; <code>false</code> otherwise.
   */
  private boolean hasContent(Element elem) {
    // Only direct text children with non-whitespace count; text inside child elements does not.
    for (int i = 0; i < elem.getChildNodes().getLength(); i++) {
      if (elem.getChildNodes().item(i).getNodeType() == Node.TEXT_NODE) {
        String text = ((Text) elem.getChildNodes().item(i)).getData();
        if (text != null && text.trim().length() != 0) return true;
      }
    }
    return false;
  }

  /**
   * Close the remaining rules once the wiki file has been parsed.
   */
  public final void finishParsing() {
    checkText();
    // Each pop flushes text and climbs the DOM, closing every open rule in order.
    while (this.size() != 0) {
      this.pop();
    }
  }

  /**
   * Returns the generated DOM tree as a serialized XML string. The DOM tree returned might not
   * be valid XML, it depends if the wiki is itself valid !
   * @return the generated DOM tree as a serialized XML string.
   * @throws PsycheGeneralException Should there be an I/O exception.
   */
  public final String getSerializedDom() throws PsycheGeneralException {
    StringWriter sw = new StringWriter();
    Document dom = this.currentElement.getOwnerDocument();
    // Create a serializer
    XMLSerializer ser = new XMLSerializer(sw, new OutputFormat((String) null,"UTF-8",false));
    try {
      // serialize the document
      ser.serialize(dom.getDocumentElement());
    } catch (IOException e) {
      throw new PsycheGeneralException("Error while serializing the DOM: "+e.getMessage(), e);
    }
    return sw.toString();
  }

  /**
   * Returns <code>true</code> if the current rule is atomic.
   * @return <code>true</code> if the current rule is atomic; <code>false</code> otherwise.
   */
  public final boolean isCurrentRuleAtomic() {
    if (!this.isEmpty() && ((Rule)this.peek()).isAtomic()) return true;
    else return false;
  }

  /**
   * If set, the elements are created with the html name of the rules instead of their tag.
   * @param _useHTMLTag Whether the text between tags should be output as html as well.
   */
  public final void setUseHTMLTag(boolean _useHTMLTag) {
    this.useHTMLTag = _useHTMLTag;
  }
}
