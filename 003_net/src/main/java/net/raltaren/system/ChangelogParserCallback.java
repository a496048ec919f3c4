package net.raltaren.system;

import javax.swing.text.html.HTMLDocument;

/**
 * Receives parse events for a ChangelogDocument. Events not overridden fall to the document's
 * own HTMLReader, which builds its content.
 */
class ChangelogParserCallback extends HTMLDocument.HTMLReader {

	final ChangelogDocument document;

   
   ChangelogParserCallback(ChangelogDocument document) {
      document.super(0);
      this.document = document;
   }
   
   // text content goes into the document
   public void handleText (char[] data, int pos) {
      super.handleText(data, pos);
   }
 
}
