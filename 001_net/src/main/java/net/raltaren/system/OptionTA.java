/*
 * Option carrying five float parameters, with a code derived lazily from the angle; equality needs
 * the same code and exactly equal parameters.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Locale;

public class OptionTA extends Option  implements Externalizable {
  private static final long serialVersionUID = 0L;

  float start, angle, depth, column, row;

  public OptionTA() {
  }

  public OptionTA(float start, float angle, float depth, float column, float row) {
    this.start = start;
    this.angle = angle;
    this.depth = depth;
    this.column = column;
    this.row = row;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof OptionTA) {
      OptionTA oa = (OptionTA)o;
      if (oa.getCode().equals(getCode())) {
        // Floats are compared with ==, so NaN never matches and 0 equals -0.
        if ((oa.start == start) && (oa.angle == angle) && (oa.depth == depth) && (oa.column == column) && (oa.row == row)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String getExtra() {
    StringBuffer szBuffer = new StringBuffer();
    szBuffer.append("[");
    szBuffer.append(start);
    szBuffer.append("]");
    // Column and row are truncated: start 12.5, column 3.7, row 2 give [12.5]3_2.
    szBuffer.append((int)column);
    szBuffer.append("_");
    szBuffer.append((int)row);
    return szBuffer.toString();
  }

  @Override
  public String describe(Locale locale, boolean full) {
    if (label == null) {
      StringBuffer nameBuffer = new StringBuffer("TA");
      // Angle 180 gives TA180; full appends the extra text.
      nameBuffer.append((int)angle);
      if (full) {
        nameBuffer.append(getExtra());
      }
      return nameBuffer.toString();
    } else {
      return label;
    }
  }

  @Override
  public String getSuffix() {
    return "";
  }

  @Override
  public String getCode() {
    if (code == null) {
      StringBuffer codeBuffer = new StringBuffer();
      codeBuffer.append("TA");
      codeBuffer.append("00");
      // angle in quarter turns, as hex digit
      int seq = (int)(angle / 90);
      // Angle 270 gives 3 and code TA0031, angle 900 gives A and TA00A1; the result is stored in
      // code, so later calls return it unchanged.
      codeBuffer.append(Integer.toHexString(seq).toUpperCase());
      codeBuffer.append("1");
      code = codeBuffer.toString();
    }
    return code;
  }
}
