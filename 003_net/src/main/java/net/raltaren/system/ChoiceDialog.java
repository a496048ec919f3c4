/*
 * Shows a modal, non-resizable message dialog built around a MessagePanel. The panel, its
 * listeners and the size are built once, by whichever of showMessage or showAndGetResult runs
 * first, and then reused by every later call. showMessage offers only OK, wired to OkListener.
 * showAndGetResult wires Cancel to CancelListener and OK to CloseListener. The listeners report
 * back through setResult and close the dialog with setVisible(false).
 */
package net.raltaren.system;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

import com.qualetec.gui.MessagePanel;

public class ChoiceDialog extends JDialog
{
  String headerText = "";
  String bodyText = "";
  /**
   * Starts at -1, and a listener's setResult overwrites it; closing the window without a button
   * leaves whatever value was last set.
   */
  private int result = -1;
  private MessagePanel panel;
  /**
   * Shared by both show methods, so the header and body text are read only on the first show;
   * changing headerText or bodyText later has no effect on the shown panel.
   */
  private boolean built = false;

  public ChoiceDialog(Frame owner, String text)
  {
    super(owner);
    bodyText = text;
  }

  public int getResult()
  {
    return result;
  }

  public void setResult(int result)
  {
    this.result = result;
  }

  public void showMessage()
  {
    if (!built)
    {
      panel = new MessagePanel();
      panel.getHeaderComponent().setText(headerText);
      panel.getBodyComponent().setText(bodyText);
      panel.getCancelButton().setVisible(false);

      JButton button = panel.getOkButton();
      button.addActionListener(new OkListener(this));
      getRootPane().setDefaultButton(button);
      Container cp = getContentPane();
      cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
      cp.add(panel);
      pack();
      pack();
      panel.getBodyComponent().getPreferredSize();
      Dimension d = panel.getPreferredSize();
      // Width comes from the panel's preferred size; the height adds the top window inset so the
      // title bar does not eat into the panel.
      setSize(d.width, d.height + getInsets().top);
      setModal(true);
      setResizable(false);
      built = true;
    }
    setLocationRelativeTo(null);
    // Because the dialog is modal, this call blocks until a listener hides the dialog.
    setVisible(true);
  }

  public int showAndGetResult()
  {
    if (!built)
    {
      panel = new MessagePanel();
      panel.getHeaderComponent().setText(headerText);
      panel.getBodyComponent().setText(bodyText);
      // Unlike showMessage, the Cancel button stays visible here and records CANCEL_OPTION.
      panel.getCancelButton().addActionListener(new CancelListener(this));

      JButton button = panel.getOkButton();
      button.addActionListener(new CloseListener(this));
      getRootPane().setDefaultButton(button);
      Container cp = getContentPane();
      cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
      cp.add(panel);
      pack();
      pack();
      panel.getBodyComponent().getPreferredSize();
      Dimension d = panel.getPreferredSize();
      setSize(d.width, d.height + getInsets().top);
      setModal(true);
      setResizable(false);
      built = true;
    }
    setLocationRelativeTo(null);
    setVisible(true);

    // Reached only after the modal dialog is hidden, so this is the value set by the button that
    // closed it; on a reused dialog it may still hold the previous call's result.
    return result;
  }
}
