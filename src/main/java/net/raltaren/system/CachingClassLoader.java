/*
 * Class loader that logs every loadClass and findClass call to standard output and keeps the
 * classes it defines itself in a table. Lookups go to the parent first through loadClass.
 * findClass then tries the cache, then the system class loader, and finally reads the .class file
 * found through the system resource path and defines it.
 */
package net.raltaren.system;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class CachingClassLoader extends ClassLoader {
    
    /**
     * Maps a class name to the Class this loader defined; system classes are returned without
     * being stored.
     */
    private Hashtable classCache = new Hashtable();
    
    public CachingClassLoader() {
        super(CachingClassLoader.class.getClassLoader());
    }
    
    public CachingClassLoader(ClassLoader parent) {
        super(parent);
    }
    
    public Class loadClass(String className) throws ClassNotFoundException {
        System.out.println(this+".loadClass("+className+")");
        return super.loadClass(className);
    }
    
    public Class findClass(String className) throws ClassNotFoundException {
        System.out.println(this+".findClass("+className+")");        
        byte classByte[];
        Class result = null;
        result = (Class) classCache.get(className);
        if (result != null) {
            return result;
        }
        try {
            // Any failure of the system lookup is swallowed so that the file path below is tried.
            Class c = findSystemClass(className);
            System.out.println("systemClass:"+c);
            return c;
        } catch (Exception e) { }
        try {
            String urlStr = className.replace('.', '/') + ".class";
            URL url = getSystemResource(urlStr);
            // Works only when the resource is a plain file URL. A jar URL, or no resource at all
            // (null url), ends in the catch and becomes a ClassNotFoundException with the cause
            // attached.
            String filePath = new File(url.toURI()).getPath();
            classByte = readClassBytes(filePath);
            // A null protection domain means the default domain is used.
            result = defineClass(className, classByte, 0, classByte.length, null);
            classCache.put(className, result);
            return result;
        } catch (Exception e) {
            throw new ClassNotFoundException(className, e);
        }
    }
    
    private byte[] readClassBytes(String filename) throws IOException {
        File f = new File(filename);
        // The whole file is read into one array sized by its length; readFully throws if fewer
        // bytes arrive.
        int size = (int) f.length();
        byte buff[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        DataInputStream dis = new DataInputStream(fis);
        dis.readFully(buff);
        dis.close();
        return buff;
    }
    
    private Class loadClassFromResource(String className) {
        String urlStr = className.replace('.', '/') + ".class";
        Class result = null;
        byte classBytes[] = null;
        try {
            classBytes = readResourceBytes(urlStr);
            result = defineClass(className, classBytes, 0, classBytes.length);
            resolveClass(result);
            return result;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }
    
    private byte[] readResourceBytes(String urlStr) throws IOException {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(urlStr);
        byte buff[] = new byte[is.available()];
        DataInputStream dis = new DataInputStream(is);
        dis.readFully(buff);
        dis.close();
        return buff;
    }


}
