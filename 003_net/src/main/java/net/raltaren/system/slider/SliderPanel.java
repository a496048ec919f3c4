/*
 * Panel of option groups that turns a space-separated option string into sections, routes clicks
 * to them and reports the result to Appearances. In "OPTION" mode a click recomputes a flag word
 * from every button's state; in "OPTION_D" mode the clicked button's text is converted into a
 * dimension code, which may rebuild the sections through setOptions before it is applied.
 * applyPreset goes the other way, encoding cabinet dimensions into a code, marking the matching
 * buttons through hasText and applying the converted code. The key field chooses the mode, and
 * sections must exist before clicks or hasText arrive.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.Appearances;
import net.raltaren.system.CabinetPanel;

@SuppressWarnings("serial")
public class SliderPanel extends BasePanel implements ImageObserver {
	
	/**
	 * Background colour for expanded groups, read by OptionGroup.paint.
	 */
	Color lightColor = new Color(0.76f, 0.76f, 0.76f, 1f);
	Color darkColor = new Color(0.3f, 0.3f, 0.3f, 1f);

	public SliderPanel(Point p) {
		super(p);
		try {
			// Without the resource the title inherited from BasePanel stays as it is.
			title = strings.getString("SLIDER.OPTION.TITLE");
		} catch (MissingResourceException e) {			
		}
	}
	
	protected OptionGroup createGroup(String name) {
		return new OptionGroup(this, name);
	}

	public void setOptions(String optionString) {
		imageDirty = false;
		// remember the selection of every expanded group so it can be restored
		int sections[] = null;
		// A collapsed or empty slot records -1, meaning nothing to restore.
		if (this.sections != null) {
			sections = new int[this.sections.length];
			for (int i = 0; i < this.sections.length; i++) {
				if (this.sections[i] != null && this.sections[i].isExpanded()) {
					sections[i] = this.sections[i].selectedIndex;
				} else {
					sections[i] = -1;
				}
			}
		}
		sectionKeys = optionString.split(" ");
		this.sections = new OptionGroup[sectionKeys.length];
		for (int i = 0; i < sectionKeys.length; i++) {
			// Keys of one character or less leave a null slot, which handleClick skips.
			if (sectionKeys[i].length() > 1) {
				this.sections[i] = new OptionGroup(this, sectionKeys[i]);
			}
		}
		if (sections != null) {
			for (int i = 0; i < this.sections.length; i++) {
				// Restoring is by position, so it only lines up when the new string keeps sections
				// in the same order; extra new sections get no restored state.
				if (i > sections.length - 1) {
					break;
				}
				if (this.sections[i] != null && this.sections[i].name != null && sections[i] != -1) {
					// A restored group is opened before its remembered index is selected.
					if (!this.sections[i].isExpanded()) {
						this.sections[i].toggle();
					}
					this.sections[i].select(sections[i]);
				}
			}
		}
	}

	public void selectIndex(int index) {
	}

	/**
	 * Encodes dimensions into a colon-separated code for controller K1, K2 or K3 and applies it;
	 * any other controller keeps the default code. Widths outside a controller's allowed list fall
	 * back to a default (1080 for K1 and K3, 1440 and 720 for K2), and level and reach-back sizes
	 * become indexes into CabinetPanel's tables. Example: K1, frontWidth 900, levelHeight equal to
	 * levelSizes[0] and reachbackWidth equal to shortSteps[2] give "KCD0900:KC_00211".
	 */
	public void applyPreset(String controller, int levelHeight, int sideWidth, int frontWidth, int reachbackWidth, int depthA, int depthB, int openingHeight) {
		
		String context = "KC_00211";
		if (controller.equals("K1")) {
			if (frontWidth == 810 | frontWidth == 900 | frontWidth == 990 | frontWidth == 1080 | frontWidth == 1170) {
			} else {
				frontWidth = 1080;
			}
			context = "KCD" + formatCode(frontWidth);
			context += ":KC_";
			// Unmatched level heights fall back to index 1; the fixed digit after it is read by
			// convertCode as the widthChoices index, 0 here and 1 for K3.
			context += (levelHeight == CabinetPanel.levelSizes[0] ? 0 : levelHeight == CabinetPanel.levelSizes[1] ? 1 : levelHeight == CabinetPanel.levelSizes[2] ? 2 : 1);
			context += "0";
			context += (reachbackWidth == CabinetPanel.shortSteps[1] ? 1 : reachbackWidth == CabinetPanel.shortSteps[2] ? 2 : reachbackWidth == CabinetPanel.shortSteps[3] ? 3 : 1);
			context += (depthA == CabinetPanel.depthChoicesA[1] ? 1 : 1);
			context += (depthB == CabinetPanel.depthChoicesB[1] ? 1 : 1);
		} else if (controller.equals("K2")) {
			if (frontWidth == 1260 | frontWidth == 1440 | frontWidth == 1620) {
			} else {
				frontWidth = 1440;
			}
			context = "KWD" + formatCode(frontWidth);
			if (reachbackWidth == 720 | reachbackWidth == 810 | reachbackWidth == 900) {
			} else {
				reachbackWidth = 720;
			}
			context += ":KWR" + formatCode(reachbackWidth);
			context += ":KW_";
			// K2 only takes level indexes 0, 2 and 4, falling back to 2, and has no reach-back
			// digit because reach-back travels in its own KWR part.
			context += (levelHeight == CabinetPanel.levelSizes[0] ? 0 : levelHeight == CabinetPanel.levelSizes[2] ? 2 : levelHeight == CabinetPanel.levelSizes[4] ? 4 : 2);
			context += "0";
			context += (depthA == CabinetPanel.depthChoicesA[2] ? 2 : 0);
			context += (depthB == CabinetPanel.depthChoicesB[2] ? 2 : 0);
		} else if (controller.equals("K3")) {
			if (frontWidth == 810 | frontWidth == 900 | frontWidth == 990 | frontWidth == 1080 | frontWidth == 1170 | frontWidth == 1260 | frontWidth == 1350 | frontWidth == 1440) {
			} else {
				frontWidth = 1080;
			}
			context = "KHD" + formatCode(frontWidth);
			context += ":KH_";
			context += (levelHeight == CabinetPanel.levelSizes[0] ? 0 : levelHeight == CabinetPanel.levelSizes[1] ? 1 : levelHeight == CabinetPanel.levelSizes[2] ? 2 : 1);				
			context += "1";
			context += (reachbackWidth == CabinetPanel.shortSteps[1] ? 1 : reachbackWidth == CabinetPanel.shortSteps[2] ? 2 : reachbackWidth == CabinetPanel.shortSteps[3] ? 3 : 1);
			context += (depthA == CabinetPanel.depthChoicesA[1] ? 1 : 1);
			context += (depthB == CabinetPanel.depthChoicesB[1] ? 1 : 1);
		}
		
		// hasText marks the buttons whose text matches each code part before the code is converted
		// and applied.
		hasText(context);

		String contextCode = context;

		Appearances.applySelection(convertCode(contextCode), flagsFor(contextCode));
	}
	
	/**
	 * Truncates to int and left-pads with zeros to four digits, e.g. 810 becomes "0810" while 1080
	 * stays "1080".
	 */
	final static String formatCode(float dim) {
		int i = (int) dim;
		StringBuilder b = new StringBuilder();
		if (i < 10) b.append('0');
		if (i < 100) b.append('0');
		if (i < 1000) b.append('0');
		b.append(((Integer) i).toString());
		return b.toString();
	}

	/**
	 * Marks buttons matching the colon-separated parts of text without going through click
	 * handling, and always returns true.
	 */
	@Override
	public boolean hasText(String text) {
		imageDirty = false;
		String[] texts = text.split(":");
		// Part i belongs to section i, so there must be no more parts than sections and no null
		// section among them; the matching button's index becomes selectedIndex and every other
		// button in that section is unselected, written to the fields directly so no group
		// callbacks run.
		if (this.key.equals("OPTION_D")) {
			for (int i = 0; i < texts.length; i++) {
				label: for (int j = 0; j < this.sections[i].buttons.length; j++) {
					if (texts[i].equals(this.sections[i].buttons[j].text)) {
						this.sections[i].selectedIndex = j;
						for (int k = 0; k < this.sections[i].buttons.length; k++) {
							this.sections[i].buttons[k].selected = (k == j);
						}
						break label;
					}
				}
			}
		} else if (this.key.equals("OPTION")) {
			// Each part is searched in every section: an "X" part selects each check box whose
			// one-letter text matches any character after the X, while any other part selects only
			// the first button with equal text.
			for (int i = 0; i < texts.length; i++) {
				label: for (int j = 0; j < this.sections.length; j++) {
					for (int k = 0; k < this.sections[j].buttons.length; k++) {
						if (texts[i].startsWith("X")) {
							for (int m = 1; m < texts[i].length(); m++) {
								if (texts[i].substring(m, m + 1).equals(this.sections[j].buttons[k].text)) {
									this.sections[j].buttons[k].setSelected(true);
								}
							}
						} else {
							if (texts[i].equals(this.sections[j].buttons[k].text)) {
								this.sections[j].buttons[k].setSelected(true);
								break label;
							}
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean handleClick(int x, int y) {
		// Clicks at or below the panel's height are not consumed.
		if (y >= getBounds().height) {
			return false;
		}
		// The band above the sections opens or closes the whole panel with animation.
		if (y < padding.top) {
			animateExpanded(!expanded, true);
			return true;
		}
		y -= padding.top;
		// y is made relative to each section in turn by subtracting the heights of the sections
		// above it; null slots take no space.
		for (int i = 0; i < this.sections.length; i++) {
			if (sections[i] == null) {
				continue;
			}
			int len = sections[i].getCurrentHeight();
			if (y >= 0 && y <= len) {
				// Below the header the click goes to the buttons, and the first one whose bounds
				// contain it supplies its text as it stands after the click.
				if (y > sections[i].collapsedHeight) {
					StringBuilder b = new StringBuilder();
					for (int j = 0; j < sections[i].buttons.length; j++) {
						if (sections[i].buttons[j].handleClick(x, y)) {
							b.append(sections[i].buttons[j].getText());
							break;
						}
					}
					String option = b.toString();
					if (option.length() > 0) {
						if (key.equals("OPTION")) {
							// Flags are rebuilt from the state of all buttons, not only the
							// clicked one.
							int newSelectID = computeFlags();
							Appearances.setOptionFlags(newSelectID);
							return true;
						} else if (key.equals("OPTION_D")) {
							// convertCode ends its result with a colon, which is why the
							// comparisons below include one; e.g. a button text "KCD0810" gives
							// "D_810:".
							String contextCode = convertCode(option);
							// These three widths rebuild the sections with the clicked option
							// passed on, any other D_ code rebuilds them with null, and other
							// codes keep the current sections.
							if (contextCode.equals("D_810:") | contextCode.equals("D_900:") | contextCode.equals("D_990:")) {
								setOptions(CabinetPanel.buildOptionString(key, Appearances.getSelectionState(), option));
							} else if (contextCode.startsWith("D_")) {
								setOptions(CabinetPanel.buildOptionString(key, Appearances.getSelectionState(), null));
							}
							Appearances.applySelection(contextCode, flagsFor(option));
							return true;
						}
					}
					return true;
				} else {
					// In OPTION mode the other expanded sections are closed before this header is
					// toggled.
					if (key.equals("OPTION")) {
						for (int j = 0; j < this.sections.length; j++) {
							if (i != j && this.sections[j] != null && this.sections[j].isExpanded()) {
								this.sections[j].toggle();
							}
						}
					}
					sections[i].toggle();
					return true;
				}
			}
			y -= len;
			if (y < 0) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Translates each colon part: KCD, KWD and KHD parts become "D_" plus the number, KWR becomes
	 * "R_" plus the number, and KC_, KW_ and KH_ parts expand their digits as indexes into
	 * CabinetPanel's level, width, reach-back and depth tables. Parts with other prefixes add only
	 * the separator.
	 */
	public String convertCode(String option) {
		StringBuilder b = new StringBuilder();
		String texts[] = option.split(":");
		for (int i = 0; i < texts.length; i++) {
			String text = texts[i];
			if (text.startsWith("KCD")) {
				b.append("D_");
				// Parsing drops the zero padding from formatCode, so "KCD0900" gives "D_900".
				b.append(Integer.parseInt(text.substring(3)));
			} else if (text.startsWith("KC_")) {
				b.append("W_");
				int levelIndex = Integer.parseInt(text.substring(3, 4));
				b.append(CabinetPanel.levelSizes[levelIndex]);
				b.append(":H_");
				int frontIndex = Integer.parseInt(text.substring(4, 5));
				b.append(CabinetPanel.widthChoices[frontIndex]);
				b.append(":R_");
				int reachbackIndex = Integer.parseInt(text.substring(5, 6));
				b.append(CabinetPanel.shortSteps[reachbackIndex]);
				b.append(":A_");
				int sideAIndex = Integer.parseInt(text.substring(6, 7));
				b.append(CabinetPanel.depthChoicesA[sideAIndex]);
				b.append(":B_");
				int sideBIndex = Integer.parseInt(text.substring(7, 8));
				b.append(CabinetPanel.depthChoicesB[sideBIndex]);
			} else if (text.startsWith("KWD")) {
				b.append("D_");
				b.append(Integer.parseInt(text.substring(3)));
			} else if (text.startsWith("KWR")) {
				b.append("R_");
				b.append(Integer.parseInt(text.substring(3)));
			} else if (text.startsWith("KW_")) {
				// KW_ codes carry four digits, level, width, side A and side B, since reach-back
				// comes from the separate KWR part.
				b.append("W_");
				int levelIndex = Integer.parseInt(text.substring(3, 4));
				b.append(CabinetPanel.levelSizes[levelIndex]);
				b.append(":H_");
				int sideA = Integer.parseInt(text.substring(4, 5));
				b.append(CabinetPanel.widthChoices[sideA]);
				b.append(":A_");
				int sideAIndex = Integer.parseInt(text.substring(5, 6));
				b.append(CabinetPanel.depthChoicesA[sideAIndex]);
				b.append(":B_");
				int sideBIndex = Integer.parseInt(text.substring(6, 7));
				b.append(CabinetPanel.depthChoicesB[sideBIndex]);
			} else if (text.startsWith("KHD")) {
				b.append("D_");
				b.append(Integer.parseInt(text.substring(3)));
			} else if (text.startsWith("KH_")) {
				b.append("W_");
				int levelIndex = Integer.parseInt(text.substring(3, 4));
				b.append(CabinetPanel.levelSizes[levelIndex]);
				b.append(":H_");
				int frontIndex = Integer.parseInt(text.substring(4, 5));
				b.append(CabinetPanel.widthChoices[frontIndex]);
				b.append(":R_");
				int reachbackIndex = Integer.parseInt(text.substring(5, 6));
				b.append(CabinetPanel.shortSteps[reachbackIndex]);
				b.append(":A_");
				int sideAIndex = Integer.parseInt(text.substring(6, 7));
				b.append(CabinetPanel.depthChoicesA[sideAIndex]);
				b.append(":B_");
				int sideBIndex = Integer.parseInt(text.substring(7, 8));
				b.append(CabinetPanel.depthChoicesB[sideBIndex]);
			}
			// The condition holds for every part, so the result always ends in a colon, which the
			// D_ checks in handleClick expect.
			if (i < texts.length) {
				b.append(":");
			}
		}
		return b.toString();
	}

	/**
	 * Derives the option flag word for a code: "S" and "T" flip one bit of the current flags, KC
	 * and KH codes get fixed values, and KW codes get fixed values for three listed groups or bits
	 * built from the side widths. Any other code returns the current flags unchanged.
	 */
	private int flagsFor(String contextCode) {
		int flags = Appearances.optionFlags;
		if (contextCode.equals("S")) {
			flags = Appearances.optionFlags ^ 0x8000;
		} else if (contextCode.equals("T")) {
			flags = Appearances.optionFlags ^ 0x4000;
		} else {
			if (contextCode.startsWith("KC")) {
				// A KCD width overrides the current width: "KCD0900:..." parses 0900 as 900 and
				// takes 0xA1 even when currentWidth exceeds 990.
				flags = (Appearances.currentWidth > 990 ? 0x4051 : 0xA1);
				if (contextCode.startsWith("KCD")) {
					int width = Integer.parseInt(contextCode.substring(3, 7));
					if (width <= 990) {
						flags = 0xA1;
					}
				}
			} else if (contextCode.startsWith("KW")) {
				// Only an exact whole code matches here, so a full preset such as
				// "KWD1440:KWR0720:KW_2000" falls through to the computed branch.
				if ((contextCode.equals("KW_0002") | contextCode.equals("KW_2002") | contextCode.equals("KW_4002"))) {
					flags = 0x6151;
				} else if ((contextCode.equals("KW_0022") | contextCode.equals("KW_2022") | contextCode.equals("KW_4022"))) {
					flags = 0x7151;
				} else if ((contextCode.equals("KW_0000") | contextCode.equals("KW_2000") | contextCode.equals("KW_4000"))) {
					flags = 0x4151;
				} else {
					// Side widths of 810 add 0x1000 and 0x2000 on top of five fixed bits; both
					// sides at 810 give 0x7151, neither gives 0x4151.
					int sFlags = 0;
					if (Appearances.sideWidthA == 810) {
						sFlags = CabinetPanel.withBit(sFlags, 0x1000, true);
					}
					if (Appearances.sideWidthB == 810) {
						sFlags = CabinetPanel.withBit(sFlags, 0x2000, true);
					}
					sFlags = CabinetPanel.withBit(sFlags, 0x0001, true);
					sFlags = CabinetPanel.withBit(sFlags, 0x0010, true);
					sFlags = CabinetPanel.withBit(sFlags, 0x0040, true);
					sFlags = CabinetPanel.withBit(sFlags, 0x0100, true);
					sFlags = CabinetPanel.withBit(sFlags, 0x4000, true);
					flags = sFlags;
					// Only this branch also stores the result in Appearances.optionFlags.
					Appearances.optionFlags = flags;
				}
			} else if (contextCode.startsWith("KH")) {
				flags = 0x40A2;
			}
		}
		return flags;
	}
	
	/**
	 * Builds the OPTION flag word by OR-ing over every section's buttons, and returns 0 before
	 * setOptions has created sections. Selected image choices and every image toggle add their
	 * text after the first two characters, parsed as hex; selected check boxes T, S and B add
	 * 0x4000, 0x8000 and 0x0100. Example: a selected choice whose text ends in "40" after two
	 * leading characters adds 0x40.
	 */
	public int computeFlags() {
		if (sections == null) {
			return 0;
		}
		int selectID = 0;
		for (int i = 0; i < sections.length; i++) {
			for (int j = 0; j < sections[i].buttons.length; j++) {
				if (sections[i].buttons[j] instanceof ImageChoice) {
					if (sections[i].buttons[j].selected) {
						// Text that is not hex after its first two characters throws
						// NumberFormatException.
						selectID |= Integer.parseInt(sections[i].buttons[j].getText().substring(2), 16);
					}
				} else if (sections[i].buttons[j] instanceof ImageToggle) {
					// Toggles count whether or not they are selected; flipping one changes which
					// text, main or alternate, is parsed.
					selectID |= Integer.parseInt(sections[i].buttons[j].getText().substring(2), 16);
				}
			}
			int index = 1;
			for (int j = 0; j < sections[i].buttons.length; j++) {
				if (sections[i].buttons[j] instanceof CrossOption) {
					if (sections[i].buttons[j].selected) {
						String text = sections[i].buttons[j].getText();
						if (text.equals("T")) {
							selectID |= 0x4000;
						} else if (text.equals("S")) {
							selectID |= 0x8000;
						} else if (text.equals("B")) {
							selectID |= 0x0100;
						}
						index++;
					}
				}
			}
			
		}
		return selectID;
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		return false;
	}

	@Override
	protected PanelRow createRow(String name) {
		return createGroup(name);
	}
}
