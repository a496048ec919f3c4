/*
 * Holds the editor's global command strings, one per command prefix, together with the global
 * finish and metal codes, and routes picks and menu commands onto them. The entry points
 * applyToElement, applyCommand, returnOptions and applyFinish either send work to FurnitureModule
 * methods or change the globals through setGlobal, setGlobalM, setGlobalMetalM and
 * setGlobalOptions. Those setters make a change undoable by adding a MethodInvocationEdit to the
 * caller's CompoundEdit; the edit calls the same setter again by reflection with the old value.
 * Callers then end the edit, post it to System180.undoSupport and call refresh. Shared static
 * state not declared here, such as currentMode, dirty, elements and renderer, links the calls.
 */
package net.raltaren.system;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import net.raltaren.system.slider.AccessSlider;
import net.raltaren.system.slider.OptionSlider;
import net.raltaren.system.slider.BasePanel;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class bi extends AppearanceFactory {
	
	static final int keyEleven = 11;

	/**
	 * Current global finish and metal codes. Within this class they are assigned only in
	 * setGlobalM and setGlobalMetalM, so every change that carries an edit also gets an undo
	 * record.
	 */
	private static int finishCode = 0x102, metalCode = 0xA01;

			
	/** Current global command per command prefix (F, S, CM, LK, TX, TY, JX, UF, LS, VV). */
	private static String
			frameCode = "F20060",
			shapeCode = "S20012:X00000",
			cmCode = "CM0000:XK0000",
			lockCode = "LK000A:XG0000",
			txCode = "TX0000:TX000W:TXB270:",
			tyCode = "TY0000:TY0000",
			jxCode = "JX6E01:X00000",
			ufCode = "UF0000:X00000",
			lsCode = "LS0001:XLSH2000000",
			vvCode = "VV0000:X00000";



	/**
	 * Selects the element and applies the stored global JX, UF, LS or VV command to the
	 * picked face; without element the TX slider is shown with the global TX command.
	 */
	public static void applyToElement(FurnitureModule element, int face, Point3d point, String[] hints) {

		// The selection is replaced by a list holding just this element, null included, before the
		// mode check. Even the early return in K modes therefore changes the selection.
		ArrayList selection = new ArrayList(1); selection.add(element); setSelection(selection);
				
		// Modes starting with K return here and skip the slider expansion, the dirty flag and
		// applyModeFlags at the end.
		if (currentMode.startsWith("K"))
			return;
		else if (element != null && hints != null && hints[0].startsWith("JX")) {
			// The JX, UF, LS and VV branches follow one pattern and read hints[0], so hints must
			// be non-empty. They act only when the element already has a part, which is removed
			// and cleared before the stored global command is tried on the picked face. Each pick
			// posts one compound edit.
			if (element.part != null) {
				element.removeC(element.part, null);
				element.part = null;
				CompoundEdit ce = new CompoundEdit();
				element.tryCommand(face, point, getGlobal("JX"), ce);
				ce.end(); System180.undoSupport.postEdit(ce);
				refresh(true);
			}
		} else if (element != null && hints != null && hints[0].startsWith("UF")) {
			if (element.part != null) {
				element.removeC(element.part, null);
				element.part = null;
				CompoundEdit ce = new CompoundEdit();
				element.tryCommand(face, point, getGlobal("UF"), ce);
				ce.end(); System180.undoSupport.postEdit(ce);
				refresh(true);
			}
		} else if (element != null && hints != null && hints[0].startsWith("LS")) {
			if (element.part != null) {
				element.removeC(element.part, null);
				element.part = null;
				CompoundEdit ce = new CompoundEdit();
				element.tryCommand(face, point, getGlobal("LS"), ce);
				ce.end(); System180.undoSupport.postEdit(ce);
				refresh(true);
			}
		} else if (element != null && hints != null && hints[0].startsWith("VV")) {
			if (element.part != null) {
				element.removeC(element.part, null);
				element.part = null;
				CompoundEdit ce = new CompoundEdit();
				element.tryCommand(face, point, getGlobal("VV"), ce);
				ce.end(); System180.undoSupport.postEdit(ce);
				refresh(true);
			}
		} else if (element != null) {

			// Any other hint lets the canvas offer per-face commands for this element.
			HudCanvas canvas = renderer;
			canvas.setFaceCommands(element, face, hints);

		} else if (element == null) {

			// On an empty pick the stored TX command is loaded into the ACC slider. When that
			// slider is an AccessSlider, the command is read back from its encoded state, so the
			// stored value matches the slider's options.
			String commandTX = getGlobal("TX");

			HudCanvas canvas = renderer;
			canvas.setFaceCommands(null, KIND_NONE, getCommandTable());
			renderer.menuPanel.setSliderCommand("ACC", "TX", commandTX);

			BasePanel slider = renderer.menuPanel.findSlider("ACC");
			if (slider instanceof AccessSlider) {
				OptionSlider.updateTxOptions(slider, commandTX);
				commandTX = slider.encodeState("TX");
			}
			// No edit is passed, so setGlobal marks the menu panel dirty instead of recording an
			// undo step.
			setGlobal("TX", commandTX, null);
		}
		// Every path past the K check collapses DIM and expands ACC.
		renderer.menuPanel.expandSlider("DIM", false, false);
		renderer.menuPanel.expandSlider("ACC", true, false);
		dirty = true;
		applyModeFlags(8);
	}

	/**
	 * Assigns labels starting at <code>start</code>. With sort flags set, all LS parts on the
	 * same face are sorted and labelled in sequence.
	 */
	public static void applySeed(LS start,
			int offset,
			String code,
			CompoundEdit ce) {
		
		// A caller's seed turns on skipping until start is reached in sorted order, and it turns
		// on zeroPass, which also relabels parts already defined. A null code starts at "01" and
		// fills only undefined parts.
		boolean skip = (code != null);
		boolean zeroPass = (code != null);
		if (code == null)
			code = "01";

		// Start gets the seed at once; the assignLabels calls below may replace it.
		start.label = code;
		
		// The low two bits of offset choose the sort; when both are zero, only start is labelled.
		if ((offset & 3) != 0) {
			// Only bits 0x30 of the face are kept, for example 0x35 becomes 0x30, and parts are
			// matched on that value.
			int face = start.face & 0x30;
			ArrayList<LS> list = new ArrayList();
			
			for (Iterator	iter		= getElements().iterator();
							iter.hasNext();) {
	
				FurnitureModule element = (FurnitureModule) iter.next();
				// Each element is asked for an LS child on the masked face. Only children that
				// have a label and sit on exactly that face are collected.
				Component2 c = element.findChild(face, false, LS.class);
	
				if (c != null && ((LS) c).getLabel() != null
						&& ((LS) c).face == face)
					list.add((LS) c);
	
			}
			// 8 is added when bit 0x10 of the face is set, otherwise 4. For example, offset 2
			// gives 10 on face 0x10 and 6 on face 0x20.
			LS.sortByMode(list, (face & 0x10) != 0 ? (offset & 3) | 8 : (offset & 3) | 4);
			// The value returned by each assignLabels becomes the seed for the next part, so
			// labels run on in sorted order.
			for (int i = 0; i < list.size(); ++i) {
				LS ls = list.get(i);
				if (ls == start)
					skip = false;
	
				if (!skip)
					if (!ls.defined || zeroPass)
						code = ls.assignLabels(code, zeroPass, ce);
			}// for - assign

		} else
			start.assignLabels(code, zeroPass, ce);

	}

	/**
	 * Nothing happens, not even a refresh, unless c is OptionLockable and the command is
	 * non-empty.
	 */
	public static void applyLockOption(Component2 c, String lockCommand) {
		if (c instanceof OptionLockable && lockCommand != null && lockCommand.length() > 0) {
			CompoundEdit ce = new CompoundEdit();
			((OptionLockable) c).setOptionLK(lockCommand, ce);
			ce.end(); System180.undoSupport.postEdit(ce);
			refresh(false);
		}
	}

	/**
	 * The edit is posted and refresh runs even when c is not a TX; the edit is then empty.
	 */
	public static void applyTextOption(Component2 c, String code) {
		CompoundEdit ce = new CompoundEdit();
		if (c instanceof TX)
			((TX) c).setOptionTX(code, ce);
		ce.end(); System180.undoSupport.postEdit(ce);
		refresh(false);
	}

	/**
	 * Joins the non-blank fields 1 to 3 of a colon separated LS command into a label seed;
	 * field 4 "NRD004" selects sort mode 1, else 2.
	 */
	public static void applyLineCommand(Component2 c, String code) {
		// The code must split into at least four fields. Fields 1 to 3 are skipped when empty or a
		// single space, so "LS0001:A: :1:NRD004" gives the seed "A1" with offset 1.
		CompoundEdit ce = new CompoundEdit();
		if (c instanceof LS) {
			String[] fields = code.split(":");
			StringBuilder sb = new StringBuilder();
			if (fields[1].length() > 0 && !fields[1].equals(" "))
				sb.append(fields[1]);
			if (fields[2].length() > 0 && !fields[2].equals(" "))
				sb.append(fields[2]);
			if (fields[3].length() > 0 && !fields[3].equals(" "))
				sb.append(fields[3]);

			// Both 1 and 2 have low bits set, so applySeed always takes its sorted path from here.
			int offset = fields.length > 4 && fields[4].equals("NRD004") ? 1 : 2;
			String seed;
			// An empty seed leaves all labels untouched, but an empty edit is still posted.
			if ((seed = sb.toString()).length() > 0)
				applySeed(((LS) c), offset, seed, ce);
		}
		ce.end(); System180.undoSupport.postEdit(ce);
		refresh(false);
	}

	/**
	 * For the K series: flags -1 stores a TX or TY command, any other value is stored as
	 * face flags and the frame is rebuilt when its size is valid.
	 */
	public static void returnOptions(int flags, String tx) {

		// A trace of every call is printed to standard output.
		System.out.println("P3D.returnOptions(" + 
				"0x" + Integer.toHexString(flags) +
				", " + tx +	")");

		// Bit 0x100000 of the user mode marks the K series, as the variable says; outside it only
		// refresh runs.
		boolean kSeries =  ((System180.getUserMode() & 0x100000) != 0 );

		if (kSeries) {
			// Flags of -1 with a TX or TY command store it and return without a rebuild. Flags of
			// -1 with any other tx, or a null tx, fall through to a rebuild with the existing face
			// flags.
			if (flags == -1) {
				if (tx != null) {
					if (tx.startsWith("TX")) {
						setGlobal("TX", tx, null);
						return;
					}
					if (tx.startsWith("TY")) {
						setGlobal("TY", tx, null);
						return;
					}
				}
			} else {
				
				// The face flags are saved as decimal text under "ekF" in the settings.
				faceFlags = flags;
				System180.settings.setProperty("ekF", Integer.valueOf(faceFlags).toString());
			}

			// When EK.validateSize returns false, nothing is rebuilt and the final refresh is
			// skipped too.
			if (!EK.validateSize(kAngleA, kAngleB, kFirst, (int) kCount,
					kDepth, finishCode, faceFlags))
				return;

			// The renderer is stopped while the scene is reset and rebuilt, and it is restarted
			// afterwards.
			renderer.stopRenderer();

			resetScene(false);
			EK.buildWithEdit(
					kFirst,
					(int) kCount,
					kAngleA, kAngleB,
					kHeight, kDepth, new AxisAngle4f(),
					new Vector3f(),
					finishCode, true, faceFlags, kSelection);
			// The default view is applied only when lastCommand is null.
			if (lastCommand == null)
				System180.defaultViewAction.actionPerformed(null);

			renderer.startRenderer();
		}// if - kserie
		
		refresh(true);

	}



	/**
	 * Applies a command to the given element, or without element as a global command
	 * selected by its prefix.
	 */
	public static void applyCommand(FurnitureModule element, int mode, String code) {

		// Dispatch looks only at the first space-separated token.
		CompoundEdit ce = new CompoundEdit();
		String[] ary = code.split(" ");

		// An early out still posts the edit but skips passing dirty to the menu panel and skips
		// the final refresh. refreshInactive is handed to refresh.
		boolean refreshInactive = false, earlyOut = false;

		if (element != null) {
			// Element-Modus
			if (mode == KIND_NONE)
				element.removeByCode(ary[0], ce);
			else {
				int len = ary[0].length();
				// Element commands need more than six characters. The first two become the class
				// key and the last six its options, so "S20012:X00000" stores "X00000" under "S2".
				// Shorter codes change nothing.
				if (len > 6) {
					setGlobalOptions(ary[0].substring(0, 2), ary[0].substring(len - 6), ce);
					element.createComponent(mode, ary[0], ce);
				} else
					earlyOut = true;
			}
		} else { // if element != null

			// element-globale Modi

			earlyOut = false;
			// Branch order matters. F, S, D and J are tested by one letter, so any code starting
			// with them goes there. S and D codes set the mode to their first two characters, for
			// example "S2".
			if (ary[0].startsWith("F")) {
				applyFrame(ary[0], ce);
				refreshInactive = true;
				earlyOut = false;

			} else if (ary[0].startsWith("S") | ary[0].startsWith("D")) {
				applyShape(ary[0], ce);
				setMode(ary[0].substring(0, 2));
			} else if (ary[0].startsWith("CM")) {
				earlyOut = true;
				setMode("CM");
				setGlobal("CM", ary[0], ce);
			} else if (ary[0].startsWith("J")) {
				earlyOut = true;
				setMode("JX");
				setGlobal("JX", ary[0], ce);
			} else if (ary[0].startsWith("UF")) {
				earlyOut = true;
				setMode("UF");
				setGlobal("UF", ary[0], ce);
			} else if (ary[0].startsWith("LK")) {
				earlyOut = true;

				getGlobal("LK");
				String lockCommand = applyLockCommand(ary[0], ce);
				setMode("LK");
				setGlobal("LK", lockCommand, ce);
				refresh(false);

			} else if (ary[0].startsWith("TX")) {

				// Only with KIND_NONE is the command normalised through the ACC slider. Otherwise
				// the full code, not just the first token, is stored.
				if (mode == KIND_NONE) {
					HudCanvas canvas = renderer;
					BasePanel slider = canvas.menuPanel.findSlider("ACC");
					if (slider instanceof AccessSlider) {
						OptionSlider.updateTxOptions(slider, ary[0]);
						code = slider.encodeState("TX");
					}
				}

				setMode("TX");
				setGlobal("TX", code, ce);

			} else if (ary[0].startsWith("LS")) {
				earlyOut = true;

				getGlobal("LS");
				applyLabelCommand(ary[0], ce);

				setMode("LS");
				setGlobal("LS", ary[0], ce);

			}

		}// if - element != null

		// The dirty state reaches the menu panel only when there is no early out.
		if (!earlyOut) {
			HudCanvas canvas = renderer;
			canvas.menuPanel.setDirty(dirty);
		}
			
		// The edit is posted on every path, even when it is empty.
		ce.end(); System180.undoSupport.postEdit(ce);
		if (earlyOut)
			return;

		refresh(refreshInactive);

	}

	public static void markDirty() {
		dirty = true;
	}

	public static String getFinishName() {
		return System180.getProductCode(finishCode);
	}

	/** Sets the global frame command and moves all elements by the height difference. */
	public static void applyFrame(String script, CompoundEdit ce) {
		// The height is characters 2 to 5 of the frame command, so "F20060" gives 60. Changing to
		// "F20080" moves every element up by 20, while a null script reloads the current frame
		// without any move.
		float oldHeight = Integer.parseInt(getFrameCommand().substring(2, 6));
		float newHeight = oldHeight;
		if (script != null) {
			setGlobal("F", script, ce);
			newHeight = Integer.parseInt(script.substring(2, 6));
		} else
			script = getFrameCommand();

		for (int i = 0; i < elements.size(); ++i) {
			FurnitureModule element = elements.get(i);
			element.translate(0, newHeight - oldHeight, 0, ce);
			element.loadComponents(script, ce);
		}
		// Refresh runs before applyBaseY, so each element is updated with the new base after
		// redrawing.
		refresh(true);
		applyBaseY(ce);
	}

	/**
	 * Sets the global shape command; an option suffix containing "XX" applies it
	 * to all elements.
	 */
	public static void applyShape(String script, CompoundEdit ce) {
		setGlobal("S", script, ce);
		// The last six characters are the option suffix. "S20012:XX0000" applies the shape to
		// every element, while the default "S20012:X00000" does not.
		String optionSuffix = script.substring(script.length() - 6);
		boolean replaceAll = optionSuffix.indexOf("XX") != -1;
		if (replaceAll)
			for (int i = 0; i < elements.size(); ++i) {
				FurnitureModule element = elements.get(i);
				element.createComponent(0xC, script, ce);
			}
	}

	public static void applyBaseY(CompoundEdit ce) {
		// The base height is parsed the same way as in applyFrame, and it is not recorded in the
		// edit.
		float baseY = Integer.parseInt(getFrameCommand().substring(2, 6));
		for (int i = 0; i < elements.size(); ++i) {
			FurnitureModule element = elements.get(i);
			element.update(baseY, 1);
		}
	}

	public static String getFrameCommand() {
		return frameCode;
	}

	public static String getShapeCommand() {
		return shapeCode;
	}

	public static String getCurrentMode() {
		return currentMode;
	}

	/**
	 * Switches the slider function mode. Leaving TX or entering PP closes the slider;
	 * outside the K series, entering or leaving UF changes the offered finishes.
	 */
	public static void setMode(final String m) {

		// Leaving TX closes the slider.
		if (currentMode.equals("TX") && !m.equals("TX")) {
			showSlider((Component2) null);
		}

		// Entering PP also closes the slider, and no settings are written for it.
		if (m.equals("PP"))
			showSlider((Component2) null);
		else {

			boolean kSeries =  ((System180.getUserMode() & 0x100000) != 0 );
			String seriesPrefix = (kSeries ? "K_" : "B_");
			// The key is prefixed K_ or B_ by series, and the value is "MODE_" plus the mode.
			System180.settings.setProperty(seriesPrefix + "slider.function.select", "MODE_" + m);

			if (!kSeries) {

				// The module key is written only for modes starting with E or equal to SZ.
				if (m.startsWith("E") | m.equals("SZ")) {
					System180.settings.setProperty(seriesPrefix + "slider.function.select.module", "MODE_" + m);
				}
							
				// Entering UF offers a longer finish list. Leaving it calls selectFinish with the
				// shorter list, which may reset the global finish.
				if (!currentMode.equals("UF") && m.equals("UF")) {
					if (renderer != null && renderer.menuPanel != null) {
						renderer.menuPanel.setFinish("MW:M3:M1:M2:MS*:L1:L2:L3*:WN:WE*:M4:M5:M6:M7:M8:M9");
						setCommandValue("FINISH", System180.getProductCode(getFinishMode()));
					}
				} else if (currentMode.equals("UF") && !m.equals("UF")) {
					selectFinish("MW:M3:M1:M2:MS*:WN:WE*:M4:M5:M6:M7:M8:M9");
				}
			}
		}

		// The mode is stored last, so the checks above compare against the previous mode.
		currentMode = m;

	}

	/**
	 * Offers the given finishes and selects the finish of the last element, or the stored
	 * one when there is none; a finish not offered falls back to 0x102.
	 */
	public static void selectFinish(String finishList) {
		if (renderer != null && renderer.menuPanel != null) {
			renderer.menuPanel.setFinish(finishList);

			String productCode = null;
			int finish = 0;
			// The finish comes from the last element's appearanceCode. With no elements, the
			// stored finish name is used, defaulting to "MW".
			int size = elements.size();
			if (size > 0) {
				Object lastElement = elements.get(size - 1);
				if (lastElement instanceof FurnitureModule)
					finish = ((FurnitureModule) lastElement).appearanceCode;
			} else {
				boolean kSeries =  ((System180.getUserMode() & 0x100000) != 0 );
				String seriesPrefix = (kSeries ? "K_" : "B_");
				finish = System180.keyCodeFor(System180.settings.getProperty(seriesPrefix + "slider.finish.select", "MW"));
			}
			productCode = System180.getProductCode(finish);
			// A finish whose product code is not in the list falls back to 0x102, the same value
			// finishCode starts with.
			if (finishList.indexOf(productCode) == -1)
				finish = 0x102;

			// No edit is passed, so this change cannot be undone.
			bi.setGlobalM(finish, null);

			productCode = System180.getProductCode(getFinishMode());
			bi.setCommandValue("FINISH", productCode);
		}// if - renderer ready


	}

	public static int getFinishMode() {
		return finishCode;
	}

	/** Sets the global finish; with an edit, an undoable call restoring the old value is recorded. */
	public static void setGlobalM(int f, CompoundEdit edit) {
		// An unchanged value is a no-op and records no undo step.
		if (finishCode != f) {

			if (edit != null) {

				try {
					// Undo and redo call this same method with the old or new value and a null
					// edit, so replaying records nothing more. If reflection fails, the trace is
					// printed and the value is still set.
					Class[] parms = { int.class, CompoundEdit.class};
					Object[] redo = { f, null };
					Object[] undo = { finishCode, null };

					Class<?> caller = Class.forName("net.raltaren.system.bi");
					Method method = caller.getMethod("setGlobalM", parms);
					edit.addEdit(new MethodInvocationEdit(caller, method,
							undo, redo));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
			finishCode = f;
		}
	}

  public static int getMetalMode() {
    return metalCode;
  }

  /**
   * Works like setGlobalM. It also tells the menu panel to select metal finish 1 when f is 0xA11,
   * otherwise 0; renderer must be non-null.
   */
  public static void setGlobalMetalM(int f, CompoundEdit edit) {
    if (metalCode != f) {

      if (edit != null) {
        try {
          Class[] parms = { int.class, CompoundEdit.class };
          Object[] redo = { f, null };
          Object[] undo = { metalCode, null };

          Class<?> caller = Class.forName("net.raltaren.system.bi");
          Method method = caller.getMethod("setGlobalMetalM", parms);
          edit.addEdit((new MethodInvocationEdit(caller, method,
                                                 undo, redo)));
        } catch (Exception e1) {
          e1.printStackTrace();
        }

      }
      metalCode = f;
      if (renderer.menuPanel != null) {
        renderer.menuPanel.selectMetalFinish(f == 0xA11 ? 0x01 : 0x00);
      }
    }
  }


	/**
	 * Prefixes are tested in a fixed order, so any com starting with F or S maps there. An unknown
	 * prefix gives null.
	 */
	public static String getGlobal(String com) {
		if (com.startsWith("F"))
			return frameCode;
		else if (com.startsWith("S"))
			return shapeCode;
		else if (com.startsWith("CM"))
			return cmCode;
		else if (com.startsWith("LK"))
			return lockCode;
		else if (com.startsWith("TX"))
			return txCode;
		else if (com.startsWith("TY"))
			return tyCode;
		else if (com.startsWith("JX"))
			return jxCode;
		else if (com.startsWith("UF"))
			return ufCode;
		else if (com.startsWith("LS"))
			return lsCode;
		else if (com.startsWith("VV"))
			return vvCode;
		return null;
	}

	public static void setGlobal(String com, String command, CompoundEdit edit) {
		if (com == null || command == null)
			return;
		// An unknown prefix is ignored, because getGlobal returns null for it.
		String old = getGlobal(com);
		if (old == null)
			return;
		if (!old.equals( command )) {
			if (edit != null) {
				try {
					Class parms[] = { String.class, String.class, CompoundEdit.class };
					Object redo[] = { com, command, null };
					Object undo[] = { com, old, null };

					Class<?> caller = Class.forName("net.raltaren.system.bi");
					Method method = caller.getMethod("setGlobal", parms);
					edit.addEdit(new MethodInvocationEdit(caller, method,
							undo, redo));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (com.startsWith("F"))
				frameCode = command;
			else if (com.startsWith("S"))
				shapeCode = command;
			else if (com.startsWith("CM"))
				cmCode = command;
			else if (com.startsWith("LK"))
				lockCode = command;
			else if (com.startsWith("TX"))
				txCode = command;
			else if (com.startsWith("TY"))
				tyCode = command;
			else if (com.startsWith("JX"))
				jxCode = command;
			else if (com.startsWith("UF"))
				ufCode = command;
			else if (com.startsWith("LS"))
				lsCode = command;
			else if (com.startsWith("VV"))
				vvCode = command;
			// Without an edit, the menu panel is marked dirty directly, which needs renderer and
			// its menuPanel.
			if (edit == null) {
				HudCanvas canvas = renderer;
				canvas.menuPanel.setDirty(true);
			}
		}
	}

	public static String getClassOption(String classKey) {
		String s = (String) classOptions.get(classKey);
		// A missing key reads as "X00000". setGlobalOptions uses the same default, so setting
		// "X00000" on a missing key records nothing.
		return s == null ? "X00000" : s;
	}

	public static void setGlobalOptions(String key, String option, CompoundEdit edit) {
		String oldValue = (String) classOptions.get(key);
		if (oldValue == null)
			oldValue = "X00000";
		if (!oldValue.equals( option )) {
			if (edit != null) {
				try {
					Class parms[] = { String.class, String.class, CompoundEdit.class };
					Object redo[] = { key, option, null };
					Object undo[] = { key, oldValue, null };

					Class<?> caller = Class.forName("net.raltaren.system.bi");
					Method method = caller.getMethod("setGlobalOptions", parms);
					edit.addEdit(new MethodInvocationEdit(caller, method,
							undo, redo));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			classOptions.put(key, option);
		}
	}

	/**
	 * Stores the selected finish and applies it to all elements, or only to the selected
	 * parts when there are any.
	 */
	public static void applyFinish(String finishName) {

		boolean kSeries =  ((System180.getUserMode() & 0x100000) != 0 );
		String seriesPrefix = (kSeries ? "K_" : "B_");
		// The finish name is saved per series before the single-argument applyCommand switches the
		// mode.
		System180.settings.setProperty(seriesPrefix + "slider.finish.select", finishName);

		applyCommand("MODE_FI");

		CompoundEdit edit = new CompoundEdit();

		// With nothing selected, the global finish is set and every FurnitureModule takes it.
		// Otherwise the first getSelectedCount entries of components take the finish, and the
		// selection is cleared. Either way one edit is posted.
		if (getSelectedCount() == 0) {
			bi.setGlobalM(System180.keyCodeFor(finishName), edit);
			for (int i = 0; i < elements.size(); ++i) {
				Object element = elements.get(i);
				if (element instanceof FurnitureModule) {
					((FurnitureModule) element).applyAppearanceMode(0xFFFF, bi.getFinishMode(), 3, edit);
				}
			}
		} else {

			int finish = System180.keyCodeFor(finishName);
			for (int i = 0; i < getSelectedCount(); ++i) {
				Component2 c = (Component2) components.get(i);
				c.setAppearance(finish, 3, edit);
			}
			clearSelected();
		}
		edit.end(); System180.undoSupport.postEdit(edit);
		refresh(false);
	}
}
