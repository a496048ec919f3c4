/*
 * Loads classes through one SingleUrlClassLoader per URL, each created in array order with this
 * loader as its parent. findClass asks them in that order, skips any that throws
 * ClassNotFoundException, and throws one itself when none finds the class.
 */
package net.raltaren.system;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  各リソースから個別にクラスをロードするURLClassLoader
 * 
 *
 */
public class MultiUrlClassLoader extends URLClassLoader {

	final List loaders = new ArrayList();
  
	public MultiUrlClassLoader (URL[] urls, ClassLoader parent){
		super(urls, parent);
		for(int i = 0; i < urls.length; i++){
			loaders.add(new SingleUrlClassLoader(urls[i], this));
		}
	}
  
	@Override
	protected Class findClass(String name) throws ClassNotFoundException{
		for(Iterator i = loaders.iterator(); i.hasNext();){
			final ClassLoader loader = (ClassLoader)i.next();
			try {
				return loader.loadClass(name);
			}
			catch (ClassNotFoundException ignoreAndContinue){}
		}
		throw new ClassNotFoundException(name);
	}
	
	
}
