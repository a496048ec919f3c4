/*
 * Holds a parsed changelog as an HTMLDocument, with a link back to its dialog, and returns a
 * ChangelogParserCallback whenever HTMLEditorKit reads into it.
 */
package net.raltaren.system;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class ChangelogDocument extends HTMLDocument {
   
   final ChangelogDialog dialog;

   ChangelogDocument(ChangelogDialog cd) {
      super();
      this.dialog = cd;
   }
   
   public HTMLEditorKit.ParserCallback getReader(int pos) {
		return new ChangelogParserCallback(this);
	}

}
