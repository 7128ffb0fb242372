package com.priretia.psyche.wiki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmartStringTest {

  @Test
  public void replacesOneCharAtATimeAndDeletesTheLast() {
    SmartString s = new SmartString();
    s.appendSOF();
    s.append("ab");
    s.replaceCharAt(0, SmartString.SOL);
    s.replaceCharAt(3, 'c');
    s.deleteLastChar();
    s.appendEOL();
    assertEquals("\u21B5ab\u21B4", s.toString());
  }

  @Test(expected = StringIndexOutOfBoundsException.class)
  public void deletingFromAnEmptyStringFails() {
    new SmartString().deleteLastChar();
  }
}
