package net.raltaren.system;

import java.lang.reflect.Method;

/**
 * OS X adapter that passes the file name of an open-file event to the target method.
 */
final class FileOpenHandler 
extends OSXAdapter
{
	FileOpenHandler(String proxySignature, Object target, Method handler) 
	{
		super(proxySignature, target, handler);
	}

    /**
      * Reads the file name from the event via reflection and invokes the target method with it.
      * @param ae the event object, which provides a getFilename() method
      * @return always true
      */
    @Override
    public boolean handleEvent(Object ae)
    {
		// A null event skips the call but is still reported as handled.
		if (ae != null)
		{
			try {
				// getDeclaredMethod sees only methods declared on the event's own class, not
				// inherited ones. Any failure here or in the target is printed and swallowed.
				Method getFilename = ae.getClass().getDeclaredMethod("getFilename", (Class[])null);
                
				String filename = (String)getFilename.invoke(ae, (Object[])null);
				handler.invoke(target, new Object[] {filename});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
    }



}
