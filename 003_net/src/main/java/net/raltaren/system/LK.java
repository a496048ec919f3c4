/*
 * Declares link-option operations and static helpers that format a 16-bit level as an LK key and
 * read part of it back.
 */
package net.raltaren.system;

import javax.swing.undo.CompoundEdit;

public interface LK {
	public void setOptionLK(String key, CompoundEdit c);
	public OptionLK getOptionLK();
	public void setLinkCode(int level);
	public void applyLinkOption(String key, int n, CompoundEdit editGroup);
	
	static String keyOf(OptionLK olk){
		return formatKey(olk.level);
	}
	static String formatKey(int level){
		StringBuilder s = new StringBuilder("LK");
		boolean hasL = level != 0;
		// Level 26 gives "LK001A:XG0000", level 0 gives "LK0000:X00000"; only the low 16 bits are
		// kept.
		s.append(String.format("%04X", level & 65535));
		s.append(hasL ? ":XG0000" : ":X00000");
		return s.toString();
	}
	static  int parseKey(String key){  // reads the last two hex digits of the code
		// For "LK001A…" this reads "1A", giving 26.
		int r = Integer.parseInt(key.substring(4, 6), 16);
		return r;
	}
}
