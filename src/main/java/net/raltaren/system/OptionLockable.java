package net.raltaren.system;

import javax.swing.undo.CompoundEdit;

/**
 * Marks models which accept the lock option
 */
public interface OptionLockable {

	/**
	 * Returns the history string for the specified lock option
	 * @param option lock option, can be null
	 * @return a history string
	 */
	public static String formatOption(OptionLK option) {
		// A null option formats as lock number 0, the unlocked form.
		return formatNumber(option != null ? option.number : 0);
	}

	public static String formatNumber(int lockNumber) {
		StringBuilder value = new StringBuilder("LK");
		boolean locked = lockNumber != 0;
		// Only the low 16 bits are written, as four hex digits. For example, 10 gives
		// "LK000A:XG0000" and 0 gives "LK0000:X00000".
		value.append(String.format("%04X", lockNumber & 0xffff)).append(locked ? ":XG0000" : ":X00000");
		return value.toString();
	}

	public static int parseNumber(String value) {
		// Reads only hex characters 4 and 5, the low byte. "LK000A:XG0000" gives 0x0A = 10, and
		// numbers above 255 lose their high byte.
		return Integer.parseInt(value.substring(4, 6), 16);
	}

	/**
	 * Associates lock option with this model
	 * @param historyValue history string
	 * @param edit compound edit to accept the history string
	 */
	public void setOptionLK(String historyValue, CompoundEdit edit);

	/**
	 * Returns lock object for this model
	 * @return lock object
	 */
	public OptionLK getOptionLK();

	/**
	 * Updates the lock number
	 * @param value new lock number
	 */
	public void setNumber(int value);

	/**
	 * Applies history string for the specified lock string
	 * @param lockValue lock value
	 * @param number lock number
	 * @param edit compound edit to accept the data
	 */
	public void apply(String lockValue, int number, CompoundEdit edit);
}
