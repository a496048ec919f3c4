package net.raltaren.system;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that can display either a + or a - icon (or both).
 */
public class PlusMinusPanel extends JPanel
{

    /**
     * Construct a panel with plus and minus icons.
     * @param container a container component indicating the background color.
     * @param plusActionListener the listener for the plus button, or null for no plus button.
     * @param minusActionListener the listener for the minus button, or null for no minus button.
     */
    public PlusMinusPanel(final JComponent container, final ActionListener plusActionListener, final ActionListener minusActionListener)
    {
        // With a null layout, the buttons are placed only by the fixed setBounds values below,
        // inside the fixed 18 by 48 size.
        setLayout(null);
        
        // The background is copied once, so later colour changes on the container are not
        // followed.
        setBackground(container.getBackground());
        final Dimension dim = new Dimension(18, 48);
        setMaximumSize(dim);
        setMinimumSize(dim);
        setPreferredSize(dim);


        if (plusActionListener != null)
        {

            //+

            final JButton pButton = new JButton();
            pButton.setIcon(new ImageIcon(getClass().getResource("/images/plus.gif")));
            pButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/plusSelected.gif")));
            pButton.setFocusPainted(false);
            pButton.setBorderPainted(false);
            // With border and content area off, only the icon is drawn, and the pressed icon shows
            // while held.
            pButton.setContentAreaFilled(false);
            pButton.setMargin(new Insets(0, 0, 0, 0));
            // Plus takes y 2 to 16 and minus takes y 30 to 44, so each button keeps its slot when
            // the other is absent.
            pButton.setBounds(2, 2, 14, 14);
            pButton.addActionListener(plusActionListener);
            add(pButton);
        }

        if (minusActionListener != null)
        {

            // -

            final JButton mButton = new JButton();
            mButton.setIcon(new ImageIcon(getClass().getResource("/images/minus.gif")));
            mButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/minusSelected.gif")));
            mButton.setFocusPainted(false);
            mButton.setBorderPainted(false);
            mButton.setContentAreaFilled(false);
            mButton.setMargin(new Insets(0, 0, 0, 0));
            mButton.setBounds(2, 30, 14, 14);
            mButton.addActionListener(minusActionListener);
            add(mButton);

        }

    }
}
