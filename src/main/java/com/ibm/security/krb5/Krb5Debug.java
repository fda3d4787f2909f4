/*
 * Writes debug output by category, gated by one static BitSet that every instance shares. The
 * static initializer builds two string tables, gets a configuration string from a privileged
 * action, turns its tokens into flags and computes the description text; if any of this fails, the
 * KDC flag is added. Each instance adds its own prefix, checks the shared flags and then prints
 * labelled text, hex dumps or exceptions to standard output. A failure while printing clears every
 * flag for all instances. set and unset change the flags at run time.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Category constants run from ALL (1) to LAST (13), so bit 0 of the flag set is never used; OFF
 * (2) is a control value that on() never checks.
 */
public class Krb5Debug
{
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  public static final int LAST = 13;
  /**
   * Matches the literal 14 used for every BitSet and for the labels table: one slot for each index
   * from 0 through LAST.
   */
  private static final int FLAG_COUNT = 14;
  private String prefix;
  /**
   * Shared by all instances; a reset replaces it with a new empty BitSet instead of clearing the
   * existing one.
   */
  private static BitSet enabledFlags;
  private static String configValue;
  /**
   * Indexed directly by category constant when output lines are labelled.
   */
  private static final String[] labels;
  /**
   * Read at fixed positions for error prefixes, configuration tokens, the delimiter set and
   * description fragments.
   */
  private static final String[] strings;
  private static String usage;
  private static String description;

  // Decodes the string tables, then reads and applies the debug configuration.
  static
  {
    // Each of the 39 entries goes through decryptChars and then decryptString before it is stored.
    String[] arrayOfString = new String[39];
    for (int i = 0; i < arrayOfString.length; i++)
      arrayOfString[i] = decryptString(decryptChars(""));
    strings = arrayOfString;
    enabledFlags = new BitSet(14);
    arrayOfString = new String[14];
    for (int i = 0; i < arrayOfString.length; i++)
      arrayOfString[i] = decryptString(decryptChars(""));
    labels = arrayOfString;
    String str = decryptString(decryptChars(""));
    try
    {
      // Assigned before the privileged call so that parseConfig can print it when it meets a help
      // token.
      usage = str;
      // A null result means no configuration, and parseConfig then sets only OFF.
      configValue = (String) AccessController.doPrivileged(new DebugConfigAction());
      parseConfig();
      updateDescription();
    }
    catch (Exception localException)
    {
      // On failure the KDC flag is added and configValue is dropped; updateDescription is not
      // called again here.
      System.err.println(decryptString(decryptChars("")) + localException.toString());
      enabledFlags.set(9);
      configValue = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }

  /**
   * A null prefix becomes the empty string, so each instance built here holds a non-null prefix.
   */
  public Krb5Debug(String prefix)
  {
    if (prefix != null)
      this.prefix = prefix;
    else
      this.prefix = "";
  }

  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();

    // ALL and OFF are control values, not output categories, so messages sent under them are
    // dropped.
    if ((category == ALL) || (category == OFF))
    {
      return;
    }
    try
    {
      if (!on(category))
      {
        return;
      }
      // The thread name is left out when the prefix already contains it. For example, prefix
      // "worker-3 kdc" on thread "worker-3" prints label, prefix, two spaces, then the message.
      if (this.prefix != null)
        System.out.println(labels[category] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);
      else
        System.out.println(labels[category] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);
      System.out.flush();
    }
    catch (Exception e)
    {
      // Any failure empties the shared flag set, which silences every instance, and then refreshes
      // the description.
      System.out.println(strings[24] + e.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  public void out(int category, byte[] data)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == ALL) || (category == OFF))
    {
      return;
    }
    try
    {
      if (!on(category))
      {
        return;
      }
      // Null data prints a fixed notice instead of a dump.
      if (data != null)
      {
        String hexDump = this.hexEncoder.encodeBuffer(data);
        if (this.prefix != null)
          System.out.println(labels[category] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump);
        else
          System.out.println(labels[category] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump);
      }
      else if (this.prefix != null)
      {
        System.out.println(labels[category] + this.prefix + strings[22]);
      }
      else
      {
        System.out.println(labels[category] + strings[23]);
      }
      System.out.flush();
    }
    catch (Throwable e)
    {
      // Same reset as the text overload, but it catches Throwable and prints nothing.
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  void outBytes(int category, byte[] data, String label)
  {
    // The two calls each check the flag on their own; the label text comes before the dump.
    out(category, label);
    out(category, data);
  }

  public static boolean on()
  {
    // Checks every category except OFF. A set that holds only OFF, as parseConfig leaves it for a
    // null configuration, therefore reads as off.
    return (enabledFlags.get(ALL)) || (enabledFlags.get(KDC)) || (enabledFlags.get(CCACHE)) || (enabledFlags.get(CONFIG)) || (enabledFlags.get(EXCEPTION)) || (enabledFlags.get(CRYPTO)) || (enabledFlags.get(AS)) || (enabledFlags.get(TGS)) || (enabledFlags.get(KTAB)) || (enabledFlags.get(RCACHE)) || (enabledFlags.get(UTIL)) || (enabledFlags.get(TOOL));
  }

  public static boolean on(int category)
  {
    // The ALL bit turns on every category.
    return (enabledFlags.get(category)) || (enabledFlags.get(ALL));
  }

  public synchronized void set(int category)
  {
    // OFF replaces the set with an empty one, and values outside 1 to 13 are ignored; the
    // description text is not refreshed here.
    if (category == OFF)
      enabledFlags = new BitSet(14);
    else if (isValidFlag(category))
      enabledFlags.set(category);
  }

  private boolean isValidFlag(int category)
  {
    return (category >= ALL) && (category <= LAST);
  }

  public void unset(int category)
  {
    // OFF is ignored, and unsetting ALL clears every flag, not just bit 1.
    if (category == OFF)
      return;
    if (category == ALL)
      enabledFlags = new BitSet(14);
    else if (isValidFlag(category))
      enabledFlags.clear(category);
  }

  public String toString()
  {
    return description;
  }

  private static synchronized void updateDescription()
  {
    String header = strings[37];

    if (enabledFlags.get(ALL))
      description = header + strings[36];
    else if (!on())
      description = header + strings[32];
    else
    {
      // Fragments are appended in a fixed order (KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS, CRYPTO,
      // KTAB, RCACHE, UTIL, TOOL) that does not follow the constant values.
      StringBuffer localStringBuffer = new StringBuffer(header);
      if (enabledFlags.get(9))
        localStringBuffer.append(strings[26]);
      if (enabledFlags.get(5))
        localStringBuffer.append(strings[29]);
      if (enabledFlags.get(6))
        localStringBuffer.append(strings[30]);
      if (enabledFlags.get(3))
        localStringBuffer.append(strings[38]);
      if (enabledFlags.get(4))
        localStringBuffer.append(strings[35]);
      if (enabledFlags.get(11))
        localStringBuffer.append(strings[27]);
      if (enabledFlags.get(7))
        localStringBuffer.append(strings[34]);
      if (enabledFlags.get(8))
        localStringBuffer.append(strings[28]);
      if (enabledFlags.get(10))
        localStringBuffer.append(strings[33]);
      if (enabledFlags.get(13))
        localStringBuffer.append(strings[25]);
      if (enabledFlags.get(12))
        localStringBuffer.append(strings[31]);
      // A trailing space is turned into ']' to close the list; otherwise appending the empty
      // string leaves the text unchanged.
      int i = localStringBuffer.length() - 1;

      if (localStringBuffer.charAt(i) == ' ')
        localStringBuffer.setCharAt(i, ']');
      else {
        localStringBuffer.append("");
      }
      description = localStringBuffer.toString();
    }
  }

  public void out(int category, Exception exception) {
    if (exception == null) {
      return;
    }
    try {
      // The EXCEPTION category prints even when no flag is set; only toString is printed, with no
      // stack trace.
      if ((category == EXCEPTION) || (on(category))) {
        System.out.println(exception.toString());
        System.out.flush();
      }
    } catch (Exception e) {
      System.out.println(strings[0] + e.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  public void exception(int category, Exception exception)
  {
    if (exception == null) {
      return;
    }
    try {
      if ((category == EXCEPTION) || (on(category)))
      {
        String label;
        if (this.prefix != null)
          label = labels[category] + this.prefix;
        else
          label = labels[category];
        // The label goes to System.out, while printStackTrace writes to System.err.
        System.out.println(label);
        exception.printStackTrace();
        System.out.flush();
      }
    } catch (Exception e) {
      System.out.println(strings[1] + e.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  private static void parseConfig()
  {
    // A null configuration sets only OFF, which on() treats as nothing enabled, and it skips the
    // KDC fallback at the end.
    if (configValue == null)
    {
      enabledFlags.set(2);
      return;
    }

    // Tokens are split on any character in strings[20]; comparisons ignore case, and unrecognized
    // tokens are skipped.
    StringTokenizer localStringTokenizer = new StringTokenizer(configValue, strings[20]);
    while (localStringTokenizer.hasMoreTokens()) {
      String token = localStringTokenizer.nextToken();

      // The strings[14] token discards earlier flags and stops; the strings[8] token sets ALL and
      // stops but keeps earlier flags. Later tokens are never read.
      if (token.equalsIgnoreCase(strings[14])) {
        enabledFlags = new BitSet(14);
        break;
      }
      if (token.equalsIgnoreCase(strings[8])) {
        enabledFlags.set(1);
        break;
      }
      if (token.equalsIgnoreCase(strings[5]))
        enabledFlags.set(9);
      else if (token.equalsIgnoreCase(strings[16]))
        enabledFlags.set(3);
      else if (token.equalsIgnoreCase(strings[15]))
        enabledFlags.set(4);
      else if (token.equalsIgnoreCase(strings[2]))
        enabledFlags.set(11);
      else if (token.equalsIgnoreCase(strings[3]))
        enabledFlags.set(7);
      else if ((token.equalsIgnoreCase(strings[21])) || (token.equalsIgnoreCase(strings[19])))
        enabledFlags.set(5);
      else if (token.equalsIgnoreCase(strings[18]))
        enabledFlags.set(8);
      else if ((token.equalsIgnoreCase(strings[12])) || (token.equalsIgnoreCase(strings[4])))
        enabledFlags.set(6);
      else if (token.equalsIgnoreCase(strings[6]))
        enabledFlags.set(10);
      else if (token.equalsIgnoreCase(strings[11]))
        enabledFlags.set(13);
      else if ((token.equalsIgnoreCase(strings[7])) || (token.equalsIgnoreCase(strings[13])))
        enabledFlags.set(12);
      else if ((token.equalsIgnoreCase(strings[17])) || (token.equalsIgnoreCase(strings[10])) || (token.equalsIgnoreCase("")) || (token.equalsIgnoreCase(strings[9]))) {
        // Help tokens print the usage text and end the JVM with status 0, during class
        // initialization.
        System.out.println(usage);
        System.out.flush();
        System.exit(0);
      }
    }
    // An empty set, including the one left by the reset token, falls back to KDC. For example, a
    // configuration made only of unrecognized tokens enables KDC.
    if (enabledFlags.isEmpty())
      enabledFlags.set(KDC);
  }

  private static char[] decryptChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int j = arrayOfChar.length;

    // Arrays of length 0, or of length 2 or more, are returned unchanged; only a single character
    // is XORed with '"' (34).
    if (j >= 2)
    {
      return arrayOfChar;
    }
    if (j == 0) {
      return arrayOfChar;
    }
    arrayOfChar[0] = ((char)(arrayOfChar[0] ^ '"'));

    return arrayOfChar;
  }

  private static String decryptString(char[] paramArrayOfChar) {
    int i = paramArrayOfChar.length;

    for (int k = 0; k < i; k++) {
      // The key cycles 79, 58, 39, 57, 34 by position mod 5, so position 7 uses 39; the array
      // passed in is modified in place.
      paramArrayOfChar[k] = ((char)(paramArrayOfChar[k] ^ 
        ((k % 5 == 0) ? 
        79 : (k % 5 == 1) ? 
        58 : (k % 5 == 2) ? 
        39 : (k % 5 == 3) ? 
        57 : 
        34)));
    }
    // The result is interned, so equal results share one instance.
    return new String(paramArrayOfChar).intern();
  }
}
