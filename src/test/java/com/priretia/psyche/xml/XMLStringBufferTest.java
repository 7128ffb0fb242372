package com.priretia.psyche.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.util.PsycheUtils;

import java.util.stream.IntStream;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLStringBufferTest {

  @Test
  public void buildsXmlThatParsesBackToTheSameText() throws Exception {
    XMLStringBuffer xml = new XMLStringBuffer();
    xml.openTag("note").appendXMLAttribute("by", "Ann \"A\" & 'B' <c>").appendDateAttribute("at", 0L).append(">");
    xml.appendXML("line 1\n\tline 2 \"&'<>\u001F\r").closeTag("note");
    Element note = PsycheUtils.loadAsDom(TestFiles.stream(xml.toString())).getDocumentElement();
    assertEquals("Ann \"A\" & 'B' <c>", note.getAttribute("by"));
    assertTrue(note.getAttribute("at").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d .+"));
    assertEquals("line 1\n\tline 2 \"&'<>?\n", note.getTextContent());
  }

  @Test
  public void formatsDatesOnSeveralThreadsAtOnce() {
    long dates = IntStream.range(0, 20000).parallel()
        .mapToObj(i -> new XMLStringBuffer().appendDateAttribute("at", i % 4 * 400L * 86400000L).toString())
        .distinct().count();
    assertEquals(4, dates);
  }
}
