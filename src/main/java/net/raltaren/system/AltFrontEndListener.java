/*
 * Reacts to the second front-end check box. It stores the box's value and the opposite value for
 * the first box in settings, then sets the shared AppearanceFactory angles and face flags and
 * reapplies the stored maximum width.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import com.qualetec.gui.ModelPanel;

/**
 * Handles the second front end check box and updates the display flags.
 */
class AltFrontEndListener implements ActionListener {

	final System180 frame;
	
	AltFrontEndListener(System180 frame) {
		this.frame =  frame;
	}
	
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		JCheckBox cb = (JCheckBox)e.getSource();
		boolean selected = cb.isSelected();
		System180.settings.setProperty("TS-K_frontEnd2", new Boolean(selected).toString());
		System180.settings.setProperty("TS-K_frontEnd1", new Boolean(!selected).toString());

		
		ModelPanel ip = (ModelPanel)frame.infoDialog.getPanel();
		
		// Only a visible, checked second box counts. It unchecks the first box, sets both angles
		// to 810 and sets bits 4096 and 8192; any other case restores both angles to 90 and clears
		// both bits.
		if (ip.getFrontEnd2CheckBox().isVisible() && ip.getFrontEnd2CheckBox().isSelected()){
			ip.getFrontEnd1CheckBox().setSelected(false);
			AppearanceFactory.kAngleA = 810f;
			AppearanceFactory.kAngleB = 810f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, true);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, true);
			
		} else {
			AppearanceFactory.kAngleA = 90f;
			AppearanceFactory.kAngleB = 90f;
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 4096, false);
			AppearanceFactory.faceFlags = EK.setFlag( AppearanceFactory.faceFlags, 8192, false);
		}

		// TS-K_maxW: the maximum width entered in the dialog's ModelPanel.
		frame.applyMaxWidth(new Integer(System180.settings.getProperty("TS-K_maxW", "")).intValue());
	}

}
