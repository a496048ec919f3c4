package com.qualetec.gui;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * An empty container: the dialog's user adds the content, which stacks top to bottom.
 */
public class TemplatePanel extends JPanel {

    public TemplatePanel() {
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }
}
