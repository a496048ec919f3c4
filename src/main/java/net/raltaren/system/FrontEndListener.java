/*
 * Reacts to the first front-end check box. It stores the box's value and the opposite value for
 * the second box in settings, sets the shared AppearanceFactory angles and face flags, and then
 * reapplies the stored maximum width.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import com.qualetec.gui.ModelPanel;

/**
 * Handles the first front end check box and updates the display flags.
 */
class FrontEndListener implements ActionListener {

	final System180 frame;
	
	FrontEndListener(System180 frame) {
		this.frame =  frame;
	}
	
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		boolean selected = cb.isSelected();
		System180.settings.setProperty("TS-K_frontEnd1", new Boolean(selected).toString());
		System180.settings.setProperty("TS-K_frontEnd2", new Boolean(!selected).toString());

		ModelPanel infoPanel = (ModelPanel)frame.infoDialog.getPanel();
		
		// A visible, checked first box unchecks the second box, sets angle A to 90 and angle B to
		// 810, clears bit 4096 and sets bit 8192. Otherwise both angles are 90 and both bits are
		// cleared.
		if (infoPanel.getFrontEnd1CheckBox().isVisible() && infoPanel.getFrontEnd1CheckBox().isSelected()){
			infoPanel.getFrontEnd2CheckBox().setSelected(false);
			AppearanceFactory.kAngleA = 90f;
			AppearanceFactory.kAngleB = 810f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, false);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, true);
			
		} else{
			AppearanceFactory.kAngleA = 90f;
			AppearanceFactory.kAngleB = 90f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, false);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, false);
			
		}

		// TS-K_maxW: the maximum width entered in the dialog's ModelPanel.
		String maxW = System180.settings.getProperty("TS-K_maxW", "");
		// An empty TS-K_maxW setting skips applyMaxWidth and leaves the current width unchanged.
		if (maxW.length() > 0) {
			frame.applyMaxWidth(new Integer(maxW).intValue());
		}
	}

}
