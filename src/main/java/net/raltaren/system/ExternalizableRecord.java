/*
 * Externalizable type that writes and reads no data. It only checks that the stream is a full
 * ObjectOutputStream or ObjectInputStream and throws NotSerializableException for any other
 * stream.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ExternalizableRecord implements Externalizable {
    
    private static final long serialVersion = 0;
    
    /**
     * Externalizable deserialization calls this public no-argument constructor, so the message is
     * printed on every read as well as on every direct creation.
     */
    public ExternalizableRecord() { System.out.println("xy()"); }
    
    public void writeExternal(ObjectOutput out) throws NotSerializableException {
        if(!(out instanceof ObjectOutputStream)) throw new NotSerializableException();
    }
    
    public void readExternal (ObjectInput in) throws NotSerializableException {
        if(!(in instanceof ObjectInputStream)) throw new NotSerializableException();
    }
}
