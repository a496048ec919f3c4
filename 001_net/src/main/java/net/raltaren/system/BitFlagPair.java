/*
 * Stores two ints and writes them through Java object serialization as a HashMap keyed by field
 * number, 1 for first and 2 for second, instead of writing them as raw fields. readExternal reads
 * that map back and restores only the keys it finds. countBits looks only at second.
 */
package net.raltaren.system;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;

public class BitFlagPair implements Externalizable {
    
    private static final long serialVersionUID = 0;
    int first;
    int second;
           
    public BitFlagPair() {
    }

    public BitFlagPair(int first, int second) {
        this.first  = first;
        this.second = second;
    }

    /**
     * Counts how many of the five lowest bits of second are set; higher bits and first are
     * ignored. For example, second = 22 (binary 10110) has bits 2, 4 and 16 set, giving 3.
     */
    public int countBits() {
      int count = 0;
      if((second & 1) != 0) count++;
      if((second & 2) != 0) count++;
      if((second & 4) != 0) count++;
      if((second & 8) != 0) count++;
      if((second & 16) != 0) count++;
      return count;
    }
  
  public void writeExternal(ObjectOutput objOutput) 
    throws IOException 
  {
    // Only an ObjectOutputStream can take the map; any other ObjectOutput is rejected.
    if (objOutput instanceof ObjectOutputStream) {
      final ObjectOutputStream objOut = (ObjectOutputStream) objOutput;
      // The fields are written as a map keyed by field number.
      final HashMap map = new HashMap();
      map.put(new Integer(1), new Integer(first));
      map.put(new Integer(2), new Integer(second));
      objOut.writeObject(map);
    } else {
      throw new NotSerializableException();
    }
  }
  
  public void readExternal(ObjectInput objInput) 
    throws IOException, ClassNotFoundException 
  { 
    if (objInput instanceof ObjectInputStream) {
      final ObjectInputStream objIn = (ObjectInputStream) objInput;
      // The fields are read from a map keyed by field number.
      try {
        final HashMap map = (HashMap) objIn.readObject();
        Object o = map.get(new Integer(1));
        // A key missing from the map leaves that field at its current value, which is 0 after the
        // no-arg constructor.
        if (o != null) {
          first = ((Integer) o).intValue();
        }
        o = map.get(new Integer(2));
        if (o != null) {
          second = ((Integer) o).intValue();
        }
        
      } catch (OptionalDataException ignore) {
        System.out.println(ignore);
      } catch (EOFException ignore) {
        System.out.println(ignore);
      }
    } else {
      throw new NotSerializableException();
    }
  }
}
