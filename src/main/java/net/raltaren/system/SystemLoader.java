/*
 * Starts System180 by loading it through a MultiUrlClassLoader with no URLs and this class's
 * loader as parent, then calls its static main with the same arguments.
 */
package net.raltaren.system;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class SystemLoader {

  public static void main(String... args)
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
             IllegalAccessException {

    URL[] classpath = new URL[]{ };

    MultiUrlClassLoader loggingClassLoader =
          new MultiUrlClassLoader(classpath, SystemLoader.class.getClassLoader());

    Class<?> systemClass = loggingClassLoader.loadClass("net.raltaren.system.System180");
    Method main = systemClass.getMethod("main", args.getClass());
    // The cast passes args as one array argument instead of spreading it as varargs.
    main.invoke(null, (Object) args);
  }
}
