/*
 * Parser callback that writes each run of parsed text to standard output; all other parse events
 * keep the default empty handling.
 */
package net.raltaren.system;

import javax.swing.text.html.HTMLEditorKit;

class PrintingParserCallback extends HTMLEditorKit.ParserCallback {
		   final HtmlReaderDocument document;
		  PrintingParserCallback(HtmlReaderDocument owner) {
		    super(); 
		    this.document = owner; 
		  } 
		  public void handleText(char data[], int pos) {
		    System.out.println(data); 
		  } 
		}
