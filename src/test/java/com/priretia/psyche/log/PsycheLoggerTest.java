package com.priretia.psyche.log;

import static org.junit.Assert.assertTrue;

import com.priretia.psyche.TestFiles;

import java.io.File;

import org.junit.Test;

public class PsycheLoggerTest {

  @Test
  public void writesEntriesWithTheStackTraceToTheFileSet() throws Exception {
    File file = File.createTempFile("psyche", ".log");
    file.deleteOnExit();
    PsycheLogger.setLogFileName(file.getPath());
    PsycheLogger.getInstance().log("first");
    PsycheLogger.getInstance().log("second", new IllegalStateException("boom"));
    String log = TestFiles.read(file.getPath());
    assertTrue(log.matches("(?s)==================== \\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4} =+\n\tfirst\n=+\n\n"
        + "=+ [^\n]+ =+\n\tsecond\njava.lang.IllegalStateException: boom\n\tat .*\n=+\n\n"));
  }
}
