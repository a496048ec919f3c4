/*
 * Models a plate whose shape is chosen by the first letter of its layout string, such as C, I, L,
 * U, T, D or O. Its key widths drive the tab options, how the mesh is stretched, its naming, its
 * price and its weight. After construction, setKeyData must be called: it orders the key widths,
 * fixes the bounds strings and adds the tab options. addTabOptions fills the four tab slots in
 * angleOffsets, angleShifts and scales. onList reads those slots to move vertex bands, and
 * getWeight reads them to scale option weights. The key and label are cached and are cleared
 * whenever the links change. saveState and restoreState carry the shape data under integer keys.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Geometry;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3f;

public class XKD extends Component2 implements Externalizable, MarkerInterface {
    
  private static final long serialVersionUID=0l;
  protected int variant=2;
  /**
   * The first character selects the shape. A second character of 2 reverses the key order.
   */
  String layout;
  float leftOffset;
  float rightOffset;
  /**
   * Widths of the keys along the plate, in plate order. setKeyData fills them from the caller's
   * array through keyIndices.
   */
  float[] keyWidths;
  float centerWidth;
  int[] keyIndices;
  boolean hasStep;
  String bottomBounds="B[0|0|0]";
  String topBounds="T[0|0|0]";
  /**
   * Four tab slots. angleOffsets holds half of each tab's width less 90. angleShifts holds each
   * tab's distance from the plate centre. scales holds the tab's weight factor, 1, 0.5 or 0.25.
   */
  private float[] angleOffsets=new float[4];
  private float[] angleShifts=new float[4];
  private float[] scales=new float[4];
  private int addedCount=0;
  
  /** Creates a new instance of XKD */
  public XKD() {
  }
  
  /**
   * The constructor does not fill keyWidths; boundsString, addTabOptions and getWeight depend on
   * setKeyData being called afterwards.
   */
  public XKD(String type, float width, float height, float depth, float leftOverhang, float rightOverhang, int[] keyIndices, float centerWidth, boolean hasStep, int appearanceCode) {
    this.layout=type;
    this.width=width;
    this.height=height;
    this.depth=depth;
    this.leftOffset=leftOverhang;
    this.rightOffset=rightOverhang;
    this.keyIndices=keyIndices;
    this.centerWidth=centerWidth;
    this.hasStep=hasStep;
    this.appearanceCode=appearanceCode;
    buildGraph(variant);
  }
  
  public void setKeyData(float[] keyWidths, XKT[] items) {
    this.keyWidths=new float[keyIndices.length];
    // Every entry of keyIndices must be a valid index into the given array. For example,
    // keyIndices {0,2,3} with layout O2 is mirrored, so slot 2 takes entry 0 and slot 0 takes
    // entry 3.
    boolean mirrored=layout.length()>1?layout.substring(1,2).equals("2"):false;
    for(int i=0; i<this.keyWidths.length; i++) {
      this.keyWidths[mirrored?(this.keyWidths.length-1-i):i]=keyWidths[keyIndices[i]];
    }
    // The bounds strings are built after the widths are set and before the options are added,
    // because getKey and the label both embed them.
    bottomBounds=boundsString();
    topBounds=topString();
    addTabOptions(items);
    reapplyAppearance();
    refreshAppearance();
  }
  
  public void addTabOptions(XKT[] items) {
    addedCount=0;
    // Tabs are added only when the plate has a step and a positive centre width.
    if(hasStep && centerWidth>0f) {
      // A D layout has at most one tab, in slot 0, and it is taken from the key at keyIndices[1].
      // For example, centerWidth 450 gives an angle offset of 180 and a tab width of 360.
      if(layout.startsWith("D")) {
        if(items[keyIndices[1]]!=null && items[keyIndices[1]].enabled2) {
          angleOffsets[0]=(centerWidth-90f)/2f;
          angleShifts[0]=0f;
          scales[0]=1f;
          suffix="_T10";
          float z=(depth-135f);
          float x=(width/2f)-angleShifts[addedCount];
          OptionTA option=new OptionTA(scales[addedCount],angleOffsets[addedCount]*2f,120f,z,x);
          addOption(option,null);
          addedCount++;
        }
      } else {
        int countA=0;
        int countB=0;
        // kpos is the running left edge of the current key, starting at the left overhang.
        float kpos=this.leftOffset;
        boolean mirrored=layout.length()>1?layout.substring(1,2).equals("2"):false;
        for(int i=0; i<this.keyIndices.length; i++) {
          int index=mirrored?(this.keyIndices.length-1-i):i;
          if(addedCount<scales.length && items[keyIndices[index]]!=null && items[keyIndices[index]].enabled2) {
            // addedCount indexes the four tab slots and is reset at the start of each call; keys
            // beyond the fourth slot get no tab.
            this.angleOffsets[addedCount]=(this.keyWidths[i]-90f)/2f;
            // x works out to kpos plus half the key width, which is the key's centre. For example,
            // width 1440 with keys {450,540,450} gives shifts 495, 0 and -495, placing the tabs at
            // x 225, 720 and 1215.
            this.angleShifts[addedCount]=((width-this.keyWidths[i])/2f)-kpos;
            this.scales[addedCount]=1f;
            // A key hanging past a negative left or right overhang gets a half tab. Left halves
            // add 2 to countB and right halves add 1, so both can be told apart in the suffix.
            if(this.leftOffset<0f && i==0) {
              countB+=2;
              this.scales[addedCount]/=2f;
            } else if(this.rightOffset<0f && i==this.keyWidths.length-1) {
              countB++;
              this.scales[addedCount]/=2f;
            } else {
              countA++;
            }
            // U, L and T plates halve the tab once more, so a tab can shrink to 0.25.
            if(layout.startsWith("U")|layout.startsWith("L")|layout.startsWith("T")) this.scales[addedCount]/=2f;
            float x=(width/2f)-angleShifts[addedCount];
            float z=layout.startsWith("O")|layout.startsWith("C")|layout.startsWith("I")?(depth/2f):(depth);
            OptionTA option=new OptionTA(this.scales[addedCount],angleOffsets[addedCount]*2f,120f,x,z);
            addOption(option,null);
            addedCount++;
          }
          kpos+=keyWidths[i];
        }
        // Two full tabs plus one left half tab give countA 2 and countB 2, so the suffix is _T22.
        // If no tab is added, the previous suffix is kept.
        if(countA!=0 || countB!=0) {
          StringBuffer id=new StringBuffer("_T");
          id.append(countA);
          id.append(countB);
          suffix=id.toString();
        }
      }
    }
  }
  
  @Override
  public void addOption(Option option, CompoundEdit edit) {
    // Options are compared with contains, so an option equal to one already linked changes nothing
    // and never reaches the superclass.
    if(links==null) links=new ArrayList();
    if(!links.contains(option)) {
      links.add(option);
      cachedId=null;
      cachedLabel=null;
      super.addOption(option,edit);
    }
  }
  
  @Override
  public void removeOption(Option option, CompoundEdit edit) {
    String code=option.getCode();
    if(links!=null) {
      for(int i=0; i<links.size(); i++) {
        Option o=(Option)links.get(i);
        if(o.equals(option)) {
          links.remove(o);
          cachedId=null;
          cachedLabel=null;
        }
      }
      super.removeOption(option,edit);
    }
  }
  
  @Override
  public void refreshAppearance() {
    // The first shape takes the plate material; all other shapes take the shared secondary
    // appearance.
    if(shapes.length>0) {
      shapes[0].setAppearance(Appearances.getAppearance("B",appearanceCode));
    }
    for(int i=1; i<shapes.length; i++) {
      if(shapes[i]!=null) shapes[i].setAppearance(Appearances.secondaryAppearance);
    }
  }
  
  @Override
  public void setAppearance(int material, int style, CompoundEdit edit) {
    // A style with bit 0 set is ignored unless bit 1 is also set and the material has one of bits
    // 1 to 3. So style 1 is ignored, style 3 with material 4 is applied, and style 3 with material
    // 1 is ignored.
    if((style & 1)==1 && ((style & 2)==0 || (material & (1 << 1 | 1 << 2 | 1 << 3))==0)) {
      return;
    }
    super.setAppearance(material,style,edit);
  }
  
  @Override
  public void onList(ArrayList list, int mode) {
    // The mesh is built for depth 405 and width 1440; vertices beyond x 90 (or 0 for D plates) and
    // beyond z 360 are pushed out by half the difference. For example, depth 605 moves them by
    // 100.
    float x=(depth-405f)/2f;
    float y=(width-1440f)/2f;
    boolean mirrored=layout.startsWith("D");
    for(int i=0; i<list.size(); i++) {
      Point3f vertex=(Point3f)list.get(i);
      if(vertex.x>(mirrored?0:90)) {
        vertex.x+=x;
      } else if(vertex.x<-90f) {
        vertex.x-=x;
      }
      if(vertex.z>360f) {
        vertex.z+=y;
      } else if(vertex.z>315f) {
        // Each pair of 45-unit bands from 0 to 360 holds the two edges of one tab slot. An edge
        // 22.5 above the band centre ends up at -angleShifts plus angleOffsets. For slot 0 with
        // offset 180 and shift 495, z 67.5 maps to -315 and z 22.5 maps to -675.
        vertex.z+=(angleOffsets[3]-22.5f)+(-315f-angleShifts[3]);
      } else if(vertex.z>270f) {
        vertex.z+=-(angleOffsets[3]-22.5f)+(-315f-angleShifts[3]);
      } else if(vertex.z>225f) {
        vertex.z+=(angleOffsets[2]-22.5f)+(-225f-angleShifts[2]);
      } else if(vertex.z>180f) {
        vertex.z+=-(angleOffsets[2]-22.5f)+(-225f-angleShifts[2]);
      } else if(vertex.z>135f) {
        vertex.z+=(angleOffsets[1]-22.5f)+(-135f-angleShifts[1]);
      } else if(vertex.z>90f) {
        vertex.z+=-(angleOffsets[1]-22.5f)+(-135f-angleShifts[1]);
      } else if(vertex.z>45f) {
        vertex.z+=(angleOffsets[0]-22.5f)+(-45f-angleShifts[0]);
      } else if(vertex.z>0f) {
        vertex.z+=-(angleOffsets[0]-22.5f)+(-45f-angleShifts[0]);
      } else if(vertex.z<-360f) {
        vertex.z-=y;
      }
    }
  }
  
  @Override
  public int getKind() {
    StringBuffer code=new StringBuffer("PL____________");
    code.append(System180.materialCode(appearanceCode));
    // The material price is scaled by width times depth divided by 1,000,000 and truncated to an
    // int. For example, a 1440 by 605 plate is priced at 0.8712 of the unit price.
    int price=(int)(System180.price(code.toString())*((width*depth)/1000000f));
    return price;
  }
  
  @Override
  public boolean isMirrored() {
    return true;
  }
  
  @Override
  public float getWeight() {
    float weight=0;
    StringBuffer code=new StringBuffer("PL____________");
    code.append(System180.materialCode(appearanceCode));
    weight+=1.3f*(width*depth/1000000f)*System180.unitWeight(code.toString(),false);
    weight+=System180.partWeight((appearanceCode & (1 << 2))!=0?57368:57367);
    // The second edge term adds up only the sides that the layout letter includes; any unlisted
    // letter counts all four sides.
    weight+=0.0544f*(width+width+depth+depth)*System180.partWeight(57369);
    weight+=0.0544f*(
    (layout.startsWith("C")?(width+width+depth):
    (layout.startsWith("I")?(width+width):
    (layout.startsWith("L")?(width+depth):
    (layout.startsWith("U")?(width+depth+depth):
    (layout.startsWith("T")?(width):
    (layout.startsWith("D")?(width+depth+depth):
    (width+width+depth+depth)))))))
    )*System180.partWeight(57370);
    weight+=System180.partWeight(45357);
    // Link i is weighted by scales[i], so the links are expected to match the tab slots in order.
    if(links!=null) {
      for(int i=0; i<links.size(); i++) {
        Option option=(Option)links.get(i);
        weight+=System180.unitWeight(option.getCode(),false)*scales[i];
      }
    }
    return weight;
  }
  
  @Override
  public void setShapeGeometry(Geometry shape) {
    super.setShapeGeometry(shape);
    // The second shape's geometry is looked up by type name, so the suffix set by addTabOptions
    // must already be in place.
    shapes[1].setGeometry(Appearances.getGeometry(getTypeName()+"_1",5,this));
  }
  
  @Override
  public String getTypeName() {
    // L layouts keep the whole layout string, while the others keep only the first letter. For
    // example, layout O2 with suffix _T30 gives XKDO_T30.
    String type=layout.startsWith("L")?layout:layout.substring(0,1);
    if(suffix!=null) return "XKD"+type+suffix;
    else return "XKD"+type;
  }
  
  @Override
  public void resize(float width, float height, float depth) {
  }
  
  private String boundsString() {
    // For example, left offset -45, keys {450,540,450} and right offset 0 give
    // B[-45|450_540_450|0].
    StringBuffer id=new StringBuffer("B[");
    id.append((int)leftOffset);
    id.append("|");
    for(int i=0; i<keyWidths.length; i++) {
      id.append((int)keyWidths[i]);
      if(i<keyWidths.length-1) id.append("_");
    }
    id.append("|");
    id.append((int)rightOffset);
    id.append("]");
    return id.toString();
  }
  
  private String topString() {
    StringBuffer id=new StringBuffer("T[");
    // For a D plate, the centre width is centred across the width. For example, width 1440 and
    // centre 450 give T[495|450|495].
    if(layout.startsWith("D")) {
      id.append((int)((width-centerWidth)/2f));
      id.append("|");
      id.append((int)centerWidth);
      id.append("|");
      id.append((int)((width-centerWidth)/2f));
      id.append("]");
    } else if(layout.startsWith("L")|layout.startsWith("U")|layout.startsWith("T")) {
      // L, U and T plates place the centre at the far depth, so the last value is negative.
      id.append((int)(depth-centerWidth/2f));
      id.append("|");
      id.append((int)centerWidth);
      id.append("|");
      id.append((int)(-centerWidth/2f));
      id.append("]");
    } else {
      id.append((int)((depth-centerWidth)/2f));
      id.append("|");
      id.append((int)centerWidth);
      id.append("|");
      id.append((int)((depth-centerWidth)/2f));
      id.append("]");
    }
    return id.toString();
  }
  
  @Override
  public String getDisplayName(Locale locale, boolean extended) {
    StringBuffer name=new StringBuffer();
    if(links!=null) {
      for(int i=0; i<links.size(); i++) {
        if(i>0) name.append("|");
        Option option=(Option)links.get(i);
        name.append(option.describe(locale,extended));
      }
    }
    return name.toString();
  }
  
  @Override
  public String getShortName(boolean extended) {
    StringBuffer name=new StringBuffer();
    if(links!=null) {
      for(int i=0; i<links.size(); i++) {
        if(i>0) name.append("|");
        Option option=(Option)links.get(i);
        name.append(System180.shortName(option.getCode(),false));
        if(extended) name.append(option.getExtra());
      }
    }
    return name.toString();
  }
  
  @Override
  public String getLocalizedName(Locale locale) {
    // A missing material entry leaves the label ending after M[, and that partial text is still
    // cached.
    if(cachedLabel==null) {
      ResourceBundle trans=ResourceBundle.getBundle("AT",locale);
      StringBuffer id=new StringBuffer("DP");
      try {
        if(layout!=null) id.append(layout.substring(0,1));
        id.append("[ ");
        id.append("M[");
        id.append(trans.getString("MATERIAL."+System180.materialCode(appearanceCode)));
        id.append("]");
        id.append(" ");
        id.append(bottomBounds);
        id.append(" ");
        id.append(topBounds);
        id.append("]");
      } catch(MissingResourceException ex) {
      }
      cachedLabel=id.toString();
    }
    return cachedLabel;
  }
  
  @Override
  public String getKey() {
    // The cached key combines the first layout letter, the material, both bounds strings, and the
    // code and extra value of each link.
    if(cachedId==null) {
      StringBuffer id=new StringBuffer("XKDP");
      if(layout!=null) id.append(layout.substring(0,1));
      id.append("_");
      id.append(System180.materialCode(appearanceCode));
      id.append("_");
      id.append(bottomBounds);
      id.append("_");
      id.append(topBounds);
      
      if(links==null) {
      } else {
        for(int i=0; i<links.size(); i++) {
          id.append("|");
          Option option=(Option)links.get(i);
          id.append(option.getCode());
          id.append(option.getExtra());
        }
      }
      cachedId=id.toString();
    }
    return cachedId;
  }
  
  @Override
  protected HashMap saveState() {
    HashMap state=super.saveState();
    state.put(new Integer(0x20),layout);
    state.put(new Integer(0x21),new Float(leftOffset));
    state.put(new Integer(0x22),new Float(rightOffset));
    state.put(new Integer(0x23),new Float(centerWidth));
    state.put(new Integer(0x24),new Boolean(hasStep));
    state.put(new Integer(0x26),bottomBounds);
    state.put(new Integer(0x27),topBounds);
    // The arrays are stored as they are, not copied.
    state.put(new Integer(0xe0),keyWidths);
    state.put(new Integer(0xe1),keyIndices);
    state.put(new Integer(0xb2),scales);
    return state;
  }
  
  @Override
  protected void restoreState(HashMap state, int variant) {
    // The superclass is restored first, and it gets this.variant. After that, a missing layout or
    // bounds entry sets that field to null, while the other fields keep their current values when
    // their entry is missing.
    super.restoreState(state,this.variant);
    layout=(String)state.get(new Integer(0x20));
    Float leftOffset=(Float)state.get(new Integer(0x21));
    if(leftOffset!=null) this.leftOffset=leftOffset.floatValue();
    Float rightOffset=(Float)state.get(new Integer(0x22));
    if(rightOffset!=null) this.rightOffset=rightOffset.floatValue();
    Float centerWidth=(Float)state.get(new Integer(0x23));
    if(centerWidth!=null) this.centerWidth=centerWidth.floatValue();
    Boolean hasStep=(Boolean)state.get(new Integer(0x24));
    if(hasStep!=null) this.hasStep=hasStep.booleanValue();
    bottomBounds=(String)state.get(new Integer(0x26));
    topBounds=(String)state.get(new Integer(0x27));
    float[] keyWidths=(float[])state.get(new Integer(0xe0));
    if(keyWidths!=null) this.keyWidths=keyWidths;
    int[] keyIndices=(int[])state.get(new Integer(0xe1));
    if(keyIndices!=null) this.keyIndices=keyIndices;
    float[] scales=(float[])state.get(new Integer(0xb2));
    if(scales!=null) this.scales=scales;
  }
  
}
