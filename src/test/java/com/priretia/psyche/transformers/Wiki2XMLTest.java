package com.priretia.psyche.transformers;

import static org.junit.Assert.assertEquals;

import com.priretia.psyche.TestFiles;

import org.junit.Test;

public class Wiki2XMLTest {

  @Test
  public void turnsTheSampleWikiIntoTheSampleXml() throws Exception {
    Wiki2XML w2x = new Wiki2XML(TestFiles.PSYCHI);
    w2x.parse("samples/standard.wiki");
    assertEquals(TestFiles.read("samples/standard.xml"), w2x.getOutput().toString());
  }
}
