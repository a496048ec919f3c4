/*
 * Starts a new salesman by selecting an empty PersonRecord on the owner and then refreshing the
 * salesman list.
 */
package net.raltaren.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewSalesmanListener implements ActionListener {

    final System180 owner;

    NewSalesmanListener(System180 system180) {
        owner = system180;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        owner.selectSalesman(new PersonRecord());
        owner.updateSalesmen();
    }
}
