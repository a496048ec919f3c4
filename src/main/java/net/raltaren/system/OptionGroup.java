package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;

/**
 * Fasst mehrere Optionen zu einer Gruppe zusammen. Hint und Label der Einträge werden mit "|" verbunden.
 */
public class OptionGroup extends Option implements Externalizable {

	private static final long serialVersionUID = 0L;

	/** Anzahl der Einträge */
	protected int size;

	/** Bitmaske über die Einträge */
	protected int mask;

	/** Liste der Einzeloptionen, nicht unbedingt besetzt */
	Option[] options;

	/**
	 * The group has a fixed size of n. Every loop over options runs to size, and all slots start
	 * empty.
	 */
	public OptionGroup(int n) {
		size = n;
		options = new Option[n];
		for (int i = 0; i < n; i++) {
			options[i] = null;
		}
	}

	public void setOption(int i, Option option) {
		if (i >= size) return;
		mask |= 1 << i;
		options[i] = option;
	}

	public void clearOption(int i) {
		// Indices at or above size are ignored. A negative index throws from the array access.
		if (i >= size) return;
		mask &= ~(1 << i);
		options[i] = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OptionGroup) {
			for (int i = 0; i < size; i++) {
				// Entries are compared by reference, not with equals. obj must have at least size
				// slots.
				if (options[i] != ((OptionGroup) obj).options[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getHint() {
		StringBuilder b = new StringBuilder();
		// Null slots and null or empty hints are skipped, so "|" appears only between entries. For
		// example, hints "A", "" and "B" give "A|B". With no hints the result is "".
		for (int i = 0; i < size; i++) {
			if (options[i] == null) {
				continue;
			}
			String s = options[i].getHint();
			if (s != null && s.length() > 0) {
				if (b.length() > 0) {
					b.append("|");
				}
				b.append(s);
			}
		}
		return b.toString();
	}

	/**
	 * Fragt ein Label mit Parametern an.
	 */
	@Override
	public String getLabel(Locale locale, boolean parameter) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (options[i] == null) {
				continue;
			}
			// Labels are joined with the same rule as getHint.
			String s = options[i].getLabel(locale, parameter);
			if (s.length() > 0) {
				if (b.length() > 0) {
					b.append("|");
				}
				b.append(s);
			}
		}
		return b.toString();
	}

}
