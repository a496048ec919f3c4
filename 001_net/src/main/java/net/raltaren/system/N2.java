/*
 * Models a fixed 20 x 20 x 2 block drawn through a small scene graph. An outer TransformGroup
 * holds an inner one, which holds layerCount Switch nodes of columnCount Shape3Ds each, all
 * registered with a VistanceLOD that selects a column per switch. The lodIndex constructor builds
 * this graph, loads per-shape geometry by layer and column, then gives every shape one shared
 * appearance. Any option code is stored, and PB0301 or KTL001 switches the appearance to 2577. Key
 * and label follow the same cached pattern as the other components.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VistanceLOD;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.Point3d;

public class N2 extends Component2 implements Externalizable {
  
  private static final long serialVersionUID = 0L;
  
  /**
   * shapes holds layerCount * columnCount = 8 entries, indexed layer * columnCount + column.
   */
  protected int layerCount = 4;
  
  /**
   * Static, so a change affects every N2 and N3. thresholds gets columnCount - 1 entries.
   */
  protected static int columnCount = 2;
  
  protected int lodIndex;
  
  protected VistanceLOD lod;
  
  public N2() {
    super();
  }
  
  public N2(int lodIndex, int appearanceCode) {
    super();
    this.lodIndex = lodIndex;
    this.width = 20.0f;
    this.height = 20.0f;
    this.depth = 2.0f;
    this.appearanceCode = appearanceCode;
    // N2 initialization step 1 :  (re)construct this object's scene graph
    buildGraph(layerCount); 
    // N2 initialization step 2 :  load the geometry of each shape
    reapplyAppearance();
    // N2 initialization step 3 :  apply the appearance to each shape
    refreshAppearance(); 
  }

  protected void buildGraph(int layerCount) {
    setCapability(17);
    setCapability(1);
    transform = new Transform3D();
    outerGroup = new TransformGroup();
    outerGroup.setCapability(17);
    outerGroup.setCapability(18);
    innerGroup = new TransformGroup();
    innerGroup.setCapability(14);
    innerGroup.setCapability(12);
    innerGroup.setCapability(13);
    innerGroup.setCapability(17);
    innerGroup.setCapability(18);
    outerGroup.addChild(innerGroup); 
    this.addChild(outerGroup);
    // The array is sized from the parameter, while refreshAppearance and reapplyAppearance loop
    // over the field, so callers must pass the field value.
    shapes = new Shape3D[layerCount * columnCount];
    
    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 1000.0);
    
    float thresholds[] = new float[columnCount - 1];
    for(int i = 0; i < columnCount - 1; i++) {
      // With columnCount 2, thresholds is {2400}.
      thresholds[i] = 2400 * (i + 1);
    }

    lod = new VistanceLOD(thresholds, lodIndex);
    lod.setSchedulingBounds(bounds);
       
    for(int i = 0; i < layerCount; i++) {
      // Each switch starts with no child shown, and registering it with lod lets the LOD choose
      // among its columns.
      Switch sw = new Switch(Switch.CHILD_NONE);
      sw.setCapability(17);
      sw.setCapability(18);
      for(int j = 0; j < columnCount; j++) {
        // Layer 2, column 1 maps to index 5.
        int index = i * columnCount + j;
        shapes[index] = new Shape3D();
        shapes[index].setCapability(14);
        shapes[index].setCapability(15);
        shapes[index].setCapability(12);
        shapes[index].setCapability(13);
        sw.addChild(shapes[index]);
      }
      lod.addSwitch(sw); 
      innerGroup.addChild(sw);
    }
    innerGroup.addChild(lod);
  }

  public void resize(float d, float w, float h) { 
    // N2 keeps its fixed size
  }
  
  /**
   * No scene graph is built here, so shapes stays unset until buildGraph runs. The appearance
   * methods cannot be used before that.
   */
  public N2(int appearanceCode) {
    super();
    this.appearanceCode = appearanceCode;
    this.width = 20.0f;
    this.height = 20.0f;
    this.depth = 2.0f;
  }

  public void addOption (Option option, CompoundEdit parentEdit) {
    // Unlike K_ and M_, every option code is accepted. Duplicates are still ignored.
    if (links == null) {
      links = new ArrayList();
    }
    if (!links.contains(option)) {
      links.add(option);
      refreshAppearance();
      cachedId = null;
      cachedLabel = null;
      super.addOption(option, parentEdit);
    }
  }

  public void removeOption(Option option, CompoundEdit parentEdit) {
    String optionCode = option.getCode();
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        Option checkOption = (Option) links.get(i);
        if (checkOption.equals(option)) {
          links.remove(checkOption);
          refreshAppearance();
          cachedId = null;
          cachedLabel = null;
        }
      }
      // Runs whenever links exists, even without a match.
      super.removeOption(option, parentEdit);
    }
  }

  public void refreshAppearance() {
    int appearanceCode = this.appearanceCode;
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        String optionCode = ((Option) links.get(i)).getCode();
        // Either code yields 2577, so the order of links does not matter.
        if (optionCode.equals("PB0301")) {
          appearanceCode = 2577;
        }
        else if (optionCode.equals("KTL001")) {
          appearanceCode = 2577;
        }
      }
    }
    // One Appearance object is shared by all eight shapes.
    Appearance a = Appearances.getAppearance(getTypeName(), appearanceCode);
    for(int i = 0; i < layerCount; i++) {
      for(int j = 0; j < columnCount; j++) {
        int index = i * columnCount + j;
        shapes[index].setAppearance(a);
      }
    }
  }
  
  public void setAppearance(int appearanceCode, int filterCode, CompoundEdit parentEdit) { 
    // With filter bit 1 set, only odd codes pass, and no bit 4 is required. For example, 3329
    // passes and 2576 returns.
    if ((filterCode & 1) == 1) {
      if ((appearanceCode & 1) == 0) {
        return;
      }
    }
    super.setAppearance(appearanceCode, filterCode, parentEdit);
  }

  public void reapplyAppearance() {
    for(int i = 0; i < layerCount; i++) {
      for(int j = 0; j < columnCount; j++) {
        int index = i * columnCount + j;
        // The key depends only on layer and column, for example "N2.2.1", so N3 loads the same
        // geometry.
        Geometry geometry = Appearances.getGeometry("N2." + i + "." + j, -1, this); 
        shapes[index].setGeometry(geometry); 
      }
    }
  }

  public String getLocalizedName(Locale locale) {
    if (cachedLabel == null) {
      ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
      StringBuffer rendering = new StringBuffer();
      try {
        rendering.append(bundle.getString("TYPE.N2"));
        rendering.append('-');
        rendering.append("NO");
        rendering.append('-');
        rendering.append((int) (width));
        rendering.append('-');
        // Only material 3329 gets a localized name via "MATERIAL." plus its id. Other materials
        // print the raw id.
        if (appearanceCode == 3329) {
          rendering.append(bundle.getString("MATERIAL." + System180.getMaterialId(appearanceCode)));
        }
        else {
          rendering.append(System180.getMaterialId(appearanceCode));
        }
        if (links != null) {
          for (int i = 0; i < links.size(); i++) {
            Option link = (Option) links.get(i);
            String code = link.getCode();
            rendering.append(" " + bundle.getString("OPTION." + code));
          } 
        }
      }
      catch (MissingResourceException e) {
      }
      cachedLabel = rendering.toString();
    }
    return cachedLabel;
  }

  public String getKey() {
    if (cachedId == null) {
      StringBuffer buffer = new StringBuffer("N2");
      // Width is passed as is, not reduced by one as in K_.
      buffer.append(formatFourDigits(width));
      padBuffer(buffer, 14);
      buffer.append(System180.getMaterialId(appearanceCode));
      if (suffix != null) {
        buffer.append(suffix);
      }
      if (links != null) {
        for (int i = 0; i < links.size(); i++) {
          Option link = (Option) links.get(i);
          String a = link.getCode();
          buffer.append("|" + a);
        } 
      }
      cachedId = buffer.toString();
    }
    return cachedId;
  }


  protected void restoreState(HashMap state, int portCount) {
    // The incoming portCount is ignored, and layerCount (4) is passed on instead.
    super.restoreState(state, layerCount);
  }

}
