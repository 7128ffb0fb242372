package com.priretia.psyche.wiki;

/**
 * A special <code>String</code> used to provide improved parsing functionnality.
 *
 */
public class SmartString implements CharSequence {

  /**
   * The 'End Of Line' character. Used on intermediary string or line representations
   * that are not the final output but are used to calculate an attribute.
   */
  public static final char EOL = (char)Integer.parseInt("21B4",16);

  /**
   * The 'Start Of Line' character. Used on intermediary string or line representations
   * that are not the final output but are used to calculate an attribute.
   */
  public static final char SOL = (char)Integer.parseInt("21B5",16);

  /**
   * The 'Start Of File' character. Used on intermediary string or line representations
   * that are not the final output but are used to calculate an attribute.
   */
  public static final char SOF = (char)Integer.parseInt("21B8",16);

  /**
   * The buffer for the string.
   */
  private StringBuffer content = null;

  /**
   * Creates a Smart String.
   */
  public SmartString() {
    this.content = new StringBuffer();
  }

  /**
   * @see java.lang.CharSequence#length()
   */
  public final int length() {
    return this.content.length();
  }

  /**
   * @see java.lang.CharSequence#charAt(int)
   */
  public final char charAt(int index) {
    return this.content.charAt(index);
  }

  /**
   * @see java.lang.CharSequence#subSequence(int, int)
   */
  public final CharSequence subSequence(int start, int end) {
    // The returned sequence is a new String copied from the buffer, so later edits to this
    // SmartString do not affect it.
    return this.content.subSequence(start, end);
  }

  /**
   * @see java.lang.String#substring(int, int)
   */
  public final String substring(int start, int end) {
    return this.content.substring(start, end);
  }

  /**
   * @see java.lang.StringBuffer#append(char)
   */
  public final void append(char c) {
    this.content.append(c);
  }

  /**
   * @see java.lang.StringBuffer#append(String)
   */
  public final void append(String s) {
    this.content.append(s);
  }

  /**
   * @see StringBuffer#replace(int, int, String)
   */
  public final void replace(int start, int end, String s) {
    this.content.replace(start, end, s);
  }

  /**
   * Replace the specified character at the specified index.
   *
   * @param index The index where the character must be replaced.
   * @param c     The character to write instead of the current one.
   */
  public final void replaceCharAt(int index, char c) {
    // Replacing the range index..index+1 swaps exactly one char, so the length stays the same.
    // When index equals length() nothing is replaced and c is appended instead.
    this.content.replace(index, index+1, String.valueOf(c));
  }

  /**
   * Deletes the last character from this smart string.
   */
  public final void deleteLastChar() {
    // Throws StringIndexOutOfBoundsException on an empty string, because the index becomes -1.
    this.content.deleteCharAt(this.content.length() - 1);
  }

  /**
   * @see StringBuffer#insert(int, char)
   */
  public final void insert(int index, char c) {
    this.content.insert(index, c);
  }

  /**
   * @see StringBuffer#insert(int, String)
   */
  public final void insert(int index, String s) {
    this.content.insert(index, s);
  }

  /**
   * @see StringBuffer#deleteCharAt(int)
   */
  public final void deleteCharAt(int index) {
    this.content.deleteCharAt(index);
  }

  /**
   * @see StringBuffer#delete(int, int)
   */
  public final void delete(int start, int end) {
    this.content.delete(start, end);
  }

  /**
   * Append a EOL (end of line) to the string.
   */
  public final void appendEOL() {
    // Each marker is a single char, so it adds exactly one to length() and shifts later indexes by
    // one.
    this.content.append(SmartString.EOL);
  }

  /**
   * Append a SOL (start of line) to the string.
   */
  public final void appendSOL() {
    this.content.append(SmartString.SOL);
  }

  /**
   * Append a SOF (start of file) to the string.
   */
  public final void appendSOF() {
    this.content.append(SmartString.SOF);
  }

  /**
   * Returns this Smart String as a String object.
   *
   * @return The contents of this buffer as a String.
   *
   * @see java.lang.Object#toString()
   */
  public final String toString() {
    // Returns a snapshot: later appends or replaces do not change the returned String.
    return this.content.toString();
  }

  /**
   * Returns this Smart String represented as a StringBuffer.
   */
  public final StringBuffer toStringBuffer() {
    // Returns the live buffer, not a copy, so edits made through it show up in this SmartString
    // and the reverse.
    return this.content;
  }

}
