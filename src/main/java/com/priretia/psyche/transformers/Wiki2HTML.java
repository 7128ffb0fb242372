package com.priretia.psyche.transformers;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.util.ContextStack;
import com.priretia.psyche.util.PsycheUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * A wiki->HTML transformation: the wiki data is parsed like in {@link Wiki2XML}, using HTML tags
 * where possible, and the result is wrapped in an HTML header and footer.
 *
 */
public class Wiki2HTML extends Wiki2XML {

  /**
   * The HTML header inserted before the result
   */
  private static final String HTML_HEADER = "<html><head><title>WikiHTML</title></head><body>";

  /**
   * The HTML footer appended to the result.
   */
  private static final String HTML_FOOTER = "</body></html>";

  /**
   * The CSS location. If null, the stylesheet of the rule dictionary is used, if any.
   */
  private String stylesheetLocation = null;

  /**
   * True if the transformation should insert the HTML header and HTML footer.
   */
  private boolean insertHeaderAndFooter = true;

  /**
   * Creates a Wiki2HTML transformer that will use the rules of the specified ruleset to parse
   * wiki data.
   *
   * @param psychiIn
   *          the InputStream to read the psychi data from.
   * @throws PsycheParseException
   *           if the psychi data could not be parsed successfully.
   */
  public Wiki2HTML(InputStream psychiIn) throws PsycheParseException {
    super(psychiIn);
  }

  /**
   * Creates a Wiki2HTML transformer that will use the rules of the specified psychi file to parse
   * wiki data.
   *
   * @param psychiIn
   *          the path of the psychi file to read the psychi data from.
   * @throws PsycheParseException
   *           if the psychi data could not be parsed successfully.
   */
  public Wiki2HTML(String psychiIn) throws FileNotFoundException, PsycheParseException {
    super(psychiIn);
  }

  /**
   * Sets the location of the style sheet to use with the parsed data. This can be either an
   * absolute or a relative path. It will be used as-is, with a relative path URI resolution is
   * likely to fail.
   * 
   * @param location the style sheet location.
   */
  public final void setStylesheetLocation(String location) {
    // Passing null makes the next header fall back to the dictionary stylesheet.
    this.stylesheetLocation = location;
  }

  /**
   * Sets whether the Wiki2HTML transformer should insert the HTML header and footer
   * or not.
   *
   * @param _insertHeaderAndFooter <code>true</code> to insert the header and footer,
   * <code>false</code> otherwise.
   */
  public final void setInsertHeaderAndFooter(boolean _insertHeaderAndFooter) {
    // With false, the output is the body content only, with no html, head or body tags.
    this.insertHeaderAndFooter = _insertHeaderAndFooter;
  }

  /**
   * Returns the HTML header, with the stylsheet addition.
   *
   * @return the HTML header.
   */
  private String getHtmlHeader() {
    String header = HTML_HEADER;
    // On first use the dictionary stylesheet is copied into the field, so later headers keep it
    // unless setStylesheetLocation replaces it.
    if (this.stylesheetLocation == null)
      this.stylesheetLocation = this.getRulesDictionnary().getCssStylesheet();
    if (this.stylesheetLocation != null) {
      // The link goes just before "</head>". With location "s.css" the header becomes
      // "<html><head><title>WikiHTML</title><link rel='stylesheet' type='text/css' href='s.css'
      // /></head><body>".
      int headIndex = (HTML_HEADER).indexOf("</head>");
      header = header.substring(0, headIndex);
      header += "<link rel='stylesheet' type='text/css' href='";
      header += this.stylesheetLocation;
      header += "' />";
      header += HTML_HEADER.substring(headIndex);
    }
    return header;
  }

  /**
   * Transforms the wiki data into HTML.
   *
   * @param wikiStream
   *          the InputStream to read wiki data from.
   * @throws PsycheGeneralException
   *           if for any reason the Transformer was unable to parse the wiki data
   * @throws PsycheParseException
   *           if the parser found invalid wiki data.
   */
  public final void parse(InputStream wikiStream) throws PsycheGeneralException, PsycheParseException {
    // Read the wiki data ...
    try {
      this.readWiki(wikiStream);
    } catch (IOException e) {
      // Read failures are wrapped, so callers only handle Psyche exceptions.
      throw new PsycheGeneralException("Error reading the Wiki data: "+e.getMessage(), e);
    }
    // Create a DOM and ContextStack
    Document dom = PsycheUtils.createNewDom();
    // Root naming works as in Wiki2XML. The root tag itself is stripped from the output after
    // parsing.
    dom.appendChild(dom.createElement((this.getRulesDictionnary().getFirstElement() == null) ? "ROOT" : this.getRulesDictionnary().getFirstElement()));
    this.stack = new ContextStack(dom, this.getRulesDictionnary());
    // The stack is rebuilt on every parse, so this flag must be set after the stack is created and
    // before parseWiki.
    this.stack.setUseHTMLTag(true); // The stack must add HTML tags if possible

    // Parse the content
    this.parseWiki();

    // Post process the output
    // Delete the xml declaration
    this.xmlOutput.delete(0, this.xmlOutput.indexOf("?>")+2);
    // Delete the next tag (the start of the root element)
    this.xmlOutput.delete(0, this.xmlOutput.indexOf(">")+1);
    // Delete the end of the ROOT element
    this.xmlOutput.delete(this.xmlOutput.lastIndexOf("<"), this.xmlOutput.length());
    // add the header and footer...
    if (this.insertHeaderAndFooter) {
      // The three deletes above assume the serialised DOM starts with an XML declaration and ends
      // with the root end tag. At this point only the root's content remains.
      StringBuffer sb = new StringBuffer(getHtmlHeader());
      sb.append(this.xmlOutput);
      this.xmlOutput = sb.append(HTML_FOOTER);
    }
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
    try {
      Wiki2HTML w2h = new Wiki2HTML(psychi);
      w2h.parse((args.length > 1) ? args[1] : "c:\\atemp\\psyche\\standard.wiki");
      System.out.println (w2h.getOutput());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
