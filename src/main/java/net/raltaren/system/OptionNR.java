package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Option NR mit Betrag und Text. <BR>
 * type = <BR>
 * 0x1000 = NR
 */
public class OptionNR extends OptionT_ implements Externalizable {

	private static final long serialVersionUID = 0L;

	final static int NR_TYPE = 0x1000;

	String text;

	public OptionNR() {
		/* Standardkonstruktor für Laden aus Datei */
		type = NR_TYPE;
	}

	public OptionNR(float y, String s) {
		type = NR_TYPE;
		offsetY = y;
		text = s;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionNR) {
			OptionNR option = (OptionNR) obj;
			return true;
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder sb = new StringBuilder();
		sb.append("[1]");
		// Parameters appear only when offsetY is non-zero and text is set. For example, 12 and "A"
		// give "[1]12_A", and 1.5 gives "[1]1.5_A".
		if (offsetY != 0 && text != null) {
			int y = (int) offsetY;
			if (offsetY == y) {
				sb.append(y);
			} else {
				sb.append(offsetY);
			}
			sb.append("_");
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * Gibt einen Eintrag zurück, bei Parametern mit dem Kurztext.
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
			StringBuilder b = new StringBuilder("NR");
			if (parameter) {
				b.append(getHint());
			}
			return b.toString();
		} else {
			return label;
		}
	}

	@Override
	public String getId() {
		if (optionId == null) {
			// The id is the same for every NR option.
			StringBuilder sb = new StringBuilder("TNR___");
			optionId = sb.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		HashMap map = super.saveState();
		map.put(21, text);
		return map;
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);

		/* Transitionen */
		if (!System180.isNewerVersion(System180.currentVersion, "10.5.4.0")) {
			visible = true;
		}
		Object obj = map.get(21);
		// A null or non-String entry leaves text unchanged.
		if (obj instanceof String) {
			text = (String) obj;
		}
	}

}
