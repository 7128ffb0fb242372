package com.priretia.psyche.psychi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.rule.RuleDictionary;

import org.junit.Test;

public class PsychiLoaderTest {

  @Test
  public void loadsTheSamplePsychi() throws Exception {
    RuleDictionary dict = new PsychiLoader().loadPsychi(TestFiles.PSYCHI);
    assertEquals("document", dict.getFirstElement());
    assertEquals("standard.css", dict.getCssStylesheet());
    assertEquals(80, dict.getBreakpoint());
    Rule title = dict.getRule("title");
    assertEquals("h1", title.getHtml());
    assertEquals("\u21B8= ", title.getStartConsume());
    assertEquals(Rule.DEFAULT_MAX_LEVEL, title.getMaxLevel());
    assertEquals(Rule.DEFAULT_MIN_POS, title.getMinPos());
    assertTrue(dict.getRule("para").isNeverEmpty());
    assertTrue(dict.getRule("code").isAtomic());
    Rule href = dict.getRule("href");
    assertTrue(href.isAttribute());
    assertEquals("href", href.getTag());
    assertEquals("link", href.getDefaultParent());
    assertEquals("[[", dict.getRule("link").getStartLookAhead());
  }

  @Test
  public void badXmlOrAMissingFileGivesAParseException() {
    try {
      new PsychiLoader().loadPsychi(TestFiles.stream("<psychi><rule name='a' tag='a'></psychi>"));
      fail();
    } catch (PsycheParseException e) {
      assertTrue(e.getMessage().startsWith("SAX Error"));
    }
    try {
      new PsychiLoader().loadPsychi("no/such.psychi");
      fail();
    } catch (PsycheParseException e) {
      assertTrue(e.getMessage().startsWith("Invalid file no/such.psychi"));
    }
  }
}
