/*
 * Shows a modal message dialog and records which button closed it as an integer result. The
 * content panel and button listeners are built once, on the first call to either display or
 * showForResult, and the built flag guards them. Whichever of the two runs first therefore fixes
 * the layout for every later show. If display runs first, the extra button stays hidden, and
 * showForResult can then only return 0 or an earlier result.
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

import com.qualetec.gui.MessagePanel;

/**
 * Shows a message
 */
public class MessageDialog extends JDialog {

    /**
     * Title string.
     */
    String title = "";
    /**
     * Message string.
     */
    String message = "";
    /**
     * Return value
     */
    private int result = -1;
    /**
     * Internal panel.
     */
    private MessagePanel panel;
    /**
     * Set after the first build; later calls only recenter and show the dialog.
     */
    private boolean built = false;

    public MessageDialog(Frame parent, String message) {
        super(parent);
        this.message = message;
    }

    /**
     * Holds -1 until a button is pressed and is never reset, so a dialog closed from its window
     * frame returns the value left by an earlier show.
     */
    public int getResult() {
        return result;
    }

    public void setResult(int value) {
        result = value;
    }

    /**
     * Show the dialog.
     */
    public void display() {
        if (!built) {
            panel = new MessagePanel();
            panel.getTitleLabel().setText(title);
            panel.getMessageLabel().setText(message);
            // With the extra button hidden, OK is the only way to set a result here, and it sets
            // 0.
            panel.getExtraButton().setVisible(false);
            JButton okButton = panel.getOkButton();
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MessageDialog.this.setResult(0);
                    MessageDialog.this.setVisible(false);
                }
            });
            getRootPane().setDefaultButton(okButton);
            Container c = getContentPane();
            c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
            c.add(panel);

            pack();
            pack();
            panel.getMessageLabel().getPreferredSize();
            Dimension contentSize = panel.getPreferredSize();
            // The height adds the top inset so the title bar does not clip the panel; the width is
            // the panel's preferred width alone.
            setSize(contentSize.width, contentSize.height + getInsets().top);
            // Because the dialog is modal, setVisible(true) below blocks until a button handler
            // hides it.
            setModal(true);
            setResizable(false);
            built = true;
        }
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public int showForResult() {
        if (!built) {
            panel = new MessagePanel();
            panel.getTitleLabel().setText(title);
            panel.getMessageLabel().setText(message);
            panel.getExtraButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The extra button reports 2, while OK reports 0.
                    MessageDialog.this.setResult(2);
                    MessageDialog.this.setVisible(false);
                }
            });
            JButton okButton = panel.getOkButton();
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MessageDialog.this.setResult(0);
                    MessageDialog.this.setVisible(false);
                }
            });
            getRootPane().setDefaultButton(okButton);
            Container c = getContentPane();
            c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
            c.add(panel);

            pack();
            pack();
            panel.getMessageLabel().getPreferredSize();
            Dimension contentSize = panel.getPreferredSize();
            setSize(contentSize.width, contentSize.height + getInsets().top);
            setModal(true);
            setResizable(false);
            built = true;
        }
        setLocationRelativeTo(null);
        setVisible(true);
        // This is read after the modal setVisible returns, so it holds the value set by the button
        // that closed the dialog.
        return result;
    }
}
