package net.raltaren.system;

import java.io.Externalizable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Option KD. <BR>
 * KD_ = Optionsdeckel allgemein <BR>
 * rowCount = <BR>
 * 0001 = KDL <BR>
 * 0002 = KDR <BR>
 * 0004 = KDD <BR>
 * 0008 = KDU <BR>
 * 0016 = KDO <BR>
 * 4096 = KD1000
 */
public class OptionKD extends OptionCM implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Only the single-bit rowCount values 1, 2, 4, 8 and 16 have their own code. Any other value,
	 * including combinations such as 3, maps to "KD_".
	 */
	static final String LEFT_CODE = "KDL";
	static final String RIGHT_CODE = "KDR";
	static final String DOWN_CODE = "KDD";
	static final String UP_CODE = "KDU";
	static final String OK_CODE = "KDO";

	public OptionKD() {
		/* Standardkonstruktor für Laden aus Datei */
	}

	/**
	 * Arguments map as follows: index to columnCount, type to rowCount, x to spacing, z to offset
	 * and flags to slotIndex.
	 */
	public OptionKD(int index, int type, float x, float z, int flags) {
		columnCount = index;
		rowCount = type;
		spacing = x;
		offset = z;
		slotIndex = flags;
	}

	/**
	 * codeOf, getName and getLabel use the same mapping and must be changed together.
	 */
	static String codeOf(int type) {
		return
		//@formatter:off
			type == 1  ? LEFT_CODE //
			: type == 2 ? RIGHT_CODE //
			: type == 4 ? DOWN_CODE //
			: type == 8 ? UP_CODE //
			: type == 16 ? OK_CODE //
			: "KD_";
		//@formatter:on
	}

	/**
	 * Liefert den Kurznamen des Optionstyps
	 */
	public String getName() {
		return
		//@formatter:off
			rowCount == 1  ? LEFT_CODE //
			: rowCount == 2 ? RIGHT_CODE //
			: rowCount == 4 ? DOWN_CODE //
			: rowCount == 8 ? UP_CODE //
			: rowCount == 16 ? OK_CODE //
			: "KD_";
		//@formatter:on
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionKD) {
			OptionKD option = (OptionKD) obj;
			// slotIndex is not compared, so options that differ only in flags are equal.
			if (option.columnCount == columnCount && //
					option.rowCount == rowCount && //
					option.spacing == spacing && //
					option.offset == offset //
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Liefert den Kurztext mit den Parametern.
	 */
	@Override
	public String getHint() {
		StringBuilder sb = new StringBuilder();
		sb.append("[1]");
		// The hint shows offset first, then spacing. Whole values print without ".0". For example,
		// offset 5 and spacing 2.5 give "[1]5_2.5". When both are zero the hint is just "[1]".
		if (spacing != 0 || offset != 0) {
			int x = (int) spacing;
			int z = (int) offset;
			if (offset == z) {
				sb.append(z);
			} else {
				sb.append(offset);
			}
			sb.append("_");
			if (spacing == x) {
				sb.append(x);
			} else {
				sb.append(spacing);
			}
		}
		return sb.toString();
	}

	/**
	 * Gibt einen lokalisierten Eintrag zurück, bei Parametern mit dem Kurztext.
	 * 
	 * @param locale
	 *            lokale Sprache
	 * @param parameter
	 *            Flag für Auswertung der Parameter
	 * @return Kurztext
	 */
	@Override
	public String getLabel(Locale locale, boolean parameter) {
		// The result is not stored, so it is rebuilt on every call unless label was set
		// beforehand.
		if (label == null) {
			StringBuilder b = new StringBuilder();
			// rowCount 4096 uses the localized text from bundle "AT" and never appends the hint.
			// If the bundle or key is missing the label is "".
			if (rowCount == 4096) {
				try {
					ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
					b.append(bundle.getString("OPTION.KD1000"));
				} catch (MissingResourceException e) {
					/* Bei Fehler nichts tun */
				}
			} else {
				String s = //
				//@formatter:off
					rowCount == 1  ? LEFT_CODE //
					: rowCount == 2 ? RIGHT_CODE //
					: rowCount == 4 ? DOWN_CODE //
					: rowCount == 8 ? UP_CODE //
					: rowCount == 16 ? OK_CODE //
					: "KD_";
				//@formatter:on
				b.append(s);
				if (parameter) {
					b.append(getHint());
				}
			}
			return b.toString();
		} else {
			return label;
		}
	}

	/**
	 * Liefert die Kennung ohne Parameter. <BR>
	 * Der Typ wird vierstellig hexadezimal mit führenden Nullen angehängt.
	 */
	@Override
	public String getId() {
		// The id is cached, so changing rowCount after the first call does not change it.
		if (optionId == null) {
			StringBuilder sb = new StringBuilder("KD");
			// The hex value is padded to four digits. For example, rowCount 16 gives "KD0010" and
			// 4096 gives "KD1000". Longer hex values are not cut.
			String s = Integer.toHexString(rowCount).toUpperCase();
			s = String.format("%4s", s).replace(' ', '0');
			sb.append(s);
			optionId = sb.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);

		/* Transitionen */
		if (!System180.isNewerVersion(System180.currentVersion, "10.3.2.9")) {
			Object obj;
			obj = map.get(16);
			if (obj instanceof Integer) {
				columnCount = (Integer) obj;
			}
			obj = map.get(17);
			if (obj instanceof Integer) {
				rowCount = (Integer) obj;
			}
			obj = map.get(18);
			if (obj instanceof Float) {
				spacing = (Float) obj;
			}
			obj = map.get(19);
			if (obj instanceof Float) {
				offset = (Float) obj;
			}
			obj = map.get(20);
			if (obj instanceof Integer) {
				slotIndex = (Integer) obj;
			}
		}
		if (!System180.isNewerVersion(System180.currentVersion, "10.5.4.0")) {
			visible = true;
		}
	}

	/**
	 * Vergleicht zwei KD-Optionen nach ihrem Typ.
	 */
	public class TypeComparator implements Comparator {

		/**
		 * Vergleichsklasse.
		 * 
		 * @return Vergleich der Typen, -1 wenn eines der Objekte keine OptionKD ist
		 */
		@Override
		public int compare(Object o1, Object o2) {
			// Orders by rowCount, ascending.
			if (o1 instanceof OptionKD && o2 instanceof OptionKD) {
				Integer i1 = ((OptionKD) o1).rowCount;
				Integer i2 = ((OptionKD) o2).rowCount;
				return i1.compareTo(i2);
			}
			return -1;
		}
	}

}
