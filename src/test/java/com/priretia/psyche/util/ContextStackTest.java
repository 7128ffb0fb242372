package com.priretia.psyche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.psychi.PsychiLoader;
import com.priretia.psyche.rule.RuleDictionary;

import org.junit.Test;
import org.w3c.dom.Document;

public class ContextStackTest {

  @Test
  public void nestsUnderTheDefaultParentAndClosesEveryRuleAboveAnEndedOne() throws Exception {
    RuleDictionary dict = new PsychiLoader().loadPsychi(TestFiles.psychi("", "<rule name='list' tag='list'/>"
        + "<rule name='item' tag='item' defaultParent='list'/><rule name='note' tag='note' defaultParent='list'/>"
        + "<rule name='em' tag='em'/>"));
    Document dom = PsycheUtils.createNewDom();
    dom.appendChild(dom.createElement("doc"));
    ContextStack stack = new ContextStack(dom, dict);
    stack.handleStart(dict.getRule("list"));
    stack.handleStart(dict.getRule("item"));
    stack.handleText("a");
    stack.handleStart(dict.getRule("note"));
    stack.handleText("n");
    stack.handleStart(dict.getRule("item"));
    stack.handleStart(dict.getRule("em"));
    stack.handleText("b");
    assertFalse(stack.handleStart(dict.getRule("item")));
    stack.handleEnd(dict.getRule("list"));
    stack.handleText("c");
    stack.finishParsing();
    String xml = stack.getSerializedDom();
    assertEquals("<doc><list><item>a</item><note>n</note><item><em>b</em></item></list>c</doc>", xml.substring(xml.indexOf("<doc>")));
  }
}
