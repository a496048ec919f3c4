/*
 * Action listener that closes its ChoiceDialog with result 0, storing the result before it hides
 * the dialog.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener {
    final ChoiceDialog owner;
    
    CloseListener( ChoiceDialog owner ) {
        this.owner = owner;
    }
    public void actionPerformed( ActionEvent e ) {
        owner.setResult( 0 );
        owner.setVisible( false );
    }
}
