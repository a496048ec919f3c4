/*
 * Models an option identified by a string code and compared only by that code. It serializes by
 * writing a HashMap holding the code under key 1 and reads it back the same way, so subclasses can
 * extend toMap and fromMap. Base descriptions are empty and base extras null.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;

public class Option implements Externalizable {
  private static final long serialVersionUID = 0L;

  String code;
  String typeId = "TID";

  public Option() {
  }

  public Option(String code) {
    this.code = code;
  }

  @Override
  public boolean equals(Object o) {
    // Only the code is compared, so an Option and an OptionKD with the same code are equal here.
    if ((o instanceof Option)) {
      if (((Option)o).code.equals(code)) {
        return true;
      }
    }
    return false;
  }

  public String getTypeId() {
    return this.typeId;
  }

  public String getSuffix() {
    return "";
  }

  public String getExtra() {
    return null;
  }

  String label;

  public String describe(Locale locale, boolean full) {
    if (label == null) {
      StringBuffer nameBuffer = new StringBuffer("");
      label = nameBuffer.toString();
    }
    return label;
  }

  public String getCode() {
    return code;
  }

  protected HashMap toMap() {
    HashMap map = new HashMap();
    map.put(new Integer(1), code);
    return map;
  }

  protected void fromMap(HashMap map) {
    System.out.println(this+".initWithMap(HashMap map)");
    String id = (String)map.get(new Integer(1));
System.out.println("this.id:"+id);
    // A map without key 1 leaves the current code as it was.
    if (id != null) {
      code = id;
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only an ObjectOutputStream can carry the map; any other ObjectOutput gets
    // NotSerializableException.
    if (!(out instanceof ObjectOutputStream)) {
      throw new NotSerializableException();
    }
    ((ObjectOutputStream)out).writeObject(toMap());
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    if (!(in instanceof ObjectInputStream)) {
      throw new NotSerializableException();
    }
    fromMap((HashMap)((ObjectInputStream)in).readObject());
  }
}
