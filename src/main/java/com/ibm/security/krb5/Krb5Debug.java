package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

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
  private static final int FLAG_COUNT = 14;
  private String prefix;
  private static BitSet enabledFlags;
  private static String configValue;
  private static final String[] labels;
  private static final String[] strings;
  private static String usage;
  private static String description;

  // Decodes the string tables, then reads and applies the debug configuration.
  static
  {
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
      usage = str;
      configValue = (String) AccessController.doPrivileged(new DebugConfigAction());
      parseConfig();
      updateDescription();
    }
    catch (Exception localException)
    {
      System.err.println(decryptString(decryptChars("")) + localException.toString());
      enabledFlags.set(9);
      configValue = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }

  public Krb5Debug(String paramString)
  {
    if (paramString != null)
      this.prefix = paramString;
    else
      this.prefix = "";
  }

  public void out(int paramInt, String paramString)
  {
    String str = Thread.currentThread().getName();

    if ((paramInt == 1) || (paramInt == 2))
    {
      return;
    }
    try
    {
      if (!on(paramInt))
      {
        return;
      }
      if (this.prefix != null)
        System.out.println(labels[paramInt] + this.prefix + " " + (this.prefix.indexOf(str) >= 0 ? "" : str) + " " + paramString);
      else
        System.out.println(labels[paramInt] + " " + (this.prefix.indexOf(str) >= 0 ? "" : str) + " " + paramString);
      System.out.flush();
    }
    catch (Exception localException)
    {
      System.out.println(strings[24] + localException.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  public void out(int paramInt, byte[] paramArrayOfByte)
  {
    String str = Thread.currentThread().getName();

    if ((paramInt == 1) || (paramInt == 2))
    {
      return;
    }
    try
    {
      if (!on(paramInt))
      {
        return;
      }
      if (paramArrayOfByte != null)
      {
        String str1 = this.hexEncoder.encodeBuffer(paramArrayOfByte);
        if (this.prefix != null)
          System.out.println(labels[paramInt] + this.prefix + " " + (this.prefix.indexOf(str) >= 0 ? "" : str) + " " + str1);
        else
          System.out.println(labels[paramInt] + " " + (this.prefix.indexOf(str) >= 0 ? "" : str) + " " + str1);
      }
      else if (this.prefix != null)
      {
        System.out.println(labels[paramInt] + this.prefix + strings[22]);
      }
      else
      {
        System.out.println(labels[paramInt] + strings[23]);
      }
      System.out.flush();
    }
    catch (Throwable localThrowable)
    {
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  void outBytes(int paramInt, byte[] paramArrayOfByte, String paramString)
  {
    out(paramInt, paramString);
    out(paramInt, paramArrayOfByte);
  }

  public static boolean on()
  {
    return (enabledFlags.get(1)) || (enabledFlags.get(9)) || (enabledFlags.get(3)) || (enabledFlags.get(5)) || (enabledFlags.get(6)) || (enabledFlags.get(7)) || (enabledFlags.get(4)) || (enabledFlags.get(11)) || (enabledFlags.get(8)) || (enabledFlags.get(10)) || (enabledFlags.get(13)) || (enabledFlags.get(12));
  }

  public static boolean on(int paramInt)
  {
    return (enabledFlags.get(paramInt)) || (enabledFlags.get(1));
  }

  public synchronized void set(int paramInt)
  {
    if (paramInt == 2)
      enabledFlags = new BitSet(14);
    else if (isValidFlag(paramInt))
      enabledFlags.set(paramInt);
  }

  private boolean isValidFlag(int paramInt)
  {
    return (paramInt >= 1) && (paramInt <= 13);
  }

  public void unset(int paramInt)
  {
    if (paramInt == 2)
      return;
    if (paramInt == 1)
      enabledFlags = new BitSet(14);
    else if (isValidFlag(paramInt))
      enabledFlags.clear(paramInt);
  }

  public String toString()
  {
    return description;
  }

  private static synchronized void updateDescription()
  {
    String str = strings[37];

    if (enabledFlags.get(1))
      description = str + strings[36];
    else if (!on())
      description = str + strings[32];
    else
    {
      StringBuffer localStringBuffer = new StringBuffer(str);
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
      int i = localStringBuffer.length() - 1;

      if (localStringBuffer.charAt(i) == ' ')
        localStringBuffer.setCharAt(i, ']');
      else {
        localStringBuffer.append("");
      }
      description = localStringBuffer.toString();
    }
  }

  public void out(int paramInt, Exception paramException) {
    if (paramException == null) {
      return;
    }
    try {
      if ((paramInt == 6) || (on(paramInt))) {
        System.out.println(paramException.toString());
        System.out.flush();
      }
    } catch (Exception localException) {
      System.out.println(strings[0] + localException.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  public void exception(int paramInt, Exception paramException)
  {
    if (paramException == null) {
      return;
    }
    try {
      if ((paramInt == 6) || (on(paramInt)))
      {
        String str;
        if (this.prefix != null)
          str = labels[paramInt] + this.prefix;
        else
          str = labels[paramInt];
        System.out.println(str);
        paramException.printStackTrace();
        System.out.flush();
      }
    } catch (Exception localException) {
      System.out.println(strings[1] + localException.toString());
      enabledFlags = new BitSet(14);
      updateDescription();
    }
  }

  private static void parseConfig()
  {
    if (configValue == null)
    {
      enabledFlags.set(2);
      return;
    }

    StringTokenizer localStringTokenizer = new StringTokenizer(configValue, strings[20]);
    while (localStringTokenizer.hasMoreTokens()) {
      String str = localStringTokenizer.nextToken();

      if (str.equalsIgnoreCase(strings[14])) {
        enabledFlags = new BitSet(14);
        break;
      }
      if (str.equalsIgnoreCase(strings[8])) {
        enabledFlags.set(1);
        break;
      }
      if (str.equalsIgnoreCase(strings[5]))
        enabledFlags.set(9);
      else if (str.equalsIgnoreCase(strings[16]))
        enabledFlags.set(3);
      else if (str.equalsIgnoreCase(strings[15]))
        enabledFlags.set(4);
      else if (str.equalsIgnoreCase(strings[2]))
        enabledFlags.set(11);
      else if (str.equalsIgnoreCase(strings[3]))
        enabledFlags.set(7);
      else if ((str.equalsIgnoreCase(strings[21])) || (str.equalsIgnoreCase(strings[19])))
        enabledFlags.set(5);
      else if (str.equalsIgnoreCase(strings[18]))
        enabledFlags.set(8);
      else if ((str.equalsIgnoreCase(strings[12])) || (str.equalsIgnoreCase(strings[4])))
        enabledFlags.set(6);
      else if (str.equalsIgnoreCase(strings[6]))
        enabledFlags.set(10);
      else if (str.equalsIgnoreCase(strings[11]))
        enabledFlags.set(13);
      else if ((str.equalsIgnoreCase(strings[7])) || (str.equalsIgnoreCase(strings[13])))
        enabledFlags.set(12);
      else if ((str.equalsIgnoreCase(strings[17])) || (str.equalsIgnoreCase(strings[10])) || (str.equalsIgnoreCase("")) || (str.equalsIgnoreCase(strings[9]))) {
        System.out.println(usage);
        System.out.flush();
        System.exit(0);
      }
    }
    if (enabledFlags.isEmpty())
      enabledFlags.set(9);
  }

  private static char[] decryptChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    int j = arrayOfChar.length;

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
      paramArrayOfChar[k] = ((char)(paramArrayOfChar[k] ^ 
        ((k % 5 == 0) ? 
        79 : (k % 5 == 1) ? 
        58 : (k % 5 == 2) ? 
        39 : (k % 5 == 3) ? 
        57 : 
        34)));
    }
    return new String(paramArrayOfChar).intern();
  }
}
