/*
 * Pulls values out of an entry where a header prefix precedes text ending at an unescaped
 * semicolon or at the entry's end. parseList gathers every occurrence in order, firstValue takes
 * the first, and unescape strips backslash escapes. replaceAll and encode are standalone helpers
 * for substitution and query percent-encoding.
 */
import java.util.Vector;

public final class MessageParser
{
  protected static String[] parseList(String header, String entry)
  {
    Vector entries = null;
    int idx = 0;int length = entry.length();
    while (idx < length) {
      // Each search starts after the previous value, so a repeated header yields several values.
      // Example: header "N:" on "N:a;N:b\;c" gives "a", then "b;c".
      idx = entry.indexOf(header, idx);
      if (idx < 0) {
        break;
      }
      idx += header.length();
      int start = idx;
      boolean notEnd = true;
      while (notEnd) {
        idx = entry.indexOf(';', idx);
        if ((idx >= 0) && (entry.charAt(idx - 1) == '\\')) {
          // escaped separator, keep searching
          idx++;
        }
        else {
          if (idx < 0) {
            // the last value ends at the end of the entry
            idx = entry.length();
          }
          if (entries == null) {
            entries = new Vector(3);
          }
          String value = unescape(entry.substring(start, idx));
          entries.addElement(value);
          idx++;
          notEnd = false; } }
    }
    


    // No match yields null, not an empty array, so callers must test for null.
    if ((entries == null) || (entries.isEmpty()))
      return null;
    String[] result = new String[entries.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)entries.elementAt(i));
    }
    
    return result;
  }
  
  protected static String firstValue(String header, String entry)
  {
    String[] values = parseList(header, entry);
    return values == null ? null : values[0];
  }
  
  private static String unescape(String s) {
    if (s == null) return s;
    int i = s.indexOf('\\');
    if (i < 0) return s; int length = s.length();
    StringBuffer sb = new StringBuffer(length - 1);
    sb.append(s.toCharArray(), 0, i);
    boolean subst = false;
    for (int idx = i; idx < length; idx++) {
      char c = s.charAt(idx);
      // A backslash is removed and the character after it is kept as is, so a doubled backslash
      // leaves one and a trailing lone backslash vanishes.
      if ((!subst) && (c == '\\')) subst = true; else {
        sb.append(c);
        subst = false;
      }
    }
    return sb.toString();
  }
  
  public static String replaceAll(String text, String target, String replacement) {
    StringBuffer sb = new StringBuffer();
    // After each match, text is cut down to what follows it, so replaced text is never searched
    // again; "a.b.c" with "." to "-" gives "a-b-c".
    for (int i = text.indexOf(target); i != -1; i = (text = text.substring(i + target.length())).indexOf(target)) {
      sb.append(text.substring(0, i)).append(replacement);
    }
    sb.append(text);
    return sb.toString();
  }

  /**
   * Percent-encodes a value for a URL query: letters, digits and "-_.~!$'()*,;:@/?" stay, any
   * other character goes as its UTF-8 bytes. Example: encode("a&b=c d") returns "a%26b%3Dc%20d".
   */
  public static String encode(String value) {
    if (value == null) return value;
    byte[] bytes;
    try {
      bytes = value.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      bytes = value.getBytes();
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Masking turns the signed byte into 0..255; "é" in UTF-8 is the bytes C3 A9 and comes out
      // as "%C3%A9".
      int c = bytes[i] & 0xff;
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
          || ("-_.~!$'()*,;:@/?".indexOf(c) >= 0)) {
        sb.append((char) c);
      } else {
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return sb.toString();
  }
}
