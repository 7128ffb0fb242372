package com.priretia.psyche.transformers;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.rule.RuleDictionary;
import com.priretia.psyche.util.PsycheUtils;
import com.priretia.psyche.wiki.SmartString;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An XML to Wiki transformer.
 */
public class XML2Wiki extends Transformer {

  /** The line separator as char. */
  private static final char NEW_LINE = System.getProperty("line.separator").charAt(0);

  /** The current output. */
  private SmartString wiki;






  /**
   * Creates a new XML to Wiki transformer.
   * @param psychiIn The input stream of the configuration file.
   * @throws PsycheParseException
   */
  public XML2Wiki(InputStream psychiIn) throws PsycheParseException {
    super(psychiIn);
  }

  /**
   * Creates a new XML to Wiki transformer.
   * @param psychiIn The path to the configuration file.
   * @throws FileNotFoundException
   * @throws PsycheParseException
   */
  public XML2Wiki(String psychiIn) throws FileNotFoundException, PsycheParseException {
    super(psychiIn);
  }






  /**
   *  Performs the actual parsing of the input stream into a dom document, and then parses the
   *  DOM.
   *  <p>This methods creates a DOM and then calls <code>parse(Document)</code>.
   *  @param xmlData the input stream from the xml data
   *  @throws PsycheGeneralException
   *  @throws PsycheParseException
   */
  public final void parse(InputStream xmlData) throws PsycheGeneralException, PsycheParseException {
    parse(PsycheUtils.loadAsDom(xmlData));
  }

  /**
   * Parses the DOM tree.
   * @param xmlDom The DOM document to parse.
   * @throws PsycheGeneralException
   */
  public final void parse(Document xmlDom) throws PsycheGeneralException {
    if (xmlDom == null) throw new PsycheGeneralException("DOM cannot be null");
    // A fresh buffer per call lets the transformer be reused.
    wiki = new SmartString();
    // Only the document element is walked; comments or processing instructions outside it produce
    // nothing.
    this.parseNode(xmlDom.getDocumentElement());
    this.finalizeParsing();
  }

  /**
   * Parses a node.
   * @param toParse The node to parse.
   * @throws PsycheGeneralException
   */
  private void parseNode(Node toParse) throws PsycheGeneralException {
    // Other node types, such as entity references, are skipped along with their content. A CDATA
    // section is text.
    switch(toParse.getNodeType()) {
      case Node.ELEMENT_NODE   :
        this.parseElement((Element)toParse);
        break;
      case Node.TEXT_NODE      :
      case Node.CDATA_SECTION_NODE :
        this.parseText((Text)toParse);
        break;
      case Node.COMMENT_NODE   :
        this.parseComment((Comment)toParse);
        break;

    }
  }

  /**
   * Check if the specified element is actually a list.
   * <p>An element is a list if it has at least two children with the same name. For example:
   *  <pre><![CDATA[
   *  <word-list>
   *    <word-list-item>one</word-list-item>
   *    <word-list-item>two</word-list-item>
   *    <word-list-item>three</word-list-item>
   *  </word-list>
   *  ]]></pre>
   * @return <code>true</code> if the element is a list; <code>false</code> otherwise.
   */
  private boolean isElementAList(Element elem) {
    String childName = null;
    if ( (elem.hasChildNodes()) && (elem.getChildNodes().getLength() > 1) ) {
      for (int i=0; i<elem.getChildNodes().getLength(); i++) {
        Node child = elem.getChildNodes().item(i);
        if (isElementValidTextNode(child)) return false;
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          String tagName = ((Element)child).getTagName();
          if (childName == null) {
            childName = tagName;
          } else {
            if (!childName.equals(tagName)) {
              return false;
            }
          }
        }
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Returns <code>true</code> if this node is likely to be in mixed content (this node has an
   * element parent that has valid text node children).
   * @param node The node to check.
   * @return <code>true</code> if this node is likely to be in mixed content; <code>false</code>
   *         otherwise.
   */
  private boolean isNodeInMixedContent(Node node) {
    // The node counts as mixed content if its parent element has any text child with
    // non-whitespace.
    if ((node.getParentNode() != null)
      && (node.getParentNode().getNodeType() == Node.ELEMENT_NODE)
      && hasElementTextChildren((Element)node.getParentNode()))
       return true;
    else return false;
  }

  /**
   * Returns <code>true</code> if this element has at least one valid text node (see
   * <code>isElementValidTextNode(Node)</code> as children.
   * @param elem The element to check.
   * @return <code>true</code> if this element has at least one valid text node; <code>false</code>
   *         otherwise.
   */
  private boolean hasElementTextChildren(Element elem) {
    for (int i=0; i<elem.getChildNodes().getLength(); i++) {
      if (isElementValidTextNode(elem.getChildNodes().item(i))) return true;
    }
    return false;
  }

  /**
   * Returns <code>true</code> if this node is a valid text node.
   * <p>A node is a valid text node if it's a text node that contains something else than
   * whitespaces or carriage returns.
   * @param node The node to check.
   * @return <code>true</code> if this node is a valid text node; <code>false</code> otherwise.
   */
  private static boolean isElementValidTextNode(Node node) {
    // trim removes every character up to U+0020, so text of only spaces, tabs and line breaks is
    // not valid text.
    if ((node.getNodeType() == Node.TEXT_NODE)
      && (((Text)node).getData().replace('\n', ' ').trim().length()>0)) {
        return true;
    } else return false;

  }

  /**
   * Parses the specified element to generate a valid wiki.
   * @param elem The element to parse.
   * @throws PsycheGeneralException
   */
  private void parseElement(Element elem) throws PsycheGeneralException {
    String tagName = elem.getTagName();
    // Lookup element
    // is null if no rules have been found
    Rule rule = null;
    // If the rule is found ... and in the rules in the right namespace
    if ((this.getRulesDictionnary().getNamespace() == null
          && elem.getNamespaceURI() == null)
      || (this.getRulesDictionnary().getNamespace() != null
          && this.getRulesDictionnary().getNamespace().equals(elem.getNamespaceURI()))) {
      // look for a rule matching the element
      rule = this.findMatchingRule(elem);
      // if a rule matches put out the start tag
      if (rule != null) {
        wiki.append(Objects.toString(rule.getStartConsume(), ""));
      }
    }
    // Attribute rules run even when the namespace or element rule does not match. Their output
    // lands after the start markup and before the children.
    this.addAttributeRules(elem);
    // get the list of children
    NodeList children = elem.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      Node child = children.item(i);
      // parse each child node
      this.parseNode(child);
    }
    // The end markup is written only if the start markup was, keeping the pair balanced.
    if (rule != null) {
      wiki.append(Objects.toString(rule.getEndConsume(), ""));
    }
  }

  /**
   * Add the attribute rules found for that element.
   * @param elem The element.
   * @throws PsycheGeneralException
   */
  private void addAttributeRules(Element elem) throws PsycheGeneralException {
    NamedNodeMap attributes = elem.getAttributes();
    if (attributes == null || attributes.getLength() == 0) return;

    List rulesToAdd = new ArrayList(attributes.getLength());
    // for each attribute
    for (int i = 0; i < attributes.getLength(); i++) {
      Rule rule = this.getRulesDictionnary().getAttributeRule(((Attr) attributes.item(i)).getName(),
                                                               elem.getTagName());
      if (rule != null) rulesToAdd.add(rule);
    }
    // Attribute rules are written in ascending order of ranking, starting at 0, every rule of a
    // rank on its pass. Gaps are allowed: ranks 0 and 2 are written on the first and third passes.
    int ruleRank = 0;
    while (!rulesToAdd.isEmpty()) {
      for (int i = 0; i < rulesToAdd.size(); i++) {
        Rule rule = (Rule) rulesToAdd.get(i);
        if (rule.getAttributeRanking() != ruleRank) continue;
        this.wiki.append(Objects.toString(rule.getStartConsume(), ""));
        String attname = rule.getTag();
        // The rule tag may carry a leading @, so "@href" reads the href attribute.
        attname = (attname.startsWith("@"))?attname.substring(1):attname;
        this.wiki.append(elem.getAttribute(attname));
        this.wiki.append(Objects.toString(rule.getEndConsume(), ""));
        rulesToAdd.remove(i--);
      }
      ruleRank++;
    }
  }

  /**
   * Look for the adapted rule in the dictionary.
   * @param elem The element to find a rule for.
   * @throws PsycheGeneralException
   */
  private Rule findMatchingRule(Element elem) throws PsycheGeneralException {
    Rule theRule = null; // looked up rule
    Iterator iter = this.getRulesDictionnary().getRuleNames();
    while (iter.hasNext()) {
      String ruleName = (String) iter.next();
      Rule r = this.getRulesDictionnary().getRule(ruleName);
      // the tag of the rule must match the element
      if (!r.getTag().equals(elem.getTagName())) continue;
      // check the parent
      if (r.getDefaultParent() == null || r.getDefaultParent().length() == 0
        || elem.getParentNode() instanceof Element &&
          this.getRulesDictionnary().getRule(r.getDefaultParent()).
               getTag().equals(((Element)elem.getParentNode()).getTagName())) {
        // check position
        // means the element has parents
        int pos = 1;
        // Position is 1-based among element siblings only, so text and comments are skipped. In
        // text, <a/>, text, <b/> the b element is at position 2.
        int potPos = 0;
        for(int i=0; i<elem.getParentNode().getChildNodes().getLength(); i++) {
          Node potElem = elem.getParentNode().getChildNodes().item(i);
          if (potElem.getNodeType() != Node.ELEMENT_NODE) continue;
          potPos++;
          // if this is the node set the position and break
          if (potElem.equals(elem)) {
            pos = potPos;
            break;
          }
        }
        // the position is not correct
        if (pos != -1 && (r.getMinPos() > pos || (r.getMaxPos() < pos && r.getMaxPos() != Rule.DEFAULT_MAX_POS)))
          continue;
        // level checking
        int level = -1;
        // Level is the depth under the root element: the root is 0, since its only ancestor is the
        // Document node, and its children are 1. A maximum of -1 means no upper bound, for level
        // and position alike.
        Node dad = elem.getParentNode();
        while (dad != null) {
          level++;
          dad = dad.getParentNode();
        }
        // Test the level is correct
        if (r.getMinLevel() > level || ((r.getMaxLevel() < level) && (r.getMaxLevel() != Rule.DEFAULT_MAX_LEVEL)))
          continue;
        // if the rule starts by <sof> then the pos must be 1 and the level 1
        if ((r.getStartMatcher().getPattern().startsWith("("+SmartString.SOF))) {
          // Rules whose start pattern opens with SOF match only the first element child of the
          // root (position 1, level 1). Every other rule is barred from that one slot.
          if (pos != 1 || level != 1) continue;
        } else {
          // if the rule does not start by <sof> then the pos must not be 1 and the level not 1
          if (pos == 1 && level == 1) continue;
        }
        // if we reach that spot we are fine

        // take the rule .. however we must check there is not conflict.
        if (theRule != null)
          throw new PsycheGeneralException("Bad rule design: rules "+theRule.getName()+" and "
                                            +ruleName+" both match the "
                                            +"same element in the same context");
        // A second match throws above, so the dictionary must keep rules mutually exclusive for an
        // element in a given context. Null is returned when nothing matches.
        theRule = r;
      }
    }
    return theRule;
  }

  /**
   * A text node.
   * @param text The text to parse.
   */
  private void parseText(Text text) {
    // if the text is only whitespace characters leave.
    String data = text.getData().trim();
    while (data.length() > 0 &&
      (data.charAt(0) == NEW_LINE || Character.isWhitespace(data.charAt(0)))) {
      data = data.substring(1);
    }
    // Whitespace-only text is dropped between block elements but becomes one space inside mixed
    // content, keeping words on either side of an inline element apart.
    if (data.trim().length() == 0) {
      // if this node is in mixed content keep a whitespace
      if (this.isNodeInMixedContent(text)) {
        wiki.append(' ');
      }
      return;
    }
    // Meaningful text is processed from the untrimmed data, so spaces around inline markup
    // survive.
    data = text.getData();
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      // NEW_LINE is only the first character of the platform separator. On a two-character
      // separator the second is skipped as whitespace below.
      if (c == NEW_LINE) {
        // Whitespace already written is dropped and the whitespace that follows is skipped, so
        // indentation and blank lines collapse. With a \n separator, "foo  \n\n   bar" becomes
        // "foo\nbar".
        while (wiki.length() > 0 && Character.isWhitespace(this.wiki.charAt(wiki.length()-1))) {
          this.wiki.deleteLastChar();
        }
        while (i+1 < data.length() && Character.isWhitespace(data.charAt(i+1))) {
          i++;
        }
      }
      this.wiki.append(c);
    }
  }

  /**
   * A comment node.
   * @param comment The comment to parse.
   */
  private void parseComment(Comment comment) {

  }

  /**
   * Perform some final actions to finalize the wiki output.
   */
  private void finalizeParsing() {
    // number of chars before having to insert a line break
    int breakpoint = this.getRulesDictionnary().getBreakpoint();
    int lineLength = 0;
    // remove the first character if it is a line break or a file or line marker
    if (wiki.length() > 0 && (wiki.charAt(0) == NEW_LINE || wiki.charAt(0) == SmartString.SOF
          || wiki.charAt(0) == SmartString.SOL || wiki.charAt(0) == SmartString.EOL)) {
      this.wiki.deleteCharAt(0);
    }
    for (int i=0; i < wiki.length(); i++) {
      char c = this.wiki.charAt(i);
      lineLength++;
      // first if the line length is greater than break point replace the whitespace with NEW_LINE
      if (breakpoint != RuleDictionary.NO_BREAKPOINT
            && lineLength > breakpoint
            && Character.isWhitespace(c)) {
        // Once more than breakpoint characters follow the last break, the next whitespace becomes
        // a break, so a long word can push a line past the limit. With breakpoint 10, the first
        // whitespace from the 11th character on is replaced; -1 disables wrapping.
        this.wiki.replaceCharAt(i, NEW_LINE);
        lineLength = 0;
      // else if the char is an SOL then replace with NEW_LINE
      } else if (c == SmartString.SOL) {
        this.wiki.replaceCharAt(i, NEW_LINE);
        lineLength = 0;
      // else if the char is an EOL then replace with NEW_LINE
      } else if (c == SmartString.EOL) {
        this.wiki.replaceCharAt(i, NEW_LINE);

        lineLength = 0;
        // if the next char is an SOL then remove that position
        if (i+1 != this.wiki.length() && this.wiki.charAt(i+1) == SmartString.SOL) {
          // An EOL followed directly by SOL yields one break. The break just written is deleted
          // and i stepped back, so the SOL, now at i, is revisited and becomes the break.
          this.wiki.deleteCharAt(i--);
        }
      // else if the char is a NEW_LINE reset counter to 0
      } else if (c == NEW_LINE) {
        lineLength = 0;
      }
    }
  }

  /**
   * Returns the wiki output text, or null if the transformations weren't performed.
   * @return The wiki.
   */
  public final SmartString getWikiOutput() {
    return this.wiki;
  }

  /**
   * Returns the wiki output text.
   * @return The wiki.
   */
  public final StringBuffer getOutput() {
    // Call only after parse; before it the wiki output is null.
    return this.getWikiOutput().toStringBuffer();
  }

  /**
   * Command line direct execution for test only !
   * @param args the psychi path and the xml path; the fixed sample paths are used when absent.
   */
  public static void main(String[] args) {
    String psychi = (args.length > 0) ? args[0] : "c:\\atemp\\psyche\\standard.psychi";
    Document dom = null;
    try {
      dom = PsycheUtils.loadAsDom((args.length > 1) ? args[1] : "c:\\atemp\\psyche\\standard.xml");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (PsycheGeneralException e) {
      e.printStackTrace();
    } catch (PsycheParseException e) {
      e.printStackTrace();
    }
    try {
      XML2Wiki x2w = new XML2Wiki(psychi);
      x2w.parse(dom);
      System.out.println(x2w.getWikiOutput());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
