/*
 * Fixed 18 x 48 Swing panel holding up to two borderless icon buttons, a plus at the top and a
 * minus near the bottom, each wired to the given listener; a null listener leaves its button out.
 */
package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PlusMinusPanel extends JPanel
{
	public PlusMinusPanel(JComponent owner, ActionListener plus, ActionListener minus)
	{
		// Absolute layout: the buttons are placed by setBounds.
		setLayout(null);
		setBackground(owner.getBackground());
		
		Dimension fixedSize = new Dimension(18, 48);
		setMaximumSize(fixedSize);
		setMinimumSize(fixedSize);
		setPreferredSize(fixedSize);
		
		if(plus!=null)
		{
			JButton b = new JButton();
			b.setIcon(new ImageIcon(getClass().getResource("/images/plus.gif")));
			b.setPressedIcon(new ImageIcon(getClass().getResource("/images/plusSelected.gif")));
			b.setFocusPainted(false);
			b.setBorderPainted(false);
			b.setContentAreaFilled(false);
			b.setMargin(new Insets(0, 0, 0, 0));
			b.setBounds(2, 2, 14, 14);
			b.addActionListener(plus);
			add(b);
		}
		
		if(minus!=null)
		{
			JButton b = new JButton();
			b.setIcon(new ImageIcon(getClass().getResource("/images/minus.gif")));
			b.setPressedIcon(new ImageIcon(getClass().getResource("/images/minusSelected.gif")));
			b.setFocusPainted(false);
			b.setBorderPainted(false);
			b.setContentAreaFilled(false);
			b.setMargin(new Insets(0, 0, 0, 0));
			// The 14 x 14 minus button sits at y 30, leaving a 14-pixel gap below the plus button
			// at y 2.
			b.setBounds(2, 30, 14, 14);
			b.addActionListener(minus);
			add(b);
		}
	}
}
