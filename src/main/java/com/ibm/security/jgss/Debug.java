/*
 * Keeps a per-instance set of enabled debug categories in a BitSet and prints messages to standard
 * output only for categories that are enabled. Class loading builds two string tables, reads one
 * option string through a privileged action, and may print a version line. Each constructor turns
 * that shared option string, or a caller's BitSet, into the bit set. The out methods check
 * on(category) before printing a category name, thread name and text or hex dump; set and unset
 * change bits afterwards, and toString lists the enabled categories.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

	/**
	 * Each category constant is also a bit index into options; OPTS_ALL and OPTS_OFF are control
	 * values, and out drops messages sent with either of them.
	 */
	public static final int OPTS_ALL = 1;

	public static final int OPTS_OFF = 2;

	public static final int OPTS_CAT_APPLICATION = 3;

	public static final int OPTS_CAT_CONTEXT = 4;

	public static final int OPTS_CAT_CREDENTIAL = 5;

	public static final int OPTS_CAT_MARSHAL = 6;

	public static final int OPTS_CAT_MIC = 7;

	public static final int OPTS_CAT_PROVIDER = 8;

	public static final int OPTS_CAT_WRAP = 9;

	public static final int OPTS_CAT_UNMARSHAL = 10;

	public static final int OPTS_CAT_QOP = 11;

	private final int size = 12;

	/**
	 * Bit n set means category n is enabled; resets replace the whole BitSet rather than clearing
	 * it in place.
	 */
	private BitSet options;

	/**
	 * Used only by the byte-array form of out to format a hex dump.
	 */
	private HexDumpEncoder hexEncoder;

	/**
	 * Shared by every instance and read once at class load; null after a failed read, which
	 * parseOptions treats as "application category only".
	 */
	private static String debugOptions;

	private static String usage;

	/**
	 * Indexed directly by category constant, so it needs twelve entries for index 11 to be valid;
	 * each entry prefixes an output line.
	 */
	private static final String[] categoryNames;

	/**
	 * Thirty-nine entries, reached by fixed index, hold messages, option tokens and toString
	 * labels.
	 */
	private static final String[] lookupStrings;

	static {
		// Both tables must be built first, because versionOf below reads lookupStrings[38] during
		// this same static block.
		lookupStrings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")) };

		categoryNames = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
				decodeString(decodeChars("")) };

		try {
			// doPrivileged runs the action under this class's own permissions, so the read does
			// not depend on what the calling code may access.
			debugOptions = (String) AccessController.doPrivileged(new DebugOptionsAction());
		} catch (Exception e) {
			System.err.println(decodeString(decodeChars("")) + e.toString());
			debugOptions = null;
		}

		usage = decodeString(decodeChars(""));

		// Prints a version banner when the debug option matches a given value
		if (decodeString(decodeChars("")).equalsIgnoreCase(debugOptions)) {
			// versionOf catches its own exceptions, so this banner cannot stop class loading.
			System.out.println(decodeString(decodeChars("")) + versionOf(decodeString(decodeChars(""))));
		}
	}

	/**
	 * Note that parseOptions can end the process when it meets the usage token; any exception it
	 * throws leaves this instance with every category off.
	 */
	public Debug() {
		this.options = new BitSet(12);
		this.hexEncoder = new HexDumpEncoder();

		try {
			parseOptions();
		} catch (Exception e) {
			System.out.println(lookupStrings[14] + e.toString());
			this.options = new BitSet(12);
		}
	}

	/**
	 * A non-null argument is used as the same object, so later set or unset calls that modify bits
	 * in place also change the caller's BitSet; null falls back to parsing the shared option
	 * string.
	 */
	public Debug(BitSet options) {
		this.options = new BitSet(12);
		this.hexEncoder = new HexDumpEncoder();

		try {
			if (options != null) {
				this.options = options;
			} else {
				parseOptions();
			}

		} catch (Exception e) {
			System.out.println(lookupStrings[12] + e.toString());
			new BitSet(12);
		}
	}

	/**
	 * The thread name is left out when the message already contains it; for thread "main" and
	 * message "main: start" the line is the category name, two spaces, then the message. A null
	 * message, or a category beyond categoryNames while OPTS_ALL is set, throws; the error is
	 * printed and this instance stops logging.
	 */
	public void out(int category, String message) {
		String threadName = Thread.currentThread().getName();

		if ((category != OPTS_ALL) && (category != OPTS_OFF))
			try {
				if (!on(category))
					return;
				System.out.println(categoryNames[category] + " "
						+ (message.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);

				System.out.flush();
			} catch (Exception e) {
				System.out.println(lookupStrings[11] + e.toString());

				this.options = new BitSet(12);
			}
	}

	/**
	 * Unlike the string form, this always includes the thread name, and any Throwable silently
	 * turns every category off for this instance.
	 */
	public void out(int category, byte[] data) {
		String threadName = Thread.currentThread().getName();

		if ((category != OPTS_ALL) && (category != OPTS_OFF))
			try {
				if (!on(category))
					return;
				if (data == null) {
					System.out.println(categoryNames[category] + lookupStrings[13]);
					System.out.flush();
					return;
				}
				String s = this.hexEncoder.encodeBuffer(data);
				System.out.println(categoryNames[category] + " " + threadName + " " + s);
				System.out.flush();
			} catch (Throwable e) {
				this.options = new BitSet(12);
			}
	}

	/**
	 * Label and data go out as separate lines, each passing the same category check.
	 */
	void outBytesLabeled(int category, byte[] data, String label) {
		out(category, label);
		out(category, data);
	}

	/**
	 * Tests every category bit plus OPTS_ALL; the OPTS_OFF bit is not consulted.
	 */
	public boolean on() {
		return (this.options.get(OPTS_ALL)) || (this.options.get(OPTS_CAT_APPLICATION)) || (this.options.get(OPTS_CAT_CONTEXT)) || (this.options.get(OPTS_CAT_CREDENTIAL))
				|| (this.options.get(OPTS_CAT_MARSHAL)) || (this.options.get(OPTS_CAT_MIC)) || (this.options.get(OPTS_CAT_PROVIDER)) || (this.options.get(OPTS_CAT_WRAP))
				|| (this.options.get(OPTS_CAT_UNMARSHAL)) || (this.options.get(OPTS_CAT_QOP));
	}

	public boolean on(int category) {
		// OPTS_ALL acts as a wildcard for any category.
		return (this.options.get(category)) || (this.options.get(OPTS_ALL));
	}

	public void set(int value) {
		// OPTS_OFF is never stored as a bit; it swaps in an empty BitSet, which also detaches any
		// BitSet given to the constructor.
		if (value == OPTS_OFF)
			this.options = new BitSet(12);
		else
			this.options.set(value);
	}

	public void unset(int value) {
		if (value == OPTS_OFF)
			return;
		// Removing OPTS_ALL clears every category, not only the wildcard: with bits {1,4},
		// unset(OPTS_ALL) leaves none.
		if (value == OPTS_ALL)
			this.options = new BitSet(12);
		else
			this.options.clear(value);
	}

	@Override
	public String toString() {
		String result = getClass().getName() + "";
		// OPTS_ALL gets one label and no category list; otherwise labels are appended in bit order
		// 3 through 11, each taken from its own lookupStrings slot.
		if (this.options.get(1)) {
			result = result + PropertyResource.getGeneralInstance().getString(lookupStrings[9]);
		} else if (!on()) {
			result = result + PropertyResource.getGeneralInstance().getString(lookupStrings[0]);
		} else {
			if (this.options.get(3)) {
				result = result + lookupStrings[7];
			}
			if (this.options.get(4)) {
				result = result + lookupStrings[6];
			}
			if (this.options.get(5)) {
				result = result + lookupStrings[8];
			}
			if (this.options.get(6)) {
				result = result + lookupStrings[4];
			}
			if (this.options.get(7)) {
				result = result + lookupStrings[1];
			}
			if (this.options.get(8)) {
				result = result + lookupStrings[5];
			}
			if (this.options.get(9)) {
				result = result + lookupStrings[2];
			}
			if (this.options.get(10)) {
				result = result + lookupStrings[10];
			}
			if (this.options.get(11)) {
				result = result + lookupStrings[3];
			}
		}
		result = result + "";
		return result;
	}

	private void parseOptions() {
		// With no option string, only the application category is enabled.
		if (debugOptions == null) {
			this.options.set(3);
			return;
		}

		StringTokenizer tokens = new StringTokenizer(debugOptions, lookupStrings[20]);

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// The off token discards bits from earlier tokens and returns before the default
			// below, leaving every category off; the all token returns at once but keeps earlier
			// bits.
			if (token.equalsIgnoreCase(lookupStrings[29])) {
				this.options = new BitSet(12);
				return;
			}
			if (token.equalsIgnoreCase(lookupStrings[17])) {
				this.options.set(1);
				return;
			}
			// Several categories accept more than one spelling; tokens matching nothing are
			// ignored.
			if ((token.equalsIgnoreCase(lookupStrings[18]))
					|| (token.equalsIgnoreCase(lookupStrings[15])))
				this.options.set(3);
			else if ((token.equalsIgnoreCase(lookupStrings[25]))
					|| (token.equalsIgnoreCase(lookupStrings[30])))
				this.options.set(4);
			else if (token.equalsIgnoreCase(lookupStrings[35]))
				this.options.set(9);
			else if (token.equalsIgnoreCase(lookupStrings[36]))
				this.options.set(7);
			else if ((token.equalsIgnoreCase(lookupStrings[37]))
					|| (token.equalsIgnoreCase(lookupStrings[22])))
				this.options.set(6);
			else if ((token.equalsIgnoreCase(lookupStrings[19]))
					|| (token.equalsIgnoreCase(lookupStrings[27])))
				this.options.set(10);
			else if ((token.equalsIgnoreCase(lookupStrings[24]))
					|| (token.equalsIgnoreCase(lookupStrings[31]))
					|| (token.equalsIgnoreCase(lookupStrings[32]))
					|| (token.equalsIgnoreCase(lookupStrings[16])))
				this.options.set(8);
			else if ((token.equalsIgnoreCase(lookupStrings[23]))
					|| (token.equalsIgnoreCase(lookupStrings[26]))
					|| (token.equalsIgnoreCase(lookupStrings[34]))
					|| (token.equalsIgnoreCase(lookupStrings[28])))
				this.options.set(5);
			else if (token.equalsIgnoreCase(lookupStrings[33])) {
				this.options.set(11);
			} else if (token.equalsIgnoreCase(lookupStrings[21])) {
				// The usage token prints the help text and ends the process with status 1.
				System.out.println(usage);
				System.out.flush();
				System.exit(1);
			}

		}

		// A string made only of unrecognised tokens still enables the application category.
		if (this.options.isEmpty())
			this.options.set(3);
	}

	private static String versionOf(String pkg) {
		// The default stays if the class is missing, has no package, or has no implementation
		// version.
		String ver = lookupStrings[38];
		try {
			Class<?> clazz = Class.forName(pkg);
			Package p = clazz.getPackage();
			String s = p.getImplementationVersion();
			ver = s.substring(s.indexOf("") + 1);
		} catch (Exception ignored) {
		}
		return ver;
	}

	// First decoding step: a single-character string has its char flipped with a fixed key
	private static char[] decodeChars(String $str) {
		char[] $cs = $str.toCharArray();
		// Only a one-character string is changed here; empty and longer inputs pass through to
		// decodeString unchanged.
		if ($cs.length < 2) {
			if ($cs.length == 0)
				return $cs;
			else
				$cs[0] = ((char) ($cs[0] ^ '\036'));
		}
		return $cs;
	}

	// Second decoding step: every char is XORed with a repeating five-value key
	private static String decodeString(char[] $cs) {
		// The mask depends on position modulo five: index 7 gives 7 % 5 = 2, mask 23. XOR with the
		// same mask undoes itself, and interning makes equal results share one String instance.
		int $end = $cs.length;
		int $base = 0;

		while ($end > $base) {
			byte $mask = 0;
			switch ($base % 5) {
			case 0:
				$mask = 64;
				break;
			case 1:
				$mask = 90;
				break;
			case 2:
				$mask = 23;
				break;
			case 3:
				$mask = 50;
				break;
			case 4:
				$mask = 30;
			}

			$cs[$base] = ((char) ($cs[$base] ^ $mask));
			$base++;
		}

		return new String($cs).intern();
	}
}
