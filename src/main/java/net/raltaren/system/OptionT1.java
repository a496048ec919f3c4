package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Option BS. <BR>
 * type = <BR>
 * 0x0100 = BS
 */
public class OptionT1 extends OptionT_ implements Externalizable {

	private static final long serialVersionUID = 0L;

	/**
	 * Type value preset in the constructor. Key 18 in restoreState can replace it.
	 */
	final static int BS_TYPE = 0x0100;

	public OptionT1() {
		/* Standardkonstruktor für Laden aus Datei */
		type = BS_TYPE;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionT1) {
			return true;
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder sb = new StringBuilder();
		// The hint carries no parameters, so the label with parameters is always "BS[1]".
		sb.append("[1]");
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
		if (label == null) {
			StringBuilder b = new StringBuilder("BS");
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
			// The id is the same for every BS option.
			StringBuilder sb = new StringBuilder("TBS254");
			optionId = sb.toString();
		}
		return optionId;
	}

	@Override
	protected HashMap saveState() {
		return super.saveState();
	}

	@Override
	protected void restoreState(HashMap map) {
		super.restoreState(map);

		/* Transitionen */
		if (!System180.isNewerVersion(System180.currentVersion, "10.5.4.0")) {
			visible = true;
		}
	}

}
