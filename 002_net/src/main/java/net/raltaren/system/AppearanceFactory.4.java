package net.raltaren.system;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.undo.CompoundEdit;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Panel whose static fields hold the default sizes and mode switches shared by every attachment
 * made through attachToFace.
 */
public class AppearanceFactory extends JPanel {

  static Marker viewContainer;

  boolean dirty2 = false;

  static int clipOffset;

  static final int MODE_PLAIN = 1;
  static final int FACE_BACK = 3;
  static final int FACE_BOTH = 6;
  static final int MAX_SIDES = 9;

  public static final AxisAngle4f ROTATE_QUARTER = new AxisAngle4f(0.0f,1.0f,0.0f,(float)Math.PI/2); // +90f
  public static final AxisAngle4f ROTATE_HALF = new AxisAngle4f(0.0f,1.0f,0.0f,(float)Math.PI);
  /**
   * Same turn as +Y by -90 degrees.
   */
  public static final AxisAngle4f ROTATE_MINUS_90_Y = new AxisAngle4f(0.0f,-1.0f,0.0f,(float)Math.PI/2); // -90f around Y axis
  private static int partCode = 0x102;
  /**
   * Default sizes, used when neither a template nor a neighbour gives one.
   */
  private static float esWidth = 720;
  private static float esHeight = 720;
  private static float esDepth = 690;
  private static float elWidth = 290;
  private static float elHeight = 720;
  private static float eeWidth = 413.1f;
  private static float eeHeight = 720;
  private static float defaultSize = 1080.0f;
  private static float eaHeight = 720;
  private static float ecWidth = 409f;
  private static float ecHeight = 720;
  private static String typeCodes = "TY0000:TY0000";
  static E hoveredEntity = null;
  /**
   * These switches pick type 1 for new ES, EL and EE parts chosen by mode.
   */
  static boolean esFlipped = false;
  static boolean elFlipped = true;
  static boolean editEdgeMode = false;

  // Action with a name, an icon and an optional keyboard shortcut.
  public class ShortcutAction extends AbstractAction {
    public ShortcutAction(String name, Icon icon, KeyStroke shortcut) {
      super(name, icon);
      if (shortcut != null) {
        // "AcceleratorKey" is the Swing Action.ACCELERATOR_KEY key, so menus show and bind the
        // shortcut.
        putValue("AcceleratorKey", shortcut);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {}
  }

  // Attaches a new part to the given face (1, 2, 4, 8, 16 or 32) of an existing part,
  // joining it with the neighbouring parts found around that face.
  public static void attachToFace( E frame, int face, E tmplParam, int
      useSandbox) {

    // A null frame does nothing.
    if (frame == null) {
      return;
    }

    float dimWidthL =(tmplParam!=null)? tmplParam.width : frame.width;
    float dimHeightL =(tmplParam!=null)? tmplParam.height : frame.height;
    float dimDepthL =(tmplParam!=null)? tmplParam.depth : frame.depth;

    AxisAngle4f rotation = frame.rotation;
    int uMode = System180.getUserMode();
    if(hoveredEntity!=null){
      clearHover();
    }

    Class typeResEntry = frame.getClass();
    int partType = frame.type;
    // Collects the edits of this attachment when useSandbox is nonzero and stays null otherwise;
    // it is ended and posted only at the end of the method.
    CompoundEdit shadedObject = (useSandbox!=0)? new CompoundEdit() : null;

    if(face==2){

      // An occupied face, marked by its bit in cState, takes no new part.
      if((frame.cState&2)!=0)return;

      Knot2[] arrK;
      int enabled;
      if(frame instanceof ES){
        arrK = new Knot2[ES.vertexCount];
        // Each bit of enabled names a side the new part still builds itself, and each neighbour
        // found below clears its bit: for ES with both side neighbours and the diagonal one, 14 &
        // ~4 & ~8 & ~2 = 0.
        enabled = 14;
      }
      else if(frame instanceof EL){
        arrK = new Knot2[EL.pointCount];
        enabled = 254;
      }
      else {
        if(!(frame instanceof EE))return;
        arrK = new Knot2[EE.pointCount];
        enabled = 254;
      }
      float dimHeightV = (tmplParam!=null)?
          tmplParam.height
          : (frame instanceof ES)? esHeight
          : (frame instanceof EA)? eaHeight
          : (frame instanceof EC)? ecHeight
          : (frame instanceof EL)? elHeight
          : (frame instanceof EE)? eeHeight
          : dimHeightL;

      E obj1 = null;

      E contig3 = null;
      E obj3 = findMatchingEntity(frame,4,8);
      if(obj3!=null)contig3 = findMatchingEntity(obj3,2,1);

      E contig6 = null;
      E obj6 = findMatchingEntity(frame,8,4);
      if(obj6!=null)contig6 = findMatchingEntity(obj6,2,1);

      // Side neighbours on both sides must have the same height, otherwise nothing is attached; a
      // neighbour's height replaces the default height.
      if(contig3!=null && contig6!=null && contig3.height!=contig6.height)return;

      if(contig3!=null){
        dimHeightV = contig3.height;
        enabled &= ~4;

        // Knots shared with the side neighbour go into the slots the frame's kind expects: its
        // knot 26 fills slot 22 and knot 42 fills slot 38.
        arrK[E.slotFor(22,typeResEntry,partType)] = contig3.getKnot(26);
        arrK[E.slotFor(38,typeResEntry,partType)] = contig3.getKnot(42);

        E obj = findMatchingEntity(contig3, 2, 1);
        if (obj != null) {
          obj1 = findMatchingEntity(obj, 8, 4);
          if (obj1 != null) {
            // The diagonal neighbour must match the frame in width and class, otherwise nothing is
            // attached.
            if (obj1.width!= frame.width) return;
            if (obj1.getClass() != frame.getClass()) return;

            enabled &= ~2;

            arrK[E.slotFor(26,typeResEntry,partType)] = obj1.getKnot(25);
            arrK[E.slotFor(42,typeResEntry,partType)] = obj1.getKnot(41);

            if (obj1 instanceof EL) {
              arrK[7] = obj1.knots[3];
            }
            if (obj1 instanceof EL) {
              arrK[7] = obj1.knots[1];
              arrK[10] = obj1.knots[4];
            }
          }
        }
      }

      if(contig6!=null){
        dimHeightV = contig6.height;
        enabled &= ~8;

        arrK[E.slotFor(26,typeResEntry,partType)] = contig6.getKnot(22);
        arrK[E.slotFor(42,typeResEntry,partType)] = contig6.getKnot(38);

        if (obj1 == null) {
          E obj = findMatchingEntity(contig6, 2, 1);
          if (obj != null) {
            obj1 = findMatchingEntity(obj, 4, 8);
            if (obj1 != null) {
              if (obj1.width!= frame.width) return;
              if (obj1.getClass() != frame.getClass()) return;

              enabled &= ~2;

              arrK[E.slotFor(22,typeResEntry,partType)] = obj1.getKnot(21);
              arrK[E.slotFor(38,typeResEntry,partType)] = obj1.getKnot(37);

              if (obj1 instanceof EL) {
                arrK[7] = obj1.knots[3];
              }
              if (obj1 instanceof EL) {
                arrK[7] = obj1.knots[1];
                arrK[10] = obj1.knots[4];
              }
            }
          }
        }
      }
      Vector3f pos = frame.transformCorner(face, new Point3f(0, 0, 0));

      // Knots 4 to 7 of the frame fill slots 0 to 3 of the new part; face 1 does the reverse.
      if(frame instanceof ES) {
        arrK[0] = frame.knots[4];
        arrK[1] = frame.knots[5];
        arrK[2] = frame.knots[6];
        arrK[3] = frame.knots[7];
        // The argument order tells the create call where each part lies: frame comes first here
        // and second on face 1. The flags differ from the frame's in bit value 1.
        ES.createSlider(frame, obj1, contig3, contig6, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, (esFlipped) ? 1 : 0, ((useSandbox!=0)? true : false), arrK, frame.flags^1,shadedObject);
      }
      else if(frame instanceof EL) {
        arrK[0] = frame.knots[5];
        arrK[1] = frame.knots[6];
        arrK[2] = frame.knots[7];
        arrK[3] = frame.knots[8];
        arrK[4] = frame.knots[9];
        EL.createPanel(frame, obj1, contig3, contig6, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, frame.type, ((useSandbox!=0)? true : false), arrK,frame.flags^1,shadedObject);
      }
      else if(frame instanceof EE){
        arrK[0] = frame.knots[6];
        arrK[1] = frame.knots[7];
        arrK[2] = frame.knots[8];
        arrK[3] = frame.knots[9];
        arrK[4] = frame.knots[10];
        arrK[5] = frame.knots[11];
        EE.createCube(frame, obj1, contig3, contig6, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, frame.type, ((useSandbox!=0)? true : false), arrK,frame.flags^1,shadedObject);
      }

    }
    else if(face==1){

      // Characters 2 to 5 of the frame command are read as the floor level, e.g. "xx0120" gives
      // 120; a shorter or non-numeric command throws here, even before the expert-mode check.
      float dimFrontZ = (float) Integer.parseInt(getFrameCommand().substring(2, 6));
      if(!System180.isExpertMode())return;

      if((frame.cState&1)!=0)return;

      Knot2[] arrK;
      int enabled;
      if(frame instanceof ES){
        arrK = new Knot2[ES.vertexCount];
        // Same scheme as face 2, but the diagonal neighbour clears bit 1 instead of bit 2: 13 = 8
        // + 4 + 1.
        enabled = 13;
      }
      else if(frame instanceof EL){
        arrK = new Knot2[EL.pointCount];
        enabled = 253;
      }
      else {
        if(!(frame instanceof EE))return;
        arrK = new Knot2[EE.pointCount];
        enabled = 253;
      }

      float dimHeightV = (tmplParam!=null)?
          tmplParam.height
          : (frame instanceof ES)? esHeight
          : (frame instanceof EA)? eaHeight
          : (frame instanceof EC)? ecHeight
          : (frame instanceof EL)? elHeight
          : (frame instanceof EE)? eeHeight
          : dimHeightL;

      // The corner is offset by the new part's height, so the floor check below tests the new
      // part. dimHeightV is still the template or default height here, as neighbour heights are
      // read later.
      Vector3f pos = frame.transformCorner(face, new Point3f(0, -dimHeightV, 0));
      // the new part has to stay above the floor level
      if(!(pos.y>dimFrontZ))return;

      E obj1 = null;

      E contig5 = null;
      E obj5 = findMatchingEntity(frame,4,8);
      if(obj5!=null)contig5 = findMatchingEntity(obj5,1,2);

      E contig8 = null;
      E obj8 = findMatchingEntity(frame,8,4);
      if(obj8!=null)contig8 = findMatchingEntity(obj8,1,2);

      if(contig5!=null && contig8!=null && contig5.height!=contig8.height)return;

      if(contig5!=null){
        dimHeightV = contig5.height;
        enabled &= ~4;

        arrK[E.slotFor(21,typeResEntry,partType)] = contig5.getKnot(25);
        arrK[E.slotFor(37,typeResEntry,partType)] = contig5.getKnot(41);

        // Only a side neighbour above floor level is followed on to a diagonal neighbour.
        if(contig5.translation.y>dimFrontZ) {
          E obj = findMatchingEntity(contig5, 1, 2);
          if (obj != null) {
            obj1 = findMatchingEntity(obj, 8, 4);
            if (obj1 != null) {
              if (obj1.width!= frame.width) return;
              if (obj1.getClass() != frame.getClass()) return;

              enabled &= ~1;

              arrK[E.slotFor(25,typeResEntry,partType)] = obj1.getKnot(26);
              arrK[E.slotFor(41,typeResEntry,partType)] = obj1.getKnot(42);
              if (obj1 instanceof EL) {
                arrK[3] = obj1.knots[7];
              }
              if (obj1 instanceof EL) {
                arrK[1] = obj1.knots[7];
                arrK[4] = obj1.knots[10];
              }
            }
          }
        }
      }

      if(contig8!=null){
        dimHeightV = contig8.height;
        enabled &= ~8;

        arrK[E.slotFor(25,typeResEntry,partType)] = contig8.getKnot(21);
        arrK[E.slotFor(41,typeResEntry,partType)] = contig8.getKnot(37);

        if(contig8.translation.y>dimFrontZ) {
          E obj = findMatchingEntity(contig8, 1, 2);
          if (obj != null) {
            obj1 = findMatchingEntity(obj, 4, 8);
            if (obj1 != null) {
              if (obj1.width!= frame.width) return;
              if (obj1.getClass() != frame.getClass()) return;

              enabled &= ~1;

              arrK[E.slotFor(21,typeResEntry,partType)] = obj1.getKnot(22);
              arrK[E.slotFor(37,typeResEntry,partType)] = obj1.getKnot(38);

              if (obj1 instanceof EL) {
                arrK[3] = obj1.knots[7];
              }
              if (obj1 instanceof EL) {
                arrK[1] = obj1.knots[7];
                arrK[4] = obj1.knots[10];
              }
            }
          }
        }
      }
      if(frame instanceof ES) {
        isModeCommand(null);
        arrK[4] = frame.knots[0];
        arrK[5] = frame.knots[1];
        arrK[6] = frame.knots[2];
        arrK[7] = frame.knots[3];
        ES.createSlider(obj1, frame, contig5, contig8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, (esFlipped) ? 1 : 0, ((useSandbox!=0)? true : false), arrK, frame.flags^1,shadedObject);
      }
      else if(frame instanceof EL) {
        isModeCommand(null);
        arrK[5] = frame.knots[0];
        arrK[6] = frame.knots[1];
        arrK[7] = frame.knots[2];
        arrK[8] = frame.knots[3];
        arrK[9] = frame.knots[4];
        EL.createPanel(obj1, frame, contig5, contig8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, frame.type, ((useSandbox!=0)? true : false), arrK, frame.flags^1,shadedObject);
      }
      else if(frame instanceof EE) {
        isModeCommand(null);
        arrK[6] = frame.knots[0];
        arrK[7] = frame.knots[1];
        arrK[8] = frame.knots[2];
        arrK[9] = frame.knots[3];
        arrK[10] = frame.knots[4];
        arrK[11] = frame.knots[5];
        EE.createCube(obj1, frame, contig5, contig8, enabled, dimWidthL, dimHeightV, dimDepthL, rotation, pos, partCode, frame.type, ((useSandbox!=0)? true : false), arrK, frame.flags^1,shadedObject);
      }
    }
    else if(face==4) {

      if((frame.cState&4)!=0) return;

      String modX;
      if (tmplParam!=null) {
        modX = tmplParam.getClassName();
      } else {
        // Without a template the mode name is cut to its first two letters, e.g. "ELxy" becomes
        // "EL".
        modX = getMode2();
        if (modX.length() > 2) {
          modX = modX.substring(0, 2);
        }
      }
      // An EC part can only be attached to an EC or EA frame.
      if (modX.equals("EC") && !(frame instanceof EC | frame instanceof EA)) return;

      // E.class marks that nothing has fixed the new part's kind yet; a neighbour or the mode
      // replaces it below.
      typeResEntry = (tmplParam!=null)? tmplParam.getClass() : E.class;
      partType = (tmplParam!=null)? tmplParam.type : 0;

      Knot2[] arrK = new Knot2[8];
      // 7 = 4 + 2 + 1: the side away from the frame plus both diagonal neighbours.
      int enabled = 7;

      arrK[1] = frame.getKnot(21);
      arrK[2] = frame.getKnot(37);
      arrK[5] = frame.getKnot(22);
      arrK[6] = frame.getKnot(38);

      float dimFrontZ = (float) Integer.parseInt(getFrameCommand().substring(2, 6));

      float dimDepthV = (tmplParam!=null)?
          tmplParam.width
          : modX.equals("ES")? esWidth
          : modX.equals("EC")? ecWidth
          : modX.equals("EL")? elWidth
          : modX.equals("EE")? eeWidth : defaultSize;

      E obj1 = null;
      E obj2 = null;
      E contig2 = null;

      E obj5 = findMatchingEntity(frame, 1, 2);
      if (obj5 != null) {
        obj1 = findMatchingEntity(obj5, 4, 8);
        if (obj1 != null) {
          String cls = obj1.getClass().toString();
          // The neighbour's simple class name must equal the two-letter mode: toString() gives
          // "class net.raltaren.system.EL", cut after the last dot to "EL". A neighbour of
          // another kind cancels the attachment.
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;

          enabled &= ~1;

          if (obj1 instanceof EL) {
            // The array is replaced by the neighbour's layout, which must be long enough for the
            // indexes written after it, up to 10 for EE.
            arrK = ((EL) obj1).remapKnots(arrK);
            arrK[3] = obj1.knots[8];
          }
          else if (obj1 instanceof EE) {
            arrK = ((EE) obj1).remapKnots(arrK);
            arrK[1] = obj1.knots[7];
            arrK[4] = obj1.knots[10];
          }

          dimDepthV = obj1.width;

          // From here slotFor uses the neighbour's class and type, so the new part takes the kind
          // of the part beside it.
          typeResEntry = obj1.getClass();
          partType = obj1.type;

          arrK[E.slotFor(21, typeResEntry, partType)] = obj1.getKnot(22);
          arrK[E.slotFor(37, typeResEntry, partType)] = obj1.getKnot(38);

          E obj6 = findMatchingEntity(obj1, 4, 8);
          if (obj6 != null) {
            contig2 = findMatchingEntity(obj6, 2, 1);
            if (contig2 != null) {
              if (contig2.height != dimHeightL) return;
              enabled &= ~4;
              arrK[E.slotFor(22, typeResEntry, partType)] = contig2.getKnot(26);
              arrK[E.slotFor(38, typeResEntry, partType)] = contig2.getKnot(42);
            }
          }
        }
        else if((frame.translation.y != dimFrontZ) && (!System180.isExpertMode()) && !modX.equals("EA")){
          return;
        }
      }

      E obj8 = findMatchingEntity(frame, 2, 1);
      if (obj8 != null) {
        obj2 = findMatchingEntity(obj8, 4, 8);
        if (obj2 != null) {
          String cls = obj2.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;
          // Both diagonal neighbours must agree in width and class.
          if (obj1 != null && (obj1.width != obj2.width || !obj1.getClass().equals(obj2.getClass()))) return;

          enabled &= ~2;

          if (obj2 instanceof EL) {
            // Remaps only once: if obj1 was EL the array already has EL's layout.
            if (typeResEntry != EL.class) {
              arrK = ((EL) obj2).remapKnots(arrK);
            }
            arrK[8] = obj2.knots[3];
          }
          else if (obj2 instanceof EE) {
            if (typeResEntry != EE.class) {
              arrK = ((EE) obj2).remapKnots(arrK);
            }
            arrK[7] = obj2.knots[1];
            arrK[10] = obj2.knots[4];
          }

          typeResEntry = obj2.getClass();
          partType = obj2.type;
          dimDepthV = obj2.width;

          arrK[E.slotFor(22, typeResEntry, partType)] = obj2.getKnot(21);
          arrK[E.slotFor(38, typeResEntry, partType)] = obj2.getKnot(37);

          E obj9 = findMatchingEntity(obj2, 4, 8);
          // Looked up only when obj1's side found none, so obj1's side takes precedence.
          if (obj9 != null && contig2 == null) {
            contig2 = findMatchingEntity(obj9, 1, 2);
            if (contig2 != null) {
              if (contig2.height != dimHeightL) return;
              enabled &= ~4;
              arrK[E.slotFor(21, typeResEntry, partType)] = contig2.getKnot(25);
              arrK[E.slotFor(37, typeResEntry, partType)] = contig2.getKnot(41);
            }
          }
        }
      }

      // no neighbour decided the kind of part, so take it from the current mode
      if (typeResEntry == E.class) {

        // A set flip switch gives type 1; any other mode gives type 0.
        partType = modX.equals("ES") ?
            (esFlipped) ? 1 : 0
            : modX.equals("EL")? ((elFlipped)? 1 : 0)
            : modX.equals("EE")? ((editEdgeMode) ? 1 : 0) : 0;

        try {
          // A mode with no class of that name in this package ends the attachment without creating
          // anything.
          typeResEntry = Class.forName("net.raltaren.system." + modX);
        }
        catch (ClassNotFoundException e) {
          return;
        }
      }

      isModeCommand(null);
      if (typeResEntry == ES.class) {
        Vector3f pos = frame.transformCorner(face, new Point3f(0.0f,0.0f,-dimDepthV));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            rotation : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : rotation;
        // A flipped ES on an EA frame uses type 1 and takes esDepth as its depth.
        boolean ES90 = (esFlipped) && (frame instanceof EA);
        ES.createSlider(obj1, obj2, contig2, frame, enabled, dimDepthV, dimHeightL, (ES90) ? esDepth : dimDepthL, rotation, pos, partCode, (ES90) ? 1 : 0, ((useSandbox!=0)? true : false), arrK,frame.flags^2, shadedObject);
      }
      else if (typeResEntry == EC.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,-dimDepthV));
        EC.create(obj1, obj2, contig2, frame, 0x10 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, ((useSandbox!=0)? true : false), arrK,frame.flags^2, shadedObject);
      }
      else if(typeResEntry == EL.class){
        // Nothing is created when EL rejects this depth for the user mode read at the start.
        if(EL.isValidSize(dimDepthL,uMode)) {
          Vector3f pos;
          // Type 0 is shifted back by the new depth along x and z, type 1 by the frame depth along
          // x; the turn also depends on the frame's type.
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(-dimDepthV, 0,-dimDepthV));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_QUARTER) :
                multiplyRotations(frame.rotation, ROTATE_HALF);
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthL, 0,0));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_HALF) :
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y);
          }
          EL.createPanel(obj1, obj2, contig2, frame, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, partType, ((useSandbox!=0)? true : false), arrK,frame.flags^2, shadedObject);
        }
      }
      else if(typeResEntry == EE.class){
        if(EE.isValidDepth(dimDepthL,uMode)) {
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(-dimDepthV, 0,-dimDepthV));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_QUARTER) :
                multiplyRotations(frame.rotation, ROTATE_HALF);
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthL, 0,0));
            rotation = (frame.type == 0)? multiplyRotations(frame.rotation, ROTATE_HALF) :
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y);
          }
          // For type 0 the frame flags are passed unchanged, unlike the other kinds on this face.
          EE.createCube(obj1, obj2, contig2, frame, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, partType, ((useSandbox!=0)? true : false), arrK,(partType == 0)? frame.flags : frame.flags^2, shadedObject);
        }
      }
      else if (typeResEntry == EA.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            rotation : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : rotation;

        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            // Walks the chain through face 1 and adds each height, moving the corner by the same
            // amount, e.g. 360 plus one part of 360 gives 720. 300 plus 300 gives 600 and nothing
            // is created.
            for(E tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          // Created only when the summed height is exactly 720 and the corner lies exactly at
          // floor level; both are float equality checks.
          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            EA.create(obj1, obj2, contig2, frame, enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, ((useSandbox!=0)? true : false), arrK,frame.flags^2, shadedObject);
          }
        }
      }
    }
    else if (face==8) {

      if((frame.cState&8)!=0)return;

      String modX;
      if (tmplParam!=null) {
        modX = tmplParam.getClassName();
      } else {
        modX = getMode2();
        if (modX.length() > 2) {
          modX = modX.substring(0, 2);
        }
      }
      if (modX.equals("EC") && !(frame instanceof EC | frame instanceof EA)) return;

      typeResEntry = (tmplParam!=null)? tmplParam.getClass() : E.class;
      partType = (tmplParam!=null)? tmplParam.type : 0;

      Knot2[] arrK = new Knot2[8];
      // 11 = 8 + 2 + 1: the side away from the frame plus both diagonal neighbours.
      int enabled = 11;
      arrK[0] = frame.getKnot(25);
      arrK[3] = frame.getKnot(41);
      arrK[4] = frame.getKnot(26);
      arrK[7] = frame.getKnot(42);

      float dimFrontZ = (float) Integer.parseInt(getFrameCommand().substring(2, 6));

      float dimDepthV = (tmplParam!=null)?
          tmplParam.width
          : modX.equals("ES")? esWidth
          : modX.equals("EC")? ecWidth
          : modX.equals("EL")? elWidth
          : modX.equals("EE")? eeWidth : defaultSize;

      E obj1 = null;
      E obj2 = null;
      E contig4 = null;

      E obj5 = findMatchingEntity(frame, 1, 2);
      if (obj5 != null) {
        obj1 = findMatchingEntity(obj5, 8, 4);
        if (obj1 != null) {
          String cls = obj1.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;

          enabled &= ~1;

          if (obj1 instanceof EL) {
            if (typeResEntry != EL.class) {
              arrK = ((EL) obj1).remapKnots(arrK);
            }
            arrK[3] = obj1.knots[8];
          } else if (obj1 instanceof EE) {
            if (typeResEntry != EE.class) {
              arrK = ((EE) obj1).remapKnots(arrK);
            }
            arrK[1] = obj1.knots[7];
            arrK[4] = obj1.knots[10];
          }

          typeResEntry = obj1.getClass();
          partType = obj1.type;
          dimDepthV = obj1.width;

          arrK[E.slotFor(25, typeResEntry, partType)] = obj1.getKnot(26);
          arrK[E.slotFor(41, typeResEntry, partType)] = obj1.getKnot(42);

          E obj9 = findMatchingEntity(obj1, 8, 4);
          if (obj9 != null) {
            contig4 = findMatchingEntity(obj9, 2, 1);
            if (contig4 != null) {
              if (contig4.height != dimHeightL) return;
              enabled &= ~8;
              arrK[E.slotFor(26, typeResEntry, partType)] = contig4.getKnot(22);
              arrK[E.slotFor(42, typeResEntry, partType)] = contig4.getKnot(38);
            }
          }
        }else if((frame.translation.y != dimFrontZ) && (!System180.isExpertMode()) && !modX.equals("EA")){
          return;
        }
      }

      E obj6 = findMatchingEntity(frame, 2, 1);
      if (obj6 != null) {
        obj2 = findMatchingEntity(obj6, 8, 4);
        if (obj2 != null) {
          String cls = obj2.getClass().toString();
          if (!cls.substring(cls.lastIndexOf('.') + 1).equals(modX)) return;
          if (obj1 != null && (obj1.width != obj2.width || !obj1.getClass().equals(obj2.getClass()))) return;

          enabled &= ~2;

          if (obj2 instanceof EL) {
            if (typeResEntry != EL.class) {
              arrK = ((EL) obj2).remapKnots(arrK);
            }
            arrK[8] = obj2.knots[3];
          } else if (obj2 instanceof EE) {
            if (typeResEntry != EE.class) {
              arrK = ((EE) obj2).remapKnots(arrK);
            }
            arrK[7] = obj2.knots[1];
            arrK[10] = obj2.knots[4];
          }

          typeResEntry = obj2.getClass();
          partType = obj2.type;
          dimDepthV = obj2.width;

          arrK[E.slotFor(26, typeResEntry, partType)] = obj2.getKnot(25);
          arrK[E.slotFor(42, typeResEntry, partType)] = obj2.getKnot(41);

          E obj8 = findMatchingEntity(obj2, 8, 4);
          if (obj8 != null && contig4 == null) {
            contig4 = findMatchingEntity(obj8, 1, 2);
            if (contig4 != null) {
              if (contig4.height != dimHeightL) return;
              enabled &= ~8;
              arrK[E.slotFor(25, typeResEntry, partType)] = contig4.getKnot(21);
              arrK[E.slotFor(41, typeResEntry, partType)] = contig4.getKnot(37);
            }
          }
        }
      }

      isModeCommand(null);
      // no neighbour decided the kind of part, so take it from the current mode
      if (typeResEntry == E.class) {

        partType = modX.equals("ES") ?
            (esFlipped) ? 1 : 0
            : modX.equals("EL")? ((elFlipped)? 1 : 0)
            : modX.equals("EE")? ((editEdgeMode) ? 1 : 0) : 0;

        try {
          typeResEntry = Class.forName("net.raltaren.system." + modX);
        }
        catch (ClassNotFoundException e) {
          return;
        }
      }

      // EE frames keep their flags on this face; all other frames get bit value 2 toggled.
      int shiftedFlags = (frame instanceof EE)? frame.flags : frame.flags^2;
      if (typeResEntry == ES.class) {
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
        boolean ES90 = (esFlipped) && (frame instanceof EA);
        // For a flipped ES on an EA frame the frame depth becomes the width.
        ES.createSlider(obj1, obj2, frame, contig4, enabled, (ES90) ? dimDepthL : dimDepthV, dimHeightL, (ES90) ? esDepth : dimDepthL, rotation, pos, partCode, (ES90) ? 1 : 0, ((useSandbox!=0)? true : false), arrK, shiftedFlags, shadedObject);
      }
      else if (typeResEntry == EC.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));
        EC.create(obj1, obj2, frame, contig4, 0x10 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, ((useSandbox!=0)? true : false), arrK, shiftedFlags, shadedObject);
      }
      else if(typeResEntry == EL.class){
        if(EL.isValidSize(dimDepthL,uMode)){
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(0,0,0));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
          }else{
            // Type 1 is moved by the new depth plus the frame depth along x and by the new depth
            // along z.
            pos = frame.transformCorner(face, new Point3f(dimDepthV + dimDepthL,0,dimDepthV));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_HALF) : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : multiplyRotations(rotation, ROTATE_MINUS_90_Y);
          }
          EL.createPanel(obj1, obj2, frame, contig4, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, partType, ((useSandbox!=0)? true : false), arrK, shiftedFlags, shadedObject);
        }
      }
      else if(typeResEntry == EE.class){
        if(EE.isValidDepth(dimDepthL,uMode)){
          Vector3f pos;
          if (partType == 0){
            pos = frame.transformCorner(face, new Point3f(0,0,0));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;
          }else{
            pos = frame.transformCorner(face, new Point3f(dimDepthV + dimDepthL,0,dimDepthV));
            rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
                multiplyRotations(frame.rotation, ROTATE_HALF) : multiplyRotations(frame.rotation, ROTATE_QUARTER)) : multiplyRotations(rotation, ROTATE_MINUS_90_Y);
          }
          // Type 1 toggles bit value 2 again, ending at frame.flags^2 for EE frames and at
          // frame.flags for others.
          EE.createCube(obj1, obj2, frame, contig4, 0xf0 | enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, partType, ((useSandbox!=0)? true : false), arrK,(partType == 0)? shiftedFlags : shiftedFlags^2, shadedObject);
        }
      }
      else if (typeResEntry == EA.class){
        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        rotation = (frame instanceof EL | frame instanceof EE) ? ((frame.type == 0) ?
            multiplyRotations(frame.rotation, ROTATE_MINUS_90_Y) : multiplyRotations(frame.rotation, ROTATE_HALF)) : rotation;

        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            for(E tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            EA.create(obj1, obj2, frame, contig4, enabled, dimDepthV, dimHeightL, dimDepthL, rotation, pos, partCode, ((useSandbox!=0)? true : false), arrK, shiftedFlags, shadedObject);
          }
        }
      }
    }
    else if((face==16) | (face==32)) {

      // Faces 16 and 32 only create EA parts; every other mode does nothing here.
      if( (face==16) && ((frame.cState&0x10)!=0))return;
      if( (face==32) && ((frame.cState&0x20)!=0))return;

      Knot2[] arrK = new Knot2[ES.vertexCount];

      // The mode is not cut to two letters here, so it must be exactly "EA".
      String modX = (tmplParam!=null)? tmplParam.getClassName(): getMode2();

      Connector plane = frame.getFacePlane(face);
      Connector[] planes = {frame.getFacePlane(1),plane};
      int[] faces = {2,4};

      findCoplanarEntity(planes,faces);

      if (modX.equals("EA")){

        Vector3f pos = frame.transformCorner(face, new Point3f(0,0,0));

        // A template EA is 30 deeper and 32 narrower than the template, e.g. width 1000 gives 968.
        // Without one, the depth is the frame's width and the width is defaultSize.
        dimDepthL = (tmplParam!=null)? tmplParam.depth +30f : dimWidthL;
        dimWidthL = (tmplParam!=null)? tmplParam.width -32f : defaultSize;

        if(EA.isStandardWidth(face,dimDepthL)){
          // a low part counts together with the parts stacked below it
          if(dimHeightL<720.0f){
            for(E tmpUp = findMatchingEntity(frame,1,2); tmpUp!=null; tmpUp = findMatchingEntity(tmpUp,1,2)){
              dimHeightL += tmpUp.height;
              pos.y -=tmpUp.height;
            }
          }

          float dimFrontZ = (float) Integer.parseInt(getFrameCommand().substring(2, 6));

          if((dimHeightL==720.0f) && (pos.y == dimFrontZ)) {
            // No neighbours and an all-null knot array; the face number itself is passed as the
            // enabled mask.
            EA.create(null, frame, null, null, face, dimWidthL, dimHeightL, dimDepthL, rotation, pos, partCode, ((useSandbox != 0) ? true : false), arrK, frame.flags ^ 2,shadedObject);
          }
        }
      }
    }

    // The compound edit only exists when useSandbox is nonzero, so this guard must match the one
    // at its creation; every edit of one attachment is then posted as a single undo step.
    if(useSandbox!=0){
      shadedObject.end();

      System180.undoSupport.postEdit(shadedObject);

      refresh(true);
    }

  }

}
