/*
 * Shows a titled, collapsible list of option rows and turns selections into option codes and flag
 * words. setOptions builds the rows from a space-separated string. applyResolution builds a
 * colon-joined key of code tokens; selectOptions marks the matching buttons, and toOptionString
 * and optionFlags turn the key into the string and flag word passed to Appearances.setOptionCode.
 * onClick finds the row under the pointer and then acts by caption: "OPTION" recomputes flags from
 * every button, and "OPTION_D" rebuilds the rows and publishes a new code. The rows, labels and
 * valid fields come from SliderPanel and are shared by all these paths.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;
import net.raltaren.system.CabinetPanel;

public class OptionList extends SliderPanel implements ImageObserver {

	Color lightGray = new Color(0.760f, 0.76f, 0.760f, 1f);
	Color darkGray = new Color(0.3f, 0.3f, 0.3f, 1f);

	// +-----------------+
	// |  Constructor	 |
	// +-----------------+

	public OptionList(Point ulc) {
		super(ulc);
		// override default title
		try {
			// If the bundle has no such key, the exception is ignored and the title set by the
			// SliderPanel constructor stays.
			this.title = bundle.getString("SLIDER.OPTION.TITLE");
		} catch (MissingResourceException e) {}
	}

	protected OptionRow newItem(String entry) {
		return new OptionRow(this, entry );
	}

	/**
	 * Rebuilds the rows from space-separated labels, keeping each expanded row's selected index by
	 * position. For example, an expanded row with selection 2 followed by a collapsed row gives
	 * old = [2, -1], so only the new row 0 is expanded again and set to 2.
	 */
	public void setOptions(String strings) {
		// Clearing valid makes the next render repaint this section.
		valid = false;
		int[] old = null;
		// get and cache update-state
		if (rows != null) {
			old = new int[rows.length];
			for (int i = 0; i < rows.length; i++) {
				if (rows[i]!=null && rows[i].isExpanded()) {
					old[i] = rows[i].selectedIndex;
				} else {
					old[i] = -1;
				}
			}
		}
		labels = strings.split(" ");
		rows = new OptionRow[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Tokens of zero or one character leave a null slot. For example, "AB  CD" splits into
			// "AB", "", "CD", so rows[1] stays null, and later loops skip it.
			if ( labels[i].length() > 1) {
				rows[i] = new OptionRow(this, labels[i] );
			}
		}
		if (old != null) {
			for (int i = 0; i < rows.length; i++) {
				// The new list may be longer than the old one; rows past the old length have
				// nothing to restore.
				if (i > old.length-1 ) break;
				if (rows[i] != null && rows[i].spec != null && old[i] != -1) {
					// The row is expanded before select is called, so the restored row appears
					// open as it was before.
					if ( !rows[i].isExpanded()) {
						rows[i].toggle();
					}
					rows[i].select(old[i]);
				}
			}
		}
	}

	public void onIndex(int slider) {}

	public void applyResolution(
			String resolution,
			int dim1, 
			int dim2, 
			int min1,
			int max1, 
			int min2, 
			int max2,
			int min3) {
		// This default key is used when the resolution is none of K1, K2 or K3.
		String file = "KC_00211";
		if (resolution.equals("K1")) {
			// A width outside the allowed list is replaced by 1080. For example, min1 = 1000
			// becomes "KCD1080".
			if (min1 != 810 && min1 != 900 && min1 != 990 && min1 != 1080 && min1 != 1170)
				min1 = 1080;
			String fileO = "KCD";
			fileO += formatDimension(min1);
			int xx = (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[0]) ? 0 : (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[1]) ? 1
					: (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[2]) ? 2 : 1;
			int yy = 0;
			int ll = (max1 == CabinetPanel.SHELF_SPANS[1]) ? 1 : (max1 == CabinetPanel.SHELF_SPANS[2]) ? 2 : (max1 == CabinetPanel.SHELF_SPANS[3]) ? 3 : 1;
			int uu = (min2 == CabinetPanel.SMALL_DEPTHS[1]) ? 1 : 1;
			int kk = (max2 == CabinetPanel.SMALL_HEIGHTS[1]) ? 1 : 1;
			// Each index is one digit, so toOptionString can read the digits back by position. For
			// example, xx=0, yy=0, ll=2, uu=1, kk=1 gives "KC_00211", and the key becomes
			// "KCD1080:KC_00211".
			String fileI = "KC_" + xx + yy + ll + uu + kk;
			file = fileO + ':' + fileI;
		} 
		else if (resolution.equals("K2")) {
			if (min1 != 1260 && min1 != 1440 && min1 != 1620) min1 = 1440;
			String fileO = "KWD";
			fileO += formatDimension(min1);
			if (max1 != 720 && max1 != 810 && max1 != 900) max1 = 720; 
			String fileL = "KWR";
			fileL += formatDimension(max1);
			int xx = (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[0]) ? 0 : (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[2]) ? 2 : (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[4]) ? 4 : 2;
			int yy = 0;
			// xx is one of 0, 2 or 4, and uu and kk are each 0 or 2, so the KW_ token has the form
			// KW_x0uk. optionFlags matches exactly these forms.
			int uu = (min2 == CabinetPanel.SMALL_DEPTHS[2]) ? 2 : 0;
			int kk = (max2 == CabinetPanel.SMALL_HEIGHTS[2]) ? 2 : 0;
			// KW_ has no shelf-span digit, which matches the four-position KW_ branch of
			// toOptionString.
			String fileI = "KW_" + xx + yy + uu + kk;
			file = fileO + ':' + fileL + ':' + fileI;
		} 
		else if (resolution.equals("K3")) {
			if (min1 != 810 && min1 != 900 && min1 != 990 && min1 != 1080 
			&& min1 != 1170 && min1 != 1260 && min1 != 1350 && min1 != 1440) 
				min1 = 1080;
			String fileO = "KHD";
			fileO += formatDimension(min1);
			int xx = (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[0]) 
					? 0 
							: (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[1]) 
							? 1 
									: (dim1 == CabinetPanel.ALLOWED_BAY_COUNTS[2]) ? 2 : 1;
			// yy is 1 here and 0 for K1; toOptionString uses this digit as the STANDARD_WIDTHS
			// index.
			int yy = 1;
			int ll = (max1 == CabinetPanel.SHELF_SPANS[1]) 
					? 1 
							: (max1 == CabinetPanel.SHELF_SPANS[2]) 
							? 2 
									: (max1 == CabinetPanel.SHELF_SPANS[3]) ? 3 : 1;
			int uu = (min2 == CabinetPanel.SMALL_DEPTHS[1]) ? 1 : 1;
			int kk = (max2 == CabinetPanel.SMALL_HEIGHTS[1]) ? 1 : 1;
			String fileI = "KH_" + xx + yy + ll + uu + kk;
			file = fileO + ':' + fileI;						
		}
		// The buttons are selected first, then the option string and flags derived from the same
		// key are published.
		selectOptions(file);
		Appearances.setOptionCode( toOptionString(file), optionFlags( file) );
	}

	/**
	 * Drops the fraction and zero-pads to four digits: 810 gives "0810" and 5 gives "0005".
	 * optionFlags depends on this fixed width when it reads characters 3 to 7 of a KCD token.
	 */
	final static String formatDimension(float dim1) {
		int dim = (int) dim1;
		StringBuffer buf = new StringBuffer();
		if (dim < 10) buf.append('0');
		if (dim < 100) buf.append('0');
		if (dim < 1000) buf.append('0');
		buf.append(new Integer(dim).toString());
		String fileO = buf.toString();
		return fileO;
	}

	/**
	 * Select the option values in this OptionList for the given key. The key
	 * is a colon-separated list of option tokens; each token is matched
	 * against the button labels of the rows.
	 */
	public void selectOptions(String key) {
		// Two modes chosen by caption; other captions change nothing except valid. In "OPTION_D",
		// token i is matched only against row i, so each token needs a row at the same index; the
		// break leaves just the button loop. In "OPTION", each token is searched across all rows
		// and stops at the first label match. A token starting with X instead selects every
		// button, in any row, whose label equals one of its later characters; for example, "XAB"
		// selects the buttons labelled "A" and "B".
		valid = false;
		String[] list = key.split(":");
		if (caption.equals("OPTION_D")) {
			for (int i = 0; i < list.length; i++) {
				for (int j = 0; j < rows[i].buttons.length; j++) {
					if (list[i].equals(rows[i].buttons[j].label)) {
						rows[i].selectedIndex = j;
						rows[i].buttons[j].selected = true;
					break;
					}
				}
			}
		} else if (caption.equals("OPTION")) {
			for (int i = 0; i < list.length; i++) {
				search: for (int j = 0; j < rows.length; j++) {
					for (int k = 0; k < rows[j].buttons.length; k++) {
						if (list[i].startsWith("X")) {
							// each character after the X selects one button
							for (int m = 1; m < list[i].length(); m++) {
								if (list[i].substring(m,m+1).equals(rows[j].buttons[k].label)) {
									rows[j].buttons[k].setSelected(true);
								}
							}
						}
						else if (list[i].equals(rows[j].buttons[k].label)) {
							rows[j].buttons[k].setSelected(true);
							break search;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onClick(int cx, int cy) {
		// Coordinates are relative to this section. The header band above padding.top toggles the
		// whole list.
		if (cy >= getBounds().height ) return false;
		if (cy < padding.top ) {
			setExpandedAnimated(! expanded, true );
			return true;
		}
		int y0 = cy - padding.top;
		// compute target item
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null) continue;
			int y1 = rows[i].getCurrentHeight();
			if (y0 >= 0 && y0 <= y1 ) {
				// Within collapsedHeight the click hits the row header and toggles it. Below that,
				// it goes to the buttons, and the first button that accepts it supplies the label.
				if ( y0 > rows[i].collapsedHeight ) {
					StringBuffer strb = new StringBuffer();
					for (int j = 0; j < rows[i].buttons.length; j++) {
						if ( rows[i].buttons[j].onClick(cx, y0) ) { 
							strb.append(rows[i].buttons[j].getLabel());
							break;
						}
					}
					String optionCode0 = strb.toString();
					if ( optionCode0.length() > 0) {
						if (caption.equals("OPTION")) {
							// In OPTION mode, the whole flag word is rebuilt from every row's
							// buttons, not only the one clicked.
							Appearances.setOptionFlags( computeFlags() );
						} else if (caption.equals("OPTION_D")) {
							String key = toOptionString(optionCode0);
							// toOptionString ends every token with a colon, so the label "KCD0810"
							// becomes "D_810:". These three depths rebuild the rows with the
							// clicked label; other D_ codes rebuild them without it.
							boolean sameDim = key.equals("D_810:") | key.equals("D_900:") | key.equals("D_990:");
							if (sameDim) {
								setOptions( CabinetPanel.buildOptionString( caption, Appearances.getSelectedKey(), optionCode0 ) );
							} else if (key.startsWith("D_")) {
								setOptions( CabinetPanel.buildOptionString( caption, Appearances.getSelectedKey(), null ) );
							}
							Appearances.setOptionCode( key, optionFlags( optionCode0) );
						}

					}
				} else {
					rows[i].toggle();
				}
				break;
			} 
			y0 -= y1;
			if (y0 < 0) break;
		}
		return true;
	}

	/**
	 * Convert a colon-separated option code into the "option string" of
	 * D_/W_/H_/R_/A_/B_ tokens, each followed by a colon.
	 */
	public String toOptionString( String key ) {
		StringBuffer buf = new StringBuffer();
		String list[] = key.split(":");
		for (int i = 0; i < list.length; i++) {
			String item = list[i];
			if (item.startsWith("KCD")) {
				buf.append("D_");
				buf.append( Integer.parseInt(item.substring(3)) );
			} 
			else if (item.startsWith("KC_")) {
				buf.append("W_");
				// The character at position 3 is the bay-count index and position 4 is the width
				// index; positions 5 to 7 follow the order in which applyResolution concatenated
				// the digits.
				int slot = Integer.parseInt(item.substring(3,4));
				buf.append( CabinetPanel.ALLOWED_BAY_COUNTS[slot]);
				buf.append(":H_");
				slot = Integer.parseInt(item.substring(4,5));
				buf.append( CabinetPanel.STANDARD_WIDTHS[slot]);
				buf.append(":R_");
				slot = Integer.parseInt(item.substring(5,6));
				buf.append( CabinetPanel.SHELF_SPANS[slot]);
				buf.append(":A_");
				slot = Integer.parseInt(item.substring(6,7));
				buf.append( CabinetPanel.SMALL_DEPTHS[slot]);
				buf.append(":B_");
				slot = Integer.parseInt(item.substring(7,8));
				buf.append( CabinetPanel.SMALL_HEIGHTS[slot]);
			} 
			else if (item.startsWith("KWD")) {
				buf.append("D_");
				buf.append( Integer.parseInt(item.substring(3)) );
			}
			else if (item.startsWith("KWR")) {
				buf.append("R_");
				buf.append( Integer.parseInt(item.substring(3)) );
			}
			else if (item.startsWith("KW_")) {
				
				buf.append("W_");
				int slot = Integer.parseInt(item.substring(3,4));
				buf.append( CabinetPanel.ALLOWED_BAY_COUNTS[slot]);
				buf.append(":H_");
				slot = Integer.parseInt(item.substring(4,5));
				buf.append( CabinetPanel.STANDARD_WIDTHS[slot]);
				buf.append(":A_");
				slot = Integer.parseInt(item.substring(5,6));
				buf.append( CabinetPanel.SMALL_DEPTHS[slot]);
				buf.append(":B_");
				slot = Integer.parseInt(item.substring(6,7));
				buf.append( CabinetPanel.SMALL_HEIGHTS[slot]);
			}
			else if (item.startsWith("KHD")) {
				buf.append("D_");
				buf.append( Integer.parseInt(item.substring(3)) );
			} else if (item.startsWith("KH_")) {
				buf.append("W_");
				int slot = Integer.parseInt(item.substring(3,4));
				buf.append( CabinetPanel.ALLOWED_BAY_COUNTS[slot]);
				buf.append(":H_");
				slot = Integer.parseInt(item.substring(4,5));
				buf.append( CabinetPanel.STANDARD_WIDTHS[slot]);
				buf.append(":R_");
				slot = Integer.parseInt(item.substring(5,6));
				buf.append( CabinetPanel.SHELF_SPANS[slot]);
				buf.append(":A_");
				slot = Integer.parseInt(item.substring(6,7));
				buf.append( CabinetPanel.SMALL_DEPTHS[slot]);
				buf.append(":B_");
				slot = Integer.parseInt(item.substring(7,8));
				buf.append( CabinetPanel.SMALL_HEIGHTS[slot]);
			}
			if (i < list.length) buf.append(":");
		}
		return buf.toString();
	}

	/**
	 * Starts from the shared Appearances.flagWord and returns it unchanged for unknown codes. "S"
	 * and "T" flip bit 15 and bit 14. The KC family uses 0x4051 when the screen width is over 990
	 * and 0xA1 otherwise.
	 */
	private int optionFlags( String itemFile ) {
		int flags = Appearances.flagWord;
		if (itemFile.equals("S")) {
			flags = Appearances.flagWord ^ 0x8000;
		}
		else if( itemFile.equals("T")) {
			flags = Appearances.flagWord ^ 0x4000;
		}
		else if( itemFile.startsWith("KC")) {
			flags = (Appearances.screenWidth > 990) ? 
					(1 << 14)	|
					(1 <<  6)	|
					(1 <<  4)	|
					(1 <<  0)
				: 
					(1 << 7)	|
					(1 << 5)	|
					(1 << 0)	;
			if (itemFile.startsWith("KCD")) {
				// The four padded digits after "KCD" are the width; 990 or less forces 0xA1
				// whatever the screen width.
				int widthSetting = Integer.parseInt( itemFile.substring(3,7));
				if (widthSetting <= 990) {
					flags = (1 << 7)	|
							(1 << 5)	|
							(1 << 0)	;
				}
			} 				
		}
		else if( itemFile.startsWith("KW")) {
			// KW_x002 gives 0x6151, KW_x022 gives 0x7151, and KW_x000 gives 0x4151. KW_x020 falls
			// through to the computed branch below.
			if (itemFile.equals("KW_0002") | itemFile.equals("KW_2002") | itemFile.equals("KW_4002")) {
				flags = (1 << 14)	|
						(1 << 13)	|
						(1 <<  8)	|
						(1 <<  6)	|
						(1 <<  4)	|
						(1 <<  0)	;
			} else if (itemFile.equals("KW_0022") | itemFile.equals("KW_2022") | itemFile.equals("KW_4022")) {
				flags = (1 << 14)	|
						(1 << 13)	|
						(1 << 12)	|
						(1 <<  8)	|
						(1 <<  6)	|
						(1 <<  4)	|
						(1 <<  0)	;
			} else if (itemFile.equals("KW_0000") | itemFile.equals("KW_2000") | itemFile.equals("KW_4000")) {
				flags = (1 << 14)	|
						(1 <<  8)	|
						(1 <<  6)	|
						(1 <<  4)	|
						(1 <<  0)	;
			} else {
				// This is the only branch that writes its result back to Appearances.flagWord.
				// Bits 4096 and 8192 are passed to setFlag when the width or height setting is
				// 810.
				flags = 0;
				if (Appearances.widthSetting == 810.f) {
					flags = CabinetPanel.setFlag( flags, 4096, true );
				}
				if (Appearances.heightSetting == 810.f) {
					flags = CabinetPanel.setFlag( flags, 8192, true );
				}
				flags = CabinetPanel.setFlag( flags, 1, true );
				flags = CabinetPanel.setFlag( flags, 16, true );
				flags = CabinetPanel.setFlag( flags, 64, true );
				flags = CabinetPanel.setFlag( flags, 256, true );
				flags = CabinetPanel.setFlag( flags, 16384, true );
				
				Appearances.flagWord = flags;
			}
		} else if( itemFile.startsWith("KH") ) {
			// Every KH code yields the same word, 0x40A2.
			flags = (1 << 14)	|
					(1 <<  7)	|
					(1 <<  5)	|
					(1 <<  1) 	;
		}
		return flags;
	}

	/**
	 * Combines the characters after the first two of each button label, read as hexadecimal.
	 * Selected image buttons add their value, and switch buttons add theirs whether or not they
	 * are selected; a label ending in "40" adds 0x40. Selected text toggles "T", "S" and "B" then
	 * add 0x4000, 0x8000 and 0x100.
	 */
	public int computeFlags() {
		if (rows == null) return 0;
		int flags = 0;
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].buttons.length; j++) {
				if (rows[i].buttons[j] instanceof ImageButton) {
					if (rows[i].buttons[j].selected) {
						flags = flags | Integer.parseInt( rows[i].buttons[j].getLabel().substring(2), 16);
					}
				}
				else if (rows[i].buttons[j] instanceof SwitchButton ) {
					flags |= Integer.parseInt(rows[i].buttons[j].getLabel().substring(2), 16);
				}
			}
			int nbits = 1;
			for (int j = 0; j < rows[i].buttons.length; j++) {
				if (rows[i].buttons[j] instanceof TextToggle && rows[i].buttons[j].selected) {
					String ch = rows[i].buttons[j].getLabel();
					if (ch.equals("T")) {
						flags |= 0x4000;
					} else if (ch.equals("S")) {
						flags |= 0x8000;
					} else if (ch.equals("B")) {
						flags |= 0x100;
					}
					nbits++;
				}
			}
		}	
		return flags;
	}

	@Override
	public boolean imageUpdate(Image img, int flags, int px, int py, int w, int h) {
		return false;
	}

	@Override
	protected SliderRow createRow(String entry) {
		return newItem(entry);
	}
}
