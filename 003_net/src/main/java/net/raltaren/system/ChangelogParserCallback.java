package net.raltaren.system;

import javax.swing.text.html.HTMLEditorKit;

/**
 * Receives parse events for a ChangelogDocument. Events not overridden fall to ParserCallback's
 * empty defaults.
 */
class ChangelogParserCallback extends HTMLEditorKit.ParserCallback {

	final ChangelogDocument document;

   
   ChangelogParserCallback(ChangelogDocument document) {
      super();
      this.document = document;
   }
   
   // text content is ignored
   public void handleText (char[] data, int pos) {
   }
 
}
