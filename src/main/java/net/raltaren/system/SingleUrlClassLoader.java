/*
 * Finds classes in its single URL and prints each class it defines, with that URL, to standard
 * output. The print runs only after a successful search.
 */
package net.raltaren.system;

import java.net.URL;
import java.net.URLClassLoader;

/**
 *  各リソースから"個別"にクラスをロードするためのクラスローダー 
 * 
 *
 */
class SingleUrlClassLoader extends URLClassLoader {

	private final URL url;
  
	SingleUrlClassLoader(URL url, ClassLoader parent){
		super(new URL[]{url}, parent);
		this.url = url;
	}
  
	@Override
	protected Class findClass(String name) throws ClassNotFoundException{
		final Class clazz = super.findClass(name);
		System.out.println("Loaded from :" + url + " class: " + name);
		return clazz;
	}
  
}
