package net.raltaren.system;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

import com.qualetec.gui.InputPanel;

public class ConfirmDialog extends JDialog {
   private InputPanel panel;
   private boolean initialized = false;
   private boolean confirmed;
   private String value;

   public ConfirmDialog(Frame owner) {
      super(owner);
      this.panel = new InputPanel();
   }

   public InputPanel getPanel() {
      return this.panel;
   }

   public boolean isConfirmed() {
      return this.confirmed;
   }

   /**
    * Listeners and layout are added only on the first call, so repeated calls do not stack
    * handlers. The dialog is modal, so setVisible blocks until a button hides it; isConfirmed can
    * then be read. OK leaves the typed value in place. Cancel sets the panel back to the value
    * captured before showing.
    */
   public void showDialog() {
      this.confirmed = false;
      this.value = this.panel.getValue();
      if (!this.initialized) {
         this.panel.getOkButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               ConfirmDialog.this.confirmed = true;
               ConfirmDialog.this.setVisible(false);
            }
         });
         this.panel.getCancelButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               ConfirmDialog.this.setVisible(false);
               ConfirmDialog.this.panel.setValue(ConfirmDialog.this.value);
            }
         });
         // Pressing Enter triggers Cancel, not OK.
         this.getRootPane().setDefaultButton(this.panel.getCancelButton());
         Container contentPane = this.getContentPane();
         contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
         contentPane.add(this.panel);
         this.setModal(true);
         this.setResizable(false);
         this.initialized = true;
      }

      this.setLocationRelativeTo(null);
      this.setVisible(true);
   }
}
