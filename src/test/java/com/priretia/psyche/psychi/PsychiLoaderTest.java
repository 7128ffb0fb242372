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

  @Test
  public void fillsDefaultsAndReadsOnlyInsidePsychi() throws Exception {
    RuleDictionary dict = new PsychiLoader().loadPsychi(TestFiles.stream("<root><rule name='before' tag='b'/>"
        + "<psychi css='a.css' CSS='b.css' breakpoint='x'><ns uri='urn:1'/><ns uri='urn:2'/>"
        + "<rule name='r' tag='r' maxLevel='x' neverEmpty='TRUE'/><rule name='r' tag='second'/><rule name='s' tag='s'/>"
        + "</psychi><rule name='after' tag='a'/></root>"));
    assertEquals("a.css", dict.getCssStylesheet());
    assertEquals("urn:2", dict.getNamespace());
    assertEquals(RuleDictionary.NO_BREAKPOINT, dict.getBreakpoint());
    Rule r = dict.getRule("r");
    assertEquals("r", r.getTag());
    assertEquals(Rule.DEFAULT_MAX_LEVEL, r.getMaxLevel());
    assertTrue(r.isNeverEmpty());
    assertFalse(dict.getRule("s").isNeverEmpty());
    assertEquals(Rule.DEFAULT_MAX_LEVEL, dict.getRule("s").getMaxLevel());
    assertFalse(dict.hasRule("before"));
    assertFalse(dict.hasRule("after"));
  }
}
