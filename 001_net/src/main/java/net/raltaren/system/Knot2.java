/*
 * Groups a row of slotCount child components, placed 2 units apart along negative x, with an
 * optional IIS tail at the end of the row. The slots array mirrors the children added through
 * addC. setChild fills or replaces entries, trimTrailingBlocks removes surplus trailing N2 blocks
 * and shifts the tail, and setTailCount rebuilds the tail at the last occupied slot. PB0301 and
 * KTL001 are not stored on the group: PB0301 recolours N2 children between 3329 and 2561 and is
 * passed to other children, while KTL001 goes to every child. saveState and restoreState carry the
 * counts and the slots array under keys 160 to 163.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

public class Knot2 extends Component2 implements Externalizable {

  private static final long serialVersionUID = 0L;

  /**
   * Loops use this count rather than slots.length, so the two must stay equal.
   */
  int slotCount;

  int level;

  int tailCount;

  /**
   * Entry i corresponds to the child at x = -2i, and it may be null.
   */
  Component2[] slots;
    
  Component2 tail;

  public Knot2() {
    super();
  }
      
  /**
   * slots starts with n null entries, and buildChildren is what fills them with N2 bricks.
   */
  public Knot2(int n, int level, int knob) {
    super();
    this.slotCount = n;
    this.level = level; 
    this.tailCount = knob;
    this.slots = new Component2[n];
    this.highlighted = false;
    buildGraph(0);
  }

  public void buildChildren() {
    int appearanceCode = 2561;
    for (int i = 0; i < slotCount; i++) {
      Component2 brick = new N2(0, appearanceCode);
      // Slot i sits at x = -2i, so slot 3 is at -6.
      brick.setPosition(-2 * i, 0.0f, 0.0f);
      this.addC(brick, null);
      slots[i] = brick;
    }
    if(tailCount > 0) {
      tail = new IIS(tailCount, 8.0f, appearanceCode);
      // The tail goes at the last slot's position: with 4 slots, x = -6.
      tail.setPosition(-2 *(slotCount - 1), 0.0f, 0.0f);
      this.addC(tail, null);
    }
  }

  /**
   * Any existing tail is removed first, so a knob of 0 only removes it. A new tail is placed at
   * the last occupied slot, so after trimming it follows the shorter row.
   */
  public void setTailCount(int knob, CompoundEdit parentEdit) {
    this.tailCount = knob;
    if(tail != null) {
      this.removeC(tail, parentEdit);
      tail = null;
    }
    if(knob > 0) {
      tail = new IIS(knob, 8.0f, 2561);
      tail.setPosition(-2 *(lastChildIndex()), 0.0f, 0.0f);
      this.addC(tail, parentEdit);
    }
  }

  public void addOption (Option option, CompoundEdit parentEdit) {
    // Without childGroup, and for option codes other than the two below, the call does nothing.
    if (childGroup != null) {
      if (option.getCode().equals("PB0301")) {
        for(Enumeration en = childGroup.getAllChildren(); en.hasMoreElements();) {
          Component2 child = (Component2) en.nextElement();
          if(child instanceof N2) {
            // N2 passes this call because 3329 is odd and filter bit 1 only requires an odd code.
            child.setAppearance(3329, 1, parentEdit);
          }
          else {
            child.addOption(option, parentEdit);
          }
        }
      }
      else if (option.getCode().equals("KTL001")) {
        for(Enumeration en = childGroup.getAllChildren(); en.hasMoreElements();) {
          Component2 child = (Component2) en.nextElement();
          child.addOption(option, parentEdit);
        }
      }
    }
  }

  public void removeOption(Option option, CompoundEdit parentEdit) {
    if (childGroup != null) {
      String optionCode = option.getCode();
      if (optionCode.equals("PB0301")) {
        for(Enumeration en = childGroup.getAllChildren(); en.hasMoreElements();) {
          Component2 child = (Component2) en.nextElement();
          if(child instanceof N2) {
            // Reverting to 2561 also passes N2's odd-code filter.
            child.setAppearance(2561, 1, parentEdit);
          }
          else {
            child.removeOption(option, parentEdit);
          }
        }
      }
      else if(optionCode.equals("KTL001")) {
        for(Enumeration en = childGroup.getAllChildren(); en.hasMoreElements();) {
          Component2 child = (Component2) en.nextElement();
          child.removeOption(option, parentEdit);
        }
      }
    }
  }    

  /**
   * Children are updated before the group's own appearance.
   */
  public void setAppearance(int materialCode, int filterCode, CompoundEdit parentEdit) { 
    if (childGroup != null) {
      for(Enumeration children = childGroup.getAllChildren(); children.hasMoreElements();) {
        Component2 child = (Component2) children.nextElement();
        child.setAppearance(materialCode, filterCode, parentEdit);
      }
    }
    super.setAppearance(materialCode, filterCode, parentEdit);
  }

  // ---------------------------------------------- Public ------------------------------------------------

  public int countBlocks() {
    // N3 extends N2, so N3 slots are counted too, while null and other types are not.
    int n = 0;
    for (int i = 0; i < slotCount; i++){
      if(slots[i] instanceof N2) {
        n++;
      }
    }
    return n;
  }
  
  public void printChildTypes() {
    for (int i = 0; i < slotCount; i++){
      // N3 is tested first because every N3 is also an N2.
      System.out.println("cn[" + i + "]:" + ((slots[i] instanceof N3) ? "N3" : (slots[i] instanceof N2) ? "N2" : "NULL"));
    }
  }
  
  public Component2 getChild(int index) {
    // Only the upper bound is checked, so a negative index reaches the array and throws
    // ArrayIndexOutOfBoundsException.
    if(index > slotCount  - 1) {
      System.out.println("Exception: index " + index + " is out of " + (slotCount - 1));
      return null;
    }
    return slots[index];
  }
  
  public void setChild(int index, Component2 c, CompoundEdit parentEdit){
    if(index > slotCount  - 1) {
      System.out.println("Exception: index " + index + " is out of " + (slotCount - 1));
      return;
    }
    if(c == null) {
      // A null c means the slot gets a fresh placeholder in the current material: 3329 when it is
      // 2577, otherwise 2561. Any previous occupant is not removed.
      int appearanceCode = (Appearances.getCurrentMaterial() == 2577) ? 3329 : 2561;
      N2 block = new N2(0, appearanceCode);
      block.setPosition(-2 * index, 0.0f, 0.0f);
      this.addC(block, null);
      slots[index] = block;
    }
    else {
      // An N2 occupant is removed from the scene before being replaced, while any other occupant
      // is only overwritten in the array. In both cases c is stored without addC.
      if (slots[index] instanceof N2) {
        removeC(slots[index], null);
        slots[index] = c;
      }
      else {
        System.out.println("REMOVE cn["  + index + "]:" + slots[index] + " c:" + c);
        slots[index] = c;
      }
    }
  }
    
  public void trimTrailingBlocks() {
    if (tail == null) {
      return;
    }
    // Walks back while both slot i and slot i-1 are N2, removing slot i and moving the tail +2
    // each time. For [X, N2, N2, N2], slots 3 and 2 are removed, the tail moves +4, and slot 1
    // stays.
    for(int i = slotCount - 1; (i > 0) && (slots[i] instanceof N2); i--) {
      if(slots[i-1] instanceof N2) {
        removeC(slots[i], null);
        slots[i] = null;
        if(tail != null) {
          tail.translate(2.0f, 0.0f, 0.0f, null);
        }
      }
      else {
        break;
      }
    }
  }
  
  public int lastChildIndex() {
    // j stops at 1 and null fails instanceof, so the result is 0 when no slot past the first is
    // occupied.
    for (int j = slotCount - 1; j > 0; j--) {
      if(slots[j] instanceof Component2) {
        return j;
      }
    }
    return 0;
  }

  /**
   * Both appearance hooks are empty, so a group's look comes only from its children.
   */
  public void refreshAppearance() {
    
  }

  public void reapplyAppearance() {
    
  }

  protected HashMap saveState() {
    HashMap state = super.saveState();
    // slots is stored as the array reference, alongside the three counts.
    state.put(new Integer(160), new Integer(slotCount));
    state.put(new Integer(161), new Integer(level));
    state.put(new Integer(162), new Integer(tailCount));
    state.put(new Integer(163), slots);
    return state;
  }

  protected void restoreState(HashMap state, int portCount) {
    Object value = state.get(new Integer(160));
    if(value instanceof Integer) {
      slotCount = ((Integer) value).intValue();
    }
    value = state.get(new Integer(161));
    if(value instanceof Integer) {
      level = ((Integer) value).intValue();
    }
    value = state.get(new Integer(162));
    if(value instanceof Integer) {
      tailCount = ((Integer) value).intValue();
    }
    // A missing key leaves slots null. portCount is not used, and 0 is passed to the superclass
    // instead.
    slots = (Component2[]) (state.get(new Integer(163)));
    super.restoreState(state, 0);
  }

}
