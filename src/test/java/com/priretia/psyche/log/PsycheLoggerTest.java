package com.priretia.psyche.log;

import static org.junit.Assert.assertTrue;

import com.priretia.psyche.TestFiles;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PsycheLoggerTest {

  @Test
  public void writesEntriesWithTheStackTraceToTheFileSet() throws Exception {
    File file = File.createTempFile("psyche", ".log");
    file.deleteOnExit();
    Files.write(file.toPath(), "earlier\n".getBytes());
    PsycheLogger.setLogFileName(file.getPath());
    PsycheLogger.getInstance().log("first");
    PsycheLogger.getInstance().log("second", new IllegalStateException("boom"));
    String log = TestFiles.read(file.getPath());
    assertTrue(log.matches("(?s)earlier\n==================== \\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4} =+\n\tfirst\n=+\n\n"
        + "=+ [^\n]+ =+\n\tsecond\njava.lang.IllegalStateException: boom\n\tat .*\n=+\n\n"));
  }
}
