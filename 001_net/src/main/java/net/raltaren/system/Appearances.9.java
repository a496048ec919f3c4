/*
 * Keeps a shared static list of model components, each a Cube, attaches them to a Java 3D scene
 * group, and turns them into a list of 2D dimension symbols. addComponent and removeComponent keep
 * the list and the scene group in step; removeLabel changes only the list. getPaths walks the list
 * in insertion order and, for each vertex, uses SymbolDrawer to add circles, pointers, handles,
 * arrows or cross bars. Which symbols it adds depends on the component's subtype and its facing
 * test. sceneGroup must be assigned before any component is added or removed.
 */
package net.raltaren.system;
import java.awt.PopupMenu;
import java.util.ArrayList;
import javax.media.j3d.Appearance;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.Point3f;

public class Appearances extends JPanel {
	static Designer designer;

	static Camera camera;

	static Selector selector;

	boolean modified = false;

	/**
	 * Only a negative value matters: getPaths then shifts every symbol left by its magnitude.
	 */
	static int lastCount;

	static final int CODE_8 = 8;

	static final int BORDER_SIZE = 10;

	static final int CODE_14 = 14;

	static final int ALIGN_3 = 3;

	static final int ALIGN_5 = 5;

	static Appearance appearance;

	/**
	 * Parent node that addComponent and removeComponent attach children to and detach them from.
	 */
	static TransformGroup sceneGroup;

	static PopupMenu popupMenu;

	/**
	 * Builds the dimension symbols (circles, pointers, handles, arrows and
	 * cross bars) for the vertices of every component, depending on the
	 * component type and the direction it faces.
	 */
	public ArrayList getPaths() {
		boolean dir1, dir2;
		SymbolDrawer sd = new SymbolDrawer();
		int offsetX = 0;
		// Example: lastCount -12 gives offsetX 12, so a vertex at x 30 is drawn at 18; zero or
		// positive values leave x unchanged.
		if (lastCount < 0)
			offsetX = -lastCount;
		ArrayList al = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			Cube c = (Cube) components.get(i);
			Point3f a[] = c.getVertices();
			// np starts as the unit z vector and is passed to c.roundPoint; the branches below
			// test whether its x or z then equals exactly 1 or -1, and a vertex matching none of
			// them gets no symbols.
			Point3f np = new Point3f(0, 0, 1);
			c.roundPoint(np);
			for (int x = 0; x < a.length; x++) {
				Point3f p = a[x];
				// An exception from any one vertex is printed and the loop goes on with the next
				// vertex, so one bad symbol never drops the rest of the list.
				try {
					// This test comes before the Cuboid test, so a class matching both takes this
					// branch; y is negated for every symbol, flipping the vertical axis.
					if ((c instanceof SideCell) | (c instanceof EnclosureUnit)) {
						if (np.x == 1.0F) {
							sd.addCircle(al, p.x - offsetX, -p.y);
							dir1 = ((x == 0) | (x == 1));
							if (dir1) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							dir2 = ((x == 0) | (x == 4));
							if (dir2) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
						} else if (np.x == -1.0F) {
							sd.addCircle(al, p.x - offsetX, -p.y);
							dir1 = ((x == 0) | (x == 1));
							if (dir1) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							dir2 = ((x == 1) | (x == 5));
							if (dir2) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
						} else if (np.z == 1.0F) {
							if ((x == 0) | (x == 3))
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							if ((x == 0) | (x == 4))
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
						}
					} else if (c instanceof Cuboid) {
						// Same as the branch above except the width handle, which is drawn at
						// vertex 4 only when facing +x and vertex 5 only when facing -x.
						if (np.x == 1.0F) {
							sd.addCircle(al, p.x - offsetX, -p.y);
							dir1 = ((x == 0) | (x == 1));
							if (dir1) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if (x == 4) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
						} else if (np.x == -1.0F) {
							sd.addCircle(al, p.x - offsetX, -p.y);
							dir1 = ((x == 0) | (x == 1));
							if (dir1) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if (x == 5) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
						} else if (np.z == 1.0F) {
							if ((x == 0) | (x == 3))
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							if ((x == 0) | (x == 4))
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
						}
					} else if (c instanceof ElbowTrack) {
						if (np.x == 1.0F) {
							if ((x == 0) | (x == 5))
								sd.addCircle(al, p.x - offsetX, -p.y);
							if ((x == 0)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 0) | (x == 5)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
							if ((x == 1) | (x == 2)) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 1) | (x == 6)) {
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
							}
						} else if (np.x == -1.0F) {
							if ((x == 3) | (x == 4) | (x == 8) | (x == 9)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 3) | (x == 4)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 3) | (x == 8)) {
								// On this face the handle spans width plus depth rather than width
								// alone.
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width + c.depth);
							}
							if (x == 1) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
						} else if (np.z == 1.0F) {
							if ((x == 2) | (x == 7)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 2)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 2) | (x == 7)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width + c.depth);
							}
							dir2 = ((x == 0) | (x == 3));
							if (dir2) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
						} else if (np.z == -1.0F) {
							if ((x == 1) | (x == 6)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 1)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 0) | (x == 5)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
							dir2 = ((x == 0) | (x == 4));
							if (dir2) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
							dir2 = ((x == 4) | (x == 9));
							if (dir2) {
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
							}
						}
					} else if (c instanceof JunctionBlock) {
						if (np.z == 1.0F) {
							if ((x == 3) | (x == 4) | (x == 9) | (x == 10)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 3) | (x == 4)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 3) | (x == 9)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width + c.depth);
							}
							if (x == 1) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
						} else if (np.z == -1.0F) {
							if ((x == 2) | (x == 8)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 2)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 1) | (x == 7)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
							dir2 = ((x == 5) | (x == 0));
							if (dir2) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
							dir2 = ((x == 5) | (x == 11));
							if (dir2) {
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
							}
						} else if (np.x == 1.0F) {
							if ((x == 0) | (x == 6)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 0)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 0) | (x == 6)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width);
							}
							dir2 = ((x == 2) | (x == 3));
							if (dir2) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
							dir2 = ((x == 2) | (x == 8));
							if (dir2) {
								sd.addCrossBars(al, p.x - offsetX, -p.y, c.depth);
							}
						} else if (np.x == -1.0F) {
							if ((x == 4) | (x == 5) | (x == 10) | (x == 11)) {
								sd.addCircle(al, p.x - offsetX, -p.y);
							}
							if ((x == 4) | (x == 5)) {
								sd.addPointerUp(al, p.x - offsetX, -p.y, c.height);
							}
							if ((x == 4) | (x == 10)) {
								sd.addHandleRight(al, p.x - offsetX, -p.y, c.width + c.depth);
							}
							if (x == 2) {
								sd.addDoubleArrowUp(al, p.x - offsetX, -p.y, c.height);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return al;
	}

	/**
	 * Shared by every method in the class; holds only what addComponent added with its flag true,
	 * in insertion order.
	 */
	private static ArrayList components = new ArrayList();

	/**
	 * Add a component (building block) to the current model environment.
	 *
	 * @param comp
	 *            Component to add, of an extended class of model component.
	 * @param add
	 *            Add to the list of components, only if this flag is true. If
	 *            false, the node is added to the tree only.
	 */
	public static void addComponent(Cube comp, boolean add) {
		// Uses equals via contains, so a duplicate is reported and neither listed nor attached
		// again; only listed components are checked, so one added with add false is never seen as
		// a duplicate.
		if (components.contains(comp)) {
			System.out.println("!!! components.contains(" + comp + ")");
			return;
		}
		// Attached even when add is false, so such a node shows in the scene but not in getPaths,
		// countComponents or the list methods.
		sceneGroup.addChild(comp);
		if (add)
			components.add(comp);
	}

	public static void removeComponent(Cube b) {
		// ArrayList.remove drops the first equal entry and leaves the list unchanged when there is
		// none.
		components.remove(b);
		sceneGroup.removeChild(b);
	}

	public static void removeLabel(Component2 label) {
		// Only the list is changed; the scene group is not touched.
		components.remove(label);
	}

	public static ArrayList collectItems() {
		ArrayList items = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			Object g = components.get(i);
			if (g instanceof Cube) {
				// Flattens each Cube's own getAllComponents list into one result, skipping a null
				// list rather than failing.
				ArrayList t = ((Cube) g).getAllComponents();
				if (t != null) {
					items.addAll(t);
				}
			}
		}
		return items;
	}

	public static ArrayList listComponents() {
		// Returns a new list, so callers can add or remove entries without changing the shared
		// list; the elements themselves are shared.
		ArrayList items = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			Object g = components.get(i);
			if ((g instanceof Cube)) {
				items.add(g);
			}
		}
		return items;
	}

	public static int countComponents() {
		// Counts every entry in the shared list, the same list that listComponents filters down to
		// Cube.
		return components.size();
	}

	public static void setDepth(int y) {
	}
}
