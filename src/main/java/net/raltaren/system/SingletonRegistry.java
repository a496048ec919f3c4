package net.raltaren.system;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
* Can be used to ensure that a certain class is used as a singleton.
**/

public class SingletonRegistry
{
	public static SingletonRegistry instance = new SingletonRegistry();

	/**
	 * HashMap is not thread-safe; every access here goes through the synchronized static method,
	 * which locks on the class.
	 */
	private static HashMap instances = new HashMap();

	protected SingletonRegistry() {}

	/**
	* Returns an instance of the class passed in. If no such instance exists,
	* creates it using the given class' default constructor. It is not possible
	* to call this method with parameters for the constructor. Once an instance
	* has been created, subsequent calls to this method return that same instance.
	* @param className The class of which an instance will be returned
	* @return An object instance of the class specified by the passed class name,
	* or null if it could not be created.
	**/
	public static synchronized Object getInstance(String className)
	{
		Object object = instances.get(className);
		if (object != null) { return object; }
		// no instance found, will create now
		try {
			// Needs a no-argument constructor; otherwise NoSuchMethodException leaves object null.
			object = Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (java.lang.ClassNotFoundException e) {
			System.err.println("Couldn't find class " + className);
		}
		catch (java.lang.InstantiationException e) {
			System.err.println("Couldn't instantiate an object of type " +
				className);
		}
		catch (java.lang.IllegalAccessException e) {
			System.err.println("Couldn't access class " + className);
		}
		catch (InvocationTargetException|java.lang.NoSuchMethodException e) {
			// reported; null is stored and returned
			System.err.println("Couldn't create an object of type " +
				className + ": " + e);
		}
		// A failed creation stores null, but the null check above treats that the same as no
		// entry, so every later call with this name retries the creation.
		instances.put(className, object);
		return object;
	}
}
