package com.priretia.psyche.util;

import static org.junit.Assert.assertEquals;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.psychi.PsychiLoader;
import com.priretia.psyche.rule.RuleDictionary;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;

public class ContextStackStringBufferTest {

  @Test
  public void buildsTheElementTreeWithTheTextInPlace() throws Exception {
    RuleDictionary dict = new PsychiLoader().loadPsychi(TestFiles.psychi("", "<rule name='para' tag='para'/>"
        + "<rule name='em' tag='em'/><rule name='link' tag='link'/><rule name='href' tag='@href' defaultParent='link'/>"
        + "<rule name='item' tag='item' defaultParent='link' minLevel='4'/>"));
    Document dom = PsycheUtils.createNewDom();
    dom.appendChild(dom.createElement("doc"));
    ContextStackStringBuffer stack = new ContextStackStringBuffer(dom, dict);
    stack.handleStart(dict.getRule("para"));
    stack.handleText("\u21B8Oaks ");
    stack.handleStart(dict.getRule("em"));
    stack.handleText("grow");
    stack.handleEnd(dict.getRule("em"));
    stack.handleText(" slowly ");
    stack.handleStart(dict.getRule("link"));
    stack.handleText("see ");
    stack.handleStart(dict.getRule("href"));
    stack.handleText("http://x");
    stack.handleEnd(dict.getRule("href"));
    stack.handleStart(dict.getRule("item"));
    stack.handleText("site");
    stack.handleEnd(dict.getRule("para"));
    stack.handleText("\u21B4\u21B5and live long");
    stack.finishParsing();
    String xml = ((DOMImplementationLS) dom.getImplementation()).createLSSerializer().writeToString(dom);
    assertEquals("<doc><para>Oaks <em>grow</em> slowly <link href=\"http://x\">see site</link></para>\nand live long</doc>", xml.substring(xml.indexOf("<doc>")));
  }
}
