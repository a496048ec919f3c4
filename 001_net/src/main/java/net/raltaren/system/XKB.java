/*
 * Builds a frame assembly out of child parts and passes option and appearance changes down to
 * those children. The constructor stores the dimensions and flags, builds the graph for variant 0,
 * and then calls buildParts. buildParts reads the flag bits to choose one of two layouts and, if
 * requested, an attached XKF or XKR part. Every part it creates is placed on the mirrored or the
 * unmirrored side. The key and label strings are cached and are cleared whenever the list of
 * linked options changes. The flags value is stored in the saved state under key 0xe0.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

public class XKB extends Component2 implements Externalizable {
    
  private static final long serialVersionUID=0l;
  /**
   * The constructor passes this value to buildGraph; restoreState passes it to the superclass in
   * place of its own argument.
   */
  protected int variant=0;
  public static final int FLAG_MIRRORED=0x100000;
  public static final int FLAG_WIDE=0x200000;
  /**
   * SIZE_SMALL and SIZE_LARGE are used as bit masks on flags, not as sizes. 80 and 160 share no
   * bits, and buildParts tests the large mask first, so a flags value that carries both bits
   * builds the large layout.
   */
  public static final int SIZE_SMALL=80;
  public static final int SIZE_LARGE=160;
  public static final int SIZE_SMALL_ALT=80;
  public static final int SIZE_LARGE_ALT=160;
  protected int flags=0;
  protected boolean flipped=false;
  
  /** Creates a new instance of XKB */
  public XKB() {
  }
  
  /**
   * The field assignments and appearanceCode must be in place before buildGraph and buildParts
   * run, because both read them.
   */
  public XKB(float width, float height, float depth, int flags, boolean flipped) {
    this.width=width;
    this.height=height;
    this.depth=depth;
    this.flags=flags;
    this.flipped=flipped;
    appearanceCode=2561;
    buildGraph(variant);
    buildParts(0,"",null);
  }
  
  public void buildParts(int layer, String mm, CompoundEdit edit) {
    this.layer=layer;
    int material=2561;
    // zr is half the depth and sets the side offset of every part. zrb moves the disc mounts down
    // by 2 only when the depth is zero.
    float zr=(depth/2f);
    float zrb=(depth/2f)==0?2f:0f;
    
    boolean isMirrored=(flags & FLAG_MIRRORED)!=0;
    
    if((flags & SIZE_LARGE)!=0) {
      // The mast height depends on bit 1 (the XKF attachment). For example, height 1000 with bit 1
      // set gives ypos 882, so the first disc gets length 716.
      float ypos=((flags & 1)!=0?(height-118f):(height-178f));
      Component2 disc=new Disc(width,ypos-166f);
      disc.setRotationDegrees(0f,isMirrored?90:(-90),0f);
      disc.setPosition(isMirrored?zr:(-zr),isMirrored?(height-217f):(height-(217f+zrb)),0f);
      disc.highlighted=false;
      addC(disc,edit);
      
      // width2 is width times the square root of 2, the diagonal length needed by the second disc,
      // which is turned 45 degrees. For example, width 400 gives about 565.7.
      float width2=(float)Math.sqrt(Math.pow((double)width,2d)*2d);
      
      Component2 disc2=new Disc(width2,ypos-132f);
      disc2.setRotationDegrees(0f,isMirrored?45:(-45),0f);
      disc2.setPosition(isMirrored?zr:(-zr),isMirrored?(height-217f):(height-(217f+zrb)),-width);
      disc2.highlighted=false;
      addC(disc2,edit);
      
      Component2 item=new Mast(ypos);
      item.setRotationDegrees(0f,0f,90f);
      item.setPosition(isMirrored?(width+zr):(-(width+zr)),height-(ypos+48f),0f);
      item.highlighted=false;
      addC(item,edit);
      
      // Fifteen blocks are stacked 2 units apart at offsets 51 to 79 below ypos, and the brick
      // closes the stack at 81. With height 1000 and ypos 882, the blocks run from y 67 down to 39
      // and the brick sits at 37.
      for(int i=0; i<15; i++) {
        item=new Block(0,material);
        item.setRotationDegrees(0f,0f,90f);
        item.setPosition(isMirrored?(width+zr):(-(width+zr)),height-(ypos+51f+(2*i)),0f);
        addC(item,edit);
      }
      
      item=new Brick(0,material);
      item.setRotationDegrees(0f,0f,90f);
      item.setPosition(isMirrored?(width+zr):(-(width+zr)),height-(ypos+81f),0f);
      addC(item,edit);

    } else if((flags & SIZE_SMALL)!=0) {
      float ypos=(height-247f);
      
      // The small layout derives the lengths and angles of its bar and panels from right
      // triangles. For example, width 400 and height 1000 give ypos 753, len about 976.8, an angle
      // of about 67.8 degrees, and a bar length of about 1006.8.
      double linePos=Math.sqrt(112.5d);
      double linePos2=(width-(linePos+15.0d));
      
      double width2=Math.sqrt(Math.pow(linePos2,2d)*2d);
      double width3=Math.sqrt(Math.pow(width2,2d)+Math.pow(ypos,2d));
      
      float fix=168f-15f;
      
      double len=Math.sqrt(Math.pow(width-30f,2d)+Math.pow(ypos+fix-2f,2d));
      double angle=Math.atan((ypos+fix)/(double)(width-30f));
      float angleDeg=(float)Math.toDegrees(angle);
      Component2 item9=new BentBar((float)len+30f,angleDeg);
      item9.setRotationDegrees(0f,isMirrored?90:(-90),0f);
      item9.setPosition(isMirrored?zr:(-zr),height-49f,0f);
      item9.highlighted=false;
      addC(item9,edit);
      
      float angle3a=(float)Math.toDegrees(Math.atan(ypos/width2));
      float angle3b=(float)Math.toDegrees(Math.acos(linePos2/width3));
      float angle3c=(float)Math.toDegrees(Math.atan((width3)/ypos));
      
      Component2 item6=new AngledPanel((float)width3+30f,angle3a,-angle3b,isMirrored?angle3c:(-angle3c));
      item6.setRotationDegrees(0f,isMirrored?45:(-45),0f);
      item6.setPosition(isMirrored?zr:(-zr),height-217f,-width);
      item6.highlighted=false;
      addC(item6,edit);
      
      float x1=(float)Math.sin(angle)*15f;
      float y2=(float)Math.cos(angle)*15f;
      float x2=(float)(width-30f)-x1;
      float y3=(float)(ypos+y2);
      
      double len4=Math.sqrt(Math.pow(y3,2d)+Math.pow(x2,2d));
      float angle4=(float)Math.toDegrees(Math.atan(y3/x2));
      Component2 item8=new AngledPanel((float)len4+30f,angle4,-90f,0f);
      item8.setRotationDegrees(0f,isMirrored?90:(-90),0f);
      item8.setPosition(isMirrored?zr:(-zr),height-217f,0f);
      item8.highlighted=false;
      addC(item8,edit);
    }
    // Bit 1 attaches an XKF and bit 2 attaches an XKR at the outer edge. Bit 1 is checked first,
    // so only one of the two is attached. The XKF gets one onUpdate call after it is added.
    if((flags & 1)!=0) {
      Component2 item=new XKF(flags);
      item.setPosition(isMirrored?(zr+width):(-(zr+width)),0f,0f);
      addC(item,edit);
      item.onUpdate(0f,1);
    } else if((flags & 2)!=0) {
      Component2 item=new XKR(75f,flags);
      item.setPosition(isMirrored?(zr+width):(-(zr+width)),0f,0f);
      addC(item,edit);
    }
  }
  
  @Override
  public void addOption(Option option, CompoundEdit edit) {
    // Only an option whose code is PB0301 is handled; all other codes are ignored. A duplicate
    // option is not linked again, but it is still passed on to the children.
    String code=option.getCode();
    if(code.equals("PB0301")) {
      if(links==null) links=new ArrayList();
      if(!links.contains(option)) {
        links.add(option);
        cachedId=null;
        cachedLabel=null;
        super.addOption(option,edit);
      }
      if(childGroup!=null) {
        Enumeration en=childGroup.getAllChildren();
        while(en.hasMoreElements()) {
          Component2 item=(Component2)en.nextElement();
          // Block children other than Brick receive the shared block option instead of the given
          // option.
          if(item instanceof Block && !(item instanceof Brick)) {
            item.addOption(Appearances.blockOption,edit);
          } else {
            item.addOption(option,edit);
          }
        }
      }
      super.addOption(option,edit);
    }
  }
  
  @Override
  public void removeOption(Option option, CompoundEdit edit) {
    // The option is removed from every child whatever its code, using the same Block and Brick
    // rule as addOption. It is then dropped from links, which clears both caches.
    String code=option.getCode();
    if(childGroup!=null) {
      Object base=null;
      Enumeration en=childGroup.getAllChildren();
      while(en.hasMoreElements()) {
        Component2 item=(Component2)en.nextElement();
        if(item instanceof Block && !(item instanceof Brick)) {
          item.removeOption(Appearances.blockOption,edit);
        } else {
          item.removeOption(option,edit);
        }
      }
    }
    if(links!=null) {
      for(int i=0; i<links.size(); i++) {
        Option o=(Option)links.get(i);
        if(o.equals(option)) {
          links.remove(o);
          cachedId=null;
          cachedLabel=null;
        }
      }
    }
    super.removeOption(option,edit);
  }
  
  @Override
  public void resize(float width, float height, float depth) {
  }
  
  @Override
  public void refreshAppearance() {
    // Appearance is refreshed on the children only; this component refreshes nothing of its own.
    if(childGroup!=null) {
      Enumeration en=childGroup.getAllChildren();
      while(en.hasMoreElements()) {
        Component2 item=(Component2)en.nextElement();
        item.refreshAppearance();
      }
    }
  }
  
  @Override
  public void setAppearance(int material, int style, CompoundEdit edit) {
    if(childGroup!=null) {
      Enumeration en=childGroup.getAllChildren();
      while(en.hasMoreElements()) {
        Component2 item=(Component2)en.nextElement();
        item.setAppearance(material,style,edit);
      }
    }
    super.setAppearance(material,style,edit);
  }
  
  @Override
  public String getTypeName() {
    return null;
  }
  
  @Override
  public void reapplyAppearance() {
  }
  
  @Override
  public String getLocalizedName(Locale locale) {
    // The label is built once and cached until the links change. If a resource key is missing, the
    // message is printed and whatever text was built so far is cached.
    if(cachedLabel==null) {
      StringBuffer id=new StringBuffer();
      try {
        ResourceBundle trans=ResourceBundle.getBundle("AT",locale);
        int b=3;
        // The large layout uses suffix RL; otherwise a mirrored frame uses R and an unmirrored one
        // uses L. The leg key uses K for the small layout and D for any other.
        if((flags & SIZE_LARGE)!=0) {
          b=3;
        } else {
          if((flags & FLAG_MIRRORED)!=0) b=1;
          else b=2;
        }
        id.append(trans.getString("TYPE.XKB"+(b==1?"R":(b==2?"L":"RL"))));
        id.append(" ");
        id.append(trans.getString("TYPE.XKB_LEG_"+((flags & SIZE_SMALL)!=0?"K":"D")));
        id.append(' ');
        id.append("TS-K H:");
        id.append((int)(height));
        id.append(' ');
        id.append((int)(width));
        id.append('/');
        id.append(140);
        id.append('/');
        id.append((int)(width));
      } catch(MissingResourceException ex) {
        System.out.println(ex.getMessage());
      }
      cachedLabel=id.toString();
    }
    return cachedLabel;
  }
  
  @Override
  public String getKey() {
    // After the height and padding come three digits: 1 or 2 for bit 1, 1 or 2 for the small mask,
    // and 3, 1 or 2 for large, mirrored or neither. A large frame with bit 1 set gives 123,
    // followed by one |code entry for each link.
    if(cachedId==null) {
      StringBuffer id=new StringBuffer("XKB270_140");
      id.append(formatFourDigits(height));
      padBuffer(id,14);
      id.append(System180.materialCode(appearanceCode));
      id.append((flags & 1)!=0?1:2);
      id.append((flags & SIZE_SMALL)!=0?1:2);
      id.append((flags & SIZE_LARGE)!=0?3:((flags & FLAG_MIRRORED)!=0?1:2));
      if(links==null) {
      } else {
        for(int i=0; i<links.size(); i++) {
          Option option=(Option)links.get(i);
          String code=option.getCode();
          id.append("|"+code);
        }
      }
      cachedId=id.toString();
    }
    return cachedId;
  }
  
  @Override
  protected HashMap saveState() {
    HashMap state=super.saveState();
    state.put(new Integer(0xe0),new Integer(flags));
    return state;
  }
  
  @Override
  protected void restoreState(HashMap state, int variant) {
    // Flags are restored before the superclass runs, so any rebuild the superclass performs sees
    // the saved flags. A missing entry keeps the current flags.
    Integer flags=(Integer)state.get(new Integer(0xe0));
    if(flags!=null) this.flags=flags.intValue();
    super.restoreState(state,this.variant);
  }
  
}
