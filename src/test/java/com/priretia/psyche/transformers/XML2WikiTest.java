package com.priretia.psyche.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.exception.PsycheGeneralException;

import java.io.FileInputStream;

import org.junit.Test;
import org.w3c.dom.Document;

public class XML2WikiTest {

  /** A title, lines and a picture element named unlike its rule. */
  private static final String GALLERY = "<rule name='title' tag='title' startConsume='&#x21B8;# ' endConsume='&#x21B4;'/>"
      + "<rule name='line' tag='line' startConsume='&#x21B5;' endConsume='&#x21B4;'/>"
      + "<rule name='pic' tag='picture' startConsume='{' endConsume='}'/>";

  /** Two attribute rules, with this parent attribute. */
  private static String srcAndAlt(String parent) {
    return "<rule name='source' tag='@src' " + parent + " startConsume='src:' endConsume=';'/>"
        + "<rule name='text' tag='@alt' " + parent + " startConsume='alt:' endConsume=';'/>";
  }

  /** Returns the wiki that XML2Wiki makes of the xml under a gallery psychi with these rules. */
  private static String wiki(String rules, String xml) throws Exception {
    return wiki("first='gallery'", rules, "<gallery><title>Birds</title>" + xml + "</gallery>");
  }

  /** Returns the wiki that XML2Wiki makes of the xml under a psychi with these attributes and rules. */
  private static String wiki(String attributes, String rules, String xml) throws Exception {
    XML2Wiki x2w = new XML2Wiki(TestFiles.psychi(attributes, rules));
    x2w.parse(TestFiles.stream(xml));
    return x2w.getOutput().toString();
  }

  @Test
  public void turnsTheSampleXmlBackIntoTheSampleWiki() throws Exception {
    XML2Wiki x2w = new XML2Wiki(TestFiles.PSYCHI);
    x2w.parse(new FileInputStream("samples/standard.xml"));
    assertEquals(TestFiles.read("samples/standard.wiki"), x2w.getOutput().toString());
  }

  @Test(timeout = 10000)
  public void writesEveryAttributeRuleRankByRank() throws Exception {
    String line = "<line title='no'>A <picture src='owl.png' alt='an owl' title='Owl'/> at night.</line>";
    assertEquals("# Birds\nA {src:owl.png;alt:an owl;} at night.\n",
        wiki(GALLERY + srcAndAlt("defaultParent='pic'"), line));
    String caption = "<rule name='caption' tag='@title' defaultParent='pic' startConsume='title:' endConsume=';'/>";
    assertEquals("# Birds\nA {src:owl.png;title:Owl;alt:an owl;} at night.\n",
        wiki(GALLERY + srcAndAlt("") + caption, line));
  }

  @Test
  public void writesCdataAsText() throws Exception {
    assertEquals("# Birds\nCode: x < y & z ok.\n", wiki(GALLERY, "<line>Code: <![CDATA[x < y & z]]> ok.</line>"));
  }

  @Test
  public void writesDocumentsWithoutStartMarkupAndSkipsParentRulesAtTheRoot() throws Exception {
    assertEquals("hello", wiki("", GALLERY, "<g>\nhello</g>"));
    assertEquals("hi", wiki("", GALLERY, "<g>hi</g>"));
    assertEquals("", wiki("", GALLERY, "<g/>"));
    assertEquals("# Birds\n", wiki(GALLERY + "<rule name='gal' tag='gallery' defaultParent='pic' startConsume='G'/>", ""));
  }

  @Test
  public void wrapsLinesAtTheBreakpoint() throws Exception {
    assertEquals("# Birds\none two three\nfour five\n",
        wiki("breakpoint='10'", GALLERY, "<g><title>Birds</title><line>one two three four five</line></g>"));
  }

  @Test
  public void writesRulesOnlyForElementsOfThePsychiNamespace() throws Exception {
    assertEquals("# Birds\nplain", wiki("", "<ns uri='urn:g'/>" + GALLERY,
        "<g xmlns='urn:g'><title>Birds</title><line xmlns=''>plain</line></g>"));
  }

  @Test
  public void twoRulesForOneElementOrANullDomAreErrors() throws Exception {
    try {
      wiki(GALLERY + "<rule name='row' tag='line'/>", "<line>x</line>");
      fail();
    } catch (PsycheGeneralException e) {
      assertTrue(e.getMessage().startsWith("Bad rule design: rules "));
    }
    try {
      new XML2Wiki(TestFiles.PSYCHI).parse((Document) null);
      fail();
    } catch (PsycheGeneralException e) {
      assertEquals("DOM cannot be null", e.getMessage());
    }
  }
}
