package com.priretia.psyche.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.xerces.impl.xpath.regex.Match;
import org.junit.Test;

public class RuleTest {

  @Test
  public void consumeStringsMatchOnlyThemselves() {
    Rule rule = new Rule("r");
    rule.setStartConsume("a.b*(c)|$");
    Match match = new Match();
    assertTrue(rule.getStartMatcher().matches("x a.b*(c)|$ y", 0, 13, match));
    assertEquals(2, match.getBeginning(0));
    assertFalse(rule.getStartMatcher().matches("aXbbb(c)|$", 0, 10, match));
    assertFalse(rule.getStartMatcher().matches("a.b*c", 0, 5, match));
  }

  @Test
  public void theLookAheadIsTestedButNotConsumed() {
    Rule rule = new Rule("r");
    rule.setEndLookAhead("]");
    rule.setEndConsume("|");
    Match match = new Match();
    assertTrue(rule.getEndMatcher().matches("a|b|]", 0, 5, match));
    assertEquals(3, match.getBeginning(0));
    assertEquals("|", match.getCapturedText(0));
    assertEquals("]", match.getCapturedText(2));
    assertFalse(rule.getEndMatcher().matches("a|b", 0, 3, match));
    assertTrue(rule.hasRule(false));
    assertFalse(rule.hasRule(true));
  }
}
