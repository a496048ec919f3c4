/*
 * Calls the stored target method by reflection with one string argument whenever a non-null object
 * is passed. Exceptions from that call are printed, and true is returned in every case.
 */
package net.raltaren.system;

import java.lang.reflect.Method;

final class OSXQuitHandler extends OSXAdapter {

    OSXQuitHandler(String quitString, Object target, Method m) {
        super(quitString, target, m);
    }

    @Override
    public boolean invokeTarget(Object o) {
        if (o != null) {
            try {
                targetMethod.invoke(target, new Object[]{"theString"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
