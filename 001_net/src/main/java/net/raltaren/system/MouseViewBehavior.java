package net.raltaren.system;

import com.apple.eawt.event.GestureUtilities;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.MultiTransformGroup;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.swing.JComponent;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * MouseViewBehavior provides navigation (zoom, rotate and pan)
 * functionality based on mouse input.
 */
public class MouseViewBehavior extends Behavior
{

  /**
   * True if the first button is pressed.
   */
  protected boolean pressed = false;

  protected boolean reserved = false;

  /**
   * True if the mouse has moved.
   */
  protected boolean dragged = false;

  /**
   * The node that the mouse is currently over.
   */
  private Node pickedNode = null;
  
  /**
   * The group that the mouse is currently over.
   */
  private Component2 lastPickedGroup = null;

  /**
   * Canvas used for picking.
   */
  protected PickCanvas pickCanvas;

  /**
   * Our WakeupCriteria.
   */
  protected WakeupCriterion[] wakeupCriteria;

  /**
   * Our WakeupCondition.
   */
  protected WakeupOr wakeup;

  /**
   * x position of the mouse.
   */
  protected int mouseX;

  /**
   * y position of the mouse.
   */
  protected int mouseY;

  /**
   * Previous x position of the mouse.
   */
  protected int lastMouseX;

  /**
   * Previous y position of the mouse.
   */
  protected int lastMouseY;

  /**
   * Skip the next time-step.
   */
  protected boolean skipNextDrag = false;

  /**
   * Inverts controls.
   */
  protected boolean inverted = false;
  
  /**
   * With MODE_ROTATE set, processStimulus handles mouse events only while this is true; suspend()
   * sets it.
   */
  protected boolean inhibited = false;
  
  /**
   * Navigation mode:  MODE_ROTATE, MODE_ZOOM.
   */
  protected int mode = 0;

  /**
   * Current yaw and tilt angles in radians.
   */
  double yawAccum = 0.0;
  /**
   * Running sums of the angles passed to tiltBy and yawBy; applyView overwrites them with absolute
   * values.
   */
  double tiltAccum = 0.0;
  
  /**
   * The LinkedList to hold pending events.
   */
  protected LinkedList pendingEvents;

  /**
   * Mirrors the last setEnable call.
   */
  protected boolean enabled = true;

  /**
   * Ratational mode.
   */
  public final static int MODE_ROTATE = 1;


  /**
   * Zoom mode.
   */
  public final static int MODE_ZOOM = 1 << 1;

  /**
   * Degrees to radians (pi/180).
   */
  final static double DEG_TO_RAD = Math.PI / 180.0;

  /**
   * Radians per pixel of rotation.
   */
  float rotateSpeed = 0.01f;

  /**
   * TranformGroups we use.
   */
  static TransformGroup tiltGroup, yawGroup;
  /**
   * Scratch copies of each group's transform, read from the group before each change and written
   * back after.
   */
  Transform3D tiltTransform, yawTransform;
  TransformGroup objectGroup;
  Transform3D objectTransform;
  TransformGroup zoomGroup;
  Transform3D zoomTransform;

  /**
   * Our temporary transform.
   */
  static Transform3D tmpTransform = new Transform3D();

  /**
   * Our temporary vector
   */
  Vector3f tmpVector = new Vector3f();

  /**
   * Pan speed.
   */
  float panSpeed = 0.01f;

  /**
   * Zoom speed.
   */
  float zoomSpeed = 0.1f;

  /**
   * Mouse wheel zoom speed.
   */
  float wheelSpeed = 0.1f;

  /**
   * Drag rules in processStimulus: locked forces rotation whatever modifiers are held; zoomLocked
   * makes a drag with Alt or Meta zoom instead of pan.
   */
  private boolean locked;
  private boolean zoomLocked;
  private boolean panEnabledFlag;
    
  boolean tiltEnabled = true;
  boolean yawEnabled = true;
  
  /**
   * Set by the gesture handlers; once true, wheel input tilts, or pans with Shift, instead of
   * zooming. The negative factors below reverse the direction of gesture and wheel input.
   */
  boolean magnifying = false;
  float magnifyFactor = -3.0f;
  float rotateFactor = -0.05f;
  float wheelFactor = -0.02f;
  boolean unused = false;
  
  /**
   * The userdefined callback method
   */
  private MouseBehaviorCallback callback = null;


  /**
   * The group must hold at least four transform groups, in order yaw, tilt, zoom, object.
   * tiltGroup and yawGroup are static, so each new instance replaces them for the static accessors
   * of every instance.
   */
  public MouseViewBehavior(Component c, MultiTransformGroup tg, int mode) {
    this.mode = mode;

    // Trackpad gesture listeners are added only on the Mac and only for Swing components.
    if(System180.isMac && c instanceof JComponent) {
        GestureUtilities.addGestureListenerTo((JComponent)c, new MagnifyHandler(this));
        GestureUtilities.addGestureListenerTo((JComponent)c, new RotateHandler(this));
        GestureUtilities.addGestureListenerTo((JComponent)c, new SwipeGestureListener(this));
        GestureUtilities.addGestureListenerTo((JComponent)c, new GesturePhaseHandler(this));
    }

    yawGroup = tg.getTransformGroup(0);
    yawTransform = new Transform3D();
    tiltGroup = tg.getTransformGroup(1);
    tiltTransform = new Transform3D();
    zoomGroup = tg.getTransformGroup(2);
    zoomTransform = new Transform3D();
    objectGroup = tg.getTransformGroup(3);
    objectTransform = new Transform3D();
    tg.getNumTransforms();
  }


  /**
   * Creates default criteria and registers for mouse events.
   */
  public void initialize() {

    // Check to see if we need to invert the controls.
    if ((mode & MODE_ZOOM) == MODE_ZOOM) {
      // MODE_ZOOM negates every speed and makes the move helpers post-multiply, so steps apply in
      // each group's local frame instead of its parent's. MODE_ROTATE is 1 and MODE_ZOOM is 2, so
      // both may be set.
      this.inverted = true;
      this.panSpeed *= -1.0f;
      this.rotateSpeed *= -1.0f;
      this.zoomSpeed *= -1.0f;
      this.wheelSpeed *= -1.0f;
    }

    // Create wakeup criteria for mouse events.
    this.wakeupCriteria = new WakeupCriterion[5];
    // The WakeupOr below wakes the behavior on any one of these five event types.
    this.wakeupCriteria[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
    this.wakeupCriteria[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_MOVED);
    this.wakeupCriteria[2] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
    this.wakeupCriteria[3] = new WakeupOnAWTEvent(MouseEvent.MOUSE_WHEEL);
    this.wakeupCriteria[4] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
    this.pendingEvents = new LinkedList();
    this.wakeup = new WakeupOr(this.wakeupCriteria);

    // Register the wakeup criteria.
    wakeupOn(wakeup);
  }



  /**
   * Initialize the picking canvas used to pick objects.
   */
  public void initPicking(Canvas3D c3d, BranchGroup branch)  {
    this.pickCanvas = new PickCanvas(c3d, branch);
    this.pickCanvas.setMode(2);
    // Only the node is requested; pick() reads nothing else from PickInfo.
    this.pickCanvas.setFlags(PickInfo.NODE);
    this.pickCanvas.setTolerance(4.0f);
  }


    /**
     * Applies tilt, yaw, object and zoom in that order, using the cached transforms. tiltBy,
     * yawBy, panBy and zoomBy refresh those; the set*Matrix methods and applyView do not.
     */
    public void transformPoint(Point3d p) {
      tiltTransform.transform(p);
      yawTransform.transform(p);
      objectTransform.transform(p);
      zoomTransform.transform(p);
      
    }
    
  /**
   * With reset, the object group is set to identity, discarding any pan.
   */
  public void moveView(Vector3d position, Vector3d rotation, boolean reset) {
      applyView(position, rotation);
      if(reset) objectGroup.setTransform(new Transform3D());
  }
  
  /**
   * Angles in rot are degrees: rot.y is yaw, rot.z is tilt, rot.x is not read. For example rot.y =
   * 90 gives yawAccum of about 1.5708. A null rot keeps the current rotation; pos must not be
   * null. x and z go to the yaw group, y to the tilt group.
   */
  private void applyView(Vector3d pos, Vector3d rot) {
      HudCanvas.setReady(true);
      yawGroup.getTransform(tmpTransform);
      if(rot != null) {
        yawAccum = rot.y * DEG_TO_RAD;
        // rotY replaces the whole matrix, translation included, so the translation is set after
        // it.
        tmpTransform.rotY(yawAccum);
      }
      tmpTransform.setTranslation(new Vector3d(pos.x, 0.0, pos.z));
      yawGroup.setTransform(tmpTransform);
      tiltGroup.getTransform(tmpTransform);
      if(rot != null) {
        tiltAccum = rot.z * DEG_TO_RAD;
        tmpTransform.rotX(tiltAccum);
      }
      tmpTransform.setTranslation(new Vector3d(0.0, pos.y, 0.0));
      tiltGroup.setTransform(tmpTransform);
      Appearances.setViewAngles((float)tiltAccum, (float)yawAccum, true);
      HudCanvas.setReady(false);
  }

  /**
   * Reads the group of the last constructed instance through the static scratch transform; each
   * call returns a new Matrix4d.
   */
  public static Matrix4d getTiltMatrix() {
      Matrix4d a;
      tiltGroup.getTransform(tmpTransform);
      a = new Matrix4d();
      tmpTransform.get(a);
      return a;
  }

  public static Matrix4d getYawMatrix() {
      Matrix4d a;
      yawGroup.getTransform(tmpTransform);
      a = new Matrix4d();
      tmpTransform.get(a);
      return a;
  }

  public double getTiltAngle() {
      Matrix4d m = getTiltMatrix();
      Quat4d q=new Quat4d();
      m.get(q);
      // Element 2 of the Euler array is taken as tilt; getYawAngle takes element 0.
      return Appearances.toEulerAngles(q)[2];
  }
  public double getYawAngle() {
      Matrix4d m = getYawMatrix();
      Quat4d q=new Quat4d();
      m.get(q);
      return Appearances.toEulerAngles(q)[0];
  }
  
  /**
   * Replaces the whole yaw transform, translation included; yawAccum is left as it was.
   */
  public void setYawMatrix(Matrix4d a) {
      tmpTransform.set(a);
      yawGroup.setTransform(tmpTransform);
  }

  public void setTiltMatrix(Matrix4d a) {
      tmpTransform.set(a);
      tiltGroup.setTransform(tmpTransform);
  }


      public Matrix4d getObjectMatrix() {
          Matrix4d a;
          objectGroup.getTransform(tmpTransform);
          a = new Matrix4d();
          tmpTransform.get(a);
          return a;
      }

      public void setObjectMatrix(Matrix4d a) {
          tmpTransform.set(a);
          objectGroup.setTransform(tmpTransform);
      }

  
  public Matrix4d getZoomMatrix() {
      Matrix4d a;
      zoomGroup.getTransform(tmpTransform);
      a = new Matrix4d();
      tmpTransform.get(a);
      return a;
  }
  
  public void setZoomMatrix(Matrix4d a) {
      tmpTransform.set(a);
      zoomGroup.setTransform(tmpTransform);
  }
  
  /**
   * While locked, every handled drag rotates, even with Alt or Meta held.
   */
  public synchronized void setLocked(boolean lock) {
      this.locked = lock;
  }

  public synchronized void setPanEnabled(boolean flag) {
      this.panEnabledFlag = flag;
  }

  /**
   * Stored as zoomLocked: when true, a drag with Meta but not Alt zooms instead of panning.
   */
  public synchronized void setZoomEnabled(boolean flag) {
      this.zoomLocked = flag;
  }
  
    /**
   * Sets the picking mode to use.
   */
  public void setPickMode(int pickMode)
  {
    // initPicking must have run first; pickCanvas is null until then.
    this.pickCanvas.setMode(pickMode);
  }


  /**
   * Gets the pick mode in use.
   */
  public int getPickMode()
  {
    return this.pickCanvas.getMode();
  }


  /**
   * Sets the picking tolerance to use.
   */
  public void setPickTolerance(float tolerance)
  {
    this.pickCanvas.setTolerance(tolerance);
  }


  /**
   * Gets the picking tolerance.
   */
  public float getPickTolerance()
  {
    return this.pickCanvas.getTolerance();
  }



  /**
   * Updates the state of the mouse, given the mouse event.
   */
  public void updateMouseState(MouseEvent event) {

    // Both flags are cleared on every call, so pick() acts only on the kind of the latest press or
    // move. A popup-trigger press leaves pressed false and selects nothing. MOUSE_MOVED sets
    // dragged, which pick() treats as hover.
    this.pressed = false;
    this.dragged = false;

    // Get the ID specifying the type of mouse event.
    int id = event.getID();

    // Figure out what kind of mouse event occurred.
    if (id == MouseEvent.MOUSE_PRESSED) {

      if (!event.isPopupTrigger()) {
        this.pressed = true;
      }

      return;

    } 
    else if (id == MouseEvent.MOUSE_MOVED) {

      this.dragged = true;
    }
  }


  /**
   * Processes a mouse event.
   */
  public void processStimulus(Enumeration criteria) {

    // The mouse event.
    MouseEvent mouseEvent = null;

    // Get the wakeup event.
    WakeupCriterion wakeupEvent = null;

    // Get the current AWT event.
    AWTEvent[] awtEvent = null;

    // Process all the wakeup events.
    while (criteria.hasMoreElements()) {

      // Get the wakeup event.
      wakeupEvent = (WakeupCriterion)criteria.nextElement();

      // See if it was an AWT event.
      if (wakeupEvent instanceof WakeupOnAWTEvent) {

        // Get the AWT event.
        awtEvent = ((WakeupOnAWTEvent)wakeupEvent).getAWTEvent();

        // And the last event was the mouse?
        if (awtEvent[awtEvent.length - 1] instanceof MouseEvent) {

          // Get the mouse event.
          mouseEvent = (MouseEvent)awtEvent[awtEvent.length - 1];
        } 
        else {
          // Go to the next event.
          continue;
        }
      } 
      else {
        // Go to the next event.
        continue;
      }
      
        // Get the ID specifying the type of mouse event.
      int id = mouseEvent.getID();
      // Events are handled when the behavior has no MODE_ROTATE bit, or has it and is inhibited.
      // Otherwise they are dropped and only the wakeup is re-armed.
      if ( 
        (((mode & MODE_ROTATE) != 0) && inhibited)    // on viewer
        ||
        (((mode & MODE_ROTATE) == 0)                           // on application
                    ) ) {
      if (id == MouseEvent.MOUSE_RELEASED) {
        // A release re-arms the wakeup itself because it returns early, so criteria after it in
        // this batch are not read. It pushes the final angles to Appearances and ends the HUD
        // state begun by the drag.
        System180.setMouseState(10);
        // release program wakeup
        this.wakeupOn(this.wakeup);
        Appearances.setViewAngles((float)getTiltAngle(), (float)getYawAngle(), true);
        HudCanvas.setReady(false);
        return;
      } 
      else    if (id == MouseEvent.MOUSE_DRAGGED) {
          // Set on every drag and cleared on release.
          HudCanvas.setReady(true);
          mouseX = mouseEvent.getX();
          mouseY = mouseEvent.getY();
          
          // Drag to move the picked object.
          if (!this.skipNextDrag) {
            // Get the x and y for the event.
            int x = mouseX;
            int y = mouseY;
            
            boolean alt = mouseEvent.isAltDown(), meta = mouseEvent.isMetaDown();
            int b = mouseEvent.getButton();
            if(b == MouseEvent.BUTTON2 && alt) {
                System180.setMouseState(3);
            }
            else if(b == MouseEvent.BUTTON3 && meta) {
                System180.setMouseState(2);
            }
            
            // Order matters: no modifier (or locked) rotates, then Alt (or zoomLocked) zooms on
            // vertical movement only, then Meta pans. With rotateSpeed 0.01, a 10-pixel drag down
            // tilts by 0.1 radians, or by -0.1 in MODE_ZOOM.
            if(locked || 
                    !(meta || alt)
                    ) {
                int dx = (x - this.lastMouseX);
                int dy = (y - this.lastMouseY);
                if(tiltEnabled) tiltBy(dy * rotateSpeed);
                if(yawEnabled) yawBy(dx * rotateSpeed);
            }
            else if(zoomLocked || alt) {
                int dy = (y - this.lastMouseY);
                zoomBy(dy * zoomSpeed);
            }
            else if(panEnabledFlag || meta) {    // move object/pattern
                int dx = (x - this.lastMouseX);
                int dy = (y - this.lastMouseY);
                // Pan steps of 50 pixels or more on either axis are dropped. The last position is
                // still saved, so the next step starts from here.
                if(Math.abs(dx) < 50 && Math.abs(dy) < 50) {
                    panBy(dx * panSpeed, dy * panSpeed);
                }
            }
          } else {

            // We skip one event after drag and drop ends
            // to prevent "jumps".
            this.skipNextDrag = false;
          }

          // Save the current x and y.
          this.lastMouseX = mouseX;
          this.lastMouseY = mouseY;
        } else if (id == MouseEvent.MOUSE_PRESSED) {

          // Update the mouse state.
          this.updateMouseState(mouseEvent);

          // Picking change(s) occurred (select and rollover).
          mouseX = mouseEvent.getX();
          mouseY = mouseEvent.getY();
          // pressed was just set, so this pick selects rather than hovers.
          this.pick(mouseX, mouseY);

          // Save the current x and y.
          this.lastMouseX = mouseX;
          this.lastMouseY = mouseY;

        } else if (id == MouseEvent.MOUSE_MOVED) {

          // Update the mouse state.
          this.updateMouseState(mouseEvent);

          // Has the mouse moved?
          mouseX = mouseEvent.getX();
          mouseY = mouseEvent.getY();
          if ((mouseX != this.lastMouseX) || (mouseY != this.lastMouseY)) {

            // Picking change(s) occurred (select and rollover).
            this.pick(mouseX, mouseY);
          }

          // Save the current x and y.
          this.lastMouseX = mouseX;
          this.lastMouseY = mouseY;

        } 
        else if (id == MouseEvent.MOUSE_WHEEL) {
        // Consumed events and block scrolling are ignored; only unit scrolling moves the view.
        if(!mouseEvent.isConsumed()) {
            int type = ((MouseWheelEvent)mouseEvent).getScrollType();
            if(type == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                int rotation = ((MouseWheelEvent)mouseEvent).getUnitsToScroll();
                if(rotation != 0) {
                    // Picking at (-1, -1) uses a point outside the canvas; when that yields no
                    // hit, pick() clears highlights and the hovered scene.
                    this.pressed = false;
                    this.pick(-1, -1);
                    // For 3 units: Shift pans by 0.06, otherwise the view tilts by 0.15 radians.
                    // Without magnifying it is zoomBy(-0.3), or 0.3 in MODE_ZOOM.
                    if(magnifying) {
                        if(mouseEvent.isShiftDown()) {
                            panBy(-rotation * wheelFactor, 0.0f);
                        } else {
                            tiltBy(rotation * -rotateFactor);
                        }
                    }
                    else zoomBy(-rotation * wheelSpeed);
              }
            }
          }
        }
      }
    }

    // Set the wakeup.
    this.wakeupOn(this.wakeup);
  }


  /**
   * Pans X/Y based on the x, y offsets.
   */
  private void panBy(float x, float y) {

    this.objectGroup.getTransform(this.objectTransform);
    // Screen y grows downward, so y is negated. set(Vector3f) gives a pure translation.
    // Post-multiplying (inverted) moves in the object's own frame; pre-multiplying moves in its
    // parent's.
    this.tmpTransform.set(new Vector3f(x, -y, 0.0f));
    if (this.inverted) {
      this.objectTransform.mul(this.objectTransform, this.tmpTransform);
    } else {
      this.objectTransform.mul(this.tmpTransform, this.objectTransform);
    }
    this.objectGroup.setTransform(this.objectTransform);
  }

  /**
   * Rotates X based on the given angle.
   */
  private void tiltBy(float angle) {
    // A zero step is skipped and leaves tiltAccum unchanged.
    if(angle != 0.0f) {
      tiltAccum += (double)angle;
      this.tmpTransform.rotX(angle);
      this.tiltGroup.getTransform(this.tiltTransform);
      // The translation is taken out before rotating and restored after, so the group turns in
      // place instead of swinging its offset around the origin.
      this.tiltTransform.get(tmpVector);
      tiltTransform.setTranslation(new Vector3d());  // skip translation
      if (this.inverted) {
        this.tiltTransform.mul(this.tiltTransform, this.tmpTransform);
      } else {
        this.tiltTransform.mul(this.tmpTransform, this.tiltTransform);
      }
      tiltTransform.setTranslation(tmpVector);
      this.tiltGroup.setTransform(this.tiltTransform);
    }
  }

  /**
   * Rotates Y based on the given angle.
   */
  private void yawBy(float angle)
  {
    // Same steps as tiltBy, about the Y axis.
    if(angle != 0.0f) {
      yawAccum += (double)angle;
      this.tmpTransform.rotY(angle);
      this.yawGroup.getTransform(this.yawTransform);
      this.yawTransform.get(tmpVector);
      yawTransform.setTranslation(new Vector3d());  // skip translation
      if (this.inverted) {
          this.yawTransform.mul(this.yawTransform, this.tmpTransform);
      } else {
          this.yawTransform.mul(this.tmpTransform, this.yawTransform);
      }
      yawTransform.setTranslation(tmpVector);
      this.yawGroup.setTransform(this.yawTransform);
    }
  }


  /**
   * Zooms Z based on given amount.
   */
  final void zoomBy(float amount) {

    // Moves the zoom group along Z by amount; inverted picks the local or parent frame as in
    // panBy.
    this.zoomGroup.getTransform(this.zoomTransform);
    this.tmpTransform.set(new Vector3f(0.0f, 0.0f, amount));
    if (this.inverted) {
      this.zoomTransform.mul(this.zoomTransform, this.tmpTransform);
    } else {
      this.zoomTransform.mul(this.tmpTransform, this.zoomTransform);
    }
    this.zoomGroup.setTransform(this.zoomTransform);
  }


  /**
   * Obtains intersection with scene graph at the given x, y location.
   */
  public void pick(int x, int y)
  {
    // Acts on the flags from updateMouseState: pressed selects, dragged hovers, and with neither
    // set a hit does nothing. Any exception, including a failed cast on an unexpected scene graph,
    // is printed and swallowed so the behavior keeps running.
    boolean repaintHud = false;
    
    try
    {
      // Let the pick canvas know the current position.
      this.pickCanvas.setShapeLocation(x, y);

      String mode = Appearances.getToolMode();
      
      
      
      // Get all intersections with the scene graph.
      PickInfo[] pickInfos = this.pickCanvas.pickAllSorted();
      
      if  (pickInfos != null)
      {

      // search for Component2, check if it has been visited
      boolean foundPolygonShape = false;
      boolean foundGroup = false;
      
      // A press first clears any highlight, then handles at most the first shape hit and the first
      // non-shape hit, in depth order.
      if (this.pressed) {

          if(lastPickedGroup != null) {
              if(Appearances.highlightComponent((Component2)null, false)) {
                  // picked nothing
                  repaintHud = true; 
              }
              if(Appearances.highlightLabel((String)null, false)) {
                  // picked nothing
                  repaintHud = true; 
              }
          }

          lastPickedGroup = null;
          
          // Check for object intersection.
          for (int i = 0; i < pickInfos.length; i++) {

                  // Get the picked PickIntersection and Node.
                  Node node = pickInfos[i].getNode();
                  
                  // Only the first PolygonShape hit is handled. Its grandparent must be a
                  // ShapeOwner, and a true selectShape ends picking at once.
                  if (node instanceof PolygonShape && !foundPolygonShape) {
                      // Currently this shape should be visited
                      ShapeOwner owner = (ShapeOwner)(node.getParent().getParent());

                      if( owner.selectShape(node) ) return;
                      foundPolygonShape = true;
                  }
                  
                  else if(!foundGroup && !(node instanceof PolygonShape)) {
                      Component2 track = null;
                      Node n = node.getParent();
                      // Walking up, track ends as the highest Component2 under each SceneRoot, or
                      // null if there is none. A true handleAction ends picking.
                      while( n != null ) {
                          if( n instanceof SceneRoot) { // found parent, visit group
                              SceneRoot group = (SceneRoot)n;
                              if (group.handleAction(track) ) return;
                              foundGroup = true;
                          }
                          else if (n instanceof Component2) {
                              track = (Component2)n;
                          }
                          n=n.getParent();
                      }
                  }
                  if(foundPolygonShape && foundGroup) return;
              }
          } else if (this.dragged) {
              boolean newGroup = true, newShape = true;
            // The pointer location is offset 16 pixels right and down from the mouse.
            repaintHud = Appearances.setPointerLocation(x+16, y+16, false );
            
            if( pickInfos.length <= 0) return;
            // Check for object intersection.
            for (int i = 0; i < pickInfos.length; i++) {
                    
                    // Get the picked PickIntersection and Node.
                    Node node = pickInfos[i].getNode();
                    if ( node instanceof PolygonShape) {
                        if(newShape) {
                            newShape = false;
                            // The owner is asked to highlight only when the hovered shape changes;
                            // the nearest ShapeOwner ancestor handles it.
                            if(node != pickedNode) {
                                pickedNode = node;
                                Node n = pickedNode.getParent();
                                while( n != null ) {
                                    if( n instanceof ShapeOwner) { // found parent, visit group
                                        ShapeOwner owner = (ShapeOwner)n;
                                        owner.highlightShape(pickedNode);
                                        break;
                                    }
                                    n = n.getParent();
                                }
                            }
                        }
                    }
                    
                    else if(newGroup) {
                        newGroup=false;
                        // found group?
                        Node n = node.getParent();
                        while( n != null ) {
                            // In "DL" mode lastPickedGroup follows each Component2 met on the way
                            // up, and the delete label comes from the SceneRoot above. Meeting the
                            // current lastPickedGroup stops without a new label.
                            if( mode.equals("DL")) { // Delete mode
                                if( n instanceof SceneRoot) { // found parent, visit group
                                    SceneRoot group = (SceneRoot)n;
                                    repaintHud = Appearances.highlightLabel(group.getDeleteLabel(lastPickedGroup), false);
                                    break;
                                }
                                if( n instanceof Component2) { // if next from same group, just return
                                    if( ((Component2)n) == lastPickedGroup) break;
                                    
                                    lastPickedGroup = (Component2)n;
                                }
                            }
                            else if( n instanceof Component2) { // found parent, visit group
                                // Outside that mode, the nearest Component2 ancestor is
                                // highlighted unless it is already the highlighted one.
                                if( ((Component2)n) == lastPickedGroup) break;
                                lastPickedGroup = (Component2)n;
                                repaintHud = Appearances.highlightComponent(lastPickedGroup, false);
                                break;
                            }
                            n=n.getParent();
                        }
                    }
                }
            // newGroup still true means only shapes were hit, so the group highlight is cleared.
            if(newGroup) {  // no groups found
                if(lastPickedGroup != null) {
                    if(Appearances.highlightComponent((Component2)null, false)) {
                        // picked nothing
                        repaintHud = true; 
                    }
                    if(Appearances.highlightLabel((String)null, false)) {
                        // picked nothing
                        repaintHud = true; 
                    }
                }
                lastPickedGroup = null;
            }
          }
            
            
      }
      else {
          // picked nothing
          if(lastPickedGroup != null) {
              if(Appearances.highlightComponent((Component2)null, false)) {
                  // picked nothing
                  repaintHud = true; 
              }
              if(Appearances.highlightLabel((String)null, false)) {
                  // picked nothing
                  repaintHud = true; 
              }
          }
          lastPickedGroup = null;
          
          // A press on empty space clears the selection.
          if (this.pressed) {
            Appearances.clearSelection();
        }

        if( pickedNode != null) {
            Appearances.setHoveredScene((SceneRoot)null);
            pickedNode = null;
        }
      }
      // The HUD is refreshed at most once per pick.
      if(repaintHud) Appearances.refreshHud();
      
    }
    catch (Exception e)
    {
      e.printStackTrace();

    }
  }


  /**
   * Ignores the given transform.
   */
  public void applyTransform(Transform3D t3d) {
  }


  /**
   * Set the userdefined callback method.
   */
  public void setCallback(MouseBehaviorCallback callback) {
    this.callback = callback;
  }



    /**
     * @return the zoomSpeed
     */
    public float getZoomSpeed() {
        return zoomSpeed;
    }

    /**
     * @param zoomSpeed the zoomSpeed to set
     */
    public void setZoomSpeed(float zoomSpeed) {
        this.zoomSpeed = zoomSpeed;
    }



  /**
   * Sets the inhibited flag, which changes which mouse events are handled in rotate mode.
   */
  public void suspend() {
      this.inhibited = true;
  }


  /**
   * Set flag to enable or disable mouse events.
   */
  @Override
  public void setEnable(boolean onOff) {
    // super.setEnable stops or resumes scheduling; queued events are dropped on disable.
    super.setEnable(onOff);
    this.enabled = onOff;

    // Clear stored events, if it is disabled.
    if (!this.enabled && this.pendingEvents != null)
    {
      this.pendingEvents.clear();
    }
  }


  /**
   * Rotates the yaw group of the given behavior; used by the gesture handlers.
   */
  static void applyYaw(MouseViewBehavior behavior, float angle) {
    // yawBy is private, so the gesture handlers in this package go through this method.
    behavior.yawBy(angle);
  }

}
