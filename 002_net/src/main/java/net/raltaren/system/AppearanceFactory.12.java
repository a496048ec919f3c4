package net.raltaren.system;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class AppearanceFactory
    extends JPanel {

  static Marker viewContainer;
  static HudCanvas renderer;
  static CameraMouseBehavior helper;

  /**
   * This registry is static, so it is shared by every panel. Only modules in it feed buildShapes,
   * collectChildren, getComponents and getComponentCount.
   */
  private static ArrayList<FurnitureModule> elements = new ArrayList<FurnitureModule>();

  boolean dirty2;

  static final int FLAG_ALTERNATE = 0x0001;
  static final int FLAG_MODE = 0x0002;

  static int cachedMode;

  static int maxY;

  static final int FACE_BACK = 3;

  static final int SIZE_SMALL = 8;
  static final int DEFAULT_CURSOR = 10;

  static final int SIZE_LARGE = 14;

  static final int FACE_BOTTOM = 3;

  static final int MAX_FACES = 5;

  static final Color3f RED_COLOR = new Color3f(1, 0, 0);

  static TransformGroup transformGroup;

  public class ShortcutAction extends AbstractAction {
    public ShortcutAction(String name, Icon icon, KeyStroke shortcut) {
      super(name, icon);
      if (shortcut != null) {
        // "AcceleratorKey" is the value of Action.ACCELERATOR_KEY. A null shortcut leaves the
        // action without an accelerator.
        putValue("AcceleratorKey", shortcut);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {}
  }

  public class AcceleratorAction extends AbstractAction {
    public AcceleratorAction(String name, Icon icon, KeyStroke shortcut) {
      super(name, icon);
      if (shortcut != null) {
        // "AcceleratorKey" is the value of Action.ACCELERATOR_KEY. A null shortcut leaves the
        // action without an accelerator.
        putValue("AcceleratorKey", shortcut);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {}
  }

  /**
   * Builds the 2D marks for every registered module from its corner points, with y negated on
   * every add call. An empty registry gives an empty list.
   */
  public ArrayList buildShapes() {
    ShapeFactory modelGraphics2D = new ShapeFactory();
    // A negative cachedMode becomes a positive shift that every x is reduced by, and zero or
    // positive values leave x unchanged. For example, cachedMode -40 gives dx 40, so a corner at x
    // 10 is drawn at -30.
    int dx = cachedMode < 0 ? -cachedMode : 0;
    ArrayList shapeList = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      FurnitureModule module = elements.get(i);
      Point3f[] pts = module.getCornerPoints();
      Point3f normal = new Point3f(0, 0, 1);
      // The branches below compare normal's components to exactly 1 or -1 with ==. A module whose
      // rounded normal has no such component adds no shapes.
      module.roundPoint(normal);
      // The corner indices tested below differ by module type and facing, up to 9 for Panel and 11
      // for CubeBox. If getCornerPoints returns fewer points, the marks tied to the missing
      // indices are never drawn.
      for (int j = 0; j < pts.length; j++) {
        Point3f point = pts[j];
        // A failure on one corner is printed and skipped, so the remaining corners and modules are
        // still drawn.
        try {
          // The first matching type wins. A module that is an instance of more than one of these
          // types gets only that branch's shapes.
          if (module instanceof SliderSystem | module instanceof CabinetBox) {
            if (normal.x == 1) {
              modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            } else if (normal.x == -1) {
              modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 5) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            }
            else if (normal.z == 1) {
              if (j == 0 | j == 3) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }

          } else if (module instanceof SliderPanel) {

            if (normal.x == 1) {
              modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            } else if (normal.x == -1) {
              modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              if (j == 0 | j == 1) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 5) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
            }
            else if (normal.z == 1) {
              if (j == 0 | j == 3) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 4) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }

          }

          else if (module instanceof Panel) {

            if (normal.x == 1) {
              if (j == 0 | j == 5) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 0) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 5) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 1 | j == 2) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 6) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == -1) {
              if (j == 3 | j == 4 | j == 8 | j == 9) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 3 | j == 4) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 3 | j == 8) {
                // On this facing the horizontal arrow spans width plus depth, not width alone.
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 1) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == 1) {
              if (j == 2 | j == 7) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 2) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 2 | j == 7) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 0 | j == 3) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == -1) {
              if (j == 1 | j == 6) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 1) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 5) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 0 | j == 4) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4 | j == 9) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            }
          }

          else if (module instanceof CubeBox) {

            if (normal.z == 1) {
              if (j == 3 | j == 4 | j == 9 | j == 10) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 3 | j == 4) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 3 | j == 9) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 1) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            } else if (normal.z == -1) {
              if (j == 2 | j == 8) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 2) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 1 | j == 7) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 5 | j == 0) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 5 | j == 11) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == 1) {
              if (j == 0 | j == 6) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 0) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 0 | j == 6) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y, module.width);
              }
              if (j == 2 | j == 3) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 2 | j == 8) {
                modelGraphics2D.addDoubleLine(shapeList, point.x - dx, -point.y, module.depth);
              }
            } else if (normal.x == -1) {
              if (j == 4 | j == 5 | j == 10 | j == 11) {
                modelGraphics2D.addCircle(shapeList, point.x - dx, -point.y);
              }
              if (j == 4 | j == 5) {
                modelGraphics2D.addUpArrow(shapeList, point.x - dx, -point.y, module.height);
              }
              if (j == 4 | j == 10) {
                modelGraphics2D.addArrow(shapeList, point.x - dx, -point.y,
                                         module.width + module.depth);
              }
              if (j == 2) {
                modelGraphics2D.addForkArrows(shapeList, point.x - dx, -point.y, module.height);
              }
            }
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
    return shapeList;
  }

  /**
   * The module is always attached to transformGroup. It joins the registry only when addComponents
   * is true and it is not already registered, so a duplicate is reported and kept once.
   */
  public static void addComponent(FurnitureModule module, boolean addComponents) {
    transformGroup.addChild(module);
    if (elements.contains(module)) {
      System.out.println("!!! components.contains(" + module + ")");
      return;
    }

    if (addComponents) {
      elements.add(module);
    }

  }

  /**
   * Detaches the module from both the registry and the scene group.
   */
  public static void removeComponent(FurnitureModule module) {
    elements.remove(module);
    transformGroup.removeChild(module);
  }

  /**
   * Touches only the registry. Any node already attached to transformGroup stays in the scene.
   */
  public static void removeItem(ModelPart part) {
    elements.remove(part);
  }


  /**
   * Flattens each module's child list in registry order. Modules returning null are skipped rather
   * than failing.
   */
  public static ArrayList collectChildren() {
    ArrayList childList = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      FurnitureModule module = elements.get(i);
      ArrayList list = module.getChildList();
      if (list != null) {
        childList.addAll(list);
      }
    }
    return childList;
  }

  public static void setStyle(int style) {
  }
  
  /**
   * Returns a new list, so adding to or removing from it leaves the registry unchanged. The
   * instanceof test also drops null entries.
   */
  public static ArrayList<FurnitureModule> getComponents(){
    ArrayList<FurnitureModule> list = new ArrayList<FurnitureModule>();
    for(int i = 0 ; i < elements.size() ; i++){
      Object obj = elements.get(i);
      if(obj instanceof FurnitureModule){
        list.add((FurnitureModule)obj);
      }
    }
    return list;
  }
  
  public static int getComponentCount(){
    return elements.size();
  }
}
