/*
 * Option variant whose type id is KDL, whose extra text is empty rather than null, and whose
 * description is KDL unless a label was set.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;

public class OptionKD extends Option implements Externalizable {
  private static final long serialVersionUID = 0L;

  public OptionKD() {
  }

  public OptionKD(String code) {
    super(code);
  }

  @Override
  public String getTypeId() {
    return "KDL";
  }

  @Override
  public String getExtra() {
    return "";
  }

  @Override
  public String describe(Locale locale, boolean full) {
    if (label == null) {
      StringBuffer nameBuffer = new StringBuffer("KDL");
      return nameBuffer.toString();
    } else {
      return label;
    }
  }
}
