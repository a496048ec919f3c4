package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Option LK mit einer Nummer und Flags.
 */
public class OptionLK extends Option implements Externalizable {

	private static final long serialVersionUID = 0L;

	/** Nummer */
	int number;

	/** Bitflags */
	int flags;

	public OptionLK() {
		/* Standardkonstruktor für Laden aus Datei */
	}

	public OptionLK(int number, int flags) {
		this.number = number;
		this.flags = flags;
		// LK options start invisible. restoreState forces this again when currentVersion is not
		// newer than 10.5.0.
		visible = false; /* Nicht selbständig darstellen */
	}

	public int getFlags() {
		return flags;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Erzeugt die Option aus dem Kommandotext. Die Stellen 4 und 5 sind die Nummer in Hex.
	 */
	public static OptionLK fromCommand(String cmd, int flags) {
		// The characters at indices 4 and 5 are read as hex, so "....1F" gives 31. Shorter text
		// throws StringIndexOutOfBoundsException, and non-hex characters throw
		// NumberFormatException.
		int number = Integer.parseInt(cmd.substring(4, 6), 16);
		return new OptionLK(number, flags);
	}

	/**
	 * @return true, wenn gleiche Nummer
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionLK) {
			OptionLK option = (OptionLK) obj;
			// flags is ignored, so equality depends on number alone.
			if (option.number == number) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		// scale is cut to an int. For example, scale 2.7 and number 12 give "[2]12".
		b.append((int) scale);
		b.append("]");
		b.append(number);
		return b.toString();
	}

	@Override
	public String getLabel(Locale locale, boolean parameter) {
		// Only the plain label is stored; a label with the parameter is built on each call.
		if (label == null || parameter) {
			StringBuilder b = new StringBuilder("SZS");
			if (parameter) {
				b.append(getHint());
				return b.toString();
			}
			label = b.toString();
			return label;
		} else {
			return label;
		}
	}

	@Override
	public String getId() {
		if (optionId == null) {
			// The id does not depend on number or flags; every LK option has the same id.
			StringBuilder b = new StringBuilder("LK");
			b.append("____________");
			optionId = b.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		// Keys 22 and 23 must match those read in restoreState.
		map.put(22, number);
		map.put(23, flags);
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);
		Object obj;
		obj = map.get(22);
		if (obj instanceof Integer) {
			number = (Integer) obj;
		}
		obj = map.get(23);
		if (obj instanceof Integer) {
			flags = (Integer) obj;
		}

		/* Transitionen */
		if (!System180.isNewerVersion(System180.currentVersion, "10.5.0")) {
			visible = false; /* Nicht darstellen */
		}
	}
}
