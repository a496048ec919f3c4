/*
 * Describes an option whose label and id switch between AKL and AKR by the 0x0004 bit of type,
 * with offsetY as the amount shown in the hint. Type and offsetY are stored and restored by
 * OptionT_, so this class adds only labels, ids and comparison.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Option AKL / AKR. <BR>
 * type mit Bit 0x0004 = AKL, sonst AKR <BR>
 * offsetY = Betrag
 */
public class OptionT3 extends OptionT_ implements Externalizable {

	private static final long serialVersionUID = 0L;

	public OptionT3() {
		/* Standardkonstruktor für Laden aus Datei */
	}

	/**
	 * flags goes straight into type, so flags 5 has the 0x0004 bit set and yields AKL, while flags
	 * 2 yields AKR.
	 */
	public OptionT3(int flags, float y) {
		type = flags;
		offsetY = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionT3) {
			OptionT3 option = (OptionT3) obj;
			if (option.offsetY == offsetY && option.type == type) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder sb = new StringBuilder();
		sb.append("[1]");
		if (offsetY != 0) {
			// Whole amounts drop the fraction: 12.0 gives "[1]12", 12.5 gives "[1]12.5", and 0
			// gives only "[1]".
			int y = (int) offsetY;
			if (offsetY == y) {
				sb.append(y);
			} else {
				sb.append(offsetY);
			}
		}
		return sb.toString();
	}

	/**
	 * Fragt einen Label mit Parametern an.
	 */
	@Override
	public String getLabel(Locale locale, boolean parameter) {
		if (label == null) {
			StringBuilder b = new StringBuilder((type & 4) != 0 ? "AKL" : "AKR");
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
		// The id is built once and cached in optionId, so it keeps the type seen at the first
		// call.
		if (optionId == null) {
			StringBuilder sb = new StringBuilder((type & 4) != 0 ? "TAKL__" : "TAKR__");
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
