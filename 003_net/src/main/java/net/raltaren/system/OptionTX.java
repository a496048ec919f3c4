package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

public class OptionTX extends Option implements Externalizable {
	private static final long serialVersionUID = 0L;

	static final int TYPE_S = 0;
	static final int TYPE_V = 1;
	static final int TYPE_Z = 2;

	static final int LEVEL_1 = 1;
	static final int LEVEL_2 = 2;
	static final int LEVEL_3 = 3;
	static final int LEVEL_4 = 4;
	static final int LEVEL_5 = 5;
	static final int LEVEL_7 = 7;
	static final int LEVEL_8 = 8;

	String code2;
	float weight2;
	float value;
	int variant;
	int type;
	/**
	 * Starts empty, so getSuffix and getSubcodes work before any parsing.
	 */
	int[] digits = new int[0];

	/**
	 * For Externalizable
	 */
	public OptionTX() {
		super();
	}

	/**
	 * A shortened instantiator.
	 */
	public OptionTX(String code2, float weight2) {
		this.code2 = code2;
		this.weight2 = weight2;
		parseFields();
	}

	/**
	 * Parse code strings into a convenient object layout. This does not bother
	 * with fields like weight2, which should be set at instantiation time.
	 */
	private void parseFields() {
		// Type
		type = parseType(code2);

		// Variant
		variant = parseVariant(code2);

		// Digits
		digits = parseDigits(code2, type);

		// Value
		if (type == TYPE_S) {
			// An S code with three nonzero digits gets 220, any other S code gets 263. Unknown
			// types (-1) leave value unchanged.
			value = digits.length == 3 ? 220 : 263;
		} else if (type == TYPE_V | type == TYPE_Z) {
			value = parseValue(code2, type);
		}
	}

	/**
	 * Static utility method to help generate code2 strings.
	 */
	public static String buildCode(int type, int variant, int level) {
		StringBuilder sb = new StringBuilder();
		if (type == TYPE_S) {
			sb.append("TXS");
			sb.append(variant);
			// Level 3 gives "00111", every other level gives "01111": buildCode(TYPE_S, 2,
			// LEVEL_3) is "TXS200111".
			sb.append(level == LEVEL_3 ? "00111" : "01111");
		} else if (type == TYPE_Z | type == TYPE_V) {
			sb.append(type == TYPE_Z ? "TXZ" : "TXV");
			sb.append(variant);
			// The value is left-padded to five digits: level 4 gives "04000", so TYPE_V with
			// variant 1 gives "TXV104000". Values longer than five digits are not padded.
			int value = level * 1000;
			String values = String.valueOf(value);
			for (int r = 0; r < 5 - values.length(); r++)
				sb.append("0");
			sb.append(values);
		}
		return sb.toString();
	}

	/**
	 * Static utility method to help parsing. Returns -1 for unknown prefixes.
	 */
	public static int parseType(String code2) {
		// Type
		String ts = code2.substring(0, 3);
		if (ts.equals("TXS"))
			return TYPE_S;
		else if (ts.equals("TXV"))
			return TYPE_V;
		else if (ts.equals("TXZ"))
			return TYPE_Z;
		else
			return -1;
	}

	/**
	 * Static utility method to help parsing.
	 */
	public static int parseVariant(String code2) {
		// Reads the single character at index 3. A non-digit throws NumberFormatException.
		return Integer.parseInt(code2.substring(3, 4));
	}

	/**
	 * Static utility method to help parsing.
	 */
	public static int[] parseDigits(String code2, int type) {
		if (type == -1)
			type = parseType(code2);
		if (type == TYPE_S) {
			// Zeros are dropped: "01111" gives [1,1,1,1] and "00111" gives [1,1,1]. code2 needs at
			// least nine characters.
			String digits = code2.substring(4, 9).replaceAll("0", "");
			int size = digits.length();
			int[] digitz = new int[size];
			for (int u = 0; u < size; u++) {
				digitz[u] = Integer.parseInt(digits.substring(u, u + 1));
			}
			return digitz;
		}
		return new int[0];
	}

	/**
	 * Static utility method to help parsing.
	 */
	public static int parseValue(String code2, int type) {
		if (type == -1)
			type = parseType(code2);
		if (type == TYPE_V | type == TYPE_Z) {
			// Characters 4 to 8 as an integer: "TXV104000" gives 4000.
			return Integer.parseInt(code2.substring(4, 9));
		}
		return 0;
	}

	/**
	 * Returns the full code string.
	 */
	public String getCode2() {
		return code2;
	}

	/**
	 * Generates the subcodes belonging to this option, separated by colons.
	 */
	public String getSubcodes() {
		if (type == TYPE_S) {
			String variant = "TXS" + this.variant;
			StringBuilder sb = new StringBuilder();
			// Only three- or four-digit S options have subcodes. Any other count gives "".
			if (digits.length == 3)
				sb.append(variant).append("00111");
			else if (digits.length == 4)
				sb.append(variant).append("01111")
					.append(":")
					.append(variant).append("01125")
					.append(":")
					.append(variant).append("01184");
			else
				return "";
			return sb.toString();

		} else if (type == TYPE_Z) {
			return "TXZ003000:TXZ005000";
		} else {
			return "";
		}
	}

	/**
	 * Gets a code fragment for localization, usually a number.
	 */
	public String getSuffix() {
		StringBuilder sb = new StringBuilder();
		if (type == TYPE_S) {
			// Digits are left-padded to four, so [1,1,1] gives "0111". For V and Z, value 4000
			// gives "4".
			for (int r = 0; r < 4 - digits.length; r++)
				sb.append("0");
			for (int r = 0; r < digits.length; r++)
				sb.append(digits[r]);
		} else if (type == TYPE_Z | type == TYPE_V) {
			sb.append((int) (value / 1000));
		}
		return sb.toString();
	}

	/**
	 * Options are equal when their code strings are.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof OptionTX) {
			OptionTX te = (OptionTX) o;
			// Only code2 is compared. weight2 and the parsed fields are ignored.
			if (te.code2.equals(code2))
				return true;
		}
		return false;
	}

	@Override
	public String getDetailCode() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("1");
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String getLocalizedName(Locale locale, boolean isDetailCode) {
		if (label == null || isDetailCode) {
			// Every type other than Z and V, including -1, gets "SL".
			StringBuilder sb = new StringBuilder(type == TYPE_Z ? "GZ" : (type == TYPE_V ? "GV" : "SL"));
			if (isDetailCode) {
				String suffix = getSuffix();
				if (type == TYPE_S) {
					// Only these four suffixes are renamed, so "0111" gives "SL30". Other suffixes
					// pass through unchanged.
					if (suffix.equals("0111"))
						suffix = "30";
					else if (suffix.equals("1111"))
						suffix = "40";
					else if (suffix.equals("1125"))
						suffix = "41";
					else if (suffix.equals("1184"))
						suffix = "42";
				}
				sb.append(suffix);
			}
			if (type == TYPE_V | type == TYPE_Z)
				sb.append("S");
			// Only the plain name is cached in label. Detailed names are built on each call.
			String name = sb.toString();
			if (isDetailCode)
				return name;
			label = name;
		}
		return label;
	}

	/**
	 * Generates a code starting with the appropriate variant of the "TX"
	 * prefix, followed by the zero-padded code digits and a System180 suffix.
	 */
	@Override
	public String getCode() {
		if (code == null) {
			StringBuilder sb = new StringBuilder(type == TYPE_V ? "TXV" : (type == TYPE_Z ? "TXZ" : "TXS"));
			// The five characters after the variant digit are padded to six, so the variant never
			// appears: "TXV104000" gives "TXV004000" plus the System180 code.
			String suffix = code2.substring(4, 9);
			for (int z = 0; z < 6 - suffix.length(); z++)
				sb.append("0");
			sb.append(suffix);
			sb.append(System180.codeOf(3329));
			code = sb.toString();
		}
		return code;
	}

	/**
	 * What we need: code2, variant, type, weight, value, digits
	 */
	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(8, code2);
		// Keys 8, 16, 17, 20, 22 and 32 must match those read in restoreState.
		map.put(16, variant);
		map.put(17, type);
		map.put(20, weight2);
		map.put(22, value);
		map.put(32, digits);
		return map;
	}

	/**
	 * Restore this object from a previously created state dump.
	 */
	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);

		Object v;
		v = map.get(8);
		if (v instanceof String)
			code2 = (String) v;

		v = map.get(16);
		if (v instanceof Integer)
			variant = ((Integer) v).intValue();

		v = map.get(17);
		if (v instanceof Integer)
			this.type = ((Integer) v).intValue();

		v = map.get(20);
		if (v instanceof Float)
			this.weight2 = ((Float) v).floatValue();

		v = map.get(22);
		if (v instanceof Float)
			this.value = ((Float) v).floatValue();

		v = map.get(32);
		if (v instanceof int[])
			this.digits = (int[]) v;
	}
}
