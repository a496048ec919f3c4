/*
 * Loads System180 through a MultiUrlClassLoader with no URLs, parented to this class's loader, and
 * calls its main with the same arguments.
 */
package net.raltaren.system;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

public class SystemLoader {

  public static void main(String... args)
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    URL[] urls = {};
    // The cast to Object passes args as one argument rather than spreading it as varargs.
    new MultiUrlClassLoader(urls, SystemLoader.class.getClassLoader()).loadClass("net.raltaren.system.System180").getMethod("main", args.getClass()).invoke(null, (Object) args);
  }

}
