/*
 * Keeps one shared, lazily created instance per class name, built through the class's no-argument
 * constructor.
 */
package net.raltaren.system;

import java.util.HashMap;

public class InstanceCache
{
	public static InstanceCache instance = new InstanceCache();
	private static HashMap cache = new HashMap();
	
	protected InstanceCache() {}
	
	public static synchronized Object getInstance(String className)
	{
		Object instance = cache.get(className);
		
		if(instance!=null)
		{
			return instance;
		}
		
		try
		{
			// On any of the caught failures the error is printed and null is returned; a stored
			// null counts as a miss, so the next call tries again.
			instance = Class.forName(className).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			System.err.println("Couldn't find class " + className);
		}
		catch (InstantiationException e)
		{
			System.err.println("Couldn't instantiate an object of type " + className);
		}
		catch (IllegalAccessException e)
		{
			System.err.println("Couldn't access class " + className);
		}
		
		cache.put(className, instance);
		return instance;
	}
}
