package net.raltaren.system;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The help window of the Help menu (System180.helpWindow): how to work in the 3D editor. Mode 1
 * shows the help of the K series, mode 0 that of the other module families.
 */
public class HelpWindow extends JDialog {

  final JEditorPane pane = new JEditorPane("text/html", "");

  public HelpWindow(Frame owner) {
    super(owner, System180.messages.getString("helpWindow.title"), false);
    pane.setEditable(false);
    getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
    JButton close = new JButton(System180.messages.getString("helpWindow.close"));
    close.addActionListener(e -> setVisible(false));
    JPanel buttons = new JPanel();
    buttons.add(close);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setSize(440, 380);
  }

  /** Shows the help of mode 0 (module families) or 1 (K series). */
  public void setMode(int mode) {
    pane.setText(System180.messages.getString("helpWindow.text" + mode));
    pane.setCaretPosition(0);
  }
}
