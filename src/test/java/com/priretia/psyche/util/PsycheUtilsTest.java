package com.priretia.psyche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priretia.psyche.TestFiles;
import com.priretia.psyche.exception.PsycheParseException;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PsycheUtilsTest {

  @Test
  public void badXmlAndMissingFilesFailToLoad() throws Exception {
    try {
      PsycheUtils.loadAsDom(TestFiles.stream("<a><b></a>"));
      fail();
    } catch (PsycheParseException e) {
      assertTrue(e.getCause() instanceof SAXException);
    }
    try {
      PsycheUtils.loadAsDom("no/such.xml");
      fail();
    } catch (FileNotFoundException e) {
      // expected
    }
  }

  @Test
  public void theReaderParsesWithNamespaces() throws Exception {
    final StringBuffer seen = new StringBuffer();
    XMLReader reader = PsycheUtils.createXMLReader();
    reader.setContentHandler(new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        seen.append(uri).append(' ').append(localName).append(';');
      }
    });
    reader.parse(new InputSource(TestFiles.stream("<p:a xmlns:p='urn:x'><p:b/></p:a>")));
    assertEquals("urn:x a;urn:x b;", seen.toString());
  }
}
