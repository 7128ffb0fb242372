package com.priretia.psyche.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.exception.PsycheGeneralException;

import java.io.InputStream;

import org.junit.Test;

public class Wiki2XMLTest {

  /** Returns the root element that Wiki2XML makes of the wiki under that psychi. */
  private static String xml(InputStream psychi, String wiki) throws Exception {
    Wiki2XML w2x = new Wiki2XML(psychi);
    w2x.parse(TestFiles.stream(wiki));
    String out = w2x.getOutput().toString();
    return out.substring(out.indexOf("<document>"));
  }

  @Test
  public void turnsTheSampleWikiIntoTheSampleXml() throws Exception {
    Wiki2XML w2x = new Wiki2XML(TestFiles.PSYCHI);
    w2x.parse("samples/standard.wiki");
    assertEquals(TestFiles.read("samples/standard.xml"), w2x.getOutput().toString());
  }

  @Test
  public void aLoneCarriageReturnBreaksOnlyItsOwnLine() throws Exception {
    assertEquals("<document><title>T</title><para>one</para><para>two</para><para>three</para></document>",
        xml(TestFiles.sampleWith(""), "= T =\none\rtwo\nthree\n"));
  }

  @Test
  public void textBeforeAnAttributeRuleStaysInTheElement() throws Exception {
    String link = "<rule name='link' tag='link' startConsume='[[' endConsume=']]'/>"
        + "<rule name='href' tag='@href' defaultParent='link' startConsume='@' endConsume=';'/>";
    assertEquals("<document><link href=\"http://x\">the site  now</link></document>",
        xml(TestFiles.psychi("first='document'", link), "[[the site @http://x; now]]"));
  }

  @Test
  public void aRuleAboveItsMaxLevelStaysText() throws Exception {
    String note = "<rule name='note' tag='note' maxLevel='1' startConsume='!' endConsume='!'/>";
    assertEquals("<document><title>T</title><para>a <bold>b!c!d</bold></para></document>",
        xml(TestFiles.sampleWith(note), "= T =\na '''b!c!d'''\n"));
  }

  @Test
  public void aRuleThatCannotAdvanceIsARuleDesignIssue() throws Exception {
    try {
      xml(TestFiles.sampleWith("<rule name='mark' tag='mark' startLookAhead='!'/>"), "= T =\nx!y\n");
      fail();
    } catch (PsycheGeneralException e) {
      assertTrue(e.getMessage().startsWith("Rule design issue: rule mark"));
    }
  }
}
