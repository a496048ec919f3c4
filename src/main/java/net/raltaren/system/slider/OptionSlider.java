/*
 * Builds an expandable panel of option rows and turns what the user clicks or drags in it into
 * command strings for the rest of the program. A command string is split into rows (`SliderRow`),
 * and each row is split on ':' into spots. `setSections` and `loadFromTarget` build the rows, and
 * `handleCommand` selects the spots named by a command. `handleClick`, `handleHover` and
 * `handleRelease` pass mouse input through the rows. The results go back out through
 * `encodeState`, `computeFlags`, `toOptionCommand` and `flagsFor`, whose outputs are handed to
 * `bi` and `AppearanceFactory`. A drag is tracked across calls by `activeRow`, `dragX` and the
 * row's `dragIndex`, so a click that starts a drag must be followed by hover and release events.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.bi;
import net.raltaren.system.XTE;
import net.raltaren.system.TX;
import net.raltaren.system.EK;
import net.raltaren.system.LS;
import net.raltaren.system.Component2;
import net.raltaren.system.Option;
import net.raltaren.system.OptionLK;
import net.raltaren.system.OptionLockable;
import net.raltaren.system.OptionTX;
import net.raltaren.system.XKTW;
import net.raltaren.system.slider.Section.CharSpot;
import net.raltaren.system.slider.Section.CheckSpot;
import net.raltaren.system.slider.Section.CommentSpot;
import net.raltaren.system.slider.Section.IconSpot;
import net.raltaren.system.slider.Section.OptionSpot;
import net.raltaren.system.slider.Section.Spot;

/**
 * Shows one option panel; `key` (inherited) picks the behaviour: "OPTION", "OPTION_D",
 * "OPTION_TX", "OPTION_NR" or "OPTION_LK".
 */
public class OptionSlider extends BasePanel implements ImageObserver {
	/**
	 * Background of an expanded row and fill of the knob thumb.
	 */
	Color lightColor2 = new Color(0.76f,0.76f,0.76f,1f);
	Color darkColor2 = new Color(0.3f,0.3f,0.3f,1f);
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Pointer x at the last drag event; `handleHover` moves the spot by the difference from it,
	 * then stores the new x, so each move is applied only once.
	 */
	int dragX = 0;
	// row of the currently dragged spot
	int activeRow = -1;
	/**
	 * Component whose options were loaded by `loadFromTarget`; it is passed back to the `bi` apply
	 * calls when the user changes a spot.
	 */
	Component2 target;
	
	public OptionSlider(Point location) {
		super(location);
		try {
			// If the resource is missing, the title keeps whatever value the base panel gave it.
			title = strings.getString("SLIDER.OPTION.TITLE");
		}
		catch(MissingResourceException ex) {}
	}

	/** creates a new option section using the given command string */
	protected SliderRow newSection(String cmd) {
		// `createRow` calls this, so the rows the base class builds are made here.
		return new SliderRow(cmd);
	}
	
	/** initializes the sections array with the given command string */
	public void setSections(String cmd) {
		// Remembers the selected spot index of each expanded row so the same positions can be
		// selected again after the rows are rebuilt.
		imageDirty = false;
		int[] selected = null;
		if (sections != null) {
			selected = new int[sections.length];
			for(int i = 0; i < sections.length; i++) {
				if (sections[i] != null && sections[i].isExpanded())
					selected[i] = sections[i].selectedIndex;
				else
					selected[i] = -1;
			}
		}
		// Keys are space-separated, and each key becomes one row; a key of zero or one character
		// leaves a null entry in `sections`.
		sectionKeys = cmd.split(" ");
		sections = new SliderRow[sectionKeys.length];
		for(int i = 0; i < sectionKeys.length; i++) {
			if (sectionKeys[i].length() > 1) {
				sections[i] = new SliderRow(sectionKeys[i]);
			}
		}
		// Selections carry over by position only: old row i restores into new row i, with no check
		// that it holds the same kind of row.
		if (selected != null) {
			for(int i = 0; i < sections.length; i++) {
				// Stops once the new array has more rows than the old one, because no saved index
				// exists for the extra rows.
				if (i > selected.length - 1) return;
				if (sections[i] != null && sections[i].name != null && selected[i] != -1) {
					// The row is expanded before its spot is selected, so a selection that was
					// visible stays visible.
					if (sections[i].isExpanded() == false) sections[i].toggle();
					((Section) sections[i]).spots[selected[i]].select(true);
				}
			}
		}
	}
	
	/** returns current spot command codes for TX, NR or LK options */
	@Override
	public String encodeState(String identifier) {
		// Builds the command text for one kind of row; each spot adds its code followed by ':'.
		if (sections != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sections.length; i++) {
				// TX: only rows whose name starts with "TX" count; selected check spots add their
				// command and option spots add their current code.
				if (identifier.equals("TX")) {
					if (sections[i].name.startsWith("TX")) {
						sb.append("TX0000:");
						for (int j = 0; j < ((Section) sections[i]).spots.length; j++) {
							if (((Section) sections[i]).spots[j] instanceof CheckSpot) {
								if (((Section) sections[i]).spots[j].selected) {
									sb.append(((Section) sections[i]).spots[j].cmd);
									sb.append(":");
								}
							} else if (((Section) sections[i]).spots[j] instanceof OptionSpot) {
								sb.append(((OptionSpot) ((Section) sections[i]).spots[j]).getCode());
								sb.append(":");
							}
						}
					}
				} else if (identifier.equals("NR")) {
					// NR: every row is encoded under one "NR0000:" prefix per row, and character
					// spots also add their entered value.
					sb.append("NR0000:");
					for (int j = 0; j < ((Section) sections[i]).spots.length; j++) {
						if (((Section) sections[i]).spots[j] instanceof CheckSpot) {
							if (((Section) sections[i]).spots[j].selected) {
								sb.append(((Section) sections[i]).spots[j].cmd);
								sb.append(":");
							}
						} else if (((Section) sections[i]).spots[j] instanceof OptionSpot) {
							sb.append(((OptionSpot) ((Section) sections[i]).spots[j]).getCode());
							sb.append(":");
						} else if (((Section) sections[i]).spots[j] instanceof CharSpot) {
							sb.append(((CharSpot) ((Section) sections[i]).spots[j]).getValue());
							sb.append(":");
						}
					}
				} else if (identifier.equals("LK")) {
					// LK: each spot adds one `formatNumber` field. A knob adds its value, an
					// unchecked check spot forces 0, and any other spot adds 0.
					for (int j = 0; j < ((Section) sections[i]).spots.length; j++) {
						int value = 0;
						boolean define = true;
						if (((Section) sections[i]).spots[j] instanceof SliderRow.Knob) {
							value = ((SliderRow.Knob) ((Section) sections[i]).spots[j]).getValue();
						} else if (((Section) sections[i]).spots[j] instanceof CheckSpot) {
							define = ((Section) sections[i]).spots[j].selected; 
						}
						sb.append(OptionLockable.formatNumber(define ? value : 0));
					}
				}
			}
			return sb.toString();
		}
		// Used only when no rows exist yet.
		return super.encodeState(identifier);
	}
	
	/**
	 * Rebuilds the panel from the options of a component; the kind of target decides which rows
	 * are created.
	 */
	public void loadFromTarget(Component2 target) {
		imageDirty = false;
		this.target = target;
		// Title example: the resource text, then "XTW ", "XTE " or "Technik ", then the target
		// width as an int.
		if (target instanceof TX) {
			StringBuilder builder = new StringBuilder();
			try {
				builder.append(strings.getString("SLIDER.OPTION_TX."));
				builder.append((target instanceof XKTW ? "XTW " : 
								target instanceof XTE ? "XTE " : "Technik "));
				builder.append((int)target.getWidth());
				title = builder.toString();
			}
			catch(MissingResourceException ex) {}
			builder = new StringBuilder();
			StringBuilder sCmd = new StringBuilder();
			// Every `OptionTX` adds its expanded commands as one space-separated row key and its
			// own command as a ':'-separated entry in `sCmd`.
			Option[] options = target.getOptions();
			for(int i = 0; i < options.length; i++) {
				if (options[i] instanceof OptionTX) {
					builder.append(((OptionTX) options[i]).expandCommands());
					builder.append(' ');
					sCmd.append(((OptionTX) options[i]).getCommand());
					sCmd.append( ':');
				}
			}
			String cmd = builder.toString();
			sectionKeys = cmd.split(" ");
			sections = new SliderRow[sectionKeys.length];
			for(int i = 0; i < sectionKeys.length; i++) {
				// Each new row starts expanded with its first spot selected; `handleCommand` then
				// selects the spots the target actually uses.
				if (sectionKeys[i].length() > 1) {
					sections[i] = new SliderRow(sectionKeys[i]);
					((Section) sections[i]).spots[0].select(true);
					if (sections[i].isExpanded() == false)
						sections[i].toggle();
				}
			}
			handleCommand(sCmd.toString());
		} else if (target instanceof LS) {
			try {
				title = strings.getString("SLIDER." + key + ".TITLE");
			}
			catch(MissingResourceException ex) {}
			// Three character spots (7, 3 and 3 places; the third starts a new line) followed by
			// two check spots, so spots 0–2 hold the label and spot 3 is the first check box.
			String cmd = "NRA007:NRA003:NRA003*:NRD002:NRD004";
			sections = new SliderRow[1];
			sections[0] = new SliderRow(cmd);
			if (sections[0].isExpanded() == false)
				sections[0].toggle();
			String text = ((LS)target).getLabel();
			// The label must have at least one character, because `substring(0,1)` below needs
			// one.
			int len = text.length();
			// normalize label to three characters
			StringBuilder builder = new StringBuilder();
			// Label to three characters, for example: "A5" becomes "A", then one space, then "5",
			// giving "A 5"; "12" becomes " 12"; "123" stays as it is.
			if (!text.substring(0,1).matches("[0-9]")) {
				// keep leading non-digit
				builder.append(text.substring(0,1));
			}
			// pad front
			for(int i = len; i < 3; i++)
				builder.append(" ");
			// append digits
			for(int i = 0; i < len; i++) {
				String s1 = text.substring(i, i+1);
				if (s1.matches("[0-9]")) {
					builder.append(s1);
				}
			}
			text = builder.toString();
			// A label that does not normalize to exactly three characters, such as "AB1" giving
			// "A1", leaves the character spots as they are.
			if (text.length() != 3) return;
			for(int i = 0; i < 3; i++) {
				((CharSpot)((Section) sections[0]).spots[i]).setChar(text.charAt(i));
			}
			((Section) sections[0]).spots[0].selected = true;
			((Section) sections[0]).spots[3].selected = true;
		} else if (target instanceof OptionLockable) {
			try {
				title = strings.getString("SLIDER." + key + ".TITLE");
			}
			catch(MissingResourceException ex) {}
			// The lock number becomes a hex suffix: 0x1F gives "XG0000*:LKA01F", and 0 gives
			// "LKA000".
			OptionLK option = ((OptionLockable)target).getOptionLK();
			int number = option.getNumber();
			StringBuilder builder = new StringBuilder("XG0000*:LKA");
			// Any non-zero number counts as locked: the check spot starts ticked and the knob
			// starts enabled.
			boolean lockEqual = number != 0;
			builder.append(String.format("%03X", number & 0xFFFF));
			String cmd = builder.toString();
			sections = new SliderRow[1];
			// In `init`, "XG0000*" yields a single check spot for 'G' (index 0), and "LKA…" yields
			// the knob (index 1).
			sections[0] = new SliderRow(cmd);
			if (sections[0].isExpanded() == false)
				sections[0].toggle();
			((Section) sections[0]).spots[0].select(lockEqual);
			((SliderRow.Knob)((Section) sections[0]).spots[1]).setEnabled(lockEqual);
		}
	}
	
	/** applies the given dimensions as option commands */
	public void applyMode(String mode, 
		int W1, int H1, 
		int D1, int R, int A1, int B1, int Wa) 
	{
		// Default used when the mode matches none of K1, K2 or K3.
		String cmd = "KC_00211";
		if (mode.equals("K1")) {
			// Depths outside the allowed steps fall back to 1080; 900 is kept.
			D1 = (D1 == 810 | D1 == 900 | D1 == 990 | D1 == 1080 | D1 == 1170) ? D1 : 1080; 
			String cmdD = "KCD"+padNumber(D1);
			// Widths are turned into an index into `EK.allowedCounts`; a width not in slots 0–2
			// becomes index 1.
			W1 = (W1 == EK.allowedCounts[0]) ? 0 : 
						(W1 == EK.allowedCounts[1]) ? 1 : 
							(W1 == EK.allowedCounts[2]) ? 2 : 1;
			H1 = 0;
			R = (R == EK.depthOptions[1]) ? 1 :
					(R == EK.depthOptions[2]) ? 2 :
					(R == EK.depthOptions[3]) ? 3 : 1;
			A1 = (A1 == EK.cornerAngles[1]) ? 1 : 1;
			B1 = (B1 == EK.cornerAngleSteps[1]) ? 1 : 1;
			// Example: D1=900, W1=allowedCounts[2], R=depthOptions[3] gives "KCD0900:KC_20311".
			cmd = "KC_" + W1 + H1 + R + A1 + B1;
			cmd = cmdD + ":" + cmd;
		} else if (mode.equals("K2")) {
			D1 = (D1 == 1260 | D1 == 1440| D1 == 1620) ? D1 : 1440; 
			String cmdD = "KWD" + padNumber(D1);
			// K2 carries the R value as its own "KWR" command rather than as a digit in the "KW_"
			// code.
			R = (R == 720 | R == 810 | R == 900) ? R : 720;
			String cmdR = "KWR" + padNumber(R);
			W1 = (W1 == EK.allowedCounts[0]) ? 0 : 
				(W1 == EK.allowedCounts[2]) ? 2 : 
					(W1 == EK.allowedCounts[4]) ? 4 : 2;
			H1 = 0;
			// K2 uses index 2 for matching angles and 0 otherwise, so the "KW_" code has four
			// digits: w h a b.
			A1 = (A1 == EK.cornerAngles[2]) ? 2 : 0;
			B1 = (B1 == EK.cornerAngleSteps[2]) ? 2 : 0;
			cmd = "KW_" + W1 + H1 + A1 + B1;
			cmd = cmdD + ":" + cmdR + ":" + cmd;
		} else if (mode.equals("K3")) {
			D1 = (D1 == 810 | D1 == 900 | D1 == 990 | D1 == 1080| D1 == 1170 
					 | D1 == 1260 | D1 == 1350 | D1 == 1440) ? D1 : 1080; 
			String cmdD = "KHD"+padNumber(D1);
			W1 = (W1 == EK.allowedCounts[0]) ? 0 : 
				(W1 == EK.allowedCounts[1]) ? 1 : 
					(W1 == EK.allowedCounts[2]) ? 2 : 1;
			// K3 fixes the H digit to 1, while K1 fixes it to 0.
			H1 = 1;
			R = (R == EK.depthOptions[1]) ? 1 :
					(R == EK.depthOptions[2]) ? 2 :
					(R == EK.depthOptions[3]) ? 3 : 1;
			A1 = (A1 == EK.cornerAngles[1]) ? 1 : 1;
			B1 = (B1 == EK.cornerAngleSteps[1]) ? 1 : 1;
			cmd = "KH_" + W1 + H1 + R + A1 + B1;
			cmd = cmdD + ":" + cmd;
		}
		// Marks the matching spots as selected first, then sends the converted dimension commands
		// with flags chosen for the same command.
		handleCommand(cmd);
		String cmds = toOptionCommand(cmd);		
		AppearanceFactory.applyCommands(cmds, flagsFor(cmd));
	}
	
	/** selects the spots matching the given command string */
	@Override
	public boolean handleCommand(String cmd) {
		// `imageDirty` is cleared here, as it is at the start of each method that changes spot
		// state.
		boolean result = false;
		imageDirty = false;
		String[] cmds = cmd.split(":");
		// "OPTION": a command starting with 'X' ticks every spot in every row whose command equals
		// one of the characters after the 'X'. Any other command selects the first spot whose
		// command matches exactly, then moves on to the next command.
		if (key.equals("OPTION")) {
			for(int i = 0; i < cmds.length; i++) {
				sectionLoop:
				for(int j = 0; j < sections.length; j++) {					
					for(int k = 0; k < ((Section) sections[j]).spots.length; k++) {
						if (cmds[i].startsWith("X")) {
							for(int l = 1; l < cmds[i].length(); l++) {
								if (cmds[i].substring(l,l+1).equals(((Section) sections[j]).spots[k].cmd)) {
									((Section) sections[j]).spots[k].selected = true;
								}
							}
						} else {
							if (cmds[i].equals(((Section) sections[j]).spots[k].cmd)) {
								((Section) sections[j]).spots[k].select(true);						
								break sectionLoop;
							}
						}
					}
				}
			}
		} else if (key.equals("OPTION_D")) {
			// "OPTION_D" pairs command i with row i, so `cmds` may not be longer than `sections`.
			// The matching spot becomes the only selected spot and its index is stored as
			// `selectedIndex`.
			for(int i = 0; i < cmds.length; i++) {
				for(int k = 0; k < ((Section) sections[i]).spots.length; k++) {
					if (cmds[i].equals(((Section) sections[i]).spots[k].cmd)) {
						sections[i].selectedIndex = k;
						for(int m = 0; m < ((Section) sections[i]).spots.length; m++)
							((Section) sections[i]).spots[m].selected = (m == k);
							break;
					}
				}
			}
		} else if (key.equals("OPTION_TX")) {
			// "OPTION_TX": each command selects the first spot with the same command text across
			// all rows.
			for(int n = 0; n < cmds.length; n++) {
				rowLoop:
				for(int i = 0; i < sections.length; i++) {
					for(int j = 0; j < ((Section) sections[i]).spots.length; j++) {
						if (cmds[n].equals(((Section) sections[i]).spots[j].cmd)) {
							((Section) sections[i]).spots[j].select(true);
							imageDirty = false;
							
							result = true;
							break rowLoop;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Left-pads the integer part to four digits: 810 gives "0810", 5 gives "0005"; values of 1000
	 * or more are not padded.
	 */
	static final String padNumber(float f) {
		int i = (int)f;
		StringBuilder builder = new StringBuilder();
		if (i < 10) builder.append('0');
		if (i < 100) builder.append('0');
		if (i < 1000) builder.append('0');
		builder.append(Integer.valueOf(i).toString());
		return builder.toString();
	}
	
	@Override
	public boolean handleClick(int x, int y) {
		// Coordinates are relative to the panel; a click in the top padding opens or closes the
		// whole panel.
		if (y >= getBounds().height) return false;
		if (y < padding.top) {
			animateExpanded(!expanded, true);
			return true;
		}
		// Turns y into an offset inside the row stack; each row's current height is subtracted in
		// turn until the row under the pointer is found.
		y -= padding.top;
		for(int i = 0; i < sections.length; i++) {
			if (sections[i] == null) continue;
			int rowHeight = sections[i].getCurrentHeight();
			// A row height is a closed range here, so a y exactly on a row's lower edge counts for
			// this row.
			if (y >= 0 && y <= rowHeight) {
				// Below the row header, spots are hit-tested with y relative to the row top.
				if (y > sections[i].collapsedHeight) { // subspot click
					StringBuilder sb = new StringBuilder();
					for(int j = 0; j < ((Section) sections[i]).spots.length; j++) {
						if (((Section) sections[i]).spots[j].hitTest(x,y)) {
							if (((Section) sections[i]).spots[j] instanceof OptionSpot) {
								// Hitting the thumb of an option spot, an enabled knob, or the
								// thumb of a character spot starts a drag and returns before any
								// command is sent.
								if (((OptionSpot) ((Section) sections[i]).spots[j]).hitThumb(x, y)) {
									// start dragging the thumb instead of selecting a spot
									activeRow = i;
									((Section) sections[activeRow]).dragIndex = j;
									dragX = x;
									return true;
								}
							} else if (((Section) sections[i]).spots[j] instanceof SliderRow.Knob) {
								if (((SliderRow.Knob)((Section) sections[i]).spots[j]).enabled) {
									activeRow = i;
									((Section) sections[activeRow]).dragIndex = j;
									dragX = x;
									return true;
								}
							} else if (((Section) sections[i]).spots[j] instanceof CharSpot) {
								if (((CharSpot)((Section) sections[i]).spots[j]).hitThumb(x, y)) {
									activeRow = i;
									((Section) sections[activeRow]).dragIndex = j;
									dragX = x;
									return true;
								}
							}
							// Only the first spot hit adds its command.
							sb.append(((Section) sections[i]).spots[j].getCmd());
							break;
						}
					}
					String cmd = sb.toString();
					if (cmd.length() > 0) {
						if (key.equals("OPTION")) {
							if (sections[i].name.startsWith("TX")) {
								// The TX state is encoded twice. `updateTxOptions` changes spot
								// state and values from the first encoding, so the second encoding
								// is the one reported.
								String sectionCommand = encodeState("TX");
								updateTxOptions(this, sectionCommand);
								sectionCommand = encodeState("TX");
								bi.returnOptions(-1, sectionCommand);
								return true;
							} else if (sections[i].name.startsWith("TY")) {
								// TY rows report a fixed code.
								String sectionCommand = "TY0000";
								bi.returnOptions(-1, sectionCommand);
								return true;
							} else {
								bi.returnOptions(computeFlags(), null);
								return true;
							}
						} else if (key.equals("OPTION_D")) {
							// The three shallow depths rebuild the rows using the clicked command;
							// any other depth rebuilds them with no command. The dimension
							// commands are applied in both cases.
							String cmds = toOptionCommand(cmd);
							if (cmds.equals("D_810:") | cmds.equals("D_900:") | cmds.equals("D_990:")) {
								setSections(EK.buildOptionString(key,bi.getCurrentMode(),cmd));
							} else if (cmds.startsWith("D_")) {
								setSections(EK.buildOptionString(key,bi.getCurrentMode(),null));
							}
							AppearanceFactory.applyCommands(cmds, flagsFor(cmd));
							return true;
						} else if (key.equals("OPTION_TX")) {
							// The raw command of the spot is applied to the target.
							bi.applyTextOption(target, cmd);
							return true;
						} else if (key.equals("OPTION_NR")) {
							// Sends the whole NR encoding, not only the clicked spot.
							bi.applyLineCommand(target, encodeState("NR"));
							return true;
						} else if (key.equals("OPTION_LK")) {
							((SliderRow.Knob)((Section) sections[0]).spots[1]).setEnabled(((Section) sections[0]).spots[0].selected);
							bi.applyLockOption(target, encodeState("LK"));
							return true;
						}
					}
					return true;
				}
				// In "OPTION" panels only one row stays open: opening a row closes the others.
				if (key.equals("OPTION")) {
					// collapse any other sections
					for(int j = 0; j < sections.length; j++) {
						if (i != j && sections[j] != null && sections[j].isExpanded()) sections[j].toggle();
					}					
				}
				// A click in the header of a row toggles that row.
				sections[i].toggle(); // header click
				break;
			}
			// Moves y into the coordinates of the next row; the loop ends once y has gone past the
			// click.
			y -= rowHeight;
			if (y < 0) break;
		}
		return true;
	}
	
	/** end dragging the thumb */
	@Override
	public boolean handleRelease(int x, int y) {
		// Does anything only when `handleClick` started a drag; afterwards `activeRow` and
		// `dragIndex` are reset, so the next release does nothing.
		if (activeRow != -1 && ((Section) sections[activeRow]).dragIndex != -1) { 
			// An option spot snaps to the nearest slot; in a TX row the new state is then
			// reported.
			if (((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex] instanceof OptionSpot) {
				((OptionSpot) ((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex]).snapToSlot(x, y);
				if (sections[activeRow].name.startsWith("TX")) {
					String cmd = encodeState("TX");
					bi.returnOptions(-1, cmd);
				}
			} else if (((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex] instanceof SliderRow.Knob) {
				// A knob reports only its own value, not the full LK encoding.
				int value = ((SliderRow.Knob)((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex]).getValue();
				String cmd = OptionLockable.formatNumber(value);
				bi.applyLockOption(target, cmd);
			} else if (((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex] instanceof CharSpot) {
				((CharSpot)((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex]).getValue();
				if (sections[activeRow].name.startsWith("NR")) {
					bi.applyLineCommand(target, encodeState("NR"));
				}
			}
			// Clears the drag state so later hover events no longer move the spot.
			imageDirty = false;
			((Section) sections[activeRow]).dragIndex = -1;
			activeRow = -1;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean handleHover(int x, int y) {
		// Moves the dragged spot by the pointer's horizontal movement since the last event, but
		// only while y stays inside the panel body.
		if (activeRow != -1 && ((Section) sections[activeRow]).dragIndex != -1) {
			// A zero delta means no horizontal movement, and the event is reported as not handled.
			int delta = x - dragX;
			if (delta == 0) return false;
			if (y > padding.top && y < getBounds().height) {
				imageDirty = false;
				// Knob travel bounds in pixels; at 12 the knob reads 10.
				int min = 12;
				int max = 246;
				Spot spot = ((Section) sections[activeRow]).spots[((Section) sections[activeRow]).dragIndex];
				if (spot instanceof Section.OptionSpot) {
					((OptionSpot) spot).scrollBy(delta);
				} else if (spot instanceof Section.CharSpot) {
					((CharSpot)spot).moveThumb(delta);
				} else if (spot instanceof SliderRow.Knob) {
					// Example: a knob at x=100 dragged 10 pixels right moves to 110; a move past
					// 246 stops at 246.
					int val = spot.bounds.x + delta;
					val = Math.max(min, Math.min(max, val));
					((SliderRow.Knob) spot).setOffset(val);
				}
				// The next delta is measured from this point.
				dragX = x;
				return true;
			}
		}
		return false;
	}

	/** parse the given option command and convert to string of cabinet dimension commands 
	 * <p>Translates e.g. "KCD0810" => "D_810:". "KW_" parameters: w h a b */
	public String toOptionCommand(String cmd) {
		// Converts each ':'-separated command. "KCD", "KWD" and "KHD" become a "D_" depth, "KWR"
		// becomes "R_", and each digit of a "KC_", "KW_" or "KH_" code picks an entry from an `EK`
		// array.
		StringBuilder sb = new StringBuilder();
		String[] cmds = cmd.split(":");
		for(int i = 0; i < cmds.length; i++) {
			cmd = cmds[i];
			// `parseInt` removes the padding: "KCD0810" gives "D_810".
			if (cmd.startsWith("KCD")) {
				sb.append("D_");
				sb.append(Integer.parseInt(cmd.substring(3)));
			} else if (cmd.startsWith("KC_")) {
				sb.append("W_");
				// Each digit after the prefix indexes an EK array, so a digit beyond an
				// array's length throws. For "KC_20311", W_ is allowedCounts[2] and R_ is
				// depthOptions[3].
				int j = Integer.parseInt(cmd.substring(3,4));
				sb.append(EK.allowedCounts[j]);
				sb.append(':');
				sb.append("H_");
				j = Integer.parseInt(cmd.substring(4,5));
				sb.append(EK.heightOptions[j]);
				sb.append(':');
				sb.append("R_");
				j = Integer.parseInt(cmd.substring(5,6));
				sb.append(EK.depthOptions[j]);
				sb.append(':');
				sb.append("A_");
				j = Integer.parseInt(cmd.substring(6,7));
				sb.append(EK.cornerAngles[j]);
				sb.append(':');
				sb.append("B_");
				j = Integer.parseInt(cmd.substring(7,8));
				sb.append(EK.cornerAngleSteps[j]);
			} else if (cmd.startsWith("KWD")) {
				sb.append("D_");
				sb.append(Integer.parseInt(cmd.substring(3)));
			} else if (cmd.startsWith("KWR")) {
				sb.append("R_");
				sb.append(Integer.parseInt(cmd.substring(3)));
			} else if (cmd.startsWith("KW_")) {
				sb.append("W_");
				int j = Integer.parseInt(cmd.substring(3,4));
				sb.append(EK.allowedCounts[j]);
				sb.append(':');
				sb.append("H_");
				j = Integer.parseInt(cmd.substring(4,5));
				sb.append(EK.heightOptions[j]);
				sb.append(':');
				sb.append("A_");
				j = Integer.parseInt(cmd.substring(5,6));
				sb.append(EK.cornerAngles[j]);
				sb.append(':');
				sb.append("B_");
				j = Integer.parseInt(cmd.substring(6,7));
				sb.append(EK.cornerAngleSteps[j]);
			} else if (cmd.startsWith("KHD")) {
				sb.append("D_");
				sb.append(Integer.parseInt(cmd.substring(3)));
			} else if (cmd.startsWith("KH_")) {
				sb.append("W_");
				int j = Integer.parseInt(cmd.substring(3,4));
				sb.append(EK.allowedCounts[j]);
				sb.append(':');
				sb.append("H_");
				j = Integer.parseInt(cmd.substring(4,5));
				sb.append(EK.heightOptions[j]);
				sb.append(':');
				sb.append("R_");
				j = Integer.parseInt(cmd.substring(5,6));
				sb.append(EK.depthOptions[j]);
				sb.append(':');
				sb.append("A_");
				j = Integer.parseInt(cmd.substring(6,7));
				sb.append(EK.cornerAngles[j]);
				sb.append(':');
				sb.append("B_");
				j = Integer.parseInt(cmd.substring(7,8));
				sb.append(EK.cornerAngleSteps[j]);
			}
			// A ':' is added after every command, so "KCD0810" gives "D_810:", which is the form
			// `handleClick` compares against.
			if (i < cmds.length) {
				sb.append(':');
			}
		}
		return sb.toString();
	}
	
	/** parse command and select corresponding dimension specific stencil flags */
	private int flagsFor(String cmd) {
		// Starts from the current face flags; S and T each flip a single bit of them.
		int flags = AppearanceFactory.faceFlags;
		if (cmd.equals("S")) {
			flags = AppearanceFactory.faceFlags ^ (1 << 15);
		} else if (cmd.equals("T")) {
			flags = AppearanceFactory.faceFlags ^ (1 << 14);
		} else if (cmd.startsWith("KC")) {
			// The threshold depends on `AppearanceFactory.kDepth`, but an explicit "KCD" depth of
			// 990 or less chooses 0xA1. Example: "KCD0900:KC_20311" reads "0900" and gives 0xA1.
			flags = (AppearanceFactory.kDepth > 990f) ? 0x4051 : 0xA1;
			if (cmd.startsWith("KCD")) {
				// Expects four digits after "KCD", as `padNumber` produces.
				int depth = Integer.parseInt(cmd.substring(3, 7));
				if (depth <= 990) flags = 0xA1;
			}
		} else if (cmd.startsWith("KW")) {
			if (cmd.equals("KW_0002") | cmd.equals("KW_2002") | cmd.equals("KW_4002")) {
				flags = 0x6151;
			} else if (cmd.equals("KW_0022") | cmd.equals("KW_2022") | cmd.equals("KW_4022")) {
				flags = 0x7151;
			} else if (cmd.equals("KW_0000") | cmd.equals("KW_2000") | cmd.equals("KW_4000")) {
				flags = 0x4151;
			} else {
				// For any other "KW" command the flags are built bit by bit, including bits that
				// depend on the two corner angles.
				flags = 0;
				if (AppearanceFactory.kAngleA == 810f) {
					flags = EK.setFlag(flags, 4096, true);
				}
				if (AppearanceFactory.kAngleB == 810f) {
					flags = EK.setFlag(flags, 8192, true);
				}
				flags = EK.setFlag(flags, 1, true);
				flags = EK.setFlag(flags, 16, true);
				flags = EK.setFlag(flags, 64, true);
				flags = EK.setFlag(flags, 256, true);
				flags = EK.setFlag(flags, 16384, true);
				// Only this branch writes the result back to `AppearanceFactory.faceFlags`, so
				// later S or T toggles start from it.
				AppearanceFactory.faceFlags = flags;
			}
		} else if (cmd.startsWith("KH")) {
			// The "KH" flags do not depend on any input.
			flags = 0x40A2;
		}
		return flags;
	}
	
	/** returns the concatenated command codes of the currently selected or entered option spots */
	public String collectSelected() {
		// Joins the commands with no separator. Selected icon and check spots count, and comment
		// spots count whether or not they are selected.
		if (sections == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int n = 0; n < sections.length; n++) {
			for(int o = 0; o < ((Section) sections[n]).spots.length; o++) {
				if (((Section) sections[n]).spots[o] instanceof IconSpot) {
					if (((Section) sections[n]).spots[o].selected)
						sb.append(((Section) sections[n]).spots[o].getCmd());
				} else if (((Section) sections[n]).spots[o] instanceof CommentSpot) {
					sb.append(((Section) sections[n]).spots[o].getCmd());
				} else if (((Section) sections[n]).spots[o] instanceof CheckSpot) {
					if (((Section) sections[n]).spots[o].selected)
					sb.append(((Section) sections[n]).spots[o].getCmd());
				}
			}
		}
		return sb.toString();
	}

  /** returns the selected option spots of all non-TX sections combined as flags */
	public int computeFlags() {
		if (sections == null) return 0;
		int flags = 0;
		for(int n = 0; n < sections.length; n++) {
			// TX rows are not counted here; their state goes out through `encodeState("TX")`.
			if (sections[n].name.startsWith("TX")) continue; // WARNING: special case!
			for(int o = 0; o < ((Section) sections[n]).spots.length; o++) {
				if (((Section) sections[n]).spots[o] instanceof IconSpot) {
					if (((Section) sections[n]).spots[o].selected) {
						String cmd = ((Section) sections[n]).spots[o].getCmd();
						// Icon and comment commands carry hex after two characters: "AB0010" adds
						// 0x10.
						int i = Integer.parseInt(cmd.substring(2), 16);
						flags |= i;
					}
				} else if (((Section) sections[n]).spots[o] instanceof CommentSpot) {
					String cmd = ((Section) sections[n]).spots[o].getCmd();
					flags |= Integer.parseInt(cmd.substring(2), 16);
				} else if (((Section) sections[n]).spots[o] instanceof CheckSpot) {
					if (((Section) sections[n]).spots[o].selected) {
						String cmd = ((Section) sections[n]).spots[o].getCmd();
						// T, S and B map to fixed bits; any longer check command is read as hex
						// after three characters, so "KLR004" adds 0x4.
						if (cmd.equals("T")) {
							flags |= 0x4000;
						} else if (cmd.equals("S")) {
							flags |= 0x8000;
						} else if (cmd.equals("B")) {
							flags |= 0x0100;
						} else if (cmd.length() > 3) {
							int i = Integer.parseInt(cmd.substring(3), 16);
							flags |= i;
						}					
					}
				}
			}
		}
		return flags;
	}

	/**
	 * Returning false tells the image producer, under the `ImageObserver` contract, that this
	 * observer needs no more updates.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
												int width, int height) {
		return false;
	}
	
	/** static utility method */
	public static void updateTxOptions(BasePanel slider, String cmd) {
		// tx is 1 for "TX000W", 2 for "TX000E", otherwise 0; tl is 1 or 2 for "TL0001" or
		// "TL0002".
		int tx = (cmd.indexOf("TX000W") != -1) ? 1 : ((cmd.indexOf("TX000E") != -1) ? 2 : 0);
		boolean tm4 = (cmd.indexOf("TM0004") != -1);
		boolean tm8 = (cmd.indexOf("TM0008") != -1);
		int tl = (cmd.indexOf("TL0001") != -1) ? 1 : ((cmd.indexOf("TL0002") != -1) ? 2 : 0);
		// With tx 2 the TL0001 check box is ticked if none is set; with tx 0 any ticked TL box is
		// cleared. After this, tl matches the spots.
		if (tx == 2 && tl == 0) {
			slider.setSpotState("TX", "TL0001", true);
			tl = 1;
		} else if (tx == 0) {
			if (tl == 1)
				slider.setSpotState("TX", "TL0001", false);
			else if (tl == 2)
				slider.setSpotState("TX", "TL0002", false);
			tl = 0;
		}
		// min and max in steps of 90 bound the widths offered in the option spot.
		int min = 0;
		int max = 0;
		// Example: tx 0 with only TM0004 gives min = max = 90, so only "TXB90" is offered.
		if (tx == 0) {
			if (tm4) min += 90;
			if (tm8) min += 90;
			max = min;
		} else {
			// Example: tx 1 and tl 0 gives 270 to 990; if TM0004 and TM0008 are both set, the
			// start moves to 360.
			if (tx == 1) {
				if (tl == 0) {
					min = 270;
					if (tm4 && tm8) min += 90;
					max = 990;
				}
				if (tl == 1) {
					min = 270;
					if (tm4 && tm8) min += 90;
					max = 540;
				} else if (tl == 2) {
					min = 630;
					max = 990;
				}
			} else if (tx == 2) {
				if (tl == 1) {
					min = 450;
					if (tm4) min += 90;
					if (tm8) min += 90;
					max = 630;
				} else if (tl == 2) {
					min = 720;
					if (tm4) min += 90;
					if (tm8) min += 90;
					max = 990;
				}
			}
		}
		// If no case set a range, 180 to 990 is used.
		if (min == 0) {
			min = 180;
			max = 990;
		}
		StringBuilder builder = new StringBuilder();
		// Example: min 540 and max 630 give "TXB540&TXB630".
		for (int i = min; i <= max; i += 90) {
			builder.append("TXB");
			builder.append(i);
			// An '&' goes only between entries, not after the last one.
			if (i <= max - 90) builder.append('&');
		}			
		// Pads to at least three characters, turning padding spaces into '0'.
		String value = String.format("%3s", builder.toString()).replace(' ', '0');
		slider.setSpotValue("TX", value);
	}
	
	public static void updateNrOptions(BasePanel slider, String cmd) {
		// Sets the same NR value for any `cmd`.
		slider.setSpotValue("NR", "TXA00S");
	}

	@Override
	protected Section createRow(String s) {
		// Lets the base class build its rows as `SliderRow`s via `newSection`.
		return newSection(s);
	}

	/**
	 * implements a section of a Slider
	 */
	class SliderRow extends Section {
		
		/**
		 * Vertical step between the small check boxes of an 'X' command.
		 */
		int rowGap = 20;
	
		/** Constructs a row with the given command string, containing Spots
		 * @param cmd sets the mode of this row and its content
		 */
		SliderRow(String cmd) {
			// Rows are built at once: `init()` runs here, so spots exist as soon as the
			// constructor returns.
			super(OptionSlider.this);
			this.name = cmd;
			// Starting button size; `init` sets the size again for each spot from its command
			// prefix.
			buttonWidth = 80;
			buttonHeight = 80;
			init();
		}
	
		/** initializes spots array with option values */
		@Override
		protected void init() {
			// The first pass counts spots so the array has the exact size. Each 'X' command adds
			// one spot per non-'0' character between its first and last character; each other
			// command adds one unless it starts with "_".
			String[] icons = name.split(":"); // split command string to names
			int iconCount = 0; // number of icon sectionKeys
			int optionCount = 0; // number of option characters in X sectionKeys
			for(int i = 0; i < icons.length; i++) {
				if (icons[i].startsWith("X")) {
					for(int j = 1; j < icons[i].length() - 1; j++) {
						if (icons[i].charAt(j) != '0') optionCount++;
					}
				} else if (icons[i].startsWith("_") == false) {
					iconCount++;
				}
			}
			// The first pass only counts; the second pass below creates and places the spots.
			spots = new Spot[iconCount + optionCount]; // allocate spot array
			currentHeight = collapsedHeight;
			// Spots are laid out from x=12 in the content area, 8 pixels below the header.
			int x = 12;
			// Example: three 80-pixel icons in a row sit at x = 12, 104 and 196; after a '*'
			// command the next one starts at x=12 and 104 pixels lower.
			int y = collapsedHeight + 8;
			int spotIdx = 0;
			for(int i = 0; i < icons.length; i++) {
				boolean newRow = false;
				if (!icons[i].startsWith("X")) {
					if (icons[i].endsWith("*")) {
						newRow = true;
						icons[i] = icons[i].substring(0, icons[i].length()-1);
					}
					// Size follows the prefix. TXB takes 300 pixels of row width, although its
					// option spot below is drawn 276 by 80.
					if (icons[i].startsWith("TXB")) {
						buttonWidth = 300;
						buttonHeight = 60;
					} else if (icons[i].startsWith("LKA")) {
						buttonWidth = 276;
						buttonHeight = 60;
					} else if (icons[i].startsWith("NRA")) {
						buttonWidth = 276;
						buttonHeight = 80;
					} else if (icons[i].startsWith("TXS")) {
						buttonWidth = 40;
						buttonHeight = 80;
					} else {
						buttonWidth = 80;
						buttonHeight = 80;
					}
					
					if (icons[i].startsWith("TY0")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, true, true);
						spotIdx++;
					} else if (icons[i].startsWith("TX0")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, true, true);
						spotIdx++;
					} else if (icons[i].startsWith("TL")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, true, true);
						spotIdx++;
					} else if (icons[i].startsWith("TM")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, true, false);
						spotIdx++;
					} else if (icons[i].startsWith("TXB")) {
						// Check spots are matched first, so only a "TXB" command that does not
						// start with "TX0" gets here.
						spots[spotIdx] = new OptionSpot(new Rectangle(x, y, 276, 80), icons[i], i);
						spots[spotIdx].setTitle("Ausschnittbreite");
						spotIdx++;
					}
					else if (icons[i].startsWith("NRD")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, false, true);
						spotIdx++;
					} else if (icons[i].startsWith("NRA")) { // special case for initials editor
						// Character spots use a fixed rectangle; the first command of the row
						// holds 7 characters and the others hold 3.
						spots[spotIdx] = new CharSpot(new Rectangle(12, 30, 276, 80), icons[i], i, i == 0 ? 7 : 3);
						spotIdx++;
					} else if (icons[i].startsWith("LKA")) { // case for lock knob
						// Reads two hex digits after the prefix: "LKA01F" gives "1F", which is 31,
						// and "LKA000" gives a disabled knob that starts at "0A" (10).
						String startValue = icons[i].substring(4, 6);
						boolean enable = !startValue.equals("00");
						spots[spotIdx] = new Knob(new Rectangle(x, y, 40, 40), enable ? startValue : "0A", i);
						((Knob)spots[spotIdx]).setEnabled(enable);
						spotIdx++;
					} else if (icons[i].startsWith("KLR") | icons[i].startsWith("KRR")) {
						spots[spotIdx] = new CheckSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], i, false, true);
						spotIdx++;
					} else if (icons[i].startsWith("_") == false) {
						// Unlike other spots, the index given to an icon spot is its position in
						// the spot array, not its command index.
						int index = icons[i].indexOf("*");
						if (index == -1) {
							spots[spotIdx] = new IconSpot(new Rectangle(x, y, buttonWidth, buttonHeight), icons[i], spotIdx);
							spotIdx++;
						}
					} 
					// Spots are laid out left to right with 12-pixel gaps. A new row starts
					// buttonHeight+24 below.
					if (newRow) {
						// A command ending in '*' ends the line of spots.
						x = 12;
						y += buttonHeight + 24;
					} else {
						x += buttonWidth+12;
					}
					// Updated after every command, so the last command decides the expanded
					// height.
					this.expandedHeight = y+buttonHeight+24;
				} else { // X command: one check spot per non-zero character
					// An 'X' command stacks 13-pixel check boxes vertically, one every `rowGap`
					// pixels, with labels shown; its characters are the commands that
					// `handleCommand` ticks.
					x = 12;
					y+=12;
					for(int j = 1; j < icons[i].length()-1; j++) {
						String s = icons[i].substring(j,j+1);
						if (s.equals("0")) continue;
						spots[spotIdx] = new CheckSpot(new Rectangle(x,y,13,13), s, i, true, 
								false);
						((CheckSpot)spots[spotIdx]).showLabel = true;
						spotIdx++;
						y+=rowGap;
					}
					// The height after the last check box is used as the expanded height.
					this.expandedHeight = y;
				}
			}
			// contentHeight is the height added when the row expands.
			contentHeight = this.expandedHeight - collapsedHeight;
		}
	
		/** paints the content of this Slider section */
		@Override
		public void paint(Graphics2D g1, int x, int y) {
			// Only an expanded row draws its background and spots; a collapsed row draws just its
			// title, in a medium font.
			if (expanded) {
				g1.setColor(lightColor2);
				g1.fillRoundRect(x+1, y+4, fullWidth - 2, collapsedHeight+contentHeight, 12, 12);
			}

			if (expanded) {
				g1.setFont(smallFont);
				for (int i = 0; i < spots.length; i++) {
					spots[i].paint(g1, x, y);
				}
				g1.setFont(boldFont);
			} else {
				g1.setFont(mediumFont);
			}
			// The title resource key comes from the first three characters of the row name; TXS
			// and TXZ rows use the first selected command instead.
			String s = name.substring(0, 3);
			try {
				// If the resource is missing, the raw prefix or command is drawn.
				if (s.equals("TXS") | s.equals("TXZ")) {
					String[] cmds = getSelectedCommands().split(":");
					s = strings.getString("SLIDER.OPTION." + cmds[0]);
				} else {
					s = strings.getString("SLIDER.OPTION."+s);
				}
			} catch(MissingResourceException ex) {
			}
			// The title is drawn last, so it sits on top of the background.
			g1.setColor(textColor);
			g1.drawString(s, x+30, y+20);
		}
	
		class Knob extends KnobSpot {
			/**
			 * Decimal text of `value`, drawn centred in the thumb.
			 */
			String valueText;
			
			/**
			 * `setCmd` reads `cmd` as hex, so "1F" starts the knob at 31.
			 */
			public Knob(Rectangle rect, String cmd, int idx) {
				super(rect, cmd, idx);
				setCmd(cmd);
			}
			
			/** sets value from offset; note: floating point computation */
			@Override
			public void setOffset(int offset) {
				// Moves the thumb, then derives the value from its position: offset 12 gives 10,
				// and offset 129 gives 10 + (int)(117·0.3803419) = 54, so cmd becomes "36".
				bounds.x = offset;
				// With travel clamped to 12–246 by `handleHover`, values run from 10 to about 89.
				float scale = 0.3803419f;
				value = 10 + (int)((offset-12)*scale);
				valueText = String.valueOf(value);
				cmd = String.format("%02X", value&255);
			}
			@Override
			public void setCmd(String cmd) {
				// The value is set without moving the thumb; `bounds.x` keeps whatever it was
				// given.
				this.cmd = cmd;
				value = Integer.parseInt(cmd, 16);
				valueText = String.valueOf(value);		
			}
					
			@Override
			public void paint(Graphics2D g1, int x, int y) {
				// A disabled knob is drawn in `dimColor` but keeps its value.
				g1.setColor(enabled ? textColor : dimColor);
				g1.setFont(new Font(null, Font.BOLD, 16));
				// The track is drawn 20 pixels below the top of the thumb and spans x+20 to x+280.
				int yl = y + bounds.y + 20;
				g1.drawLine(x + 20, yl, x + 280, yl); 
				g1.setColor(lightColor2);
				g1.fillRoundRect(x+bounds.x, y+bounds.y, bounds.width-2, bounds.height-2, 6, 6);
				g1.setColor(enabled ? textColor : dimColor);
				FontMetrics met = g1.getFontMetrics();
				int w = met.stringWidth(valueText);
				// Centres the text horizontally in the thumb, using the measured string width.
				g1.drawString(valueText, x + bounds.x + (bounds.width - w) * 0.5f, y + bounds.y + (bounds.height+8) * 0.5f);
				g1.setColor(enabled ? selectColor : dimColor);
				g1.drawRoundRect(x+bounds.x, y+bounds.y, bounds.width-2, bounds.height-2, 6, 6);
			}
		}
		
	}

}
