/*
 * Restores a fixed display state in the static AppearanceFactory fields when its action fires,
 * using the shared System180.settings. It writes the category, derives kDepth from the stored
 * maximum depth through frame.convertDepth, may reveal both front end check boxes, then picks
 * angles and the 4096 and 8192 bits from the check boxes. Fixed flags and height follow, and
 * applyMaxWidth runs last so it sees the finished state.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.ModelPanel;

class ResetLayoutListener implements ActionListener {

	final System180 frame;
	
	ResetLayoutListener(System180 frame) {
		this.frame =  frame;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Written first, so TS-K_cat stays "WB" even if a later size parse throws.
		System180.settings.setProperty("TS-K_cat", "WB");
		ModelPanel modelPanel = (ModelPanel)frame.infoDialog.getPanel();
		// TS-K_maxD and TS-K_maxW: the maximum sizes entered in the dialog's ModelPanel.
		AppearanceFactory.kDepth = frame.convertDepth(new Integer(System180.settings.getProperty("TS-K_maxD", "")).intValue());
		// Both front end boxes are shown when maxDepth is at least 1620, which is 3240/2.
		if (!(AppearanceFactory.kDepth < 3240f/2f)){
			// Boxes are only ever made visible here; a depth below 1620 leaves their visibility as
			// it was.
			modelPanel.getFrontEnd1CheckBox().setVisible(true);
			modelPanel.getFrontEnd2CheckBox().setVisible(true);
		}
		// These are the same three states the two front end listeners produce: 90–810, 810–810, or
		// 90–90.
		if (modelPanel.getFrontEnd1CheckBox().isVisible() && modelPanel.getFrontEnd1CheckBox().isSelected()){
			// The first box wins: if both are visible and selected, the second branch is never
			// reached.
			AppearanceFactory.kAngleA = 90f;
			AppearanceFactory.kAngleB = 810f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, false);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, true);
			
		} else  if (modelPanel.getFrontEnd2CheckBox().isVisible() && modelPanel.getFrontEnd2CheckBox().isSelected()){
			AppearanceFactory.kAngleA = 810f;
			AppearanceFactory.kAngleB = 810f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, true);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, true);
			
		} else{
			AppearanceFactory.kAngleA = 90f;
			AppearanceFactory.kAngleB = 90f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, false);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, false);
			
		}
		
		// Fixed display defaults are applied after the front end bits and do not touch 4096 or
		// 8192.
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 1, true);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 2, false);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 16, true);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 64, true);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 32, false);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 32, false);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 256, true);
		AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 16384, true);
		AppearanceFactory.kHeight = 750f;
		// An empty or non-numeric TS-K_maxW makes new Integer throw NumberFormatException, after
		// all the fields above have already been set.
		frame.applyMaxWidth(new Integer(System180.settings.getProperty("TS-K_maxW", "")).intValue());
	}

}
