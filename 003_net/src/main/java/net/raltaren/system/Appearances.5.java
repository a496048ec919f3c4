/*
 * Restructures a model of linked box elements (AbstractCube, Cabinet3, EdgeA) while keeping their
 * links intact. It can split a chain into two rows or layers of cabinets, detach or delete an
 * element while handing its shared knots to its neighbours, and resize an element together with
 * everything joined to it. Neighbours are found in two ways: through findMatchingElement with a
 * face bit and the matching face of the other element, or by exact corner comparison in
 * findByPoint. Face bits pair up as 1/2 and 4/8, while 16 and 32 act as side faces. Every change
 * is recorded into a CompoundEdit; reshapeChain and deleteElement close it, post it to
 * System180.undoSupport and refresh the scene, but resizeElement leaves closing to its caller.
 */
package net.raltaren.system;

import java.awt.PopupMenu;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class Appearances extends JPanel
{
	boolean dirty = false;
	static AppHost selection;
	public static System180 app;
	static PopupMenu popupMenu;

	/**
	 * Splits every element of a chain into two cabinets and returns true in every case. Bits 1 or
	 * 2 of orientation split along the width; otherwise bits 4 or 8 split along the height; with
	 * neither set, only an empty edit is posted. A first pass builds one cabinet per detached
	 * original and a second pass builds its partner, so index i in ends and newCabinets always
	 * refers to the same original.
	 */
	static boolean reshapeChain(AbstractCube elem, int orientation)
	{
		CompoundEdit compEdit = new CompoundEdit();
		AbstractCube head;
		float xDim, zDim;
		int i;
		if ((orientation & 3) != 0)
		{
			// A width of 810 splits unevenly into 450 plus 360; any other width splits in half,
			// e.g. 600 gives 300 and 300.
			xDim = elem.width == 810f ? 450 : elem.width / 2f;
			zDim = elem.width == 810f ? 360 : elem.width / 2f;
			ArrayList ends = new ArrayList();
			ArrayList newCabinets = new ArrayList();
			Cabinet3 cabinet = null;
			AbstractCube bridge = null;

			head = null;
			// Collects the chain by walking from elem along face 2 into each neighbour's face 1;
			// each element is detached into compEdit as it is collected.
			while (elem != null)
			{
				ends.add(elem);
				detachElement(elem, compEdit);
				elem = findMatchingElement(elem, 2, 1);
			}
			for (i = 0; i < ends.size(); i++)
			{
				head = (AbstractCube) ends.get(i);
				bridge = findMatchingElement(head, 4, 8);
				int code = head.rotationMask;
				Knot2[] knots = new Knot2[8];
				// All four low face bits start set; a bit is cleared for each side that will share
				// knots with an existing box: 4 for the bridge on face 4, and 1 for the cabinet
				// created just before.
				int restrictions = 15;
				if (bridge != null)
				{
					restrictions &= ~4;
					// Corner knots 0, 3, 4 and 7 are taken from the bridge, so the new box shares
					// them instead of making its own.
					knots[0] = bridge.getKnotForFace(25);
					knots[3] = bridge.getKnotForFace(41);
					knots[4] = bridge.getKnotForFace(26);
					knots[7] = bridge.getKnotForFace(42);
				}
				if (cabinet != null)
				{
					restrictions &= ~1;
					// Knots 1 and 2 reuse knots 5 and 6 of the previous cabinet, joining
					// consecutive boxes of the row.
					knots[1] = cabinet.knots[5];
					knots[2] = cabinet.knots[6];
				}
				cabinet = Cabinet3.createBox(
					cabinet,
					null,
					bridge,
					null,
					restrictions,
					xDim,
					head.height,
					head.depth,
					head.rotation,
					new Vector3f(head.position.x, head.position.y, head.position.z),
					head.style,
					true, knots, code, compEdit);
				newCabinets.add(cabinet);
			}
			// The second pass starts a fresh row; each partner uses its first-pass cabinet as the
			// bridge and the original's face-8 neighbour, if any, as its other side.
			cabinet = null;
			for (i = 0; i < newCabinets.size(); i++)
			{
				head = (AbstractCube) ends.get(i);
				bridge = (AbstractCube) newCabinets.get(i);
				AbstractCube element2 = findMatchingElement(head, 8, 4);
				Knot2[] knots = new Knot2[8];
				int code = 0;
				int restrictions = 15;
				if (bridge != null)
				{
					restrictions &= ~4;
					knots[0] = bridge.getKnotForFace(25);
					knots[3] = bridge.getKnotForFace(41);
					knots[4] = bridge.getKnotForFace(26);
					knots[7] = bridge.getKnotForFace(42);
					// The partner's orientation is the first cabinet's rotationMask with bit 2
					// toggled.
					code = bridge.rotationMask ^ 2;
				}
				if (element2 != null)
				{
					// The whole chain starting at element2 is shifted along face 8 before its
					// knots 1, 2, 5 and 6 are taken for the partner box.
					shiftChain(8, element2, compEdit);
					restrictions &= ~8;
					knots[1] = element2.getKnotForFace(21);
					knots[2] = element2.getKnotForFace(37);
					knots[5] = element2.getKnotForFace(22);
					knots[6] = element2.getKnotForFace(38);
				}
				if (cabinet != null)
				{
					restrictions &= ~1;
				}
				// The partner's offset is xDim along z, turned by rotateAndRound into the
				// original's orientation; with width 810 the partner starts 450 units from the
				// original's position.
				Point3f heading = new Point3f(
					0,
					0,
					xDim);
				head.rotateAndRound(heading);

				cabinet = Cabinet3.createBox(
					cabinet,
					null,
					bridge,
					element2,
					restrictions,
					zDim,
					head.height,
					head.depth,
					head.rotation,
					new Vector3f(head.position.x + heading.x, head.position.y, head.position.z + heading.z),
					head.style,
					true, knots, code, compEdit);
			}
		} else if ((orientation & 12) != 0)
		{
			// A height of 450 splits into a 270 lower part and a 180 upper part; other heights are
			// halved.
			xDim = elem.height == 450f ? 270 : elem.height / 2f;
			zDim = elem.height == 450f ? 180 : elem.height / 2f;
			ArrayList ends = new ArrayList();
			ArrayList newCabinets = new ArrayList();
			AbstractCube above = null;

			AbstractCube bridge = findMatchingElement(elem, 4, 8);
			// An EdgeA bridge on face 4 has its face 8 removed before the chain is taken apart.
			if (bridge instanceof EdgeA) bridge.faceRemove(8, compEdit);
			// Walks along face 8 into each neighbour's face 4; an EdgeA met this way has its face
			// 4 removed and ends the walk without being added to ends.
			while (elem != null)
			{
				ends.add(elem);
				detachElement(elem, compEdit);
				elem = findMatchingElement(elem, 8, 4);
				if (elem instanceof EdgeA)
				{
					elem.faceRemove(4, compEdit);
					break;
				}
			}
			AbstractCube cabinet = null;
			for (i = 0; i < ends.size(); i++)
			{
				head = (AbstractCube) ends.get(i);
				bridge = findMatchingElement(head, 1, 2);
				Knot2[] knots = new Knot2[8];
				int restrictions = 15;
				int code = head.rotationMask;
				if (bridge != null)
				{
					restrictions &= ~1;
					// Lower boxes reuse knots 4 to 7 of the element on face 1 as their knots 0 to
					// 3, and knots 5 and 6 of the previous box as their knots 4 and 7.
					knots[0] = bridge.knots[4];
					knots[1] = bridge.knots[5];
					knots[2] = bridge.knots[6];
					knots[3] = bridge.knots[7];
				}
				if (cabinet != null)
				{
					restrictions &= ~4;
					knots[4] = cabinet.knots[5];
					knots[7] = cabinet.knots[6];
				}
				cabinet = Cabinet3.createBox(
					bridge,
					above,
					cabinet,
					null,
					restrictions,
					head.width,
					xDim,
					head.depth,
					head.rotation,
					new Vector3f(head.position.x, head.position.y, head.position.z),
					head.style,
					true, knots, code, compEdit);
				newCabinets.add(cabinet);
			}
			Cabinet3 upper = null;
			for (i = 0; i < newCabinets.size(); i++)
			{
				head = (AbstractCube) ends.get(i);
				bridge = (AbstractCube) newCabinets.get(i);
				Knot2[] knots = new Knot2[8];
				int restrictions = 15;
				int code = 0;
				if (bridge != null)
				{
					restrictions &= ~1;
					knots[0] = bridge.knots[4];
					knots[1] = bridge.knots[5];
					knots[2] = bridge.knots[6];
					knots[3] = bridge.knots[7];
					// The upper box toggles bit 1 of the lower box's rotationMask, and it takes
					// that box's knots 4 to 7 as its own knots 0 to 3.
					code = bridge.rotationMask ^ 1;
				}
				AbstractCube element2 = findMatchingElement(head, 2, 1);
				if (element2 != null)
				{
					// A chain on face 2 is shifted first, and its knots 0 to 3 then become the
					// upper box's knots 4 to 7.
					shiftChain(2, element2, compEdit);
					restrictions &= ~2;
					knots[4] = element2.knots[0];
					knots[5] = element2.knots[1];
					knots[6] = element2.knots[2];
					knots[7] = element2.knots[3];
				}
				if (upper != null)
				{
					restrictions &= ~4;
				}
				// The upper box sits xDim above the original's position, directly on the lower
				// box; with height 450 it starts at y + 270 and is 180 high.
				upper = Cabinet3.createBox(
					bridge,
					element2,
					upper,
					null,
					restrictions,
					head.width,
					zDim,
					head.depth,
					head.rotation,
					new Vector3f(head.position.x, head.position.y + xDim, head.position.z),
					head.style,
					true, knots, code, compEdit);
			}
		}
		// All creations, detachments and shifts are posted as one undoable step.
		compEdit.end();
		System180.undoSupport.postEdit(compEdit);
		refreshScene(true);

		return true;
	}

	/**
	 * Walks a chain from head across face and shifts each element with shift(1) for faces 1 or 2
	 * and shift(2) for faces 4 or 8. The opposite face comes from XOR, e.g. face 8 gives 12 ^ 8 =
	 * 4 and face 1 gives 3 ^ 1 = 2. The walk stops when no neighbour matches.
	 */
	static void shiftChain(int face, AbstractCube head, CompoundEdit compEdit)
	{
		int opposite;
		while (head != null)
		{
			head.shift((face & 3) != 0 ? 1 : 2, compEdit);
			if ((face & 3) != 0)
				opposite = 3 ^ face;
			else
				opposite = 12 ^ face;
			head = findMatchingElement(head, face, opposite);
		}
	}

	/**
	 * deletes the content's of it's elements, but also carefully snips its connections
	 *
	 * @param elem AbstractCube
	 * @return boolean success/failure
	 */
	static boolean deleteElement(AbstractCube elem)
	{
		// Unlike detachElement, this method owns its CompoundEdit: it closes the edit, posts it
		// for undo and refreshes the scene; the result is always true because detachElement never
		// returns false.
		CompoundEdit compEdit = new CompoundEdit();
		boolean value = detachElement(elem, compEdit);
		compEdit.end();
		System180.undoSupport.postEdit(compEdit);
		refreshScene(true);
		return value;
	}

	/**
	 * Removes elem into comp while keeping its neighbours valid. An element with connectState 0 is
	 * simply removed. Otherwise the neighbour across each connected face bit (8, 4, 2, 1) receives
	 * elem's knots through transferKnots before elem.remove runs. Afterwards both sides of each
	 * former link are marked with faceConnect, and the face-8 and face-2 neighbours also get
	 * faceAdd and loadCode on their own face. Always returns true.
	 */
	static boolean detachElement(AbstractCube elem, CompoundEdit comp)
	{
		if (elem.connectState == 0)
			elem.remove(comp);
		else
		{
			AbstractCube Postelem = null;
			AbstractCube LeftElement = null;
			AbstractCube extElem = null;
			AbstractCube extElemPostA = null;
			AbstractCube extElemPostB = null;
			AbstractCube extElemLeft = null;
			if ((elem.connectState & 8) != 0)
			{
				extElemLeft = findMatchingElement(elem, 8, 4);
				if (extElemLeft != null)
					elem.transferKnots(8, extElemLeft, comp);
			}
			if ((elem.connectState & 4) != 0)
			{
				extElem = findMatchingElement(elem, 4, 8);
				if (extElem != null)
					elem.transferKnots(4, extElem, comp);
				else if (elem instanceof EdgeA)
				{
					extElemPostA = findMatchingElement(elem, 4, 16);
					extElemPostB = findMatchingElement(elem, 4, 32);
				}
			}
			if ((elem.connectState & 2) != 0)
			{
				Postelem = findMatchingElement(elem, 2, 1);
				if (Postelem != null)
					elem.transferKnots(2, Postelem, comp);
			}
			if ((elem.connectState & 1) != 0)
			{
				LeftElement = findMatchingElement(elem, 1, 2);
				if (LeftElement != null)
					elem.transferKnots(1, LeftElement, comp);
			}
			elem.remove(comp);

			if (extElemLeft != null)
			{ //in a chain..
				extElemLeft.faceAdd(4, comp);
				elem.faceConnect(8, comp);
				extElemLeft.faceConnect(4, comp);
				extElemLeft.loadCode(extElemLeft.getFaceMask(), comp);
			}
			if (extElem != null)
			{
				elem.faceConnect(4, comp);
				extElem.faceConnect(8, comp);
				extElem.updateSideChildren(8, (AbstractCube) null, comp);
			}
			if (elem instanceof EdgeA)
			{
				if (extElemPostA != null)
				{
					elem.faceConnect(4, comp);
					extElemPostA.faceConnect(16, comp);
				}
				if (extElemPostB != null)
				{
					elem.faceConnect(4, comp);
					extElemPostB.faceConnect(32, comp);
				}
			}
			if (Postelem != null)
			{
				Postelem.faceAdd(1, comp);
				elem.faceConnect(2, comp);
				Postelem.faceConnect(1, comp);
				Postelem.loadCode(Postelem.getFaceMask(), comp);
			}
			if (LeftElement != null)
			{
				elem.faceConnect(1, comp);
				LeftElement.faceConnect(2, comp);
			}
		}
		return true;
	}

	/**
	 * Linear search that returns the first listed element whose corner on face equals point
	 * exactly, by Point3f.equals. It returns null when nothing matches or the list is empty, so
	 * callers must search while corners are still unmoved.
	 */
	public static AbstractCube findByPoint(Point3f point, int face, ArrayList in)
	{
		for (int i = 0; i < in.size(); i++)
		{
			AbstractCube elem = (AbstractCube) in.get(i);
			if (point.equals(elem.getFaceCorner(face)))
			{
				return elem;
			}
		}
		return null;
	}

	/**
	 * Finds the neighbour on the given face of elem matched to its face 4, gathers what
	 * collectConnected with mask 10 reaches from it, and translates each by offset; nothing moves
	 * if no neighbour is found.
	 */
	private static void translateChain(Cabinet3 elem, int face, Vector3f offset,
		CompoundEdit compEdit)
	{
		AbstractCube elementLeft = findMatchingElement(elem, face, 4);
		if (elementLeft != null)
		{
			ArrayList<AbstractCube> stuff = new ArrayList<AbstractCube>();
			elementLeft.collectConnected(10, true, stuff);
			for (int i = 0; i < stuff.size(); i++)
			{
				AbstractCube e = (AbstractCube) stuff.get(i);
				e.translate(offset.x, offset.y, offset.z, compEdit);
			}
		}
	}

	/**
	 * Walks breadth first outward from ends across face 4 or 8. Each level finds the element whose
	 * opposite corner (face ^ 12, so 4 and 8 swap) coincides with a current end, then follows that
	 * element's row from face 2 to face 1. Found elements are removed from elements so none is
	 * visited twice, and each is recorded with a copy of the current offset. Translations are
	 * applied only at the end because findByPoint compares against unmoved corners.
	 */
	private static void spreadColumn(int face, float modifier, Vector3f initialOffset,
		ArrayList ends, ArrayList elements,
		CompoundEdit compEdit)
	{
		Point3f offset = new Point3f();
		Point3f end = new Point3f();
		boolean bTransformed = false;
		ArrayList<AbstractCube> wings = new ArrayList<AbstractCube>();
		ArrayList<Vector3f> wingOffsets = new ArrayList<Vector3f>();

		while (ends.size() > 0)
		{
			ArrayList<AbstractCube> newEnds = new ArrayList<AbstractCube>();
			for (int i = 0; i < ends.size(); i++)
			{
				AbstractCube elem = (AbstractCube) ends.get(i);
				AbstractCube bridge = findByPoint(elem.getFaceCorner(face), ((face ^ 12)), elements);
				if (bridge != null)
				{
					// A Cabinet3 moves its side chains too: the face-32 chain by the offset plus
					// modifier turned into the cabinet's frame, and the face-16 chain by the
					// offset alone.
					if (bridge instanceof Cabinet3)
					{
						Point3f sp = new Point3f(modifier, 0, 0);
						bridge.rotateAndRound(sp);
						translateChain((Cabinet3) bridge, 32,
							new Vector3f(initialOffset.x + sp.x, 0, initialOffset.z + sp.z), compEdit);
						translateChain((Cabinet3) bridge, 16,
							new Vector3f(initialOffset.x, 0, initialOffset.z), compEdit);
					} else if (!bTransformed && bridge.kind == 1)
					{
						// Only the first kind 1 element per level changes the offset: it subtracts
						// modifier along x for face 4, or along z for face 8, turned by the
						// element. For example, with modifier 50 at face 4 and rotateAndRound
						// leaving the vector as is, x drops by 50 for this level, and end later
						// adds 50 to z.
						bTransformed = true;
						Point3f sp = new Point3f(face == 4 ? -modifier : 0, 0, face == 4 ? 0 : -modifier);
						bridge.rotateAndRound(sp);
						initialOffset.x += sp.x;
						initialOffset.z += sp.z;

						end = new Point3f(face == 4 ? 0 : modifier, 0, face == 4 ? modifier : 0);
						bridge.rotateAndRound(end);
					}
					elements.remove(bridge);
					newEnds.add(bridge);
					wings.add(bridge);
					wingOffsets.add(new Vector3f(initialOffset.x, 0, initialOffset.z));
					// Follows the row from face 2 into each next element's face 1, giving every
					// element the same offset.
					while (bridge != null)
					{
						bridge = findByPoint(bridge.getFaceCorner(2),
							1, elements);
						if (bridge != null)
						{
							if (bridge instanceof Cabinet3)
							{
								Point3f sp = new Point3f(modifier, 0, 0);
								bridge.rotateAndRound(sp);
								translateChain((Cabinet3) bridge, 32,
									new Vector3f(initialOffset.x + sp.x, 0, initialOffset.z + sp.z), compEdit);
								translateChain((Cabinet3) bridge, 16,
									new Vector3f(initialOffset.x, 0, initialOffset.z), compEdit);
							}
							elements.remove(bridge);
							newEnds.add(bridge);
							wings.add(bridge);
							wingOffsets.add(new Vector3f(initialOffset.x, 0, initialOffset.z));
						}
					}
				}
			} //end for
			// The stored end offset applies only from the next level on, so the kind 1 element and
			// its row keep the offset they were found with.
			if (bTransformed)
			{
				bTransformed = false;
				initialOffset.x += end.x;
				initialOffset.z += end.z;
			}
			// This level's finds become the next level's ends; the loop stops once a level finds
			// nothing.
			ends.clear();
			ends.addAll(0, newEnds);
		}
		for (int i = 0; i < wings.size(); i++)
		{
			Vector3f off = (Vector3f) wingOffsets.get(i);
			AbstractCube elem = (AbstractCube) wings.get(i);
			elem.translate(off.x, off.y, off.z, compEdit);
		}
	}

	/**
	 * Compared by reference in resizeElement: only this instance or null skips the Transform3D
	 * step there.
	 */
	public static final AxisAngle4f NO_ROTATION = new AxisAngle4f(0f, 0f, 0f, 0);

	/**
	 * Resizes an element together with the elements connected to it, moving
	 * neighbouring elements so that chains stay joined.
	 *
	 * @param elem AbstractCube
	 * @param face in 	 an entry point; can be top, bottom, front, back, etc.
	 * @param deltaX float
	 * @param deltaY float
	 * @param deltaZ float
	 * @param compEdit CompoundEdit  command.
	 */

	public static void resizeElement(AbstractCube elem, int face, float deltaX, float deltaY,
		float deltaZ, CompoundEdit compEdit)
	{
		// Changes go into compEdit, which the caller closes. Depth is handled before width, and
		// non-EdgeA elements then handle height, which EdgeA never handles. A failed can-set check
		// returns at once but keeps any change already recorded for an earlier dimension. face is
		// read only in the non-EdgeA width branch, where bits 0x10 and 0x20 choose which side
		// cabinets are deepened.
		int drawMode = System180.getUserMode();
		if (elem instanceof EdgeA)
		{
			if (deltaZ != 0)
			{
				ArrayList<AbstractCube> stuff = new ArrayList<AbstractCube>();
				elem.collectConnected(15, true, stuff);
				for (int i = 0; i < stuff.size(); i++)
				{
					AbstractCube e = (AbstractCube) stuff.get(i);
					// Every connected element is checked before any is changed, so a refused depth
					// leaves this dimension untouched.
					if (!e.canSetDepth(e.depth + deltaZ, drawMode))
						return;
				}
				for (int i = 0; i < stuff.size(); i++)
				{
					AbstractCube e = (AbstractCube) stuff.get(i);
					if (e instanceof Cabinet3)
					{
						// For a Cabinet3, the chain beyond its face 32 is translated by deltaZ
						// turned into the cabinet's frame.
						AbstractCube elementLeft = findMatchingElement(e, 32, 4);
						if (elementLeft != null)
						{
							ArrayList<AbstractCube> temp = new ArrayList<AbstractCube>();
							elementLeft.collectConnected(10, true, temp);

							Point3f offset = new Point3f(deltaZ, 0, 0);
							e.rotateAndRound(offset);
							for (int j = 0; j < temp.size(); j++)
							{
								AbstractCube m = (AbstractCube) temp.get(j);
								m.translate(offset.x, 0, offset.z, compEdit);
							}
						}
					} else if (e instanceof EdgeA)
					{
						AbstractCube elementP = findMatchingElement(e, 4, 32);
						if (elementP != null)
						{
							// EdgeA side neighbours are widened by deltaZ through recursion; face
							// 31 has bit 0x10 set and 47 has bit 0x20 set, which selects the
							// side-cabinet step in the non-EdgeA width branch.
							resizeElement(elementP, 31, deltaZ, 0, 0, compEdit);
						}
						elementP = findMatchingElement(e, 4, 16);
						if (elementP != null)
						{
							resizeElement(elementP, 47, deltaZ, 0, 0, compEdit);
						}
					}
				}
				for (int i = 0; i < stuff.size(); i++)
				{
					((AbstractCube) stuff.get(i)).resize(0, 0, deltaZ, compEdit);
				}
			}
			if (deltaX != 0)
			{
				if (!elem.canSetWidth(elem.width + deltaX, drawMode))
					return;
				if (deltaX == 0)
					return;
				ArrayList<AbstractCube> elements = new ArrayList<AbstractCube>();
				// What collectConnected(58, false) gathers is translated by deltaX, turned into
				// elem's frame, after elem itself is widened.
				elem.collectConnected(58, false, elements);

				elem.resize(deltaX, 0, 0, compEdit);
				Point3f offset = new Point3f(0, 0, deltaX);
				elem.rotateAndRound(offset);
				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube e = (AbstractCube) elements.get(i);
					e.translate(offset.x, 0, offset.z, compEdit);
				}
			}
		} else
		{
			if (deltaZ != 0)
			{
				Vector3f initialOffset = new Vector3f();
				ArrayList<AbstractCube> stuff = new ArrayList<AbstractCube>();
				elem.collectConnected(15, true, stuff);
				for (int i = 0; i < stuff.size(); i++)
				{
					AbstractCube e = (AbstractCube) stuff.get(i);
					if (!e.canSetDepth(e.depth + deltaZ, drawMode))
						return;
				}
				float yOffset = 0;
				for (int i = 0; i < stuff.size(); i++)
				{
					AbstractCube e = (AbstractCube) stuff.get(i);
					if (e instanceof EdgeA)
					{
						AbstractCube elementP = findMatchingElement(e, 4, 32);
						if (elementP != null)
						{
							// Each EdgeA with a face-32 neighbour adds deltaZ to the shared
							// offset, so two such EdgeA give 2 * deltaZ.
							initialOffset.z += deltaZ;
							resizeElement(elementP, 31, deltaZ, 0, 0, compEdit);
						}
						elementP = findMatchingElement(e, 4, 16);
						if (elementP != null)
						{
							resizeElement(elementP, 47, deltaZ, 0, 0, compEdit);
						}
					}
				}
				ArrayList<AbstractCube> wings = new ArrayList<AbstractCube>();
				ArrayList<Vector3f> wingOffsets = new ArrayList<Vector3f>();


				ArrayList<AbstractCube> tallWalls = new ArrayList<AbstractCube>();
				ArrayList<AbstractCube> newEnds = new ArrayList<AbstractCube>();

				// tallWalls starts as a copy of everything collected; entries are removed as they
				// are placed, so no search below picks an element twice.
				tallWalls.addAll(0, stuff);
				AbstractCube bridge = elem;

				if (bridge instanceof Cabinet3)
				{
					Point3f offset = new Point3f(deltaZ, 0, 0);
					bridge.rotateAndRound(offset);
					translateChain((Cabinet3) bridge, 32,
						new Vector3f(initialOffset.x + offset.x, 0, initialOffset.z + offset.z), compEdit);
					translateChain((Cabinet3) bridge, 16,
						new Vector3f(initialOffset.x, 0, initialOffset.z), compEdit);
				}
				tallWalls.remove(elem);

				newEnds.add(elem);
				wings.add(bridge);
				wingOffsets.add(new Vector3f(initialOffset.x, 0, initialOffset.z));

				// Gathers the row through elem, first along face 2 into face 1, then from elem
				// back along face 1 into face 2, all with the same offset.
				while (bridge != null)
				{
					bridge = findByPoint(bridge.getFaceCorner(2),
						1, tallWalls);
					if (bridge != null)
					{
						tallWalls.remove(bridge);
						newEnds.add(bridge);
						wings.add(bridge);
						wingOffsets.add(new Vector3f(initialOffset.x, 0, initialOffset.z));
					}
				}

				bridge = elem;
				while (bridge != null)
				{
					bridge = findByPoint(bridge.getFaceCorner(1),
						2, tallWalls);
					if (bridge != null)
					{
						tallWalls.remove(bridge);
						newEnds.add(bridge);
						wings.add(bridge);
						wingOffsets.add(new Vector3f(initialOffset.x, 0, initialOffset.z));
					}
				}
				ArrayList<AbstractCube> refs = new ArrayList<AbstractCube>();
				refs.addAll(0, newEnds);
				// Both directions share tallWalls but get separate copies of the offset, so the
				// second call neither revisits elements of the first nor inherits its offset
				// changes.
				spreadColumn(4, deltaZ, new Vector3f(initialOffset),
					refs,
					tallWalls,
					compEdit);
				refs.clear();
				refs.addAll(0, newEnds);
				spreadColumn(8, deltaZ, new Vector3f(initialOffset),
					refs,
					tallWalls,
					compEdit);
				// The row is translated only after both column walks, whose corner searches need
				// the unmoved positions.
				for (int i = 0; i < wings.size(); i++)
				{
					Vector3f off = (Vector3f) wingOffsets.get(i);
					AbstractCube eb = (AbstractCube) wings.get(i);
					eb.translate(off.x, off.y, off.z, compEdit);
				}
				for (int i = 0; i < stuff.size(); i++)
				{
					((AbstractCube) stuff.get(i)).resize(0, 0, deltaZ, compEdit);
				}
			}
			if (deltaX != 0)
			{
				ArrayList<AbstractCube> elements = new ArrayList<AbstractCube>();
				// Width resizing covers the row joined on faces 1 and 2; an EdgeA in that row
				// changes depth instead of width.
				elem.collectConnected(3, true, elements);
				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube e = (AbstractCube) elements.get(i);
					if (e instanceof EdgeA)
					{
						if (!e.canSetDepth(e.depth + deltaX, drawMode))
							return;
					} else if (!e.canSetWidth(e.width + deltaX, drawMode))
						return;
				}
				//if we are busting into an existing co-aligned combination
				ArrayList<AbstractCube> alignedGroup = new ArrayList<AbstractCube>();
				// The group to shift comes from the first element for which findFirstMatch returns
				// something from its faces 1 and 8; everything collectConnected(59) reaches from
				// there moves later by the turned offset.
				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube base = (AbstractCube) elements.get(i);
					AbstractCube baseWallLeft = findFirstMatch(
						new Face[]{
						base.getFace(1),
						base.getFace(8)},
						new int[]{1, 4});
					if (baseWallLeft != null)
					{
						baseWallLeft.collectConnected(59, true, alignedGroup);
						break;
					}
				}
				// With bit 0x10 set, the face-16 side cabinets of each Cabinet3 in the row, plus
				// what mask 11 reaches from them, are deepened by deltaX but not translated.
				if ((face & 0x10) != 0)
				{
					ArrayList<AbstractCube> tmp = new ArrayList<AbstractCube>();
					ArrayList<AbstractCube> toMove = new ArrayList<AbstractCube>();
					for (int i = 0; i < elements.size(); i++)
					{
						AbstractCube e = (AbstractCube) elements.get(i);
						if (e instanceof Cabinet3)
							e.collectConnected(16, false, tmp);
					}

					for (int i = 0; i < tmp.size(); i++)
					{
						AbstractCube e = (AbstractCube) tmp.get(i);
						if (!e.canSetDepth(e.depth + deltaX, drawMode))
							return;
						e.collectConnected(11, true, toMove);
					}
					for (int i = 0; i < toMove.size(); i++)
					{
						((AbstractCube) toMove.get(i)).resize(0f, 0f, deltaX, compEdit);
					}
				}
				// Bit 0x20 does the same for face 32 and also adds those elements to the group
				// translated below.
				if ((face & 0x20) != 0)
				{
					ArrayList<AbstractCube> tmp = new ArrayList<AbstractCube>();
					ArrayList<AbstractCube> toMove = new ArrayList<AbstractCube>();

					for (int i = 0; i < elements.size(); i++)
					{
						AbstractCube e = (AbstractCube) elements.get(i);
						if (e instanceof Cabinet3)
							e.collectConnected(32, false, tmp);
					}

					for (int i = 0; i < tmp.size(); i++)
					{
						AbstractCube e = (AbstractCube) tmp.get(i);
						if (!e.canSetDepth(e.depth + deltaX, drawMode))
							return;
						e.collectConnected(11, true, toMove);
					}
					for (int i = 0; i < toMove.size(); i++)
					{
						((AbstractCube) toMove.get(i)).resize(0f, 0f, deltaX, compEdit);
						alignedGroup.add((AbstractCube) toMove.get(i));
					}
				}

				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube e = (AbstractCube) elements.get(i);
					if (e instanceof EdgeA)
						e.resize(0, 0, deltaX, compEdit);
					else
						e.resize(deltaX, 0, 0, compEdit);
				}
				// The shift is deltaX along z, turned by elem.rotation and rounded to whole units;
				// a 90 degree turn about y maps (0, 0, 100) to about (100, 0, 0), and Math.round
				// removes the float error.
				Point3f offset = new Point3f(0, 0, deltaX);
				if (!(elem.rotation == null || elem.rotation == NO_ROTATION))
				{
					Transform3D t = new Transform3D();
					t.setRotation(elem.rotation);
					t.transform(offset);
					offset.x = Math.round(offset.x);
					offset.y = Math.round(offset.y);
					offset.z = Math.round(offset.z);
				}

				// Only x and z are applied; the y of the turned offset is dropped.
				for (int i = 0; i < alignedGroup.size(); i++)
				{
					AbstractCube e = (AbstractCube) alignedGroup.get(i);
					e.translate(offset.x, 0, offset.z, compEdit);
				}
			}
			if (deltaY != 0)
			{
				ArrayList<AbstractCube> elements = new ArrayList<AbstractCube>();
				// Height changes use the group reached with mask 60 and are refused as a whole if
				// any element cannot take the new height.
				elem.collectConnected(60, true, elements);
				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube e = (AbstractCube) elements.get(i);
					if (!e.canSetHeight(e.height + deltaY, drawMode))
						return;
				}
				ArrayList<AbstractCube> alignedGroup = new ArrayList<AbstractCube>();
				for (int i = 0; i < elements.size(); i++)
				{
					// Elements on face 2 of each resized element, matched to their face 1, plus
					// what collectConnected(2) reaches from them, move by deltaY so they stay
					// joined to the resized ones.
					AbstractCube base =
						Appearances.findMatchingElement(
						(AbstractCube) elements.get(i), 2, 1);
					if (base != null)
						base.collectConnected(2, true, alignedGroup);
				}
				for (int i = 0; i < elements.size(); i++)
				{
					AbstractCube e = (AbstractCube) elements.get(i);
					e.resize(0, deltaY, 0, compEdit);
				}
				for (int i = 0; i < alignedGroup.size(); i++)
				{
					AbstractCube e = (AbstractCube) alignedGroup.get(i);
					e.translate(0, deltaY, 0, compEdit);
				}
			}
		}
	}
}
