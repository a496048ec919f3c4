/*
 * A JButton whose paint does nothing, so none of its text, border or background is drawn.
 */
package net.raltaren.system;

import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A "transparent" JButton.
 */
class InvisibleButton extends JButton
{

    final UpdateDialog dialog;

    public InvisibleButton(final UpdateDialog dialog, final String str)
    {
        super(str);
        this.dialog = dialog;
    }

    @Override
    public void paint(Graphics g) {}

}
