package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.qualetec.gui.InfoPanel;

class ResetLayoutListener implements ActionListener {

	final System180 frame;
	
	ResetLayoutListener(System180 frame) {
		this.frame =  frame;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		System180.settings.setProperty("TS-K_cat", "WB");
		InfoPanel ip = (InfoPanel )frame.infoDialog.getInfoPanel();
		// Both front end boxes are shown when maxDepth is at least 1620, which is 3240/2. This
		// test uses the depth from before it is recomputed below.
		if (!(Appearances.maxDepth < 3240f/2f)){
			ip.getFrontEnd1CheckBox().setVisible(true);
			ip.getFrontEnd2CheckBox().setVisible(true);
		}
		// These are the same three states the two front end listeners produce: 90–810, 810–810, or
		// 90–90.
		if (ip.getFrontEnd1CheckBox().isVisible() && ip.getFrontEnd1CheckBox().isSelected()){
			Appearances.frontEndMin = 90f;
			Appearances.frontEndMax = 810f;
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 4096, false);
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 8192, true);
			
		} else  if (ip.getFrontEnd2CheckBox().isVisible() && ip.getFrontEnd2CheckBox().isSelected()){
			Appearances.frontEndMin = 810f;
			Appearances.frontEndMax = 810f;
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 4096, true);
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 8192, true);
			
		} else{
			Appearances.frontEndMin = 90f;
			Appearances.frontEndMax = 90f;
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 4096, false);
			Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 8192, false);
			
		}
		
		// Fixed display defaults are applied after the front end bits and do not touch 4096 or
		// 8192.
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 1, true);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 2, false);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 16, true);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 64, true);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 32, false);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 32, false);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 256, true);
		Appearances.displayFlags = CabinetPanel.setFlag( Appearances.displayFlags, 16384, true);
		Appearances.baseHeight = 750f;
		// Depth is recomputed only after the visibility check above. TS-K_maxD and TS-K_maxW must
		// both hold integers.
		Appearances.maxDepth = frame.computeMaxDepth(new Integer(System180.settings.getProperty("TS-K_maxD", "")).intValue());
		frame.applyMaxWidth(new Integer(System180.settings.getProperty("TS-K_maxW", "")).intValue());
	}

}
