/*
 * Models an elbow track module as a prism whose five-cornered floor outline (vertices 0–4) is
 * repeated at full height (5–9), with one corner knot per vertex and child parts placed by layer
 * bitmasks. The static create builds either an undoable piece or an unrecorded preview. The
 * undoable piece sets its faces and corners, toggles neighbour state bits, connects sides and
 * posts one CompoundEdit. Face changes fan out into onFaceAdded, onFaceCleared, onLabelSet and
 * addTopFace, which place masts, panels, cabinets and discs at vertices; createChild replaces what
 * sits on a face, and resize moves or stretches children by their layer bits. The side field
 * mirrors the 4 and 8 faces and the knot slots throughout, while flags picks small offsets and
 * knot slots. initShape must have filled vertices (and, when called with true, cornerAngles and
 * the corners array) before corners are set or updated.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Geometry, corner knots and child placement are all keyed to the five-cornered footprint, and
 * side 1 mirrors the 4 and 8 faces everywhere.
 */
public class ElbowTrack extends Cube implements Externalizable
{
  private static final long serialVersionUID = 0L;

  /**
   * Shared by every instance; it sets the length of vertices and corners and the loop bounds in
   * setCorners and resize. The ten slots are five floor corners (0–4) and the same five at full
   * height (5–9).
   */
  protected static int            knotCount = 10;

  /**
   * Quarter turns about +y and −y, used when extending from face 8 and to orient valves and F-type
   * pieces on the 8 side.
   */
  static final AxisAngle4f        rotationPos = new AxisAngle4f(0, 1, 0,  (float)(Math.PI/2));
  static final AxisAngle4f        rotationNeg = new AxisAngle4f(0, -1, 0, (float)(Math.PI/2));

  /**
   * Externalizable requires a public no-argument constructor to rebuild instances.
   */
  public ElbowTrack() { }

  public ElbowTrack(float width, float height, float depth, AxisAngle4f rotation, Vector3f position, int spec, int options)
  {
    super(width, height, depth, rotation, position, spec, options);
  }

  // shape
  protected void createShape()
  {
    // Line outlines are the floor ring 0–4, the top ring 5–9, then the five upright side quads
    // joining them; appearance is applied before the two point shapes are added, and index 0 is
    // selected until setShape changes it.
    shapeGroup = new SceneGroup(9);
    shapeGroup.addLineShape(new int[] { 0, 1, 2, 3, 4 });
    shapeGroup.addLineShape(new int[] { 5, 6, 7, 8, 9 });
    shapeGroup.addLineShape(new int[] { 0, 5, 9, 4 });
    shapeGroup.addLineShape(new int[] { 1, 2, 7, 6 });
    shapeGroup.addLineShape(new int[] { 0, 1, 6, 5 });
    shapeGroup.addLineShape(new int[] { 3, 4, 9, 8 });
    shapeGroup.addLineShape(new int[] { 2, 3, 8, 7 });
    shapeGroup.applyAppearance(null, 1);

    shapeGroup.addPointShape(17, new int[] { 0, 1, 5, 6 });
    shapeGroup.addPointShape(49, new int[] { 0, 1, 5, 6 });
    shapeGroup.setSelectedIndex(0);
    rootGroup.addChild(shapeGroup);
  }

  // init shape using data
  protected void initShape(boolean c)
  {
    // The vertex array is allocated once and rewritten in place, so later calls keep the same
    // Point3f slots and only change their coordinates.
    if(vertices == null)
      vertices = new Point3f[knotCount];

    // Floor outline for width 290 and depth 450: (0,0,0), (-290,0,290), (-290,0,740), (450,0,740),
    // (450,0,0); the first edge runs diagonally from the origin.
    float d = width + depth;
    vertices[0] = new Point3f(0, 0, 0);
    vertices[1] = new Point3f(-width, 0, width);
    vertices[2] = new Point3f(-width, 0, d);
    vertices[3] = new Point3f(depth, 0, d);
    vertices[4] = new Point3f(depth, 0, 0);

    // The top ring repeats the floor points at y = height, so index i+5 sits above index i; the
    // shape quads and the +5 offsets in onFaceAdded and onFaceCleared rely on this.
    vertices[5] = new Point3f(0, height, 0);
    vertices[6] = new Point3f(-width, height, width);
    vertices[7] = new Point3f(-width, height, d);
    vertices[8] = new Point3f(depth, height, d);
    vertices[9] = new Point3f(depth, height, 0);

    shapeGroup.updatePoints(vertices);

    // The per-knot yaw angles read by updateCorner are set only when c is true; an existing
    // corners array is kept, so knots survive re-initialisation.
    if(c)
    {
      cornerAngles = new int[] { 0, 270, -270, 180, 180, 0, 270, -270, 180, 180 };
      if(corners == null)
        corners = new Knot2[knotCount];
    }
  }

  public void onUpdate(float height, int face)
  {
    // Only children of a piece whose y position equals the given height are updated, and only
    // TypeBLPanels carrying layer bit 1 (the floor ring).
    if(position.y == height)
    {
      for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
      {
        Object o = e.nextElement();
        if(o instanceof TypeBLPanel && (((TypeBLPanel)o).layer & 1) != 0)
          ((TypeBLPanel)o).onUpdate(height, face);
      }
    }
  }

  public void setShape(int type)
  {
    shapeGroup.setSelectedIndex(type);
  }

  public boolean hasFace(int face)
  {
    // Children with any of the low four layer bits set are skipped, as are valves; the method
    // returns true as soon as a remaining child shares a bit with face. createChild and onLabelSet
    // call it with 0x330 to decide whether a door may be placed.
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      Component2 c = (Component2)e.nextElement();
      if((c.layer & 15) == 0 && (c.layer & face) != 0 &&
          !(c instanceof ValveV) && !(c instanceof ValveK))
      {
        return true;
      }
    }
    return false;
  }

  public void onEdit(CompoundEdit undo)
  {
    // Removes the non-valve children on bits 0x330 whose low four layer bits are clear, recording
    // each removal in undo; valves are left standing.
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      Component2 c = (Component2)e.nextElement();
      if((c.layer & 15) == 0 && (c.layer & 0x330) != 0 &&
          !(c instanceof ValveV) && !(c instanceof ValveK))
        removeC(c, undo);
    }
  }

  public String[] getNames(int type)
  {
    // Entries are joined by spaces and split at the end; split drops the trailing empty piece, so
    // no blank choice is returned.
    StringBuffer sb = new StringBuffer();

    if(type == 16)
    {
      int bits = getConnectionBits();
      // 34 is 0x22, both the left (0x20) and the right (0x2) door bits; hub choices are offered
      // only in that case.
      if(bits == 34)
      {
        String extra = ":X00000 ";
        sb.append("B40000");
        if((width == 290) | (width == 470)) sb.append(":B50000"); sb.append(extra);

        if((width == 290) | (width == 470))
        {
          // The hub height index is height/90, truncated, so height 360 gives 4 and width 290
          // yields "THL_04:THR_04:XHL000".
          int h = (int)height / 90;
          String end  = ":XHL000 ";
          String hubType = null;
          if     (width == 290)       hubType = "THL_0"+h+":THR_0"+h + end;
          else if(width == 470)       hubType = "THLR0"+h+end;

          if(hubType != null) sb.append(hubType);
        }
      }

      // Valve and clear choices are always listed. For width 290, height 360 and bits 0x22 the
      // tokens are B40000:B50000:X00000, THL_04:THR_04:XHL000, V_0000:X00000, D_0004:D_0008:X00000
      // and __0000:X00000.
      sb.append("V_0000:X00000 ");

      String left = null;
      boolean nev = false;

      // For the left entry bit 0x20 wins over 0x10, and for the right entry 0x2 wins over 0x1; nev
      // appends the closing X00000 only if either side produced an entry.
      if((bits & 0x20) != 0)      { left = "D_0004:"; nev = true; }
      else if((bits & 0x10) != 0) { left = "S20004:"; nev = true; }
      if(left != null) sb.append(left);

      String right = null;

      if((bits & 0x2) != 0)      { right = "D_0008:"; nev = true; }
      else if((bits & 0x1) != 0) { right = "S20008:"; nev = true; }
      if(right != null) sb.append(right);
      if(nev) sb.append("X00000 ");

      sb.append("__0000:X00000 ");
    }

    return sb.toString().split(" ");
  }

  protected void applyFace(int face)
  {
    // The controller's tool code picks the action: SZ selects faces 16/32/64 for a size change, DM
    // selects faces with bits 0x30 for deletion, and tools starting with E extend the piece or
    // open accessory editing.
    String tool = controller.getTool();
    if(tool.equals("SZ"))
    {
      if((face == 16) | (face == 32) | (face == 64))
      {
        controller.select(this, face);
        controller.setAction("Systemmaß ändern");
      }
    }
    else if(tool.equals("DM"))
    {
      if((face & 0x30) != 0)
      {
        controller.select(this, face);
        controller.setAction("Modul löschen");
      }
    }
    else if(tool.startsWith("E"))
    {
      // Faces 1 and 2 extend from the origin vertex at floor or top height; the point is moved
      // into world space before it is passed on as the new piece's position.
      if(face == 1)
      {
        Point3f p = new Point3f(vertices[0]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, face, width, height, depth, rotation, v, false);
      }
      else if(face == 2)
      {
        Point3f p = new Point3f(vertices[5]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, face, width, height, depth, rotation, v, false);
      }
      else if(face == 4)
      {
        // On side 1 the 4 and 8 faces are mirrored: face ^ 12 turns 4 into 8 and 8 into 4, and the
        // anchor vertex and rotation switch to match.
        Point3f p = new Point3f(vertices[side == 1 ? 4 : 0]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, side == 1 ? face ^ 12 : face, width, height, depth,
            side == 1 ? controller.rotate(rotation, flipRotation) : rotation, v, false);
      }
      else if(face == 8)
      {
        // Face 8 anchors at vertex 1, or vertex 2 on side 1, and gives the new piece a quarter
        // turn: negative on side 0, positive on side 1.
        Point3f p = new Point3f(vertices[side == 1 ? 2 : 1]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, side == 1 ? face ^ 12 : face, width, height, depth,
            side == 1 ? controller.rotate(rotation, rotationPos) :
              controller.rotate(rotation, rotationNeg), v, false);
      }
      else if((face == 16) | (face == 32) | (face == 64))
      {
        controller.setCurrent(null);
        controller.select(this, face);
        controller.setAction("Zubehör ändern");
      }
    }
  }

  protected boolean canRemoveFace(int face)
  {
    // mode is recorded before the tool check, so it changes even when the call returns false.
    mode = face;
    String tool = controller.getTool();
    // Mirrors applyFace but passes true as the last extend argument and returns true whenever the
    // face was handled; SZ opens the editor instead of selecting, and accessory faces show the
    // getNames(16) choices.
    if(tool.equals("SZ"))
    {
      if((face == 16) | (face == 32) | (face == 64))
      {
        controller.edit(this);
        return true;
      }
    }
    else if(tool.startsWith("E"))
    {
      if(face == 1)
      {
        Point3f p = new Point3f(vertices[0]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, face, width, height, depth, rotation, v, true);
        return true;
      }
      else if(face == 2)
      {
        Point3f p = new Point3f(vertices[5]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, face, width, height, depth, rotation, v, true);
        return true;
      }
      else if(face == 4)
      {
        Point3f p = new Point3f(vertices[side == 1 ? 4 : 0]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, side == 1 ? face ^ 12 : face, width, height, depth,
            side == 1 ? controller.rotate(rotation, flipRotation) : rotation, v, true);
        return true;
      }
      else if(face == 8)
      {
        Point3f p = new Point3f(vertices[side == 1 ? 2 : 1]);
        transform.transform(p);
        Vector3f v = new Vector3f(p);
        controller.extend(this, side == 1 ? face ^ 12 : face, width, height, depth,
            side == 1 ? controller.rotate(rotation, rotationPos) :
              controller.rotate(rotation, rotationNeg), v, true);
        return true;
      }
      else if((face == 16) | (face == 32) | (face == 64))
      {
        controller.showChoices(this, 16, getNames(16));
        return true;
      }
    }
    return false;
  }

  public int getSize()
  {
    return knotCount;
  }

  public static ElbowTrack create(Cube prev, Cube next, Cube after, Cube before,
      int faces, float width, float height, float depth, AxisAngle4f rotation, Vector3f position,
      int layer, int options, boolean undo,
      Knot2[] oldKnots, int flags)
  {
    // On the undoable path every step adds to one CompoundEdit, which is ended and then posted as
    // a single undo step.
    if(undo)
    {
      CompoundEdit u = new CompoundEdit();
      ElbowTrack e = new ElbowTrack(width, height, depth, rotation, position, layer, options);
      e.flags = flags;
      // The low state bits are the complement of the requested faces, so faces 0b0101 gives state
      // 0b1010.
      e.setCState(15 ^ faces, u);
      e.add(u, true);

      e.setCorners(faces, oldKnots, u);
      e.faceAdd(faces, u);

      // Each neighbour flips the state bit that faces this piece: prev bit 2, next bit 1, after
      // bit 8 and before bit 4.
      if(prev != null)   prev.setCState(prev.state ^ 2, u);
      if(next != null)   next.setCState(next.state ^ 1, u);
      if(after != null)  after.setCState(after.state ^ 8, u);
      if(before != null) before.setCState(before.state ^ 4, u);

      // next is passed as the west neighbour and before as the east one, so connectSides removes
      // face 1 from next and face 4 from before.
      e.connectSides(next, before, u);

      // Joins are made only where the state bit is still set after the toggles above.
      if(before != null && (e.state & 8) != 0) e.joinFace(8, before, u);
      if(after != null && (e.state & 4) != 0)  after.joinFace(8, e, u);

      e.addPiece(e.getFaceCount(), u);
      u.end();

      System180.undoSupport.postEdit(u);
      return e;
    }
    else
    {
      // On the preview path the piece is locked, registered without undo and stored as
      // controller.preview, and the caller receives null.
      ElbowTrack e = new ElbowTrack(width, height, depth, rotation, position, layer, options);
      e.setLocked2(true);
      e.add(null, false);
      controller.preview = e;
      e.faceAdd(faces, null);
      e.setFaceAppearance(0xFFF, 0xA210, 0, null);
    }
    return null;
  }

  public void setCorners(int faces, Knot2[] v, CompoundEdit u)
  {
    // An eight-knot array from another shape is first spread over ten slots; slots 3 and 8 then
    // stay null and get new corners.
    if(v != null && v.length == 8)
      v = remapKnots(v);

    for(int a=0; a<knotCount; a++)
    {
      // On side 1 slots swap in pairs 0↔2, 1↔4, 5↔7 and 6↔9, while 3 and 8 keep their place.
      int b = side == 0 ? a : a == 0 ? 2 : a == 4 ? 1 : a == 5 ? 7 : a == 9 ? 6 : a == 1 ? 4 : a == 2 ? 0 :
        a == 6 ? 9 : a == 7 ? 5 : a;
      // A knot present at source index a is reused at slot b; a missing one is created fresh under
      // the same undo.
      if(v != null && v[a] != null) corners[b] = v[a];
      else createCorner(b, 0, u);
    }
  }

  protected void moveCornersTo(int side, Cube target, CompoundEdit u)
  {
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      Object o = e.nextElement();
      // Side 4 takes knots 0, 4, 5 and 9; side 8 takes 1, 2, 6 and 7; side 2 the top ring 5–9;
      // side 1 the floor ring 0–4. Each matched knot is removed here and added to target under u.
      if(o instanceof Knot2 && (
           (side == 4 && ((o == corners[0]) | (o == corners[4]) | (o == corners[5]) | (o == corners[9])))
         | (side == 8 && ((o == corners[1]) | (o == corners[2]) | (o == corners[6]) | (o == corners[7])))
         | (side == 2 && ((o == corners[5]) | (o == corners[6]) | (o == corners[7]) | (o == corners[8]) | (o == corners[9])))
         | (side == 1 && ((o == corners[0]) | (o == corners[1]) | (o == corners[2]) | (o == corners[3]) | (o == corners[4])))
      )) { removeC((Knot2)o, u); target.addC((Knot2)o, u); }
    }
  }

  protected void updateCorner(int index)
  {
    // A knot is pushed 3 units off its vertex along its yaw: 0 → +x, 180 → −x, 270 → +z, −270 →
    // −z. Knot 1 has angle 270, so at (-290,0,290) it goes to (-290,0,293).
    float x = cornerAngles[index] ==     0 ? 3 :
      cornerAngles[index] ==   180 ? -3 : 0;
    float z = cornerAngles[index] ==   270 ? 3 :
      cornerAngles[index] == -270 ? -3 : 0f;
    corners[index].setPosition(vertices[index].x + x, vertices[index].y, vertices[index].z + z);
    corners[index].setRotationDegrees(0f, cornerAngles[index], 0);
  }

  protected void connectSides(Cube west, Cube east, CompoundEdit u)
  {
    // a1 and a2 are the 4 and 8 face bits, swapped on side 1.
    int a1 = side == 1 ? 4 : 8;
    int a2 = side == 1 ? 8 : 4;

    if(west != null && east != null) // connect both sides
    {
      // Once the neighbours' joining faces are removed, faceXOr(10) toggles this piece's face bits
      // 2 and 8.
      west.faceRemove(1, u);
      east.faceRemove(4, u);

      faceXOr(10, u);

      // A top-ring mast is added for each neighbour face that continues along one of this piece's
      // edges.
      if((west.faces & 4) != 0) onFaceAdded(0x30 | a2 | 0x2, u);
      if((west.faces & 8) != 0 || (east.faces & 2) != 0)
        onFaceAdded(0x30 | a1 | 0x2, u);
      if((east.faces & 1) != 0) onFaceAdded(0x30 | a1 | 0x1, u);

      onLabelSet(0x30 | a1, controller.getLabel(), u);
      // 242 is 0xF2, which sets bits 0x10, 0x20, 0x40 and 0x80 together with bit 2, so
      // onFaceCleared builds the BoxCarHigh, StepPanel, Knob and TypeBLPanel on the top ring.
      onFaceCleared(242, u);
    }
    else if(west != null) // connect west
    {
      west.faceRemove(1, u);
      // With only a west neighbour, its floor-ring knots move to this piece, so the joint shares a
      // single set of corners.
      west.moveCornersTo(1, this, u);

      faceXOr(2, u);

      if((west.faces & 4) != 0) onFaceAdded(0x30 | a2 | 2, u);
      if((west.faces & 8) != 0) onFaceAdded(0x30 | a1 | 2, u);

      onFaceCleared(242, u);
    }
    else if(east != null) // connect east
    {
      east.faceRemove(4, u);
      // With only an east neighbour, its side-4 knots move to this piece; whether the label code
      // is 88 or 52 depends on side.
      east.moveCornersTo(4, this, u);

      faceXOr(8, u);

      if((east.faces & 1) != 0) onFaceAdded(0x30 | a1 | 1, u);

      if((east.faces & 2) != 0) onFaceAdded(0x30 | a1 | 2, u);

      onLabelSet(side == 0 ? 88 : 52, controller.getLabel(), u);
    }
  }

  public void faceAdd(int faces, CompoundEdit u)
  {
    // Face bits are toggled first, so the checks below read the updated this.faces while faces
    // still holds only the requested bits.
    faceXOr(faces, u);

    // 117 (0x75) puts a mast at vertex 0, 121 (0x79) at vertex 1, 118 (0x76) at vertex 5 and 122
    // (0x7A) at vertex 6; on side 1, face 8 gets the masts that face 4 gets on side 0, and the
    // reverse.
    if((this.faces & 1) != 0)
      if((side == 0 & ((faces & 4) != 0)) | (side == 1 & ((faces & 8) != 0)))
        onFaceAdded(117, u);
    if((this.faces & 1) != 0)
      if((side == 0 & ((faces & 8) != 0)) | (side == 1 & ((faces & 4) != 0)))
        onFaceAdded(121, u);
    if((this.faces & 2) != 0)
      if((side == 0 & ((faces & 4) != 0)) | (side == 1 & ((faces & 8) != 0)))
        onFaceAdded(118, u);
    if((this.faces & 2) != 0)
      if((side == 0 & ((faces & 8) != 0)) | (side == 1 & ((faces & 4) != 0)))
        onFaceAdded(122, u);

    // 241 (0xF1) builds the floor-ring set of pieces and 242 the top-ring set.
    if((faces & 1) == 1)
      onFaceCleared(241, u);
    if((faces & 2) == 2)
      onFaceCleared(242, u);

    // 52 (0x34) adds step panels at vertices 0 and 4 plus a side-4 cabinet or disc; 88 (0x58) does
    // the same at vertices 1 and 2 for side 8. Which face gets which code swaps with side.
    String l = controller.getLabel();
    if((side == 0 & ((faces & 4) != 0)) | (side == 1 & ((faces & 8) != 0)))
      onLabelSet(52, l, u);
    if((side == 0 & ((faces & 8) != 0)) | (side == 1 & ((faces & 4) != 0)))
      onLabelSet(88, l, u);

    if((faces & 0x80) != 0)
      addTopFace(0x80, u);
  }

  protected Component2 createChild(int face, String type, CompoundEdit u)
  {
    System.out.println(this + ".faceSet(0x" + Integer.toHexString(face) + ", " + type + ")");
    // code is the first two characters; type must be at least six characters long, because its
    // last six are searched.
    String code = type.substring(0, 2);

    // A door request is refused outright while a non-valve child already occupies bits 0x330.
    if(code.equals("D_") && hasFace(0x330)) return null;

    // The mask covers every face the new child competes with; getFaceFlags widens it for hub,
    // valve, door and clear codes.
    int mask = getFaceFlags(face, code, type.substring(type.length() - 6).indexOf("2") != -1);

    boolean hub   = code.equals("B4");
    boolean twin  = code.equals("B5");

    ArrayList<Component2> hubs = null;

    // Erase old face
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      // Children on the mask whose low four bits are clear are removed, with three exceptions. A
      // twin request keeps existing TwinPanelOptions and a hub request keeps plain TwinPanels;
      // both are collected for relayout. Valves survive a door request.
      Component2 c = (Component2)e.nextElement();
      if((c.layer & 0xf) == 0 && (c.layer & mask) != 0)
      {
        if(twin && c instanceof TwinPanelOption)
        {
          if(hubs == null) hubs = new ArrayList<Component2>();
          hubs.add(c);
        }
        else if(hub && c instanceof TwinPanel && !(c instanceof TwinPanelOption))
        {
          if(hubs == null) hubs = new ArrayList<Component2>();
          hubs.add(c);
        }
        else if(!((c instanceof ValveV) | (c instanceof ValveK)))
          removeC(c, u);
        else // valves stay when a door is requested
        {
          if(!code.equals("D_"))
            removeC(c, u);
        }
      }
    }

    // "__" only clears the face and builds nothing.
    if(code.equals("__")) return null;

    // In mode 2577 every new child gets the controller's menu option.
    boolean menu = controller.getMode() == 2577;

    // Find out the attachment vector and rotation
    AxisAngle4f rot = face == 16 ? identityRotation : flipRotation;
    // Face 16 anchors at vertex 0 with no turn; other faces anchor at vertex 2 with flipRotation.
    Vector3f pos = face == 16 ? new Vector3f(vertices[0]) : new Vector3f(vertices[2]);

    Component2 c = null;

    if(type.startsWith("B4"))
    {
      // The panel is centred over the footprint: for width 290, depth 450 and face 16, twinWidth
      // is 740 and the centre is (225, height/2, 370) from vertex 0.
      float twinWidth = width + depth;
      float tx = face == 16 ? depth / 2 : -depth / 2;
      float ty = face == 16 ? twinWidth / 2 : -twinWidth / 2;
      Vector3f p = new Vector3f(pos.x + tx, pos.y + height / 2, pos.z + ty); // Middle
      c = new TwinPanel(twinWidth, 0, depth, rot, p, variant);

      c.setLayer(mask);
      ((TwinPanel)c).addEndCaps(type, null);
      if(menu) c.addOption(controller.menuOption, null);
      c.tag = type;
      addC(c, u);

      // The new panel joins the kept panels only if some existed, so that layoutChildren respaces
      // them all together.
      if(hubs != null) hubs.add(c);
    }
    else if(type.startsWith("B5"))
    {
      float twinWidth = width + depth;
      float tx = face == 16 ? depth / 2 : -depth / 2;
      float ty = face == 16 ? twinWidth / 2 : -twinWidth / 2;
      Vector3f p = new Vector3f(pos.x + tx, pos.y + height / 2, pos.z + ty); // Middle
      c = new TwinPanelOption(twinWidth, 0, depth, rot, p, variant);

      c.setLayer(mask);
      ((TwinPanelOption)c).addEndCaps(type, null);
      if(menu) c.addOption(controller.menuOption, null);
      c.tag = type;
      addC(c, u);

      if(hubs != null) hubs.add(c);
    }
    else if(type.startsWith("TH"))
    {
      float hubWidth = width + depth;
      c = new DualHubPart(hubWidth, height, depth, controller.defaultRotation, pos, variant);

      c.setLayer(mask);
      ((DualHubPart)c).buildFromCode(type, u);
      if(menu) c.addOption(controller.menuOption, null);
      c.tag = type;
      addC(c, u);

      Point3f p = new Point3f(vertices[0]);
      transform.transform(p);
      // The hub's own initShape(true) runs unless the piece's origin in world space lies below y
      // 1400.
      if(!(p.y < 1400)) ((DualHubPart)c).initShape(true);
    }
    else if(type.startsWith("V_"))
    {
      // Valves come as a pair: a ValveV at vertex 3 on layer 0x20 and a ValveK at vertex 2 on
      // layer 0x40. c ends up holding the ValveK.
      c = new ValveV(width + depth, height, depth, flipRotation, new Vector3f(vertices[3]), variant);
      c.setLayer(0x20);
      if(menu) c.addOption(controller.menuOption, null);
      c.tag = type;
      addC(c, u);

      c = new ValveK(width + depth, height, depth, rotationPos, new Vector3f(vertices[2]), variant);
      c.setLayer(0x40);
      if(menu) c.addOption(controller.menuOption, null);
      c.tag = type;
      addC(c, u);
    }
    else if(type.startsWith("D_"))
    {
      // Characters 4–6 hold the bay bit, so D_0008 gives 8.
      int bays = Integer.parseInt(type.substring(4, 6));

      // Bay 4 on a piece without face 4 is handed to the neighbour as its bay 8.
      if(bays == 4 && (faces & 4) == 0) // delegate to the neighbour
      {
        Cube cube = controller.getNeighbour(this, 4, 8);
        if(cube != null) cube.createChild(face, "D_0008:X00000", u);
      }
      else
      {
        for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
        {
          Component2 c2 = (Component2)e.nextElement();
          if(c2 instanceof Cabinet2 && (c2.layer & bays) != 0)
          {
            // A cabinet on bit 8 stays when the neighbour on that side already carries a child
            // that blocks doors.
            if(((c2.layer & 8) != 0))
            {
              Cube cube = controller.getNeighbour(this, 8, 4);
              if(cube != null && cube.hasFace(0x330)) continue;
            }
            removeC(c2, u);
            // s is the side the child sits on after mirroring: 4 when its layer bit matches this
            // side, else 8. The Disc then goes at vertex 0 shifted 3 in x, or at vertex 1 shifted
            // 3 in z.
            int s = (this.side == 0 && (c2.layer & 4) != 0) | (this.side == 1 && (c2.layer & 8) != 0) ? 4 : 8;
            int rv = s == 4 ? 0 : 1;

            c = new Disc(height,
                depth - 4);
            c.setRotationDegrees(270f, 0, s == 4 ? 90f : 0);
            c.setPosition(vertices[rv].x + (s == 4 ? 3 : 0), vertices[rv].y, vertices[rv].z + (s == 4 ? 0 : 3));
            c.setLayer(c2.layer);
            if(menu) c.addOption(controller.menuOption, null);
            addC(c, u);
          }
        }
        controller.refresh();
      }
    }
    else if(type.startsWith("S2"))
    {
      // This is the inverse of the D_ branch: discs on the bay become Cabinet2 pieces at the same
      // vertex and keep the disc's layer.
      int bays = Integer.parseInt(type.substring(4, 6));

      if(bays == 4 && (faces & 4) == 0) // delegate to the neighbour
      {
        Cube cube = controller.getNeighbour(this, 4, 8);
        if(cube != null) cube.createChild(face, "S20008:X00000", u);
      }
      else
      {
        for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
        {
          Component2 c2 = (Component2)e.nextElement();
          if(c2 instanceof Disc && (c2.layer & bays) != 0)
          {
            removeC(c2, u);
            int s = (this.side == 0 && (c2.layer & 4) != 0) | (this.side == 1 && (c2.layer & 8) != 0) ? 4 : 8;
            int rv = s == 4 ? 0 : 1;

            c = new Cabinet2(0,
                height, depth + 8,
                null, null, variant);
            c.setRotationDegrees(0, s == 4 ? 0f : 270f, 0);
            c.setPosition(vertices[rv].x, vertices[rv].y, vertices[rv].z);
            c.setLayer(c2.layer);
            setSide((Cabinet2)c, u);
            if(menu) c.addOption(controller.menuOption, null);
            addC(c, u);
          }
        }
        controller.refresh();
      }
    }
    else if(type.startsWith("X_"))
    {
      // A plain block whose layer equals face.
      c = new BaseBlock(width, height, depth, rot, pos);
      c.setLayer(face);
      addC(c, u);
    }

    // After replacing the type, re-align all hubs
    if(hubs != null)
    {
      // Kept and newly built panels are spaced up the height together.
      layoutChildren(face << 4, hubs, u);
    }
    // Returns the last child built, or null when the request was delegated or nothing was built.
    return c;
  }

  // Spreads an 8-knot array over this shape's knot slots
  protected Knot2[] remapKnots(Knot2[] v)
  {
    // Source entries 0–7 land in slots 0, 1, 2, 4, 5, 6, 7 and 9, and slots 3 and 8 stay null; v
    // needs at least eight entries.
    Knot2[] nv = new Knot2[ElbowTrack.knotCount];
    nv[0] = v[0]; nv[1] = v[1]; nv[2] = v[2]; nv[4] = v[3];
    nv[5] = v[4]; nv[6] = v[5]; nv[7] = v[6]; nv[9] = v[7];
    return nv;
  }

  static int mapKnotIndex(int corner, int side)
  {
    // Corner codes map to knot slots, with each pair swapped on side 1; 129 and 130 are the
    // top-face knots 3 and 8 on either side, and any other code gives −1.
    if     (corner == 21)  return side == 0 ? 0 : 1;
    else if(corner == 25)  return side == 0 ? 1 : 0;
    else if(corner == 41)  return side == 0 ? 2 : 4;
    else if(corner == 37)  return side == 0 ? 4 : 2;
    else if(corner == 22)  return side == 0 ? 5 : 6;
    else if(corner == 26)  return side == 0 ? 6 : 5;
    else if(corner == 42)  return side == 0 ? 7 : 9;
    else if(corner == 38)  return side == 0 ? 9 : 7;
    else
    {
      if(corner == 129)  return 3;
      else if(corner == 130)  return 8;
    }
    return -1;
  }

  protected Knot2 getCornerForFace(int face)
  {
    int i = mapKnotIndex(face, side);
    // Unknown codes return null instead of indexing the array with −1.
    return i == -1 ? null : corners[i];
  }

  public int getFaceCount()
  {
    // All eight face bits.
    return 0xFF; // 0b1111 1111
  }

  public void reset()
  {
    // Rebuilds the label pieces and face sets for whichever faces are present, without recording
    // undo.
    if(((side == 0) & ((faces & 4) != 0)) | ((side == 1) & ((faces & 8) != 0)))
      onLabelSet(52, "", null);
    if(((side == 0) & ((faces & 8) != 0)) | ((side == 1) & ((faces & 4) != 0)))
      onLabelSet(88, "", null);

    // Codes 17, 33 and 65 build the floor BoxCarHigh, StepPanel and Knob one at a time; with only
    // one of the 0x70 bits set, no TypeBLPanel is added.
    if((faces & 1) == 1) {
      onFaceCleared(17, null);
      onFaceCleared(33, null); onFaceCleared(65, null);
    }
    if((faces & 2) == 2) {
      onFaceCleared(18, null);
      onFaceCleared(34, null); onFaceCleared(66, null);
    }
    if((faces & 0x80) != 0) addTopFace(0x80, null);
  }

  public void removeGroups()
  {
    // Removals here are not recorded for undo.
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      Object o = e.nextElement();
      if(o instanceof StepPanel | o instanceof BoxCarHigh | o instanceof Knob)
        removeC((Component2)o, null);
    }
  }

  protected void linkCorners(Component2 c, boolean link, CompoundEdit u)
  {
    // When link is true, c is attached to its knots' slots; when false, the same slots are
    // cleared. The slot number f comes from flags bit 1 for upright pieces and bit 2 for ring
    // pieces, knot indices mirror with side, and unmatched layers are only logged.
    if(c instanceof StepPanel)
    {
      if(c.layer == 0x14)
      {
        int f = (flags & 1) != 0 ? 3 : 4;
        corners[side == 0 ? 0 : 1].setChild(f, link ? c : null, u);
        corners[side == 0 ? 5 : 6].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x24)
      {
        int f = (flags & 1) != 0 ? 4 : 3;
        corners[side == 0 ? 4 : 2].setChild(f, link ? c : null, u);
        corners[side == 0 ? 9 : 7].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x18)
      {
        int f = (flags & 1) != 0 ? 3 : 4;
        corners[side == 0 ? 1 : 0].setChild(f, link ? c : null, u);
        corners[side == 0 ? 6 : 5].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x48)
      {
        int f = (flags & 1) != 0 ? 4 : 3;
        corners[side == 0 ? 2 : 4].setChild(f, link ? c : null, u);
        corners[side == 0 ? 7 : 9].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x80)
      {
        int f = (flags & 1) != 0 ? 4 : 3;
        corners[3].setChild(f, link ? c : null, u);
        corners[8].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x21)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 2 : 1 : (flags & 2) != 0 ? 1 : 2;
        corners[4].setChild(f, link ? c : null, u);
        corners[3].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x22)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 2 : 1 : (flags & 2) != 0 ? 1 : 2;
        corners[9].setChild(f, link ? c : null, u);
        corners[8].setChild(f, link ? c : null, u);
      }
      else System.out.println("ELSE:" + c + ".face:0x" + Integer.toHexString(c.layer));
    }
    else if(c instanceof BoxCarHigh)
    {
      if(c.layer == 0x11)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 1 : 2 : (flags & 2) != 0 ? 2 : 1;
        corners[0].setChild(f, link ? c : null, u);
        corners[1].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x12)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 1 : 2 : (flags & 2) != 0 ? 2 : 1;
        corners[5].setChild(f, link ? c : null, u);
        corners[6].setChild(f, link ? c : null, u);
      }
      else System.out.println("ELSE:" + c + ".face:0x" + Integer.toHexString(c.layer));
    }
    else if(c instanceof Knob)
    {
      if(c.layer == 0x41)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 2 : 1 : (flags & 2) != 0 ? 1 : 2;
        corners[2].setChild(f, link ? c : null, u);
      }
      else if(c.layer == 0x42)
      {
        int f = side == 0 ? (flags & 2) != 0 ? 2 : 1 : (flags & 2) != 0 ? 1 : 2;
        corners[7].setChild(f, link ? c : null, u);
      }
      else System.out.println("ELSE:" + c + ".face:0x" + Integer.toHexString(c.layer));
    }
    else if(c instanceof Disc)
    {
      // Discs use slot 0, on knots 0 and 9 for layer 4 or on knots 1 and 7 for layer 8.
      if(c.layer == 0x04)
      {
        corners[0].setChild(0, link ? c : null, u);
        corners[9].setChild(0, link ? c : null, u);
      }
      else if(c.layer == 0x08)
      {
        corners[1].setChild(0, link ? c : null, u);
        corners[7].setChild(0, link ? c : null, u);
      }
      else System.out.println("ELSE:" + c + ".face:0x" + Integer.toHexString(c.layer));
    }
    else if(c instanceof F_ | c instanceof F2 | c instanceof FR)
    {
      // F-type pieces use slot 5 on a single knot.
      if(c.layer == 0x14)
      {
        corners[side == 0 ? 0 : 1].setChild(5, link ? c : null, u);
      }
      else if(c.layer == 0x24)
      {
        corners[side == 0 ? 4 : 2].setChild(5, link ? c : null, u);
      }
      else if(c.layer == 0x18)
      {
        corners[side == 0 ? 1 : 0].setChild(5, link ? c : null, u);
      }
      else if(c.layer == 0x28)
      {
        corners[side == 0 ? 2 : 4].setChild(5, link ? c : null, u);
      }
      else if(c.layer == 0x80)
      {
        corners[3].setChild(5, link ? c : null, u);
      }
      else System.out.println("ELSE:" + c + ".face:0x" + Integer.toHexString(c.layer));
    }
  }

  private void layoutChildren(int face, ArrayList<Component2> c, CompoundEdit u)
  {
    // Slots are 30 units of height apart. Height 360 gives limit 12 and bound 5; with 2 hubs n =
    // 12/3*30 = 120, so they sit at y 120 and 240.
    float h = height;
    int hubCount = c.size();
    int limit = (int)h / 30;
    int bound = (limit - 1) / 2;
    // The division is done in integers before scaling: with 4 hubs 12/5 is 2, so the spacing is
    // 60.
    int n = limit / (hubCount + 1) * 30; // Auto distance
    if(hubCount <= bound)
    {
      for(int a=0; a<hubCount; a++)
      {
        Component2 c2 = c.get(a);
        c2.translate(0, n * (a + 1) - c2.position.y, 0, null);
      }
    }
    else
    {
      // When there are more hubs than bound, those from index bound onward are removed and the
      // others keep their positions.
      for(int a=bound; a<hubCount; a++)
        removeC(c.get(a), u);
    }
  }

  private int getFaceFlags(int face, String code, boolean menu)
  {
    // B4 and B5 map to the hub bits 0x300, valves to 0x60, doors and clear to 0x370; any other
    // code uses face itself.
    if(code.equals("B4") | code.equals("B5")) return 0x300;
    else if(code.equals("V_")) return 0x60;
    else if(code.equals("D_") | code.equals("__")) return 0x370;
    else return face;
  }

  public void setFaceSuffix(int face, int set, CompoundEdit u)
  {
    for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
    {
      Component2 c = (Component2)e.nextElement();
      // Suffixes by width: a StepPanel gets none below 810, "H" below 1260 and "N" above; a Knob
      // gets none below 809 and "H" otherwise. A set other than 1 clears the suffix.
      if((c.layer & face) != 0)
      {
        if(c instanceof StepPanel)
        {
          if(set == 1)
          {
            c.setSuffix(c.width < 810 ? null : c.width < 1260 ? "H" : "N", u);
          }
          else
          {
            c.setSuffix(null, u);
          }
        }
        else if(c instanceof Knob)
        {
          if(set == 1)
          {
            c.setSuffix(c.width < 809 ? null : "H", u);
          }
          else
          {
            c.setSuffix(null, u);
          }
        }
        else if(c instanceof Mast)
        {
          boolean top = false;

          // top is true when the piece on the 8 side holds a child on this face. (set == 1) ^ top
          // gives "H_" (for depth 780 and up) when exactly one of the two holds, so set 1 with top
          // true clears it.
          if((c.layer & 8) != 0 && (state & 8) != 0)
          {
            Cube prev = controller.getNeighbour(this, 8, 4);
            if(prev != null) top = prev.getFaceChild(face) != null;
          }

          if(set == 1 ^ top)
          {
            c.setSuffix(c.depth < 780 ? null : "H_", u);
          }
          else
          {
            c.setSuffix(null, u);
          }
        }
      }
    }
  }

  // Edge-Dependent Pieces
  protected void onFaceAdded(int type, CompoundEdit u)
  {
    boolean m = controller.getMode() == 2577;
    // The mast goes at vertex 0 for bit 4 and vertex 1 otherwise, plus 5 for bit 2 (top ring); bit
    // 4 masts face yaw 0 and the rest yaw 270, offset by 4 along that axis.
    int vertex = (type & 4) != 0 ? 0 : 1;
    if((type & 2) != 0) vertex += 5;

    int rot = (type & 4) == 4 ? 0 : 270;
    Component2 c = new Mast(depth - 8);
    c.setRotationDegrees(0, rot, 0);
    c.setPosition(vertices[vertex].x + (rot == 0 ? 4 : rot == 180 ? -4 : 0), vertices[vertex].y,
        vertices[vertex].z + (rot == 270 ? 4 : rot == -270 ? -4 : 0));
    // The layer keeps the low nibble, with bits 4 and 8 swapped on side 1: type 0x75 gives 5 on
    // side 0 and 9 on side 1.
    c.setLayer(this.side == 1 ? type & 0xf ^ 0xc : type & 0xf);

    addC(c, u);
  }

  protected void onFaceCleared(int type, CompoundEdit u)
  {
    boolean m = controller.getMode() == 2577;

    // Bit 2 selects the top ring; the local width is the full span, width + depth.
    int baseVertex = (type & 2) != 0 ? 5 : 0;
    int farVertex = (type & 2) != 0 ? 9 : 4;
    Component2 c;
    float width = this.width + this.depth;

    if((type & 0x10) != 0)
    {
      // The small offsets (0 or 2 here, ±1 below) are chosen by side and flags bit 2.
      int xOffset = side == 0 ? (flags & 2) != 0 ? 2 : 0 : (flags & 2) != 0 ? 0 : 2;
      c = new BoxCarHigh(width, depth);
      c.setPosition(vertices[baseVertex].x + xOffset, vertices[baseVertex].y, vertices[baseVertex].z);
      // Each layer keeps the piece's own bit plus the ring bits, so 241 gives BoxCarHigh 0x11,
      // StepPanel 0x21 and Knob 0x41, the layers linkCorners matches.
      c.setLayer(type & 0b10011);
      addC(c, u);
    }
    if((type & 0x20) != 0)
    {
      int xOffset = side == 0 ? (flags & 2) != 0 ? -1 : 1 : (flags & 2) != 0 ? 1 : -1;
      c = new StepPanel(width);
      c.setRotationDegrees(0, 0, 180);
      c.setPosition(vertices[farVertex].x - xOffset, vertices[farVertex].y, vertices[farVertex].z);
      c.setLayer(type & 0b100011);
      addC(c, u);
    }
    if((type & 0x40) != 0)
    {
      int rot = 90;
      int zOffset = side == 0 ? (flags & 2) != 0 ? -1 : 1 : (flags & 2) != 0 ? 1 : -1;
      c = new Knob(width);
      c.setRotationDegrees(0, rot, 0);
      // The Knob sits at the ring's third vertex, 2 or 7.
      c.setPosition(vertices[baseVertex + 2].x, vertices[baseVertex + 2].y, vertices[baseVertex + 2].z - zOffset);
      c.setLayer(type & 0b1000011);
      addC(c, u);
    }

    // A TypeBLPanel is added only when all three or none of 0x10/0x20/0x40 are set, and it gets a
    // suffix when its width is 780 or more.
    if((type & 0x70) == 0x70 | ((type & 0x70) == 0))
    {
      c = new TypeBLPanel(width, 0, depth, identityRotation, new Vector3f(vertices[0 + baseVertex]), variant);
      c.setLayer(type & 0b11);
      addC(c, u);
      if(!(width < 780)) setFaceSuffix(c.layer, 1, u);
    }
  }

  protected void onLabelSet(int type, String label, CompoundEdit u)
  {
    // The local side shadows the field: it is the face bit, 4 or 8, taken from type, while
    // this.side is the mirror flag.
    int side = (type & 4) != 0 ? 4 : 8;
    int vertex = side == 4 ? 0 : 1;
    int vertex2 = side == 4 ? 4 : 2;
    Component2 c;

    // Each bit pair places an upright StepPanel at a vertex, offset 3 or 5 by flags bit 1; on side
    // 1 the layers swap, 0x14 with 0x18 and 0x24 with 0x48.
    if((type & 0x14) == 0x14)
    {
      int xOffset = (flags & 1) != 0 ? 3 : 5;

      c = new StepPanel(height);
      c.setRotationDegrees(-90, 0, 0);
      c.setPosition(vertices[vertex].x - xOffset, vertices[vertex].y, vertices[vertex].z);
      c.setLayer(this.side == 0 ? 0x14 : 0x18);
      addC(c, u);
    }

    if((type & 0x24) == 0x24)
    {
      int xOffset = (flags & 1) != 0 ? 5 : 3;

      c = new StepPanel(height);
      c.setRotationDegrees(-90, 0, 180);
      c.setPosition(vertices[vertex2].x + xOffset, vertices[vertex2].y, vertices[vertex2].z);
      c.setLayer(this.side == 0 ? 0x24 : 0x48);
      addC(c, u);
    }

    if((type & 0x18) == 0x18)
    {
      int zOffset = (flags & 1) != 0 ? 3 : 5;

      c = new StepPanel(height);
      c.setRotationDegrees(-90, 0, 270);
      c.setPosition(vertices[vertex].x, vertices[vertex].y, vertices[vertex].z - zOffset);
      c.setLayer(this.side == 0 ? 0x18 : 0x14);
      addC(c, u);
    }

    if((type & 0x48) == 0x48)
    {
      int zOffset = (flags & 1) != 0 ? 5 : 3;

      c = new StepPanel(height);
      c.setRotationDegrees(-90, 0, -270);
      c.setPosition(vertices[vertex2].x, vertices[vertex2].y, vertices[vertex2].z + zOffset);
      c.setLayer(this.side == 0 ? 0x48 : 0x24);
      addC(c, u);
    }
    if((type & 0x0c) != 0)
    {
      // On side 4 a door label becomes the cabinet code while a child that blocks doors exists.
      if(side == 4 && label.startsWith("D_") && hasFace(0x330)) label = "S20004:X00000";
      // f is the 4 or 8 bit, swapped on side 1.
      int f = this.side == 0 ? type & 0xc : (type & 0xc) ^ 0xc;

      if(label.startsWith("S2"))
      {
        int rot = side == 4 ? 0 : 270;

        c = new Cabinet2(0,
            height, depth + 8,
            null, null, variant);
        c.setRotationDegrees(0, rot, 0);
        c.setPosition(vertices[vertex].x, vertices[vertex].y, vertices[vertex].z);
        ((Cabinet2)c).setVariant(f, this.side != 0);
        addC(c, u);
      }
      else if(label.startsWith("D_"))
      {
        c = new Disc(height, depth - 4);
        c.setRotationDegrees(270f, 0, side == 4 ? 90f : 0);
        c.setPosition(vertices[vertex].x + (side == 4 ? 3 : 0), vertices[vertex].y, vertices[vertex].z + (side == 4 ? 0 : 3));
        c.setLayer(f);
        addC(c, u);
      }
    }
  }

  // Top-Dependent Pieces
  private void addTopFace(int type, CompoundEdit u)
  {
    // Only 0x80 has a piece: an upright StepPanel at vertex 3, offset in x by 5 or 3 depending on
    // flags bit 1.
    if(type == 0x80)
    {
      int bv = (flags & 1) != 0 ? 5 : 3;
      Component2 c = new StepPanel(height);
      c.setRotationDegrees(-90f, 0, 180);
      c.setPosition(vertices[3].x + bv, vertices[3].y, vertices[3].z);
      c.setLayer(0x80);
      addC(c, u);
    }
  }

  // Replaces the pieces whose class is named by the first two characters of name
  @SuppressWarnings("unchecked")
  public void loadChildren(String name, CompoundEdit u)
  {
    // The number in characters 2–6 of name ("FR0090" gives 90) must equal the piece's y position,
    // or nothing happens.
    float mask = Integer.parseInt(name.substring(2, 6));

    if(position.y == mask)
    {
      for(Enumeration<?> e = getComponents(); e.hasMoreElements();)
      {
        Component2 c = (Component2)e.nextElement();
        // Existing F_, F2 and FR pieces are removed first.
        if(c instanceof F_ | c instanceof F2 | c instanceof FR)
          removeC(c, u);
      }

      String code = name.substring(0, 2);
      float n = Integer.parseInt(name.substring(2, 6));
      // Any failure is printed and swallowed, and pieces already added stay in place.
      try {
        // The class is loaded by name from the two-letter code and must have a (float, float,
        // float, AxisAngle4f, Vector3f) constructor; the parsed number is passed as the second
        // size.
        Constructor saveSpec = Class.forName("net.raltaren.system." + code).getConstructor(
            Float.TYPE, Float.TYPE, Float.TYPE, AxisAngle4f.class, Vector3f.class);

        // The side-4 face gets a pair at vertices 0 and 4 and the side-8 face a pair at vertices 1
        // and 2, with layers swapped by side; the top face gets one piece at vertex 3.
        if((side == 0 && (faces & 4) != 0) | (side == 1 && (faces & 8) != 0))
        {
          Component2 c1 = (Component2)saveSpec.newInstance(
              new Float(0), new Float(n), new Float(0),
              identityRotation, new Vector3f(vertices[0]));

          c1.setLayer(this.side == 0 ? 0x14 : 0x18);
          addC(c1, u);

          Component2 c2 = (Component2)saveSpec.newInstance(
              new Float(0), new Float(n), new Float(0),
              flipRotation, new Vector3f(vertices[4]));

          c2.setLayer(this.side == 0 ? 0x24 : 0x28);
          addC(c2, u);

          // FR pieces with size 90 get "WB" on the second piece, outside undo.
          if(code.equals("FR") && n == 90) c2.setSuffix("WB", null);
        }

        if((side == 0 && (faces & 8) != 0) | (side == 1 && (faces & 4) != 0))
        {
          Component2 c1 = (Component2)saveSpec.newInstance(
              new Float(0), new Float(n), new Float(0),
              rotationNeg, new Vector3f(vertices[1]));

          c1.setLayer(this.side == 0 ? 0x18 : 0x14);
          addC(c1, u);
          Component2 c2 = (Component2)saveSpec.newInstance(
              new Float(0), new Float(n), new Float(0),
              rotationPos, new Vector3f(vertices[2]));

          c2.setLayer(this.side == 0 ? 0x28 : 0x24);
          addC(c2, u);

          if(code.equals("FR") && n == 90) c2.setSuffix("WB", null);
        }

        if((faces & 0x80) != 0)
        {
          Component2 c = (Component2)saveSpec.newInstance(
              new Float(0), new Float(n), new Float(0),
              flipRotation, new Vector3f(vertices[3]));

          c.setLayer(0x80);
          addC(c, u);
          if(code.equals("FR") && n == 90) c.setSuffix("WB", null);
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
  }

  public void resize(float deltaWidth, float deltaHeight, float deltaDepth, CompoundEdit u)
  {

    // Width changes are ignored, and all-zero deltas return before super.resize is called.
    if(deltaWidth != 0) return;

    if((deltaWidth == 0) & (deltaHeight == 0) & (deltaDepth == 0)) return;
    super.resize(deltaWidth, deltaHeight, deltaDepth, u);

    // Knots are repositioned from the vertices once the parent resize has run.
    for(int a=0; a<knotCount; a++)
      updateCorner(a);

    if(childGroup != null)
    {
      ArrayList<Component2> hubs = null;

      if(deltaHeight != 0)
      {
        for(Enumeration<?> e = childGroup.getAllChildren(); e.hasMoreElements();)
        {
          Component2 c = (Component2)e.nextElement();
          // Top-ring children rise by deltaHeight. Children on neither ring are either hubs, which
          // are respaced, or other face pieces, which are stretched in height.
          if((c.layer & 2) != 0) c.translate(0, deltaHeight, 0, null);
          if((c.layer & 3) == 0)
          {
            if((c.layer & 0x300) != 0)
            {
              if(hubs == null) hubs = new ArrayList<Component2>();
              hubs.add(c);
            }
            else if((c.layer & 0xFC) != 0) c.resize(0, deltaHeight, 0);
          }
        }

        if(hubs != null)
          layoutChildren(0x100, hubs, u);
      }

      if(deltaWidth != 0)
      {
        for(Enumeration<?> e = childGroup.getAllChildren(); e.hasMoreElements();)
        {
          Component2 c = (Component2)e.nextElement();
          if((width - depth == 30) && c instanceof DualHubPart)
          {
            removeC(c, u);
          }
          if((c.layer & 0xe8) != 0 && (c.layer & 0x4) == 0)
          {
            c.translate(0, 0, deltaWidth, null);
          }
          if((c.layer & 0x48) != 0)
          {
            c.translate(-deltaWidth, 0, 0, null);
          }
          if((c.layer & 0x10) == 0x10 && c instanceof DualHubPart)
          {
            float dw = DualHubPart.convertSize(deltaWidth);
            c.resize(dw, 0, 0);
          }
          else if((c.layer & 0x70) != 0 && (c.layer & 0xC) == 0)
          {
            c.resize(deltaWidth, 0, 0);
          }
          if((c.layer & 0x303) != 0 && (c.layer & 0xCFC) == 0)
          {
            c.resize(deltaWidth, 0, 0);
          }

          if(c instanceof TwinPanel)
            c.translate(0, 0, deltaWidth / 2, null);
        }
      }
      if(deltaDepth != 0)
      {
        for(Enumeration<?> e = childGroup.getAllChildren(); e.hasMoreElements();)
        {
          Component2 c = (Component2)e.nextElement();
          // On a depth change, children on 0xe0 that lack this side's 4 or 8 bit move in z, except
          // the StepPanels on layers 0x21 and 0x22. Children on 0xa0 that lack the other bit, or
          // layer 0x48 on side 1, move in x.
          if((c.layer & 0xe0) != 0 && (c.layer & (side == 0 ? 4 : 8)) == 0
              && c.layer != 0x21 && c.layer != 0x22)
          {
            c.translate(0, 0, deltaDepth, null);
          }
          if(((side == 1 && c.layer == 0x48)
             | (((c.layer & 0xa0) != 0) && (c.layer & (side == 0 ? 8 : 4)) == 0)))
          {
            c.translate(deltaDepth, 0, 0, null);
          }
          // Pieces on 0x60 without the 4/8 bits grow in length, pieces on 4/8 without 0x70 grow in
          // depth, and pieces carrying only ring bits grow in both.
          if((c.layer & 0x60) != 0 && (c.layer & 0xC) == 0)
          {
            c.resize(deltaDepth, 0, 0);
          }
          else if((c.layer & 0xC) != 0 && (c.layer & 0x70) == 0)
          {
            c.resize(0, 0, deltaDepth);
          }
          if((c.layer & 0x303) != 0 && (c.layer & 0xCFC) == 0)
          {
            c.resize(deltaDepth, 0, deltaDepth);
          }
        }
      }
      // After a size change, suffixes are refreshed for the low nibble.
      if(deltaDepth != 0 || deltaWidth != 0) updateGroupSuffix(15, u);
    }
  }
  public boolean canAccept(float l, int f)
  {
    // Delegates to the static height check.
    return isValidHeight(l, f);
  }

  public static boolean isValidHeight(float l, int f)
  {
    // Only the first set bit among 0x10, 0x100 and 0x1000 decides. 0x10 allows only the listed
    // heights, 0x100 allows 210–870 and 0x1000 allows 210–6000, both inclusive. With f 0x110, 600
    // is accepted but 500 is not.
    if((f & 0x10) != 0)
    {
      if((l == 210) | (l == 340) | (l == 430) | (l == 600)
          | (l == 690)) return true;
    }
    else if((f & 0x100) != 0)
    {
      if(!(l < 210) && !(l > 870)) return true;
    }
    else if((f & 0x1000) != 0)
    {
      if(!(l < 210) && !(l > 6000)) return true;
    }
    return false;
  }

  public boolean canAttach(float c, int f)
  {
    // Same bit order; the range checks also require a multiple of 30, so with 0x100 a value of 390
    // passes and 395 fails.
    if((f & 0x10) != 0)
    {
      if((c == 180) | (c == 270) | (c == 360) | (c == 450)
          | (c == 540) | (c == 720)) return true;
    }
    else if((f & 0x100) != 0)
    {
      if(!(c < 180) && !(c > 1080) && c % 30 == 0) return true;
    }
    else if((f & 0x1000) != 0)
    {
      if(!(c < 90) && !(c > 6000) && c % 30 == 0) return true;
    }
    return false;
  }

  public boolean isInside(float c, int f)
  {
    // Same bit order, with the listed sizes 30, 290 and 470 or the inclusive ranges 270–1170 and
    // 270–6000.
    if((f & 0x10) != 0)
    {
      if((c == 30) | (c == 290) | (c == 470)) return true;
    }
    else if((f & 0x100) != 0)
    {
      if(!(c < 270) && !(c > 1170)) return true;
    }
    else if((f & 0x1000) != 0)
    {
      if(!(c < 270) && !(c > 6000)) return true;
    }
    return false;
  }
}
