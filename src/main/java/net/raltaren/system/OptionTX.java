/*
 * Describes a TXS, TXV or TXZ command option. The constructor parses the command string once into
 * kind, index, switch digits, a code and a level, and labels, ids and expansions are derived from
 * these fields. build creates command strings, and kindOf, indexOf, digitsOf and numberOf read
 * them back at fixed positions. Parsing a switch, volume or zone command therefore needs at least
 * nine characters, or substring throws. restoreState reloads the parsed fields as they were saved
 * and does not parse command again.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Option TX für die Kommandos TXS, TXV und TXZ.
 */
public class OptionTX extends Option implements Externalizable {

	private static final long serialVersionUID = 0L;

	/** Schaltbefehle */
	final static int KIND_SWITCH = 0;

	/** Lautstärke */
	final static int KIND_VOLUME = 1;

	/** Zonen */
	final static int KIND_ZONE = 2;

	final static int FLAG_1 = 1;
	final static int FLAG_2 = 2;
	final static int FLAG_3 = 3;
	final static int FLAG_4 = 4;
	final static int FLAG_5 = 5;
	final static int FLAG_6 = 6;
	final static int FLAG_7 = 7;
	final static int FLAG_8 = 8;
	final static int FLAG_9 = 9;

	/** Kommando */
	String command;

	/** Typ: Schalter, Lautstärke, Zone */
	int kind;

	int index;

	/** Ziffern des Kommandos */
	int[] digits = new int[0];

	/** Codewert: 2817 oder 3329 */
	int code;

	/** Wert aus dem Konstruktor */
	float value;

	/** Stufe */
	float level;

	public OptionTX() {
		/* Standardkonstruktor für Laden aus Datei */
	}

	public OptionTX(String cmd, float z) {
		command = cmd;
		value = z;
		parseCommand();
	}

	/**
	 * Order matters here: digits must be set before shortCode reads them, and code depends on that
	 * short code. For a switch, level is 220 when three digits are present and 263 otherwise; for
	 * volume and zone it is the five-digit number.
	 */
	private void parseCommand() {
		kind = kindOf(command);
		index = indexOf(command);
		digits = digitsOf(command, kind);
		String shrt = shortCode();
		// Trace: "TXS201158" gives digits 1,1,5,8, short code "1158" and code 2817, while
		// "TXS200111" gives "0111" and code 3329.
		code = shrt.equals("1158") | shrt.equals("1136") | shrt.equals("1190") ? 2817 : 3329;
		if (kind == KIND_SWITCH) {
			level = digits.length == 3 ? 220 : 263;
		} else if (kind == KIND_VOLUME | kind == KIND_ZONE) {
			level = numberOf(command, kind);
		}
	}

	/**
	 * Baut ein Kommando aus Art, Index und Wert.
	 */
	public static String build(int type, int index, int n) {
		StringBuilder b = new StringBuilder();
		if (type == KIND_SWITCH) {
			b.append("TXS");
			b.append(index);
			// With n 3 the pattern is "00111" and with any other n it is "01111", so index 2 gives
			// "TXS200111" or "TXS201111". An unknown type yields an empty string.
			b.append(n == 3 ? "00111" : "01111");
		} else if (type == KIND_ZONE | type == KIND_VOLUME) {
			b.append(type == KIND_ZONE ? "TXZ" : "TXV");
			b.append(index);
			// The value is scaled by 1000 and left-padded to five digits, so build(KIND_VOLUME, 1,
			// 5) gives "TXV105000", which numberOf reads back as 5000. Values of n from 0 to 99
			// stay within five digits.
			String s = String.valueOf(n * 1000);
			for (int i = 0; i < 5 - s.length(); i++) {
				b.append("0");
			}
			b.append(s);
		}
		return b.toString();
	}

	public static int kindOf(String cmd) {
		String s = cmd.substring(0, 3);
		if (s.equals("TXS")) {
			return KIND_SWITCH;
		} else if (s.equals("TXV")) {
			return KIND_VOLUME;
		} else if (s.equals("TXZ")) {
			return KIND_ZONE;
		}
		// -1 marks an unknown prefix; digitsOf and numberOf take a type of -1 as a request to
		// detect the kind themselves.
		return -1;
	}

	public static int indexOf(String cmd) {
		String s = cmd.substring(3, 4);
		// Only the one character after the prefix is read, so the index is a single digit; a
		// non-digit throws NumberFormatException.
		return Integer.parseInt(s);
	}

	/**
	 * Liefert die Ziffern an den Stellen 5 bis 8 eines Schaltkommandos.
	 */
	public static int[] digitsOf(String cmd, int type) {
		if (type == -1) {
			type = kindOf(cmd);
		}
		if (type == KIND_SWITCH) {
			// substring(5, 9) yields four characters, each parsed as one digit; the character at
			// position 4 is skipped.
			String s = cmd.substring(5, 9);
			int l = s.length();
			int[] result = new int[l];
			for (int i = 0; i < l; i++) {
				result[i] = Integer.parseInt(s.substring(i, i + 1));
			}
			return result;
		} else {
			return new int[0];
		}
	}

	public static int numberOf(String cmd, int type) {
		if (type == -1) {
			type = kindOf(cmd);
		}
		if (type == KIND_VOLUME | type == KIND_ZONE) {
			String s = cmd.substring(4, 9);
			return Integer.parseInt(s);
		} else {
			return 0;
		}
	}

	/**
	 * Liefert das Kommando.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Liefert die zugehörigen Kommandos getrennt durch Doppelpunkt <BR>
	 * oder einen Leerstring, wenn keine bekannt sind.
	 */
	public String expandCommands() {
		if (kind == KIND_SWITCH) {
			String prefix = "TXS" + index;
			StringBuilder b = new StringBuilder();
			if (digits.length == 3) {
				b.append(prefix);
				b.append("00111");
				return b.toString();
			} else if (digits.length == 4) {
				b.append(prefix);
				b.append("01111");
				b.append(":");
				b.append(prefix);
				b.append("01158");
				b.append(":");
				b.append(prefix);
				b.append("01136");
				b.append(":");
				b.append(prefix);
				b.append("01190");
				return b.toString();
			}
		} else if (kind == KIND_ZONE) {
			return "TXZ003000:TXZ005000";
		}
		return "";
	}

	/**
	 * Liefert den Kurzkode. <br>
	 * für Schaltbefehle = 4 Ziffern <br>
	 * für Lautstärke und Zone = Stufe / 1000
	 * 
	 */
	public String shortCode() {
		StringBuilder b = new StringBuilder();
		if (kind == KIND_SWITCH) {
			/* Mit Nullen auf 4 Stellen auffüllen */
			for (int i = 0; i < 4 - digits.length; i++) {
				b.append("0");
			}
			for (int i = 0; i < digits.length; i++) {
				b.append(digits[i]);
			}
		} else if (kind == KIND_ZONE | kind == KIND_VOLUME) {
			// Volume and zone give the level in truncated thousands: both 5000 and 5999 give "5".
			b.append((int) (level / 1000));
		}
		return b.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionTX) {
			OptionTX option = (OptionTX) obj;
			// Equality rests on the command text alone, and the argument's command must be
			// non-null.
			if (option.command.equals(command)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder b = new StringBuilder();
		b.append("[1]");
		return b.toString();
	}

	@Override
	public String getLabel(Locale locale, boolean parameter) {
		if (label == null || parameter) {
			StringBuilder b = new StringBuilder(kind == KIND_ZONE ? "GZ" : kind == KIND_VOLUME ? "GV" : "SL");
			// The "2" is added only for switch options and unknown kinds, because only their ids
			// start with "TXS2".
			if (getId().startsWith("TXS2")) {
				b.append("2");
			}
			if (parameter) {
				String s = shortCode();
				/* Übersetzen, wenn möglich */
				if (kind == KIND_SWITCH) {
					// Trace: "TXS200111" has short code "0111" and gives "SL230" with the
					// parameter and "SL2" without it. Short codes not listed stay as they are.
					if (s.equals("0111")) {
						s = "30";
					} else if (s.equals("1111")) {
						s = "40";
					} else if (s.equals("1125")) {
						s = "41";
					} else if (s.equals("1184")) {
						s = "42";
					} else if (s.equals("1158")) {
						s = "43";
					} else if (s.equals("1136")) {
						s = "44";
					} else if (s.equals("1190")) {
						s = "45";
					}
				}
				b.append(s);
			}
			// Volume and zone labels end in "S": "TXV105000" gives "GV5S" with the parameter and
			// "GVS" without it.
			if (kind == KIND_VOLUME | kind == KIND_ZONE) {
				b.append("S");
			}
			// Only the plain label is stored; a label with the parameter is built on each call.
			if (parameter) {
				return b.toString();
			}
			label = b.toString();
			return label;
		} else {
			return label;
		}
	}

	/**
	 * Liefert die Kennung ohne Parameter. <BR>
	 * Die Stellen 5 bis 8 des Kommandos werden auf 5 Zeichen aufgefüllt.
	 */
	@Override
	public String getId() {
		if (optionId == null) {
			StringBuilder b = new StringBuilder(kind == KIND_VOLUME ? "TXV0" : kind == KIND_ZONE ? "TXZ0" : "TXS2");
			// Positions 5 to 8 give four characters, so one zero is added. "TXS200111" thus yields
			// an id starting "TXS200111", followed by the product code looked up from code.
			String s = command.substring(5, 9);
			/* Auf 5 Zeichen erweitern */
			for (int i = 0; i < 5 - s.length(); i++) {
				b.append("0");
			}
			b.append(s);
			b.append(System180.getProductCode(code));
			optionId = b.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(6, code);
		map.put(8, command);
		map.put(16, index);
		map.put(17, kind);
		map.put(20, value);
		map.put(22, level);
		map.put(32, digits);
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);
		Object obj;
		// A field is restored only when its key holds the boxed type that saveState wrote; a
		// missing or mismatched key keeps the current value.
		obj = map.get(6);
		if (obj instanceof Integer) {
			code = (Integer) obj;
		}
		obj = map.get(8);
		if (obj instanceof String) {
			command = (String) obj;
		}
		obj = map.get(16);
		if (obj instanceof Integer) {
			index = (Integer) obj;
		}
		obj = map.get(17);
		if (obj instanceof Integer) {
			kind = (Integer) obj;
		}
		obj = map.get(20);
		if (obj instanceof Float) {
			value = (Float) obj;
		}
		obj = map.get(22);
		if (obj instanceof Float) {
			level = (Float) obj;
		}
		obj = map.get(32);
		if (obj instanceof int[]) {
			digits = (int[]) obj;
		}
		if (!System180.isNewerVersion(System180.currentVersion, "10.5.4.0")) {
			visible = true;
		}
	}

}
