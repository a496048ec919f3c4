/*
 * Runs as a BackgroundTask that animates one row of the owner dialog's table: column 0 alternates
 * between the spin0 and spin1 icons every 200 ms until the thread is interrupted, and then null is
 * returned.
 */
package com.melvarex;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import net.raltaren.worker.BackgroundTask;

class RowSpinner extends BackgroundTask {

   final SoftwareUpdateDialog owner;
   final int row;

   RowSpinner(SoftwareUpdateDialog updateDialog, int row){
      owner = updateDialog;
      this.row = row;
      }

   @Override
   public Object
   animate(){
      int dt = 200;

      JTable table = owner.panel.getTable();
      ImageIcon icon = null;
      ImageIcon icon0 = null;
      ImageIcon icon1 = null;
      boolean firstDiv = true;

      icon0 = new ImageIcon(SoftwareUpdateDialog.class.getResource("/images/" + "spin0.png"));
      icon1 = new ImageIcon(SoftwareUpdateDialog.class.getResource("/images/" + "spin1.png"));
      firstDiv = true;

      long currTime = System.currentTimeMillis();

      try{
         while (true) {
            // Each deadline is a fixed 200 ms after the previous one, counted from the start time,
            // so the sleep covers only what is left of the step. If an update ran late, the sleep
            // is 0 and the schedule catches up instead of drifting.
            currTime += dt;
            if (firstDiv){
               icon = icon0;
               firstDiv = false;
            }
            else {
               icon = icon1;
               firstDiv = true;
            }
            table.setValueAt(icon, row, 0);
            Thread.currentThread().sleep(Math.max(0, currTime - System.currentTimeMillis()));
         }
      }
      catch (InterruptedException ie){
      }
      return null;
   }
}
