/*
 * Groups Java 3D shapes under one Switch whose child mask decides which children are drawn.
 * Callers add polygon, arrow and point shapes. updatePoints then pushes one point array into every
 * child, applyAppearance restyles the polygons, and setSelectedIndex shows a single point shape.
 * Child callbacks walk up to the nearest SceneRoot to apply or test a face, collectShapes gathers
 * arrows for given directions, and updateTransforms rotates arrows during animation.
 */
package net.raltaren.system;

import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class SceneGroup extends BranchGroup {
	private static final long serialVersionUID = 0;

	Switch childSwitch;
	BitSet childMask;
	int selectedIndex = 15;

	static final float PI_F = (float) Math.PI;
	static final float HALF_PI_F = (float) (Math.PI / 2);
	
	/**
	 * Turns on the first nChildren mask bits so children added up to that count start visible;
	 * capabilities are set here, before the group goes live, because Java 3D rejects capability
	 * changes on live nodes.
	 */
	public SceneGroup(int nChildren) {
		setCapability(14);
		setCapability(1);
		setCapability(11);
		
		childMask = new BitSet(nChildren);
		childMask.set(0,nChildren,true);
		childSwitch = new Switch(Switch.CHILD_MASK, childMask);
		childSwitch.setCapability(12);
		childSwitch.setCapability(18);
		childSwitch.setWhichChild(Switch.CHILD_MASK);
		addChild(childSwitch);		
	}
	
	/**
	 * Leaves children 0 to 5 alone, hides each later PointShape and ArrowShape, and counts point
	 * shapes into childNo, then shows child childNo - index. For example, point shapes at children
	 * 6 to 9 give childNo 10, so index 1 shows child 9, index 4 shows child 6, and index 0 shows
	 * none.
	 */
	public void setSelectedIndex(int index)
	{
		if (index == selectedIndex)
			return;
		
		selectedIndex = index;
	
		int maxCount = childSwitch.numChildren();
		int childNo = 6;
		for (int i=6; i < maxCount; i++) {
			Node node = childSwitch.getChild(i);
			if (node instanceof PointShape) {
				childMask.set(i,false);
				childNo++;
			}
			else if (node instanceof ArrowShape) {
				childMask.set(i, false);
			}
		}
		
		if (index != 0)
			childMask.set(childNo - index, true);
		
		childSwitch.setChildMask(childMask);		
	}

	/**
	 * A null appearance is replaced by one from createAppearance(shine), and that single instance
	 * is then shared by every PolygonShape child.
	 */
	public void applyAppearance(Appearance appear, float shine) {
        if (appear == null) appear = createAppearance(shine);
		int maxCount = childSwitch.numChildren();
		for (int i=0; i < maxCount; i++) {
			Node node = childSwitch.getChild(i);
			if (node instanceof PolygonShape) {
				((PolygonShape) node).setAppearance(appear);
			}
		}
	}

	/**
	 * All three child types take the same point array, so it must cover every index they use.
	 */
	public void updatePoints(Point3f[] points) {
		int maxCount = childSwitch.numChildren();
		for (int i=0; i < maxCount; i++) {
			Node node = childSwitch.getChild(i);
			if (node instanceof PolygonShape) {
				((PolygonShape) node).updateGeometry(points);
			}
			else if (node instanceof ArrowShape) {
				((ArrowShape) node).updateGeometry(points);
			}
			else if (node instanceof PointShape) {
				((PointShape) node).buildGeometry(points);
			}
		}
	}

	/**
	 * Each add appends to the Switch, so a child's index is its creation order, which
	 * setSelectedIndex and the faceBits lookups depend on.
	 */
	public void addLineShape(int indices[]) {		
		PolygonShape ps = new PolygonShape(this, indices);
		childSwitch.addChild(ps);	
	}
	
	public void addArrowShape(int facePattern, int indices[]) {		
		ArrowShape as = new ArrowShape(this, facePattern, indices);
		childSwitch.addChild(as);		
	}

	public void addPointShape(int cornerFlags, int indices[]) {		
		PointShape ps = new PointShape(this, cornerFlags, indices);
		childSwitch.addChild(ps);	
	}
	
    /**
     * Builds a light-blue material with shininess 30 and passes shine as the transparency value.
     */
    private Appearance createAppearance(float shine)
    {
    	Appearance look = new Appearance();
    	look.setCapability(1);
        look.setCapability(9);
        Material material = new Material();
        look.setTransparencyAttributes(new TransparencyAttributes(1, shine, 2, 3));
        material.setDiffuseColor(0.25f, 0.65f, 1.0f);
        material.setShininess(30);
        look.setMaterial(material);
        return look;
    }

	/**
	 * Uses the child's position in the Switch as the index into SceneRoot.faceBits and has the
	 * nearest SceneRoot ancestor apply that face. The result is false either way.
	 */
	public boolean onChildRemoved(Node node) {
		int index = childSwitch.indexOfChild(node);

		Node parent = this;
		while (parent != null) {
			parent = parent.getParent();
			if (parent instanceof SceneRoot) {
				((SceneRoot)parent).applyFace(SceneRoot.faceBits[index]);
				return false;
			}
		}
		return false;
	}

	/**
	 * Walks up to the nearest SceneRoot. In "DM" mode the selection goes to
	 * Appearances.handleModeSelection and the answer is true; otherwise canRemoveFace decides for
	 * that child's face bit. With no SceneRoot ancestor, the answer is false.
	 */
	public boolean onChildSelected(Node node) {
		int index = childSwitch.indexOfChild(node);

		Node parent = this;
		while (parent != null) {
			parent = parent.getParent();
			if (parent instanceof SceneRoot) {
        		if (Appearances.getMode().equals("DM")) {
        			Appearances.handleModeSelection((SceneRoot) parent);
					return true;
				}
				return ((SceneRoot)parent).canRemoveFace(SceneRoot.faceBits[index]);
			}
		}
		return false;
	}

	/**
	 * Returns early unless the group is live, because getLocalToVworld needs a live node. Each
	 * arrow whose direction shares a bit with directionFlags gets the same Transform3D instance
	 * and is appended; for example, flags 3 picks directions 1 and 2 but not 4.
	 */
	public void collectShapes(java.util.ArrayList arr, int directionFlags) {
		if (!isLive()) return;
	    Transform3D localToWorld = new Transform3D();
	    getLocalToVworld(localToWorld);
		int nChildren = childSwitch.numChildren();
		for(int i=0; i < nChildren; i++) {
			Node node = childSwitch.getChild(i);
			if (node instanceof ArrowShape) {
				if ((((ArrowShape) node).direction & directionFlags) != 0) {
					((ArrowShape) node).localToWorld = localToWorld;
					arr.add(node);
				}
			}
		}
	}
	
	/**
	 * Arrow transforms are recomputed only when animFlag is set. The rotation is about Z, X or Y
	 * for direction 4, 1 or 2, with the case chosen by the last hit flags and index. Every arrow's
	 * stored transform is then written to its TransformGroup.
	 */
	protected void updateTransforms(float a1, float a2, boolean animFlag, int lastHitFlags, int lastHitIndex) {
		float newA2 = a1 + a2;

		int nChildren = childSwitch.numChildren();
		for(int i=0; i < nChildren; i++) {
			Node node = childSwitch.getChild(i);
			if (node instanceof ArrowShape) {
				ArrowShape arrow = (ArrowShape) node;
				if (animFlag) {
					if (arrow.direction == 4) {
						if (((lastHitFlags == 7) | (lastHitIndex == 0))
							| ((lastHitFlags == 4) | (lastHitIndex == 1))) {
							float a = a2 + HALF_PI_F;
							float a3 = (a1 + ((a > 0) ? -a : a));
							arrow.transform.rotZ((a3 < -HALF_PI_F) ? -HALF_PI_F: a3);
							arrow.transform.setTranslation(new Vector3f(0,0,0));
						} else if (((lastHitFlags == 6) | (lastHitIndex == 3))) {
							float a3 = a1 + (a2 - HALF_PI_F);
							arrow.transform.rotZ((a3 > HALF_PI_F) ? HALF_PI_F: a3);
							arrow.transform.setTranslation(new Vector3f(arrow.extent.x,0,0));
						} else if (((lastHitFlags == 5) | (lastHitIndex == 2))) {
							float a3 = a1 - (a2 - HALF_PI_F);
							arrow.transform.rotZ((a3 > HALF_PI_F) ? HALF_PI_F: a3);
							arrow.transform.setTranslation(new Vector3f(arrow.extent.x,0,0));
						}
					} else if (arrow.direction == 1) {
						if (lastHitFlags == 7 && lastHitIndex == 0) {
							// This shifts a2 by pi toward zero; for example, a2 = 0.5 gives a of
							// about -2.64, so the rotation is a1 + 2.64.
							float a = (a2 < 0) ? (a2 + PI_F) : (a2 - PI_F);
							arrow.transform.rotX(a1 + ((a < 0) ? -a : a));
							arrow.transform.setTranslation(new Vector3f(0,0,0));
						} else if (lastHitFlags == 4 && lastHitIndex == 1) {
							float a = (a2 < 0) ? (a2) : (a2);
							arrow.transform.rotX(a1 + ((a < 0) ? a : -a));
							arrow.transform.setTranslation(new Vector3f(0,0,arrow.extent.z));
						} else if (lastHitFlags == 5 && lastHitIndex == 2) {
							float a = (a2);
							arrow.transform.rotX(a1 + ((a > 0) ? -a : a));
							arrow.transform.setTranslation(new Vector3f(0,0,arrow.extent.z));
						} else if (lastHitFlags == 6 && lastHitIndex == 3) {
							float a = (a2 < 0) ? (a2 + PI_F) : (a2 - PI_F);
							arrow.transform.rotX(a1 + ((a > 0) ? a : -a));
							arrow.transform.setTranslation(new Vector3f(0,0,0));
						}
					} else if (arrow.direction == 2) {
						if (lastHitFlags == 7 && lastHitIndex == 0) {
							arrow.transform.rotY(newA2 + HALF_PI_F);
							arrow.transform.setTranslation(new Vector3f(arrow.extent.x, 0, 0));
						} else if (lastHitFlags == 4 && lastHitIndex == 1) {
							arrow.transform.rotY(newA2 - HALF_PI_F);
							arrow.transform.setTranslation(new Vector3f(arrow.extent.x, 0, arrow.extent.z));
						} else if (lastHitFlags == 5 && lastHitIndex == 2) {
							arrow.transform.rotY(newA2 + HALF_PI_F);
							arrow.transform.setTranslation(new Vector3f(0, 0, arrow.extent.z));
						} else if (lastHitFlags == 6 && lastHitIndex == 3) {
							arrow.transform.rotY(newA2 - HALF_PI_F);
							arrow.transform.setTranslation(new Vector3f(0, 0, 0));
						}
					}
				}
				arrow.transformGroup.setTransform(arrow.transform);
			}
		}
	}

}
