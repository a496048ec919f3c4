/*
 * Filename filter that accepts a name ending with any entry of names; the directory is ignored and
 * an empty list accepts nothing. The constructor copies the given arrays element by element.
 */
package net.raltaren.system;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter {

	private String names[];
	private String extensions[];

	final System180 frame;

	public ExtensionFilter(System180 frame, String nameList[], String extList[]) {
	  this.frame = frame;

		this.names = new String[nameList.length];
		this.extensions = new String[extList.length];
		for (int i=0; i<nameList.length; ++i) {
			names[i] = nameList[i];
			extensions[i] = extList[i];
		}
	}

	public boolean accept(File dir, String name) {
		boolean ok = false;
		for (int i=0; i<names.length; ++i) {
			if (name.endsWith(names[i])) {
				ok = true;
				break;
			}
		}
		return ok;
	}

}
