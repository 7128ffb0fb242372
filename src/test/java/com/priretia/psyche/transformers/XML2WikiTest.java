package com.priretia.psyche.transformers;

import static org.junit.Assert.assertEquals;

import com.priretia.psyche.TestFiles;

import java.io.FileInputStream;

import org.junit.Test;

public class XML2WikiTest {

  @Test
  public void turnsTheSampleXmlBackIntoTheSampleWiki() throws Exception {
    XML2Wiki x2w = new XML2Wiki(TestFiles.PSYCHI);
    x2w.parse(new FileInputStream("samples/standard.xml"));
    assertEquals(TestFiles.read("samples/standard.wiki"), x2w.getOutput().toString());
  }
}
