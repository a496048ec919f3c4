package com.melvarex;

/**
 * Downloads one package of the update list off the event thread. The package type (dmg, msi or
 * plugin) is the extension at the end of the address.
 */
class ShapeOwner extends Thread {

   final SoftwareUpdateDialog dialog;
   final String url;
   final String instruction;
   final String fileName;

   ShapeOwner(SoftwareUpdateDialog dialog, String url, String instruction, String fileName) {
      this.dialog = dialog;
      this.url = url;
      this.instruction = instruction;
      this.fileName = fileName;
   }

   @Override
   public void run() {
      dialog.downloadFile(instruction, fileName, url.substring(url.lastIndexOf('.') + 1));
   }
}
