package com.priretia.psyche.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <code>Stringbuffer</code> utiity class that knows how to handle control characters and apostrophes
 * to work in an XML context.
 *
 */
public class XMLStringBuffer {

  /**
   * A <code>StringBuffer</code> used for content manipulations.
   */
  private StringBuffer theBuffer = null;

  /**
   * A date normalizer.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

  /**
   * Creates a StringBuffer.
   */
  public XMLStringBuffer() {
    this.theBuffer = new StringBuffer();
  }

  /**
   * Creates a StringBuffer of the initial capcity specified.
   *
   * @param length Specifies the initial capacity of this string buffer.
   */
  public XMLStringBuffer(int length) {
    this.theBuffer = new StringBuffer(length);
  }

  /**
   * Creates a StringBuffer from a StringBuffer.
   *
   * @param str The StringBuffer.
   */
  public XMLStringBuffer(StringBuffer str) {
    this.theBuffer = new StringBuffer(str.toString());
  }

  /**
   * Creates a StringBuffer.
   *
   * @param str A String used as the initial content (not escaped).
   */
  public XMLStringBuffer(String str) {
    this.theBuffer = new StringBuffer(str);
  }

  /**
   * Creates a new Tag, but leaves it open for addition of attributes.
   *
   * @param str The name of the tag.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer openTag(String str) {
    return append("<").append(str).append(" ");
  }

  /**
   * Closes a Tag.
   *
   * @param str The name of the tag.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer closeTag(String str) {
    return append("</").append(str).append(">");
  }

  /**
   * Appends the given string to this stringbuffer with the XML special characters
   * (double quotes, ampersands, apostrophes, angle brackets) escaped as entities and
   * control characters other than tab, line feed and carriage return replaced by '?'.
   *
   * @param in  The string to insert at the end of the buffer.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer appendXML(String in) {
    if (in != null && !"".equals(in)) {
      for (int i = 0; i < in.length(); i++) {
        char c = in.charAt(i);
        switch(c) {
          case '\"' : this.theBuffer.append("&quot;"); break;
          case '&'  : this.theBuffer.append("&amp;"); break;
          case '\'' : this.theBuffer.append("&apos;"); break;
          case '<'  : this.theBuffer.append("&lt;"); break;
          case '>'  : this.theBuffer.append("&gt;"); break;
          default   :
            if (c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D) {
              this.theBuffer.append('?');
            } else this.theBuffer.append(c);
            break;
        }
      }
      return this;
    } else return this;
  }

  /**
   * Appends the given attribute and string to this stringbuffer.
   *
   * @param attr  The attribute name to append.
   * @param value The string to append as an attribute value.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer appendXMLAttribute(String attr, String value) {
    return append(attr.replace(' ', '_')).append("=\"").appendXML(value).append("\" ");
  }

  /**
   * Appends the given attribute and formatted date to this stringbuffer.
   *
   * @param attr  The attribute name to append.
   * @param value The date in milliseconds to append as an attribute value.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer appendDateAttribute(String attr, long value) {
    // The one formatter is shared by all threads and is not thread-safe.
    synchronized (sdf) {
      return append(attr.replace(' ', '_')).
             append("=\"").append(sdf.format(new Date(value))).append("\" ");
    }
  }

  /**
   * Appends the given attribute and number to this stringbuffer.
   *
   * @param attr  The attribute name to append.
   * @param value The number to append as an attribute value.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer appendXMLAttribute(String attr, long value) {
    return append(attr.replace(' ', '_')).append("=\"").append(value).append("\" ");
  }

  /**
   * Appends the given attribute and number to this stringbuffer.
   *
   * @param attr  The attribute name to append.
   * @param value The number to append as an attribute value.
   * @return This XMLStringBuffer.
   */
  public final XMLStringBuffer appendXMLAttribute(String attr, int value) {
    return append(attr.replace(' ', '_')).append("=\"").append(value).append("\" ");
  }

  /**
   * Returns the length (character count) of this string buffer.
   * @return  the length of the sequence of characters currently represented by this object
   */
  public final synchronized int length() {
    return this.theBuffer.length();
  }

  /**
   * Returns the capacity of this string buffer. The capacity is the amount of storage allocated
   * for the string buffer, whereas the length is the number of characters currently stored in the buffer.
   *
   * @return The total allocated capacity of the string buffer.
   */
  public final synchronized int capacity() {
    return this.theBuffer.capacity();
  }

  /**
   * Ensures that the capacity of this string buffer is at least equal to the specified minimum.
   *
   * @param minimumCapacity The lower bound on the total capacity of the string buffer.
   */
  public final synchronized void ensureCapacity(int minimumCapacity) {
    this.theBuffer.ensureCapacity(minimumCapacity);
  }

  /**
   * Sets the length of this string buffer. This string buffer is altered to represent a new
   * character sequence whose length is specified by the argument. For every nonnegative index k
   * less than newLength, the character at index k in the new character sequence is the same as
   * the character at index k in the old sequence if k is less than the length of the old character
   * sequence, and it is the null character '\u0000' otherwise.
   *
   * @param newLength The new length of the string buffer.
   */
  public final synchronized void setLength(int newLength) {
    this.theBuffer.setLength(newLength);
  }

  /**
   * Returns the character at the specified index. An index ranges from zero to length() - 1.
   * The first character of the sequence is at index zero, the next at index one, and so on, as for array indexing.
   *
   * The character at the specified index is returned.
   *
   * @param index  The index of the character to be returned.
   *
   * @return The specified character.
   */
  public final synchronized char charAt(int index) {
    return this.theBuffer.charAt(index);
  }

  /**
   * Sets the character at the specified index.
   *
   * @param index The index of the character to modify.
   * @param ch  The new character.
   */
  public final synchronized void setCharAt(int index, char ch) {
    this.theBuffer.setCharAt(index, ch);
  }

  /**
   * Appends the string representation of the <code>Object</code> arguments to the buffer.
   *
   * @param obj  an <code>Object</code>.
   * @return This XMLStringBuffer.
   */
  public final synchronized XMLStringBuffer append(Object obj) {
    this.theBuffer.append(obj);
    return this;
  }

  /**
   * Appends the specified string to this string buffer.
   *
   * @param str   The string.
   * @return This XMLStringBuffer.
   */
  public final synchronized XMLStringBuffer append(String str) {
    this.theBuffer.append(str);
    return this;
  }

  /** @see java.lang.StringBuffer#append(StringBuffer) */
  public final synchronized XMLStringBuffer append(StringBuffer sb) {
    this.theBuffer.append(sb);
    return this;
  }

  /** @see java.lang.StringBuffer#append(char[]) */
  public final synchronized XMLStringBuffer append(char str[]) {
    if (str != null) this.theBuffer.append(str);
    return this;
  }

  /** @see java.lang.StringBuffer#append(char[], int, int) */
  public final synchronized XMLStringBuffer append(char str[], int offset, int len) {
    this.theBuffer.append(str, offset, len);
    return this;
  }

  /** @see java.lang.StringBuffer#append(boolean) */
  public final synchronized XMLStringBuffer append(boolean b) {
    this.theBuffer.append(b);
    return this;
  }

  /** @see java.lang.StringBuffer#append(char) */
  public final synchronized XMLStringBuffer append(char c) {
    this.theBuffer.append(c);
    return this;
  }

  /** @see java.lang.StringBuffer#append(int) */
  public final synchronized XMLStringBuffer append(int i) {
    this.theBuffer.append(i);
    return this;
  }

  /** @see java.lang.StringBuffer#append(long) */
  public final synchronized XMLStringBuffer append(long l) {
    this.theBuffer.append(l);
    return this;
  }

  /** @see java.lang.StringBuffer#append(float) */
  public final synchronized XMLStringBuffer append(float f) {
    this.theBuffer.append(f);
    return this;
  }

  /** @see java.lang.StringBuffer#append(double) */
  public final synchronized XMLStringBuffer append(double d) {
    this.theBuffer.append(d);
    return this;
  }

  /** @see java.lang.StringBuffer#delete(int, int) */
  public final synchronized StringBuffer delete(int start, int end) {
    return this.theBuffer.delete(start, end);
  }

  /** @see java.lang.StringBuffer#deleteCharAt(int) */
  public final synchronized StringBuffer deleteCharAt(int index) {
    return this.theBuffer.deleteCharAt(index);
  }

  /** @see java.lang.StringBuffer#replace(int, int, String) */
  public final synchronized StringBuffer replace(int start, int end, String str) {
    return this.theBuffer.replace(start, end, str);
  }

  /** @see java.lang.StringBuffer#substring(int) */
  public final synchronized String substring(int start) {
    return this.theBuffer.substring(start);
  }

  /** @see java.lang.StringBuffer#subSequence(int, int) */
  public final CharSequence subSequence(int start, int end) {
    return this.theBuffer.subSequence(start, end);
  }

  /** @see java.lang.StringBuffer#substring(int, int) */
  public final synchronized String substring(int start, int end) {
    return this.theBuffer.substring(start, end);
  }

  /** @see java.lang.StringBuffer#insert(int, char[], int, int) */
  public final synchronized StringBuffer insert(int index, char[] str, int offset, int len) {
    return this.theBuffer.insert(index, str, offset, len);
  }

  /**
   * Inserts the string representation of the <code>Object</code> argument into this string buffer.
   * The second argument is converted to a string as if by the method <code>String.valueOf</code>,
   * and the characters of that string are then inserted at the position indicated by <code>offset</code>.
   * The length of this string buffer increases.
   *
   * @param      offset   the offset.
   * @param      obj      an <code>Object</code>.
   * @return     This string buffer.
   * @exception  StringIndexOutOfBoundsException  if the <code>offset</code> is invalid.
   */
  public final synchronized StringBuffer insert(int offset, Object obj) {
    return this.theBuffer.insert(offset, obj);
  }

  /** @see java.lang.StringBuffer#insert(int, String) */
  public final synchronized StringBuffer insert(int offset, String str) {
    return this.theBuffer.insert(offset, str);
  }

  /** @see java.lang.StringBuffer#insert(int, char[] ) */
  public final synchronized StringBuffer insert(int offset, char[] str) {
    return this.theBuffer.insert(offset , str);
  }

  /** @see java.lang.StringBuffer#insert(int, boolean) */
  public final StringBuffer insert(int offset, boolean b) {
    return this.theBuffer.insert(offset, b);
  }

  /** @see java.lang.StringBuffer#insert(int, char) */
  public final synchronized StringBuffer insert(int offset, char c) {
    return this.theBuffer.insert(offset, c);
  }

  /** @see java.lang.StringBuffer#insert(int, int) */
  public final StringBuffer insert(int offset, int i) {
    return this.theBuffer.insert(offset, i);
  }

  /** @see java.lang.StringBuffer#insert(int, long) */
  public final StringBuffer insert(int offset, long l) {
    return this.theBuffer.insert(offset, l);
  }

  /** @see java.lang.StringBuffer#insert(int, float) */
  public final StringBuffer insert(int offset, float f) {
    return this.theBuffer.insert(offset, f);
  }

  /** @see java.lang.StringBuffer#insert(int, double) */
  public final StringBuffer insert(int offset, double d) {
    return this.theBuffer.insert(offset, d);
  }

  /** @see java.lang.StringBuffer#indexOf(String) */
  public final int indexOf(String str) {
    return this.theBuffer.indexOf(str);
  }

  /** @see java.lang.StringBuffer#indexOf(String, int) */
  public final synchronized int indexOf(String str, int fromIndex) {
    return this.theBuffer.indexOf(str, fromIndex);
  }

  /** @see java.lang.StringBuffer#lastIndexOf(String) */
  public final synchronized int lastIndexOf(String str) {
    return this.theBuffer.lastIndexOf(str);
  }

  /** @see java.lang.StringBuffer#lastIndexOf(String, int) */
  public final synchronized int lastIndexOf(String str, int fromIndex) {
    return this.theBuffer.lastIndexOf(str, fromIndex);
  }

  /** @see java.lang.StringBuffer#reverse() */
  public final synchronized StringBuffer reverse() {
    return this.theBuffer.reverse();
  }

  /** @see java.lang.StringBuffer#toString() */
  public final String toString() {
    return this.theBuffer.toString();
  }

  /**
   * Returns this XML String Buffer represented as a StringBuffer.
   */
  public final StringBuffer toStringBuffer() {
    return this.theBuffer;
  }

} // End XMLStringBuffer Class.
