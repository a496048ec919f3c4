/*
 * Turns mouse input on a Java 3D canvas into camera moves and into picking of scene parts under
 * the cursor. Drags rotate, zoom or pan by changing four transform groups taken from a
 * MultiTransformGroup, and the wheel zooms. Presses and moves run processPick, which hands hits to
 * the scene classes through AppearanceFactory and keeps the hovered, selected and grabbed node
 * between calls. pickCanvas exists only after setupPicking, so that must run before picking or
 * before the pick mode and tolerance accessors are used. The yaw and pitch groups and the scratch
 * tempTransform are static, so every instance and the static getters share the groups of the most
 * recently constructed instance.
 */
package net.raltaren.system;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Iterator;
import java.util.LinkedList;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnAWTEvent;
import org.jogamp.java3d.WakeupOr;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehaviorCallback;
import org.jogamp.java3d.utils.pickfast.PickCanvas;
import org.jogamp.java3d.utils.universe.MultiTransformGroup;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

public class CameraMouseBehavior extends Behavior {

	protected PickCanvas pickCanvas;
	/**
	 * Set by onMouseEvent and true only after a press that is not a popup trigger; processPick
	 * then treats hits as a click rather than a hover.
	 */
	protected boolean buttonDown=false;
	protected boolean transformLocked=false;
	/**
	 * onMouseEvent sets this only for MOUSE_MOVED, and it selects the hover branch of processPick.
	 */
	protected boolean dragged=false;
	/**
	 * Node last passed to markNode; when another node is marked, this one is cleared if it is a
	 * PickTarget.
	 */
	private Node lastPicked=null;
	/**
	 * Component under the hover; setSelected deselects the old one through AppearanceFactory
	 * before replacing it.
	 */
	private Component2 selected=null;
	protected WakeupCriterion[] criteria;
	protected WakeupOr wakeupCondition;
	protected int x;
	protected int y;
	protected int lastX;
	protected int lastY;
	/**
	 * When true, the next drag moves nothing: it only records its position and resets the flag.
	 */
	protected boolean skipNextDrag=false;
	protected boolean inverted=false;
	/**
	 * Set by markDirty and read only while FLAG_STAY_UPRIGHT is set.
	 */
	protected boolean forceRedraw=false;
	protected int flags=0;
	/**
	 * Radians: rotateYaw and rotatePitch add to them, applyView overwrites them, and applyView
	 * passes both to AppearanceFactory.
	 */
	double yawAngle=0;
	double pitchAngle=0;
	/**
	 * Created in initialize and emptied when setActive disables the behavior.
	 */
	protected LinkedList pendingEvents;
	protected boolean enabled=true;

	/** Flag that inverts the direction of all mouse input */
	public final static int INVERT_INPUT = 0x2;
	public final static int FLAG_STAY_UPRIGHT = 0x1;
	/**
	 * applyView takes its rotation vector in degrees, so 90 becomes about 1.5708.
	 */
	static final double DEG_TO_RAD = Math.PI / 180.0;
	/**
	 * Radians per pixel of drag, so a 100-pixel horizontal drag turns the yaw group by 1.0 radian;
	 * initialize negates it under INVERT_INPUT.
	 */
	float rotateSpeed=0.01f;
	/**
	 * Static and assigned by each constructor, so getPitchMatrix and getYawMatrix can be static
	 * and see the latest instance's groups.
	 */
	static TransformGroup pitchGroup;
	/**
	 * Cached copies refreshed by rotatePitch, rotateYaw, translate and zoom and read by
	 * applyTransforms; until those run they hold the identity.
	 */
	Transform3D pitchTemp;
	static TransformGroup yawGroup;
	Transform3D yawTemp;
	TransformGroup translateGroup;
	Transform3D translateTemp;
	TransformGroup zoomGroup;
	Transform3D zoomTemp;
	/**
	 * Scratch transform shared by every instance and the static getters; each method overwrites it
	 * before use, so it carries no value between calls.
	 */
	static Transform3D tempTransform=new Transform3D();
	/**
	 * Keeps a group's translation while rotatePitch or rotateYaw changes its rotation.
	 */
	Vector3f tempVector=new Vector3f();
	/**
	 * Scene units per pixel of ctrl-drag, so a 30-pixel move pans by 0.3.
	 */
	float translateSpeed=0.01f;
	float dragZoomSpeed=0.1f;
	/**
	 * Zoom per wheel unit: scrolling 3 units calls zoom(-0.3) with the default and zoom(0.3) under
	 * INVERT_INPUT.
	 */
	float wheelZoomSpeed=0.1f;
	boolean pitchEnabled=true;
	boolean yawEnabled=true;
	/**
	 * When true the wheel still runs a pick but does not zoom.
	 */
	boolean wheelLocked=false;
	float zoomLimit=-3F;
	float zoomStepA=-0.05F;
	float zoomStepB=-0.02F;
	boolean pending=false;
	/**
	 * Bits set during one hover pass: 1 for a component hit, 2 for a dimension attachment, 4 for
	 * an option shape; each kind is handled once per pass.
	 */
	int pickState=0;
	/**
	 * Index in the sorted hit list of the hit whose handler consumed the last hover, or -1; with
	 * grabbedNode it lets shouldIgnore skip other hits.
	 */
	int grabbedIndex=-1;
	Node grabbedNode=null;
	private MouseBehaviorCallback callback=null;


	/**
	 Creates the behavior on the transform groups 0 to 3 of the given MultiTransformGroup:
	 yaw, pitch, zoom and translation.
	 @param component - not used
	 @param transformGroup - the groups to operate on
	 @param flags - behavior flags
	 */
	public CameraMouseBehavior(Component component, MultiTransformGroup transformGroup, int flags) {
		this.flags=flags;
		yawGroup=transformGroup.getTransformGroup(0);
		yawTemp=new Transform3D();
		pitchGroup=transformGroup.getTransformGroup(1);
		pitchTemp=new Transform3D();

		zoomGroup=transformGroup.getTransformGroup(2);
		zoomTemp=new Transform3D();

		translateGroup=transformGroup.getTransformGroup(3);
		translateTemp=new Transform3D();
		transformGroup.getNumTransforms();
	}

	public void initialize() {
		// Negating every speed makes each delta move the other way, and inverted also swaps the
		// multiplication order in translate, rotatePitch, rotateYaw and zoom.
		if ((flags & INVERT_INPUT) == INVERT_INPUT) {
			inverted=true;
			translateSpeed*=-1.0F;
			rotateSpeed*=-1.0F;
			dragZoomSpeed*=-1.0F;
			wheelZoomSpeed*=-1.0F;
		}
		criteria=new WakeupCriterion[5];
		// processStimulus gets the triggered criteria in this order and returns at a release, so the
		// release comes last and a press that wakes the behavior together with it is still handled.
		criteria[4]=new WakeupOnAWTEvent(MouseEvent.MOUSE_RELEASED);
		criteria[1]=new WakeupOnAWTEvent(MouseEvent.MOUSE_MOVED);
		criteria[2]=new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
		criteria[3]=new WakeupOnAWTEvent(MouseEvent.MOUSE_WHEEL);
		criteria[0]=new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);

		pendingEvents=new LinkedList();

		wakeupCondition=new WakeupOr(criteria);
		// Java 3D wakes a behavior once per wakeupOn, so processStimulus re-arms this same
		// condition before each return.
		wakeupOn(wakeupCondition);
	}

	public void setupPicking(Canvas3D canvas, BranchGroup root) {
		pickCanvas=new PickCanvas(canvas, root);
		// Geometry mode with zero tolerance tests the exact pixel against the real shapes; the
		// NODE and CLOSEST_INTERSECTION_POINT flags supply what processPick reads from each
		// PickInfo.
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		pickCanvas.setFlags(
				PickInfo.NODE |
				PickInfo.CLOSEST_INTERSECTION_POINT);
		pickCanvas.setTolerance(0.0F);
	}

	/**
	 * Maps p in place through the cached pitch, yaw, translate and zoom copies in that order; they
	 * reflect only the last drag or wheel step, not changes made by applyView or the matrix
	 * setters.
	 */
	public void applyTransforms(Point3d p) {
		pitchTemp.transform(p);
		yawTemp.transform(p);
		translateTemp.transform(p);
		zoomTemp.transform(p);
	}

	public void setCenterAndRotation(Vector3d center, Vector3d rotation, boolean reset) {
		applyView(center, rotation);
		// Setting the translation group to a new identity transform drops all ctrl-drag panning.
		if (reset == true) {
			translateGroup.setTransform(new Transform3D());
		}
	}

	/**
	 * The yaw group gets the rotation about y and the horizontal part of center, and the pitch
	 * group gets the rotation about x and the height. Rotation (0, 90, 30) gives yawAngle π/2 and
	 * pitchAngle π/6, and rotation.x is ignored. With a null rotation the groups keep their
	 * rotation and only the translations change.
	 */
	private void applyView(Vector3d center, Vector3d rotation) {
		HudCanvas.setLocked(true);
		yawGroup.getTransform(tempTransform);
		if (rotation != null) {
			yawAngle=rotation.y * DEG_TO_RAD;
			tempTransform.rotY(yawAngle);
		}
		tempTransform.setTranslation(new Vector3d(center.x, 0, center.z));
		yawGroup.setTransform(tempTransform);
		pitchGroup.getTransform(tempTransform);
		if (rotation != null) {
			pitchAngle=rotation.z * DEG_TO_RAD;
			tempTransform.rotX(pitchAngle);
		}
		tempTransform.setTranslation(new Vector3d(0, center.y, 0));
		pitchGroup.setTransform(tempTransform);

		// The stored angles are passed even when rotation is null, so values from earlier calls or
		// drags are used.
		AppearanceFactory.translateElements((float) pitchAngle, (float) yawAngle, true);
		HudCanvas.setLocked(false);
	}

	public static Matrix4d getPitchMatrix() {
		pitchGroup.getTransform(tempTransform);
		// A fresh Matrix4d is returned, so the caller may change it without touching the scene.
		Matrix4d m=new Matrix4d();
		tempTransform.get(m);
		return m;
	}

	public static Matrix4d getYawMatrix() {
		yawGroup.getTransform(tempTransform);
		Matrix4d m=new Matrix4d();
		tempTransform.get(m);
		return m;
	}

	public double getPitch() {
		Matrix4d m=getPitchMatrix();
		Quat4d q=new Quat4d();
		// Matrix4d.get(Quat4d) takes only the rotation, so the group's translation does not affect
		// the angle; pitch uses index 2 of the Euler result, yaw index 0.
		m.get(q);
		double[] e=AppearanceFactory.quaternionToEulerRadians(q);
		return e[2];
	}

	public double getYaw() {
		Matrix4d m=getYawMatrix();
		Quat4d q=new Quat4d();
		m.get(q);
		double[] e=AppearanceFactory.quaternionToEulerRadians(q);
		return e[0];
	}

	public void setYawMatrix(Matrix4d m) {
		// Replaces the whole transform, translation included, and leaves yawAngle as it was.
		tempTransform.set(m);
		yawGroup.setTransform(tempTransform);
	}

	public void setPitchMatrix(Matrix4d m) {
		tempTransform.set(m);
		pitchGroup.setTransform(tempTransform);
	}

	public Matrix4d getTranslateMatrix() {
		translateGroup.getTransform(tempTransform);
		Matrix4d m=new Matrix4d();
		tempTransform.get(m);
		return m;
	}

	public void setTranslateMatrix(Matrix4d m) {
		tempTransform.set(m);
		translateGroup.setTransform(tempTransform);
	}

	public Matrix4d getZoomMatrix() {
		zoomGroup.getTransform(tempTransform);
		Matrix4d m=new Matrix4d();
		tempTransform.get(m);
		return m;
	}

	public void setZoomMatrix(Matrix4d m) {
		tempTransform.set(m);
		zoomGroup.setTransform(tempTransform);
	}

	public void setPickMode(int pickMode) {
		pickCanvas.setMode(pickMode);
	}

	public int getPickMode() {
		return pickCanvas.getMode();
	}

	public void setPickTolerance(float pickTolerance) {
		pickCanvas.setTolerance(pickTolerance);
	}

	public float getPickTolerance() {
		return pickCanvas.getTolerance();
	}

	public void onMouseEvent(MouseEvent evt) {
		// Both flags are cleared first, so a press leaves dragged false and a move leaves
		// buttonDown false. A popup-trigger press leaves both false, and processPick then ignores
		// any hits.
		buttonDown=false;
		dragged=false;
		int id=evt.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			if (!evt.isPopupTrigger())
				buttonDown=true;
		} else if (id == MouseEvent.MOUSE_MOVED)
			dragged=true;

	}

	public void processStimulus(Iterator criteria) {

		while (criteria.hasNext()) {
			WakeupCriterion wakeup=(WakeupCriterion) criteria.next();
			if (wakeup instanceof WakeupOnAWTEvent) {
				AWTEvent[] events=((WakeupOnAWTEvent) wakeup).getAWTEvent();
				// only the latest event of each wakeup is handled
				for (int i=events.length - 1; i < events.length; i++) {
					if (events[i] instanceof MouseEvent) {
						MouseEvent evt=(MouseEvent) events[i];
						// with this flag, events are ignored until markDirty() was called
						if ((flags & FLAG_STAY_UPRIGHT) != 0 && (forceRedraw == true && (flags & FLAG_STAY_UPRIGHT) != 0) == false)
							continue;
						int id=evt.getID();
						if (id == MouseEvent.MOUSE_RELEASED) { // Mouse Release
							// A release re-arms and returns, so criteria after it in this wakeup
							// are skipped; pitch and yaw are read back from the groups, and
							// HudCanvas, locked since the drag began, is unlocked.
							System180.setCursorType(10);
							wakeupOn(wakeupCondition);
							AppearanceFactory.translateElements((float) getPitch(), (float) getYaw(), true);
							HudCanvas.setLocked(false);
							return;
						} else if (id == MouseEvent.MOUSE_DRAGGED) {
							HudCanvas.setLocked(true);
							x=evt.getX();
							y=evt.getY();

							if (skipNextDrag == false) {
								boolean alt=evt.isAltDown();
								boolean ctl=evt.isControlDown();
								// Alt alone zooms by the vertical move, so 20 pixels down gives
								// zoom(2.0) with the default speed; ctrl alone pans, and alt with
								// ctrl does nothing.
								if (alt == true && ctl == false) {
									System180.setCursorType(3);
									int distance=y - lastY;
									zoom(distance * dragZoomSpeed);
								} else if (alt == false && ctl == true) {
									System180.setCursorType(2);
									int translateX=x - lastX;
									int translateY=y - lastY;
									// Moves of 50 pixels or more on either axis are not applied,
									// so a (60, 5) step pans nothing.
									if (Math.abs(translateX) < 50 && Math.abs(translateY) < 50)
										translate(translateX * translateSpeed, translateY * translateSpeed);

								} else if (!(alt == true && ctl == true)) {
									// With neither modifier the horizontal move turns yaw and the
									// vertical move turns pitch, each only if enabled.
									System180.setCursorType(10);
									int rotX=x - lastX;
									int rotY=y - lastY;
									if (pitchEnabled)
										rotatePitch(rotY * rotateSpeed);
									if (yawEnabled)
										rotateYaw(rotX * rotateSpeed);
								}
							} else {
								skipNextDrag=false;
							}
							// Updated even when the step was skipped or ignored, so the next delta
							// is measured from this event.
							lastX=x;
							lastY=y;
							continue;
						} else if (id == MouseEvent.MOUSE_PRESSED) {
							onMouseEvent(evt);
							x=evt.getX();
							y=evt.getY();
							// buttonDown is now set, so processPick runs its press branch, and the
							// first drag delta is measured from here.
							processPick(x, y);
							lastX=x;
							lastY=y;
							continue;
						} else if (id == MouseEvent.MOUSE_MOVED) {
							onMouseEvent(evt);
							x=evt.getX();
							y=evt.getY();
							// Picks only when the cursor moved since the last pressed, moved or
							// dragged event.
							if (x != lastX || y != lastY) {
								processPick(x, y);

							}
							lastX=x;
							lastY=y;
							continue;
						} else if (id == MouseWheelEvent.MOUSE_WHEEL) {
							if (!evt.isConsumed())
								if (((MouseWheelEvent) evt).getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
									int amount=((MouseWheelEvent) evt).getUnitsToScroll();
									if (amount != 0) {
										// Clears buttonDown and runs processPick at (-1, -1)
										// before zooming; a positive getUnitsToScroll zooms by a
										// negative amount.
										buttonDown=false;
										processPick(-1, -1);
										if (wheelLocked) continue;
										zoom(-amount * wheelZoomSpeed);
									}
								}
							continue;
						}
						System.out.println(" evt.getID():" + id);
					}
				}
			}
		}
		wakeupOn(wakeupCondition);
	}

	private void translate(float x, float y) {
		translateGroup.getTransform(translateTemp);
		// AWT's y grows downward, so y is negated; with only translations in the group both orders
		// give the same sum.
		tempTransform.set(new Vector3f(x, -y, 0));
		if (inverted)
			translateTemp.mul(translateTemp, tempTransform);
		else
			translateTemp.mul(tempTransform, translateTemp);
		translateGroup.setTransform(translateTemp);
	}

	private void rotatePitch(float x) {
		// A zero step leaves the group untouched.
		if (x != 0) {
			pitchAngle+=x;
			tempTransform.rotX(x);
			pitchGroup.getTransform(pitchTemp);
			pitchTemp.get(tempVector);
			// The translation is removed before composing and restored after, so the rotation acts
			// about the group's origin and the height set by applyView is kept; the normal order
			// applies the step in the parent frame, the inverted order in the group's own frame.
			pitchTemp.setTranslation(new Vector3d());
			if (inverted)
				pitchTemp.mul(pitchTemp, tempTransform);
			else
				pitchTemp.mul(tempTransform, pitchTemp);
			pitchTemp.setTranslation(tempVector);
			pitchGroup.setTransform(pitchTemp);
		}

	}

	private void rotateYaw(float y) {
		if (y != 0) {
			yawAngle+=y;
			tempTransform.rotY(y);
			yawGroup.getTransform(yawTemp);
			yawTemp.get(tempVector);
			// The yaw group keeps its horizontal center the same way rotatePitch keeps the height.
			yawTemp.setTranslation(new Vector3d());
			if (inverted)
				yawTemp.mul(yawTemp, tempTransform);
			else
				yawTemp.mul(tempTransform, yawTemp);
			yawTemp.setTranslation(tempVector);
			yawGroup.setTransform(yawTemp);
		}
	}

	private void zoom(float z) {
		zoomGroup.getTransform(zoomTemp);
		// Repeated calls add up: three wheel steps of -0.3 give -0.9 when the group holds only a
		// translation.
		tempTransform.set(new Vector3f(0, 0, z));
		if (inverted)
			zoomTemp.mul(zoomTemp, tempTransform);
		else
			zoomTemp.mul(tempTransform, zoomTemp);
		zoomGroup.setTransform(zoomTemp);
	}

	/**
	 * Press hits are offered to the scene handlers, and any handler returning true ends the pick
	 * at once. Hover hits mark and select nodes and may grab one. With no hits, hover, grab and
	 * selection state is cleared.
	 */
	public void processPick(int xpos, int ypos) {
		boolean repaintCanvas=false;
		try {
			pickCanvas.setShapeLocation(xpos, ypos);
			AppearanceFactory.preparePick();
			// Hits come nearest first, so each kind's first match is its nearest hit.
			PickInfo[] pickInfoObject=pickCanvas.pickAllSorted();
			boolean attachmentPicked=false;
			boolean optionPicked=false;
			boolean lockGroup2Picked=false;
			boolean lockGroupPicked=false;
			boolean modulePicked=false;
			if (pickInfoObject != null && pickInfoObject.length != 0) {
				if (buttonDown == true) {
					if (pickInfoObject.length > 10) {
						System.out.println(" pickInfos.length:" + pickInfoObject.length);
					}
					// every kind of target is offered at most one hit
					for (int i=0; i < pickInfoObject.length; i++) {
						Node pickNode=pickInfoObject[i].getNode();
						if (pickNode instanceof DimensionGroup.Attachment && !attachmentPicked) {
							Point3d p=pickInfoObject[i].getClosestIntersectionPoint();
							if (((DimensionGroup.Attachment) pickNode).containsPoint(p)) return;
							attachmentPicked=true;
						} else if (pickNode instanceof OptionSwitchGroup.OptionShape && !optionPicked) {
							if (((OptionSwitchGroup.OptionShape) pickNode).containsPoint(null)) return;
							optionPicked=true;
						} else if (pickNode instanceof LockGroup2.LockAttachment && !lockGroup2Picked) {
							if (((LockGroup2.LockAttachment) pickNode).containsPoint(null)) return;
							lockGroup2Picked=true;
						} else if (pickNode instanceof LockGroup.Attachment && !lockGroupPicked) {
							if (((LockGroup.Attachment) pickNode).containsPoint(null)) return;
							lockGroupPicked=true;
						} else if (!modulePicked && !(pickNode instanceof DimensionGroup.Attachment || pickNode instanceof OptionSwitchGroup.OptionShape
								|| pickNode instanceof LockGroup2.LockAttachment || pickNode instanceof LockGroup.Attachment)) {
							// c holds the last Component2 met on the way up, or null; the walk
							// goes on past a module, so every enclosing FurnitureModule gets
							// onPick.
							Component2 c=null;
							for (Node n=pickNode.getParent(); n != null; n=n.getParent()) {
								if (n instanceof FurnitureModule) {
									Point3d p=pickInfoObject[i].getClosestIntersectionPoint();
									if (((FurnitureModule) n).onPick(c, p)) return;
									modulePicked=true;
								} else if (n instanceof Component2)
									c=(Component2) n;
							}
						}
						// Stops once all five kinds have had their hit.
						if (attachmentPicked && optionPicked && modulePicked && lockGroupPicked && lockGroup2Picked)
							return;
					}
				} else if (dragged) {
					pickState=0;
					// The view is shown 16 pixels right of and below the cursor, and its result
					// decides the relayout at the end.
					repaintCanvas=AppearanceFactory.showViewAt(xpos + 16, ypos + 16, false);

					for (int i=0; i < pickInfoObject.length; i++) {
						Node pickNode=pickInfoObject[i].getNode();
						if (shouldIgnore(i, pickNode)) {
							continue;
						}
						if (pickNode instanceof DimensionGroup.Attachment) {
							if ((pickState & 2) != 0)
								continue;
							pickState|=2;
							// markNode returns 0 only for the same node as last time that is not
							// an active PickTarget, so an unchanged hover is not handled again.
							int marked=markNode(pickNode);
							if (marked == 0)
								continue;
							Point3d p=pickInfoObject[i].getClosestIntersectionPoint();
							int consumed=((DimensionGroup.Attachment) pickNode).indexAt(p);
							// Bit 1 from indexAt means the shape consumed the hover: the canvas is
							// laid out again and later hits are skipped.
							if ((consumed & 1) != 0) {
								AppearanceFactory.relayoutCanvas();
								return;
							}
							continue;
						}
						if (pickNode instanceof OptionSwitchGroup.OptionShape) {
							if ((pickState & 4) != 0)
								continue;
							pickState|=4;
							int marked=markNode(pickNode);
							if (marked == 0)
								continue;
							Point3d p=pickInfoObject[i].getClosestIntersectionPoint();
							int consumed=((OptionSwitchGroup.OptionShape) pickNode).indexAt(p);
							// A consumed option shape becomes the grab, so later passes skip hits
							// whose index and node both differ from it.
							setGrab((consumed & 1) != 0, i, pickNode);
							if ((consumed & 1) != 0) {
								AppearanceFactory.relayoutCanvas();
								return;
							}
							continue;
						}
						if ((pickState & 1) != 0)
							continue;
						pickState|=1;
						Node n=pickNode.getParent();
						// A plain hit clears the marked PickTarget.
						markNode(null);

						// the nearest enclosing component gets the hit
						for (; n != null; n=n.getParent()) {
							if (n instanceof Component2) {
								if (n != selected) {
									setSelected((Component2) n);
									Point3d p=pickInfoObject[i].getClosestIntersectionPoint();
									boolean consumed=AppearanceFactory.handleSelection((Component2) n, p);
									setGrab(consumed, i, pickNode);
									if (consumed) {
										AppearanceFactory.relayoutCanvas();
										return;
									}
									break;
								}
								// A hit on the component already selected only releases the grab.
								setGrab(false, -1, null);
								break;
							}
						}

					}

					// 5 covers bits 1 and 4, so a pass with only a dimension attachment hit, or
					// with nothing handled, clears the selection.
					if ((pickState & 5) == 0)
						setSelected(null);
				}
			} else {
				AppearanceFactory.handleSelection(null, null);
				setGrab(false, -1, null);
				if (buttonDown) AppearanceFactory.clearHover();
				if (lastPicked != null)
					markNode(null);
				if (selected != null)
					setSelected(null);
				if (lastPicked == null && selected == null)
					AppearanceFactory.showView(null, false);
				repaintCanvas=true;
			}
			if (repaintCanvas)
				AppearanceFactory.relayoutCanvas();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setGrab(boolean change, int i, Node currentlyPicked) {
		// The index and node are recorded only when change is true; otherwise the grab is
		// released.
		grabbedIndex=change ? i : -1;
		grabbedNode=change ? currentlyPicked : null;
	}

	private boolean shouldIgnore(int i, Node currentlyPicked) {
		// With a grab at index 2 on node A, a hit at index 0 on node B is skipped but one at index
		// 0 on node A is not; a hit at the grabbed index, or with no grab, on a different node
		// releases the grab.
		if (grabbedIndex != -1 && grabbedIndex != i) {
			if (grabbedNode != currentlyPicked)
				return true;
		} else if (grabbedNode != currentlyPicked) {
			grabbedIndex=-1;
			grabbedNode=null;
		}
		return false;
	}

	private int markNode(Node currentlyPicked) {
		// Bit 2 means an active PickTarget and bit 1 a change from lastPicked, so marking the same
		// active node twice returns 3 and then 2.
		int result=0;
		if (currentlyPicked instanceof PickTarget && ((PickTarget) currentlyPicked).isActive())
			result|=2;
		if (currentlyPicked != lastPicked) {
			result|=1;
			if (lastPicked instanceof PickTarget) ((PickTarget) lastPicked).clear();
			lastPicked=currentlyPicked;
		}
		return result;
	}

	private void setSelected(Component2 c) {
		// The instanceof test also skips null.
		if (selected instanceof Component2)
			AppearanceFactory.selectNode(selected, false);
		selected=c;
	}

	public void onTransformChanged(Transform3D transform) {

	}

	public void setCallback(MouseBehaviorCallback back) {
		callback=back;
	}

	public float getZoomSpeed() {
		return dragZoomSpeed;
	}

	public void setZoomSpeed(float factor) {
		dragZoomSpeed=factor;
	}


	public void markDirty() {
		// Lets events through processStimulus when FLAG_STAY_UPRIGHT is set.
		forceRedraw=true;
	}

	public void setActive(boolean state, int mode) {
		// Acts only on a real change; disabling also drops pending events, and mode bit 1
		// deselects the current component.
		if (enabled != state) {
			super.setEnable(state);
			enabled=state;
			if (enabled == false) {
				if (pendingEvents != null)
					pendingEvents.clear();
				if ((mode & 1) != 0)
					setSelected(null);
			}
		}
	}
}
