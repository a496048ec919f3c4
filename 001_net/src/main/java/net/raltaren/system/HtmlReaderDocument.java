/*
 * HTML document whose parser reader is a PrintingParserCallback, so parsed text goes to standard
 * output instead of being inserted.
 */
package net.raltaren.system;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class HtmlReaderDocument extends HTMLDocument { 
	final HelpPanel parent;

	HtmlReaderDocument(HelpPanel panel) {
		super(); 
		this.parent= panel; 
	} 
	public HTMLEditorKit.ParserCallback getReader(int pos) { 
		return new PrintingParserCallback(this); 
	}
}
