package com.priretia.psyche;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the samples and turns test texts into streams.
 */
public final class TestFiles {

  /** The sample psychi. */
  public static final String PSYCHI = "samples/standard.psychi";

  /**
   * Private Constructor.
   */
  private TestFiles() {
  }

  /**
   * Returns the text as a UTF-8 stream.
   */
  public static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns a psychi stream with these attributes on the psychi element and these rules in it.
   */
  public static InputStream psychi(String attributes, String rules) {
    return stream("<psychi " + attributes + ">" + rules + "</psychi>");
  }

  /**
   * Returns the sample psychi with these rules added.
   */
  public static InputStream sampleWith(String rules) throws IOException {
    return stream(read(PSYCHI).replace("</psychi>", rules + "</psychi>"));
  }

  /**
   * Returns the content of the file.
   */
  public static String read(String path) throws IOException {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }
}
