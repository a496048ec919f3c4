/*
 * Shows a modal dialog that narrows a code choice through the first 32 toggle buttons of a
 * ToggleButtonPanel, split into a lower group (cells 0–15) and an upper group (cells 16–31).
 * dialogInit builds the panel and sends every toggle click to actionPerformed, which passes the
 * button's action command to applySelection together with the item record stored by the last
 * non-null applySelection call. applySelection picks a branch from the code's leading letters. It
 * refills the upper group with sub-types and the lower group with entries filtered by the record's
 * tag, then records the code as selected in the panel. labelButton writes each button's action
 * command and a label looked up in System180.resources, and display wires the confirm and close
 * buttons on its first call before showing the dialog.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JToggleButton;

import com.qualetec.gui.ToggleButtonPanel;

/**
 * Listens only to its own toggle buttons; the confirm and close buttons get separate ConfirmAction
 * and CloseAction listeners in display.
 */
public class SelectionDialog extends JDialog 
	implements ActionListener {

	/**
	 * buttonPanel is a panel which contains ToggleButtons for
	 * choosing an item.
	 */
	ToggleButtonPanel buttonPanel;

	/**
	 * Panel's selected code captured at the start of each display call, before the user changes
	 * anything.
	 */
	String lastCode;
	/**
	 * Record from the latest applySelection call with a non-null record; actionPerformed reuses
	 * it, so clicks do nothing until some caller has supplied one.
	 */
	ItemRecord2 spec;
	
	/**
	 * Marks that the one-time wiring and layout in display are done. Its initializer runs after
	 * the JDialog constructor, which does not matter because dialogInit never reads it.
	 */
	private boolean initialized = false;
	/**
	 * Cleared at the start of each display; it is package-visible, so other classes in the package
	 * can set it.
	 */
	boolean accepted;

	/**
	 * Cells below this index form the lower group and get module, type or material labels in
	 * labelButton; cells from here to buttonCount form the upper group. Static, so every dialog
	 * shares it.
	 */
	static int groupSize = 16;
	/**
	 * Number of toggle buttons wired in dialogInit and the end of the upper group in every
	 * visibility loop.
	 */
	static int buttonCount = 32;

	/**
	 * Both JDialog constructors call dialogInit, so buttonPanel exists by the time either
	 * constructor returns.
	 */
	public SelectionDialog(Frame owner) {
		super(owner);
	}

	public SelectionDialog(java.awt.Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
	/**
	 * Always reports true, replacing the Component default of false.
	 */
	@Override
	public boolean isDoubleBuffered() {
		return true;
	}
	
	/**
	 * Runs inside the JDialog constructor, before this class's field initializers. buttonPanel
	 * must therefore keep having no initializer, or the panel created here would be overwritten
	 * with null.
	 */
	@Override
	protected void dialogInit() {
		super.dialogInit();
		
    buttonPanel = new ToggleButtonPanel();
		// Registers this dialog on buttons 0–31 once. labelButton later changes only their action
		// commands, so the same listener serves every relabelled button.
		for (int i = 0; i < buttonCount; i++) {
			buttonPanel.getToggleButton(i).addActionListener(this);
		}
	}

	public boolean getAccepted() {
		return accepted;
	}

	/**
	 * Delegates to the panel, which also supplies the previous code that applySelection compares
	 * against.
	 */
	public String getSelectedCode() {
		return buttonPanel.getSelectedCode();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
		// Other sources are ignored. The button's action command, set by labelButton, becomes the
		// new selected code.
		if (o instanceof JToggleButton) {
			applySelection(((JToggleButton) o).getActionCommand(), spec);
		}
	}
	
	/**
	 * Returns at once for a null record; otherwise it stores the record and rebuilds a button
	 * group only when the new code's prefix differs from the panel's current code, so re-clicking
	 * within one family keeps the buttons. selectedCode must be non-null because startsWith is
	 * called on it.
	 */
	public void applySelection(String selectedCode, ItemRecord2 spec) {
		if (spec == null)
			return;
		
		this.spec = spec;
		String tag = null;
		String code = null;
		int offset = 0;
		
		// A null code becomes empty, so no startsWith test below matches it and the chosen branch
		// always rebuilds its groups.
		code = buttonPanel.getSelectedCode();
		if (code == null)
			code = "";
		
		// fixed switches for the optional groups
		int statementMode = 0;
		// With memoryMode fixed at 1, every memoryMode check below adds its button, while
		// statementMode 0 leaves the A_ and A1 buttons out of the upper group.
		int memoryMode = 1;
		
		// Each tag test below is an independent substring search, so any marker found anywhere in
		// the tag adds a button; tag must be non-null once one of those tests runs.
		tag = spec.getTag();
		
		// E codes hide the option and extra panels and the whole upper group, then fill cells 0–3
		// with ES, EL, EE and EA.
		if (selectedCode.startsWith("E")) {
			if (!code.startsWith("E")) {
				buttonPanel.getOptionPanel().setVisible(false);
				buttonPanel.getExtraPanel().setVisible(false);
				
				// Starting offset at groupSize makes i < offset false for every cell 16–31, so
				// this loop hides the whole upper group.
				offset = groupSize;

				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				
				// offset counts labelled lower cells: each labelButton call returns the next free
				// index, and the loop after it shows exactly the cells below that index.
				offset = 0;
				offset = labelButton(offset, "ES");
				offset = labelButton(offset, "EL");
				offset = labelButton(offset, "EE");
				offset = labelButton(offset, "EA");
				
				// Example: after four labels offset is 4, so cells 0–3 stay visible and 4–15 are
				// hidden.
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				// Resizes the dialog after the set of visible cells has changed.
				updateSize();	
			}
		} else if (selectedCode.startsWith("F")) {
			// Only the extra panel is hidden here; the option panel keeps whatever visibility it
			// had.
			if (!code.startsWith("F")) {
				buttonPanel.getExtraPanel().setVisible(false);
				
				offset = groupSize;
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				
				offset = 0;
				if (memoryMode == 1) {
					// memoryMode is always 1, so F2__60 takes cell 0 and the lower group ends with
					// offset 5, showing cells 0–4.
					offset = labelButton(offset, "F2__60");
				}
				offset = labelButton(offset, "F_____");
				offset = labelButton(offset, "FR__50");
				offset = labelButton(offset, "FR__75");
				offset = labelButton(offset, "FR_100");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();	
			}
		} else if (selectedCode.startsWith("B")) {
			// Entering the B family puts B_, B2 and B3 in cells 16–18 and hides cells 19–31. No
			// resize happens here; only the lower-group branches below resize.
			if (!code.startsWith("B")) {
				offset = groupSize;
				offset = labelButton(offset, "B_");
				if (memoryMode == 1) {
					offset = labelButton(offset, "B2");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "B3");
				}
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
			}
				
			// The lower group depends on the exact sub-type and is rebuilt only when that sub-type
			// changes. Example: a tag containing M1 and WE puts B__M1 in cell 0 and B__WE in cell
			// 1, leaving offset 2.
			if (selectedCode.startsWith("B_") && !code.startsWith("B_")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "B__MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "B__M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "B__M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "B__M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "B__MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "B__WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "B__WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("B2") && !code.startsWith("B2")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "B2_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "B2_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "B2_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "B2_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "B2_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "B2_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "B2_WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("B3") && !code.startsWith("B3")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "B3_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "B3_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "B3_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "B3_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "B3_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "B3_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "B3_WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			}
		} else if (selectedCode.startsWith("V")) {
			// V codes hide the option panel and the whole upper group, then list V__ entries
			// filtered by the tag.
			if (!code.startsWith("V")) {
				buttonPanel.getOptionPanel().setVisible(false);
				
				offset = groupSize;
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				
				offset = 0;
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "V__MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "V__M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "V__M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "V__M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "V__MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "V__WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "V__WE");
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();	
			}
		} else if (selectedCode.startsWith("S")) {
			// S codes hide the option panel and the upper group; the tag-filtered S2_ entries are
			// followed by S__V_, which is added whatever the tag holds.
			if (!code.startsWith("S")) {
				buttonPanel.getOptionPanel().setVisible(false);
				
				offset = groupSize;
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "S2_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "S2_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "S2_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "S2_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "S2_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "S2_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "S2_WE");
				// labelButton labels S__V_ from its last two characters, looking up MATERIAL.V_.
				offset = labelButton(offset, "S__V_");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();	
			}
		} else if (selectedCode.startsWith("A")) {
			// With statementMode 0, only A2___ and A2_H2 are added, in cells 16 and 17.
			if (!code.startsWith("A")) {
				offset = groupSize;
				
				if (statementMode == 1) {
					offset = labelButton(offset, "A_");
				}
				
				if (statementMode == 1) {
					offset = labelButton(offset, "A1");
				}
				
				if (memoryMode == 1) {
					offset = labelButton(offset, "A2___");
				}
				
				if (memoryMode == 1) {
					offset = labelButton(offset, "A2_H2");
				}
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
			}
				
			// The A_ and A1 lists test the DA, DB and DM markers instead of M3, WN and WE.
			if (selectedCode.startsWith("A_") && !code.startsWith("A_")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "A__MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "A__M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "A__M2");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "A__MS");
				if (tag.indexOf("DA") != -1) offset = labelButton(offset, "A__DA");
				if (tag.indexOf("DB") != -1) offset = labelButton(offset, "A__DB");
				if (tag.indexOf("DM") != -1) offset = labelButton(offset, "A__DM");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("A1") && !code.startsWith("A1")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "A1_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "A1_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "A1_M2");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "A1_MS");
				if (tag.indexOf("DA") != -1) offset = labelButton(offset, "A1_DA");
				if (tag.indexOf("DB") != -1) offset = labelButton(offset, "A1_DB");
				if (tag.indexOf("DM") != -1) offset = labelButton(offset, "A1_DM");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("A2___") && !code.startsWith("A2___")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "A2____MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "A2____M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "A2____M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "A2____M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "A2____MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "A2____WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "A2____WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("A2_H2") && !code.startsWith("A2_H2")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "A2_H2_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "A2_H2_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "A2_H2_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "A2_H2_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "A2_H2_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "A2_H2_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "A2_H2_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("A2_H3") && !code.startsWith("A2_H3")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "A2_H3_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "A2_H3_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "A2_H3_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "A2_H3_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "A2_H3_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "A2_H3_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "A2_H3_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			}
		} else if (selectedCode.startsWith("TS")) {
			if (!code.startsWith("TS")) {
				offset = groupSize;
				
				if (memoryMode == 1) {
					// Cells 16–18 receive TS___, TS_H2 and TS_H3 in that order.
					offset = labelButton(offset, "TS___");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "TS_H2");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "TS_H3");
				}
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
			}
				
			if (selectedCode.startsWith("TS___") && !code.startsWith("TS___")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "TS____MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "TS____M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "TS____M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "TS____M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "TS____MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "TS____WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "TS____WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("TS_H2") && !code.startsWith("TS_H2")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "TS_H2_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "TS_H2_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "TS_H2_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "TS_H2_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "TS_H2_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "TS_H2_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "TS_H2_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("TS_H3") && !code.startsWith("TS_H3")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "TS_H3_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "TS_H3_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "TS_H3_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "TS_H3_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "TS_H3_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "TS_H3_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "TS_H3_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			}
		} else if (selectedCode.startsWith("T2")) {
			// The T2 family mirrors TS: three upper buttons in cells 16–18, then a tag-filtered
			// lower group for the chosen sub-type.
			if (!code.startsWith("T2")) {
				offset = groupSize;
				
				if (memoryMode == 1) {
					offset = labelButton(offset, "T2___");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "T2_H2");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "T2_H3");
				}
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
			}
				
			if (selectedCode.startsWith("T2___") && !code.startsWith("T2___")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "T2____MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "T2____M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "T2____M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "T2____M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "T2____MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "T2____WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "T2____WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("T2_H2") && !code.startsWith("T2_H2")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "T2_H2_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "T2_H2_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "T2_H2_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "T2_H2_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "T2_H2_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "T2_H2_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "T2_H2_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("T2_H3") && !code.startsWith("T2_H3")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "T2_H3_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "T2_H3_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "T2_H3_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "T2_H3_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "T2_H3_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "T2_H3_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "T2_H3_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			}
		} else if (selectedCode.startsWith("OC")) {
			// OC offers two upper buttons, OC_34 and OC_35, in cells 16 and 17.
			if (!code.startsWith("OC")) {
				offset = groupSize;
				
				if (memoryMode == 1) {
					offset = labelButton(offset, "OC_34");
				}
				if (memoryMode == 1) {
					offset = labelButton(offset, "OC_35");
				}
				
				for (int i = groupSize; i < buttonCount; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
			}
				
			if (selectedCode.startsWith("OC_34") && !code.startsWith("OC_34")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "OC_34_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "OC_34_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "OC_34_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "OC_34_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "OC_34_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "OC_34_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "OC_34_WE");
				
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			} else if (selectedCode.startsWith("OC_35") && !code.startsWith("OC_35")) {
				offset = 0;
				
				if (tag.indexOf("MW") != -1) offset = labelButton(offset, "OC_35_MW");
				if (tag.indexOf("M1") != -1) offset = labelButton(offset, "OC_35_M1");
				if (tag.indexOf("M2") != -1) offset = labelButton(offset, "OC_35_M2");
				if (tag.indexOf("M3") != -1) offset = labelButton(offset, "OC_35_M3");
				if (tag.indexOf("MS") != -1) offset = labelButton(offset, "OC_35_MS");
				if (tag.indexOf("WN") != -1) offset = labelButton(offset, "OC_35_WN");
				if (tag.indexOf("WE") != -1) offset = labelButton(offset, "OC_35_WE");
								
				for (int i = 0; i < groupSize; i++) {
					buttonPanel.getCell(i).setVisible(i < offset);
				}
				updateSize();
			}
		}
		
		// Runs for every call that passed the null check, including codes that matched no branch.
		// It becomes the code compared against on the next call.
		buttonPanel.setSelectedCode(selectedCode);
	}
	
	/**
	 * Sizes the dialog to the panel's preferred size plus the top inset, so the title bar does not
	 * take height from the panel; the width adds no inset.
	 */
	private void updateSize() {
		Dimension d = buttonPanel.getPreferredSize();
		setSize(d.width, d.height + getInsets().top);
	}
	
	/**
	 * Sets actionCommand on the toggle button at offset and the text of the label at the same
	 * index, returning offset + 1 so calls chain into consecutive cells. If the panel has no
	 * button at offset, it returns offset unchanged and labels nothing.
	 */
	private int labelButton(int offset, String actionCommand) {
		JToggleButton b = buttonPanel.getToggleButton(offset);
		if (b == null) {
			return offset;
		}
		
		b.setActionCommand(actionCommand);
		
		// Stays empty when no branch assigns it, including every offset at or beyond buttonCount.
		String label = "";
		try {
			// Lower cells map the four E commands to MODULE.0 to MODULE.3 and handle N and F codes
			// specially; anything else is a material.
			if (offset < groupSize) {
				if (actionCommand == "ES")
					label = System180.resources.getString("MODULE.0");
				else if (actionCommand == "EL")
					label = System180.resources.getString("MODULE.1");
				else if (actionCommand == "EE")
					label = System180.resources.getString("MODULE.2");
				else if (actionCommand == "EA")
					label = System180.resources.getString("MODULE.3");
				else if (actionCommand.equals("N____") | actionCommand.equals("N2___")) {
					// Reached for N____ and N2___; the key uses the first two characters, giving
					// TYPE.N_ or TYPE.N2.
					label = System180.resources.getString("TYPE." + actionCommand.substring(0, 2));
				} else if (actionCommand.startsWith("F")) {
					// F2__60: the first two characters give TYPE.F2, characters 2–5 are __60, and
					// removing underscores leaves 60, so the label gets the suffix 60. F_____
					// leaves an empty rate and gets no number.
					String c = actionCommand.substring(0, 2);
					label = System180.resources.getString("TYPE." + c);
					
					String rate = actionCommand.substring(2, 6).replaceAll("_", "");
					if (rate.length() > 0) {
						label += " " + Integer.parseInt(rate);
					}
				} else {
					// Other lower codes use their last two characters as a MATERIAL key, so B__M1
					// looks up MATERIAL.M1; a trailing G6 is looked up as G_.
					String c = actionCommand.substring(actionCommand.length() - 2, actionCommand.length());
					if (c.equals("G6")) c = "G_";
					label = System180.resources.getString("MATERIAL." + c);
				}
			} else if (offset < buttonCount) {
				// Upper cells use the first two characters as a TYPE key, with A1, S_, S2 and T2
				// prefixed by an underscore; T2___ therefore looks up TYPE._T2.
				String c = actionCommand.substring(0, 2);
				if (c.equals("A1"))	c = "_A1";
				if (c.equals("S_")) c = "_S_";
				if (c.equals("S2")) c = "_S2";
				if (c.equals("T2")) c = "_T2";
				label = System180.resources.getString("TYPE." + c);
	
				// specialized label
				if (actionCommand.length() == 5) {
					// Five-character codes add a second type from characters 2–4 unless those are
					// ___: A2_H2 gives TYPE.A2 plus TYPE._H2, OC_34 gives TYPE.OC plus TYPE._34,
					// and A2___ gives TYPE.A2 alone.
					c = actionCommand.substring(2, 5);
					if (!c.equals("___"))
					label += " " + System180.resources.getString("TYPE." + c);
				}
			}
		} catch (NullPointerException te) {
			// A failed lookup is only printed; the label keeps what it held at that moment, for
			// example just the first type when the suffix key is missing.
			te.printStackTrace();
		} catch (MissingResourceException e) {
			e.printStackTrace();
		} catch (ClassCastException ce) {
			ce.printStackTrace();
		}
			
		buttonPanel.getLabel(offset).setText(label);		
			
		// offset advances even when the label is empty, so a failed lookup never shifts the
		// buttons that follow.
		return offset + 1;
	}
	
	/**
	 * Clears accepted first so an earlier confirmation does not carry over, then shows the dialog
	 * centred; being modal, setVisible blocks until the dialog is hidden.
	 */
	public void display() {
		this.accepted = false;
		this.lastCode = buttonPanel.getSelectedCode();
		
		// One-time setup: repeating it would attach the confirm and close listeners again and add
		// buttonPanel to the content pane a second time.
		if (!this.initialized) {
			buttonPanel.getConfirmButton().addActionListener(new ConfirmAction(this));
			buttonPanel.getCloseButton().addActionListener(new CloseAction(this));
			// Pressing Enter in the dialog activates the close button.
			getRootPane().setDefaultButton(buttonPanel.getCloseButton());
			
			Container content = getContentPane();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			content.add(buttonPanel);
			
			pack();
			pack();
			
			// Modality is set here as well, so the dialog blocks even when it was built with a
			// non-modal constructor.
			setModal(true);
			setResizable(false);
		}
		
		// A null argument centres the dialog on the screen each time it is shown.
		setLocationRelativeTo(null);
		setVisible(true);
		
		// Set only after setVisible returns, which for this modal dialog is when the first showing
		// has been closed.
		this.initialized = true;
	}
}
