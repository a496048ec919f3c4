/*
 * Drives the camera from mouse input and does hover and click picking inside the Java 3D behavior
 * scheduler. The constructor takes four TransformGroups (yaw, pitch, zoom, translate) from a
 * MultiTransformGroup, initialize arms a wakeup on five AWT event ids, and each processStimulus
 * call turns drags into pitch, yaw, translate or zoom updates on those groups and sends presses,
 * moves and wheel turns to pickAt. pickAt casts a ray through the PickCanvas built by createPicker
 * and routes hits to shapes, cubes and scene nodes or to ItemFactory. The yaw and pitch groups and
 * a scratch transform are static, so the static getters read whichever groups the latest
 * constructed instance stored.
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

public class ViewMouseBehavior extends Behavior {

	protected PickCanvas pickCanvas;

	// flags from the MouseEvent.
	protected boolean pressed = false;
	protected boolean suppressed = false;
	protected boolean dragged = false;

	/**
	 * The shape currently under the cursor; updateHoverNode clears the previous one when it
	 * changes.
	 */
	private Node hoverNode = null;
	/**
	 * The SceneNode currently hovered; setHoverGroup turns off the old one's highlight before
	 * replacing it.
	 */
	private SceneNode hoverGroup = null;

	protected WakeupCriterion[] criteria;
	protected WakeupOr wakeup;

	protected int mouseX;
	protected int mouseY;
	protected int lastX;
	protected int lastY;

	/**
	 * When set, the next drag event only updates lastX and lastY instead of moving the view, and
	 * the flag is cleared.
	 */
	protected boolean skipNextDrag = false;

	/**
	 * Set by initialize when mode has the MODE_TRANSLATE bit; it negates the speeds and switches
	 * the multiplication order in the drag helpers.
	 */
	protected boolean flipped = false;
	protected boolean forced = false;

	protected int mode = 0;
	/**
	 * Running angles in radians, added to by pitchBy and yawBy and replaced by applyView; they are
	 * not read back from the groups.
	 */
	double yaw = 0;
	double pitch = 0;

	protected LinkedList pendingEvents;

	protected boolean enabled = true;

	public static final int MODE_ROTATE = 1;
	public static final int MODE_TRANSLATE = 2;

	static final double DEG_TO_RAD = 0.017453292519943295;

	// rotate
	float rotateSpeed = 0.01f;
	/**
	 * Static, so every instance and the static matrix getters share the groups set by the most
	 * recent constructor.
	 */
	static TransformGroup pitchGroup;
	Transform3D pitchTransform;
	static TransformGroup yawGroup;
	Transform3D yawTransform;

	// translate
	TransformGroup translateGroup;
	Transform3D translateTransform;

	// zoom
	TransformGroup zoomGroup;
	Transform3D zoomTransform;

	// temporary transform that is used within functions.
	static Transform3D scratchTransform = new Transform3D();
	/**
	 * Holds a group's translation while pitchBy or yawBy rotates it.
	 */
	Vector3f savedTranslation = new Vector3f();

	// translate speed
	float translateSpeed = 0.01f;

	// zoom
	float dragZoomSpeed = 0.1f;
	float wheelZoomSpeed = 0.1f;

	private boolean lockAll;
	private boolean lockZoom;
	private boolean lockTranslate;

	boolean rotateEnabled = true;
	boolean yawEnabled = true;

	boolean wheelSkipZoom = false;

	float zoomLimit = -3;
	float panLimit = -0.05f;
	float tiltLimit = -0.02f;

	boolean active = false;

	/**
	 * Bits record which kinds of node one hover pass has already handled: 0x2 polygon, 0x4
	 * draggable, 0x1 anything else.
	 */
	int hitFlags = 0;
	/**
	 * Index and node of the last hover that reported a hit; isSameHit uses them to skip other
	 * entries.
	 */
	int lastHitIndex = -1;
	Node lastHitNode = null;

	private MouseBehaviorCallback callback = null;

	/**
	 * Group 0 is yaw, 1 pitch, 2 zoom and 3 translate, so the MultiTransformGroup needs at least
	 * four groups.
	 */
	public ViewMouseBehavior(Component component, MultiTransformGroup transformGroups, int option) {
		this.mode = option;
		yawGroup = transformGroups.getTransformGroup(0);
		yawTransform = new Transform3D();
		pitchGroup = transformGroups.getTransformGroup(1);
		pitchTransform = new Transform3D();
		zoomGroup = transformGroups.getTransformGroup(2);
		zoomTransform = new Transform3D();
		translateGroup = transformGroups.getTransformGroup(3);
		translateTransform = new Transform3D();
		transformGroups.getNumTransforms();
	}

	public void initialize() {
		// The assignment inside the test stores the result in flipped; e.g. mode 2 negates all
		// four speeds, so a rotateSpeed of 0.01 becomes -0.01.
		if ((flipped = (mode & MODE_TRANSLATE) == 2)) {
			translateSpeed *= -1.0f;
			rotateSpeed *= -1.0f;
			dragZoomSpeed *= -1.0f;
			wheelZoomSpeed *= -1.0f;
		}
		// The five event ids are combined with WakeupOr; the scheduler fires a behavior once per
		// wakeupOn, so processStimulus re-arms with this.wakeup on each way out.
		this.criteria = new WakeupCriterion[5];
		this.criteria[0] = new WakeupOnAWTEvent(502);
		this.criteria[1] = new WakeupOnAWTEvent(503);
		this.criteria[2] = new WakeupOnAWTEvent(506);
		this.criteria[3] = new WakeupOnAWTEvent(507);
		this.criteria[4] = new WakeupOnAWTEvent(501);
		this.pendingEvents = new LinkedList();
		this.wakeup = new WakeupOr(this.criteria);
		wakeupOn(this.wakeup);
	}

	/**
	 * Must run before pickAt or the pick mode and tolerance accessors, since pickCanvas is null
	 * until then.
	 */
	public void createPicker(Canvas3D cv3D, BranchGroup node) {
		pickCanvas = new PickCanvas(cv3D, node);
		pickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		pickCanvas.setFlags(10);
		pickCanvas.setTolerance(0.0f);
	}

	// mapping point to space
	public void transformPoint(Point3d p) {
		// Uses the cached transforms, which start as identity and hold what the drag helpers last
		// read from the groups; applyView writes through scratchTransform and leaves them
		// unchanged.
		pitchTransform.transform(p);
		yawTransform.transform(p);
		translateTransform.transform(p);
		zoomTransform.transform(p);
	}

	/**
	 * With blackOut the translate group is reset to identity after the new view is applied.
	 */
	public void moveView(Vector3d v, Vector3d r, boolean blackOut) {
		applyView(v, r);
		if (blackOut)
			translateGroup.setTransform(new Transform3D());
	}

	/**
	 * Input is locked while both groups change. r holds degrees: r.y sets yaw and r.z sets pitch,
	 * e.g. r.y 90 gives yaw 1.5708 rad. rotY and rotX replace the whole matrix, so the translation
	 * is set afterwards; with r null the old rotation stays and only the translation changes. v.x
	 * and v.z go to the yaw group, v.y to the pitch group.
	 */
	private void applyView(Vector3d v, Vector3d r) {
		HelpCanvas.setInputLocked(true);
		yawGroup.getTransform(scratchTransform);
		if (r != null) {
			yaw = r.y * DEG_TO_RAD;
			scratchTransform.rotY(yaw);
		}
		scratchTransform.setTranslation(new Vector3d(v.x, 0, v.z));
		yawGroup.setTransform(scratchTransform);
		
		pitchGroup.getTransform(scratchTransform);
		if (r != null) {
			pitch = r.z * DEG_TO_RAD;
			scratchTransform.rotX(pitch);
		}
		scratchTransform.setTranslation(new Vector3d(0, v.y, 0));
		pitchGroup.setTransform(scratchTransform);
		ItemFactory.updateViewAngles((float) pitch, (float) yaw, true);
		HelpCanvas.setInputLocked(false);
	}

	/**
	 * Returns a new matrix, but it fills the shared scratchTransform on the way, overwriting
	 * whatever another method left there.
	 */
	public static Matrix4d getPitchMatrix() {
		pitchGroup.getTransform(scratchTransform);
		Matrix4d matrix = new Matrix4d();
		scratchTransform.get(matrix);
		return matrix;
	}

	public static Matrix4d getYawMatrix() {
		yawGroup.getTransform(scratchTransform);
		Matrix4d matrix = new Matrix4d();
		scratchTransform.get(matrix);
		return matrix;
	}

	/**
	 * Converts the pitch rotation to a quaternion and takes element 2 of
	 * ItemFactory.toEulerAngles; getYawAngle takes element 0 for the yaw rotation.
	 */
	public double getPitchAngle() {
		Matrix4d matrix = getPitchMatrix();
		Quat4d range = new Quat4d();
		matrix.get(range);
		return ItemFactory.toEulerAngles(range)[2];
	}

	public double getYawAngle() {
		Matrix4d matrix = getYawMatrix();
		Quat4d range = new Quat4d();
		matrix.get(range);
		return ItemFactory.toEulerAngles(range)[0];
	}

	public void setYawMatrix(Matrix4d matrix) {
		scratchTransform.set(matrix);
		yawGroup.setTransform(scratchTransform);
	}

	public void setPitchMatrix(Matrix4d matrix) {
		scratchTransform.set(matrix);
		pitchGroup.setTransform(scratchTransform);
	}

	public Matrix4d getTranslateMatrix() {
		translateGroup.getTransform(scratchTransform);
		Matrix4d matrix = new Matrix4d();
		scratchTransform.get(matrix);
		return matrix;
	}

	public void setTranslateMatrix(Matrix4d matrix) {
		scratchTransform.set(matrix);
		translateGroup.setTransform(scratchTransform);
	}

	public Matrix4d getZoomMatrix() {
		zoomGroup.getTransform(scratchTransform);
		Matrix4d matrix = new Matrix4d();
		scratchTransform.get(matrix);
		return matrix;
	}

	public void setZoomMatrix(Matrix4d matrix) {
		scratchTransform.set(matrix);
		zoomGroup.setTransform(scratchTransform);
	}

	/**
	 * Read in processStimulus: lockAll forces the rotate branch, lockZoom and lockTranslate change
	 * which modifier branch runs.
	 */
	public synchronized void setLockAll(boolean lock) {
		this.lockAll = lock;
	}

	public synchronized void setLockTranslate(boolean lock) {
		this.lockTranslate = lock;
	}

	public synchronized void setLockZoom(boolean lock) {
		this.lockZoom = lock;
	}

	public void setPickMode(int pickMode) {
		this.pickCanvas.setMode(pickMode);
	}

	public int getPickMode() {
		return this.pickCanvas.getMode();
	}

	public void setPickTolerance(float tolerance) {
		this.pickCanvas.setTolerance(tolerance);
	}

	public float getPickTolerance() {
		return this.pickCanvas.getTolerance();
	}

	/**
	 * Both flags are reset first, so at most one is true after each event; a popup-trigger press
	 * leaves pressed false.
	 */
	public void handleMouseState(MouseEvent event) {
		this.pressed = false;
		this.dragged = false;
		int i = event.getID();
		if (i == 501) {
			if (!event.isPopupTrigger()) {
				this.pressed = true;
			}
		} else {
			if (i == 503) {
				this.dragged = true;
			}
		}
	}

	/**
	 * Only the last AWT event in each criterion is handled, so earlier events delivered with it
	 * are dropped.
	 */
	public void processStimulus(Iterator<WakeupCriterion> criteria) {
		while (criteria.hasNext()) {
			WakeupCriterion criterion = criteria.next();
			if (criterion instanceof WakeupOnAWTEvent) {
				AWTEvent[] events = ((WakeupOnAWTEvent) criterion).getAWTEvent();
				int i = events.length - 1;
				if (events[i] instanceof MouseEvent) {
					MouseEvent event = (MouseEvent) events[i];
					// With the MODE_ROTATE bit in mode, every event is skipped until forceEnable
					// sets forced.
					if (((this.mode & MODE_ROTATE) != 0) && ((!this.forced) || ((this.mode & MODE_ROTATE) == 0)))
						continue;
					int action = event.getID();

					// On this id the cursor is reset, the angles are pushed to ItemFactory and
					// input is unlocked; the method returns right after re-arming, so later
					// criteria in the same call are not looked at.
					if (action == 502) {
						// mouse released
						System180.setCursorType(10);
						wakeupOn(wakeup);
						ItemFactory.updateViewAngles((float) getPitchAngle(), (float) getYawAngle(), true);
						HelpCanvas.setInputLocked(false);
						return;
					}
					// A drag locks input, and it stays locked until the release branch unlocks it.
					if (action == 506) {
						HelpCanvas.setInputLocked(true);
						mouseX = event.getX();
						mouseY = event.getY();
						if (!skipNextDrag) {
							boolean altDown = event.isAltDown();
							boolean metaDown = event.isMetaDown();
							int button = event.getButton();
							if (button == MouseEvent.BUTTON2 && altDown) {
								System180.setCursorType(3);
							} else if (button == MouseEvent.BUTTON3 && metaDown) {
								System180.setCursorType(2);
							}

							// Meta without alt (and lockZoom off) pans; alt, or lockZoom with a
							// modifier, zooms by the vertical step; no modifier, or lockAll,
							// pitches by dy and yaws by dx when those are enabled.
							if (!lockAll && (metaDown || altDown)) {
								if (!lockZoom && !altDown) {
									if (lockTranslate || metaDown) {
										int dx = mouseX - lastX;
										int dy = mouseY - lastY;
										// Steps of 50 pixels or more on either axis are dropped;
										// e.g. dx 10 with translateSpeed 0.01 pans by 0.1.
										if (Math.abs(dx) < 50 && Math.abs(dy) < 50) {
											translateBy(dx * translateSpeed, dy * translateSpeed);
										}
									}
								} else {
									zoomBy((mouseY - lastY) * dragZoomSpeed);
								}
							} else {
								int dx = mouseX - lastX;
								int dy = mouseY - lastY;
								if (rotateEnabled)
									pitchBy(dy * rotateSpeed);
								if (yawEnabled)
									yawBy(dx * rotateSpeed);
							}
						} else {
							skipNextDrag = false;
						}
						// lastX and lastY are updated even when the drag was skipped, so the next
						// delta starts from here.
						lastX = mouseX;
						lastY = mouseY;
						continue;
					}

					// handleMouseState sets pressed for this id, so pickAt runs its click branch.
					if (action == 501) {
						handleMouseState(event);
						mouseX = event.getX();
						mouseY = event.getY();
						pickAt(mouseX, mouseY);
						lastY = mouseY;
						lastX = mouseX;
						continue;
					}

					// This id sets dragged, so pickAt runs its hover branch, and only when the
					// pointer has actually moved.
					if (action == 503) {
						handleMouseState(event);

						mouseX = event.getX();
						mouseY = event.getY();
						if ((mouseX != lastX) || (mouseY != lastY)) {
							pickAt(mouseX, mouseY);
						}
						lastY = mouseY;
						lastX = mouseX;
						continue;
					}

					// Only unconsumed wheel events of scroll type 0 are used; a zero step does
					// nothing, otherwise picking runs and, unless wheelSkipZoom is set, the view
					// zooms by -units*wheelZoomSpeed, e.g. 3 units at 0.1 gives -0.3.
					if ((action == 507) && (!event.isConsumed()) && (((MouseWheelEvent) event).getScrollType() == 0)) {
						int unitsToScroll = ((MouseWheelEvent) event).getUnitsToScroll();
						if (unitsToScroll == 0)
							continue;
						pickAt(-1, -1);
						if (this.wheelSkipZoom)
							continue;
						zoomBy(-unitsToScroll * this.wheelZoomSpeed);
					}
				}
			}
		}
		wakeupOn(this.wakeup);
	}

	/**
	 * dy is negated because screen y grows downward. When flipped the step is post-multiplied and
	 * moves along the group's own axes; otherwise it is pre-multiplied and applied in the parent
	 * frame.
	 */
	private void translateBy(float dx, float dy) {
		this.translateGroup.getTransform(this.translateTransform);
		scratchTransform.set(new Vector3f(dx, -dy, 0.0F));
		if (this.flipped)
			this.translateTransform.mul(this.translateTransform, scratchTransform);
		else {
			this.translateTransform.mul(scratchTransform, this.translateTransform);
		}
		this.translateGroup.setTransform(this.translateTransform);
	}

	/**
	 * The translation is removed before multiplying and put back afterwards, so the rotation turns
	 * the group in place without swinging its offset; yawBy does the same about y.
	 */
	private void pitchBy(float angle) {
		if (angle != 0.0F) {
			pitch += angle;
			scratchTransform.rotX(angle);
			this.pitchGroup.getTransform(this.pitchTransform);
			this.pitchTransform.get(this.savedTranslation);
			this.pitchTransform.setTranslation(new Vector3d());
			if (this.flipped)
				this.pitchTransform.mul(this.pitchTransform, scratchTransform);
			else {
				this.pitchTransform.mul(scratchTransform, this.pitchTransform);
			}
			this.pitchTransform.setTranslation(this.savedTranslation);
			this.pitchGroup.setTransform(this.pitchTransform);
		}
	}

	private void yawBy(float angle) {
		if (angle != 0.0F) {
			yaw += angle;
			scratchTransform.rotY(angle);
			this.yawGroup.getTransform(this.yawTransform);
			this.yawTransform.get(this.savedTranslation);
			this.yawTransform.setTranslation(new Vector3d());
			if (this.flipped)
				this.yawTransform.mul(this.yawTransform, scratchTransform);
			else {
				this.yawTransform.mul(scratchTransform, this.yawTransform);
			}
			this.yawTransform.setTranslation(this.savedTranslation);
			this.yawGroup.setTransform(this.yawTransform);
		}
	}

	/**
	 * Moves along z by zoomDistance, with the same multiplication order choice as translateBy.
	 */
	private void zoomBy(float zoomDistance) {
		this.zoomGroup.getTransform(this.zoomTransform);
		scratchTransform.set(new Vector3f(0.0F, 0.0F, zoomDistance));
		if (this.flipped)
			this.zoomTransform.mul(this.zoomTransform, scratchTransform);
		else {
			this.zoomTransform.mul(scratchTransform, this.zoomTransform);
		}
		this.zoomGroup.setTransform(this.zoomTransform);
	}

	/**
	 * Any exception, including one from a null pickCanvas, is printed and the call returns.
	 */
	public void pickAt(int x, int y) {
		boolean dragDetected = false;
		try {
			this.pickCanvas.setShapeLocation(x, y);
			ItemFactory.beginPick();
			// pickAllSorted orders the hits nearest first, after ItemFactory.beginPick has been
			// called.
			PickInfo[] pickInfo = this.pickCanvas.pickAllSorted();
			if ((pickInfo != null) && (pickInfo.length != 0)) {
				if (this.pressed) {
					// polygonShape clicked
					boolean detectedPolygon = false;
					// draggableShape clicked
					boolean detectedDraggable = false;
					// cabinet clickable object detected.
					boolean detectedCabinet = false;
					// key clicked
					boolean detectedKey = false;
					// Each kind (polygon, draggable, key, other) is offered only its nearest hit,
					// and the first shape or cube that accepts the click ends the call; once all
					// four kinds are seen the loop stops.
					for (int i = 0; i < pickInfo.length; i++) {
						Node node = pickInfo[i].getNode();
						if ((node instanceof PolygonShape) && !detectedPolygon) {
							Point3d point = pickInfo[i].getClosestIntersectionPoint();
							PolygonShape pshape = (PolygonShape) node;
							if (pshape.containsPoint(point)) {
								return;
							}
							detectedPolygon = true;
						} else if ((node instanceof DraggableShape) && !detectedDraggable) {
							DraggableShape dshape = (DraggableShape) node;
							if (dshape.containsPoint(null)) {
								return;
							}
							detectedDraggable = true;
						} else if ((node instanceof KeyShape) && !detectedKey) {
							KeyShape kshape = (KeyShape) node;
							if (kshape.containsPoint(null)) {
								return;
							}
							detectedKey = true;
						} else if (!detectedCabinet) {
							// nsNode holds the SceneNode most recently passed on the way up, and
							// it goes with the hit point to the cube's handleClick.
							SceneNode nsNode = null;
							for (Node ntNode = node.getParent(); ntNode != null; ntNode = ntNode.getParent()) {
								if ((ntNode instanceof AbstractCube)) {
									Point3d point = pickInfo[i].getClosestIntersectionPoint();
									AbstractCube cube = (AbstractCube) ntNode;
									if (cube.handleClick(nsNode, point)) {
										return;
									}
									detectedCabinet = true;
								} else if ((ntNode instanceof SceneNode)) {
									nsNode = (SceneNode) ntNode;
								}
							}
						}
						if ((detectedPolygon) && (detectedDraggable) && (detectedCabinet) && (detectedKey))
							return;
					}
					return;
				}
				if (this.dragged) {
					// mouse moved
					hitFlags = 0;
					// Hover feedback is placed 16 pixels from the cursor; a true result asks for a
					// refresh at the end.
					dragDetected = ItemFactory.hoverAt(x + 16, y + 16, false);
					for (int i = 0; i < pickInfo.length; i++) {
						Node node = pickInfo[i].getNode();
						// Entries are skipped while a different remembered hit is still in force.
						if (isSameHit(i, node)) {
							continue;
						}
						if ((node instanceof PolygonShape)) {
							if ((this.hitFlags & 0x2) == 0) {
								this.hitFlags |= 0x2;
								// Only acts when the hovered shape changed or is an active
								// PickTarget; a hit index with bit 0x1 refreshes and ends the
								// pass.
								if (updateHoverNode(node) != 0) {
									Point3d pt = pickInfo[i].getClosestIntersectionPoint();
									PolygonShape pshape = (PolygonShape) node;

									int hitIndex = pshape.indexAt(pt);
									if ((hitIndex & 0x1) != 0) {
										ItemFactory.refreshView();
										return;
									}
								}
							}
						} else if ((node instanceof DraggableShape)) {
							if ((this.hitFlags & 0x4) == 0) {
								this.hitFlags |= 0x4;
								if (updateHoverNode(node) != 0) {
									Point3d pt = pickInfo[i]
											.getClosestIntersectionPoint();
									DraggableShape dshape = (DraggableShape) node;

									int hitIndex = dshape.indexAt(pt);
									boolean hit = (hitIndex & 0x1) != 0;
									setHit(hit, i, node);
									if ((hitIndex & 0x1) != 0) {
										ItemFactory.refreshView();
										return;
									}
								}
							}
						} else if ((this.hitFlags & 0x1) == 0) {
							this.hitFlags |= 0x1;
							// Other nodes clear the shape hover and walk up to the nearest
							// SceneNode; a new one becomes the hover group and goes to
							// ItemFactory.hoverSceneNode, while the same one only forgets the
							// remembered hit.
							Node ntNode = node.getParent();
							updateHoverNode(null);
							for (; ntNode != null; ntNode = ntNode.getParent()) {
								if ((ntNode instanceof SceneNode)) {
									if (ntNode != this.hoverGroup) {
										setHoverGroup((SceneNode) ntNode);
										Point3d pt = pickInfo[i].getClosestIntersectionPoint();
										boolean hit = ItemFactory.hoverSceneNode((SceneNode) ntNode, pt);
										setHit(hit, i, node);
										if (hit) {
											ItemFactory.refreshView();
											return;
										}
										break;
									}
									setHit(false, -1, null);
									break;
								}
							}
						}
					}
				}
			} else {
				// nothing picked
				ItemFactory.hoverSceneNode((SceneNode) null, (Point3d) null);

				// Nothing under the cursor: the hit, the selection (on a press), the hover node
				// and the hover group are all cleared, then the view refreshes.
				setHit(false, -1, null);
				if (this.pressed)
					ItemFactory.clearSelection();
				if (this.hoverNode != null)
					updateHoverNode(null);
				if (hoverGroup != null)
					setHoverGroup(null);
				if ((hoverNode == null) && (hoverGroup == null))
					ItemFactory.clearHover();

				dragDetected = true;
			}
			if (dragDetected)
				ItemFactory.refreshView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A miss always forgets the stored index and node.
	 */
	private void setHit(boolean hit, int index, Node node) {
		this.lastHitIndex = (hit ? index : -1);
		this.lastHitNode = (hit ? node : null);
	}

	/**
	 * Returns true only when a hit at another index is remembered and node differs from it; e.g.
	 * remembered (0, A) makes (1, B) skip, while (0, B) forgets the memory and returns false.
	 */
	private boolean isSameHit(int i, Node node) {
		if ((this.lastHitIndex != -1) && (this.lastHitIndex != i)) {
			if (this.lastHitNode != node) {
				return true;
			}
		} else if (this.lastHitNode != node) {
			this.lastHitIndex = -1;
			this.lastHitNode = null;
		}
		return false;
	}

	/**
	 * Result bit 0x1 means the hover node changed and the old PickTarget was cleared; bit 0x2
	 * means the new node is an active PickTarget; 0 means nothing to do.
	 */
	private int updateHoverNode(Node node) {
		int i = 0;
		
		if (((node instanceof PickTarget)) && (((PickTarget) node).isActive()))
			i |= 0x2;
		if (node != this.hoverNode) {
			i |= 0x1;
			if ((this.hoverNode instanceof PickTarget))
				((PickTarget) this.hoverNode).clear();
			this.hoverNode = node;
		}
		return i;
	}

	private void setHoverGroup(SceneNode sceneNode) {
		if ((this.hoverGroup instanceof SceneNode)) {
			ItemFactory.setSceneNodeHighlight(this.hoverGroup, false);
		}
		this.hoverGroup = sceneNode;
	}

	public void onTransform(Transform3D transform) {
	}

	public void setCallback(MouseBehaviorCallback cb) {
		this.callback = cb;
	}

	public float getZoomSpeed() {
		return dragZoomSpeed;
	}

	public void setZoomSpeed(float zoomSpeed) {
		this.dragZoomSpeed = zoomSpeed;
	}

	public void forceEnable() {
		this.forced = true;
	}

	@Override
	public void setEnable(boolean flag) {
		super.setEnable(flag);
		this.enabled = flag;
		// Disabling empties pendingEvents; the check covers the null list before initialize has
		// run.
		if ((!this.enabled) && (this.pendingEvents != null))
			this.pendingEvents.clear();
	}
}
