/*
 * Keeps one shared scene model in static state (the entity list, the current mode strings, default
 * sizes per mode and K-mode parameters) and edits it from mode, finish and resize requests.
 * resizeSelection changes depth, width and height deltas on a selected entity and carries the
 * change to connected entities, recursing into matched entities and recording every resize and
 * translate in the caller's CompoundEdit. selectMode stores the choice as a preference, switches
 * mode and may call buildEntity, which creates one model for currentMode with the renderer
 * stopped. The lookup helpers search the shared list by corner points or triangle filters, and
 * resizeSelection uses them to find neighbours.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import net.raltaren.menu.MenuRegistry;
import net.raltaren.system.slider.OptionList;
import net.raltaren.system.slider.SliderPanel;

/**
 * Apart from the modified flag, every field is static, so all instances and static methods share
 * one scene list and one mode.
 */
public class Appearances extends JPanel
{
	static AppHost applet;
  static HudCanvas canvas;
	/**
	 * getEntity, findMatchingEntity and collectEntities cast each element to E, while
	 * filterEntities, findEntityByFilters and setMetalFinish skip elements that are not E.
	 */
	private static ArrayList components = new ArrayList();
  boolean modified = false;
	static boolean enabled = true;

	static final int MODE_NONE = 0;
	static final int MODE_ONE  = 1;
	static final int MODE_TWO = 2;
  static int currentIndex;

	static final int CODE_6 = 6;
	static final int CODE_9 = 9;

	static final int ALIGN_2 = 2;


  /**
   * Zero axis and zero angle; resizeSelection compares against this exact instance by reference,
   * while multiplyRotations uses equals, so any AxisAngle4f with all four values zero counts
   * there.
   */
  public static final AxisAngle4f NO_ROTATION = new AxisAngle4f(0,0,0,0);
  /**
   * A negative axis with a negative angle, which equals a quarter turn of plus pi/2 about +X.
   */
  public static final AxisAngle4f ROTATE_LEFT = new AxisAngle4f(-1,0,0, -(float)(Math.PI/2));
  /**
   * buildEntity uses this for flipped EL and EE models; it equals a turn of minus pi/2 about +Y.
   */
  public static final AxisAngle4f ROTATE_Y_90 = new AxisAngle4f(0,-1,0, (float)(Math.PI/2));

	static PopupMenu popupMenu;
	static String cachedName;

  /**
   * currentMode starts as "NA", so the first real selection always differs from activeMode.
   */
  static String currentMode = "NA";
  static String activeMode = currentMode;

	/**
	 * 2 + 256 = 258, passed unchanged to every create and addModel call in buildEntity.
	 */
	private static int DEFAULT_FLAGS = 2+256;

	/**
	 * setMetalFinish adds this option to every entity for "V1" and removes it for any other
	 * finish.
	 */
	static final Option metalOption = new Option("PB0301");

	/**
	 * Default width, height and depth for new ES models; the EL, EE and EC groups below serve the
	 * matching branches of buildEntity.
	 */
	private static float esWidth = 720;
	private static float esHeight = 720;
	private static float esDepth = 690;

	private static float elWidth = 290;
	private static float elHeight = 720;
	private static float elDepth = 430;

	private static float eeWidth = 413.1f;
	private static float eeHeight = 720;
	private static float eeDepth = 430;

	private static float ecWidth = 409;
	private static float ecHeight = 720;
	private static float ecDepth = 690;


	/**
	 * K-mode parameters; buildEntity validates them with EK.validateDimensions before adding a
	 * model, and selectMode passes them truncated to int to applyResolution.
	 */
	public static float kWidth;
	public static float kDepth;
	public static float kHeight;

	public static float kOffsetX;
	public static float kOffsetY;
	public static float kOffsetZ;

	public static int kVariant;

	/**
	 * Handed to EK.addModel once and then reset to null, so each table set is used by a single
	 * build.
	 */
	public static XKT[] gridTables = null;


	/**
	 * w, h and l are deltas, and offset bits 16 and 32 enable the extra desk handling when
	 * widening a non-EA selection. Each dimension checks its limits on the affected entities
	 * before changing them, and a failed check returns from the whole method. Matched entities are
	 * handled by recursive calls with the depth delta passed as their width delta.
	 */
	public static void resizeSelection(E selection, int offset, float w, float h, float l, CompoundEdit undoableEdit)
	{
		// The user mode is passed to every canAccept, isInside and canAttach check below.
		int appFlags = System180.getUserMode();

		// An EA selection handles only depth and width; h is not read on this path.
		if (selection instanceof EA)
		{
			if (l != 0f)
			{
				// Check depth limits
				ArrayList allNeighbors = new ArrayList();
				// The mask-15 connected set is both checked against the limits and resized at the
				// end.
				selection.collectConnected(15, true, allNeighbors);
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					// All neighbours are checked before any of them is moved or resized.
					if (!neighbor.canAccept(neighbor.depth + l, appFlags))
						return;
				}


				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					if (neighbor instanceof ES)
					{
						// Finds the entity whose corner 32 equals this neighbour's corner 4 and
						// shifts its whole mask-10 group by the x and z of (l,0,0) after
						// roundPoint.
						E cabinet = findMatchingEntity(neighbor, 32, 4);

						if (cabinet != null)
						{
							ArrayList allCabinetPieces = new ArrayList();
							cabinet.collectConnected(10, true, allCabinetPieces);

							Point3f newOrigin0 = new Point3f(l, 0, 0);
							neighbor.roundPoint(newOrigin0);

							for (int y=0; y < allCabinetPieces.size(); y++)
							{
								E cabinetPiece = (E)allCabinetPieces.get(y);
								cabinetPiece.translate(newOrigin0.x, 0, newOrigin0.z, undoableEdit);
							}
						}
					}
					else if (neighbor instanceof EA)
					{
						SceneResize:
						{
							// Offset 31 has bit 16 set and bit 32 clear; 31+16 = 47 has bit 32 set
							// and bit 16 clear, so the two recursive calls take different desk
							// branches when the matched entity is not EA.
							E neighborEC = findMatchingEntity(neighbor, 4, 32);
							if (neighborEC != null)
							{
								resizeSelection(neighborEC, 31, l, 0, 0, undoableEdit);
							}
						}

						E neighborEC2 = findMatchingEntity(neighbor, 4, 16);
						if (neighborEC2 != null)
						{
							resizeSelection(neighborEC2, 31+16, l, 0, 0, undoableEdit);
						}
					}
				}

				// Resize all
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					// Resizing follows the moves so every limit check above saw the old depths.
					neighbor.resize(0, 0, l, undoableEdit);
				}
			}

			if (w != 0)
			{
				if (!selection.isInside(selection.width+w, appFlags))
					return;

				if (w == 0)
					return;

				ArrayList allNeighbors = new ArrayList();
				// The neighbours are gathered before the resize and then shifted by the rounded
				// (0,0,w), using only x and z.
				selection.collectConnected(58, false, allNeighbors);

				selection.resize(w, 0f, 0f, undoableEdit);

				// Move the neighbors too
				Point3f newPoint = new Point3f(0, 0, w);
				selection.roundPoint(newPoint);

				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					neighbor.translate(newPoint.x, 0f, newPoint.z, undoableEdit);
				}
			}

		}
		else
		{
			// Non-EA selections handle depth, width and height in that order.
			if (l != 0f)
			{
				// Check depth limits
				ArrayList allNeighbors = new ArrayList();
				selection.collectConnected(15, true, allNeighbors);
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					if (!neighbor.canAccept(neighbor.depth + l, appFlags))
						return;
				}

				// newOrigin starts at zero and gains l on z for each EA neighbour with a corner-32
				// match; with l = 50 and two such neighbours, z becomes 100 and every chain
				// translation uses it.
				Vector3f newOrigin = new Vector3f();

				ArrayList newOnes = new ArrayList();
				int nextYCoord = 0;

				for (int a = 0; a < allNeighbors.size(); a++)
				{
					E neighbor = (E)allNeighbors.get(a);
					if (neighbor instanceof EA)
					{
						E neighborEC = findMatchingEntity(neighbor, 4, 32);
						if (neighborEC != null)
						{
							newOrigin.z += l;
							resizeSelection(neighborEC, 31, l, 0, 0, undoableEdit);
						}

						E neighborEC2 = findMatchingEntity(neighbor, 4, 16);
						if (neighborEC2 != null)
						{
							resizeSelection(neighborEC2, 31+16, l, 0, 0, undoableEdit);
						}
					}
				}

				// Parallel lists; index b pairs an entity with its translation, and both are
				// applied together after the chain walks.
				ArrayList alreadyMoved = new ArrayList();
				ArrayList theTranslations = new ArrayList();

				// Entities not yet taken into the chain
				ArrayList shallowBackItems = new ArrayList();
				shallowBackItems.addAll(0, allNeighbors);

				ArrayList allFronts = new ArrayList();
				E thisNeighbor = selection;

				// An ES selection moves its mask-32 chain by newOrigin plus the rounded l offset,
				// and its mask-16 chain by newOrigin alone.
				if (thisNeighbor instanceof ES)
				{
					Point3f thisPoint = new Point3f(l, 0, 0);
					thisNeighbor.roundPoint(thisPoint);
					Vector3f thisTranslation = new Vector3f(newOrigin.x+thisPoint.x, 0f, newOrigin.z+thisPoint.z);
					translateChain(((ES)thisNeighbor), 32, thisTranslation, undoableEdit);

					thisTranslation = new Vector3f(newOrigin.x, 0f, newOrigin.z);
					translateChain(((ES)thisNeighbor), 16, thisTranslation, undoableEdit);
				}

				// Walk the chain in one direction
				shallowBackItems.remove(selection);
				// The selection itself is the first entry, so it is translated with the chain.
				allFronts.add(selection);
				alreadyMoved.add(thisNeighbor);
				theTranslations.add(new Vector3f(newOrigin.x, 0f, newOrigin.z));
				while (thisNeighbor != null)
				{
					// Looks up corner 2 of the current entity with key 1 among the remaining
					// items; the reverse walk below swaps the two corners.
					thisNeighbor = findCellAt(thisNeighbor.getCornerPoint(2), 1, shallowBackItems);
					if (thisNeighbor != null)
					{
						shallowBackItems.remove(thisNeighbor);
						allFronts.add(thisNeighbor);
						alreadyMoved.add(thisNeighbor);
						theTranslations.add(new Vector3f(newOrigin.x, 0f, newOrigin.z));
					}
				}

				// Walk the chain in the other direction
				thisNeighbor = selection;
				while (thisNeighbor != null)
				{
					thisNeighbor = findCellAt(thisNeighbor.getCornerPoint(1), 2, shallowBackItems);
					if (thisNeighbor != null)
					{
						shallowBackItems.remove(thisNeighbor);
						allFronts.add(thisNeighbor);
						alreadyMoved.add(thisNeighbor);
						theTranslations.add(new Vector3f(newOrigin.x, 0f, newOrigin.z));
					}
				}

				ArrayList eitherSide = new ArrayList();
				eitherSide.addAll(0, allFronts);
				// eitherSide is refilled from allFronts before the second call so both calls start
				// from the same front list, and each call gets its own copy of newOrigin.
				additionalLayoutLinks(4, l, new Vector3f(newOrigin), eitherSide, shallowBackItems, undoableEdit);
				eitherSide.clear();
				eitherSide.addAll(0, allFronts);
				additionalLayoutLinks(8, l, new Vector3f(newOrigin), eitherSide, shallowBackItems, undoableEdit);

				// Translations are applied after both walks and before any resize.
				for (int b = 0; b < alreadyMoved.size(); b++)
				{
					Vector3f newLite = (Vector3f)theTranslations.get(b);
					((E)alreadyMoved.get(b)).translate(newLite.x, newLite.y, newLite.z, undoableEdit);
				}

				// Resize all
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					neighbor.resize(0, 0, l, undoableEdit);
				}
			}

			if (w != 0f)
			{
				ArrayList allNeighbors = new ArrayList();
				// EA neighbours are checked and resized on depth and all others on width, matching
				// the resize loop further down.
				selection.collectConnected(3, true, allNeighbors);

				// Ensure limits
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					if (neighbor instanceof EA)
					{
						if (!neighbor.canAccept(neighbor.depth+w, appFlags))
							return;
					}
					else
					{
						if (!neighbor.isInside(neighbor.width+w, appFlags))
							return;
					}
				}

				// Collect the chain on top of the first entity that has one
				ArrayList allTops = new ArrayList();
				// Only the first neighbour that yields a match contributes tops, because of the
				// break.
				for (int a = 0; a < allNeighbors.size(); a++)
				{
					E neighbor = (E)allNeighbors.get(a);
					E thisNeighbor = findEntityByFilters(new EntityFilter[] {neighbor.getTriangle(1), neighbor.getTriangle(8)}, new int[] {1, 4});

					if (thisNeighbor != null)
					{
						thisNeighbor.collectConnected(59, true, allTops);
						break;
					}
				}

				// With bit 16, desks joined by mask 16 to ES neighbours are checked on depth, and
				// their mask-11 groups grow in depth.
				if ((offset & 16) != 0)
				{
					ArrayList elbowDesks = new ArrayList();
					ArrayList allDeskItems = new ArrayList();
					for (int x = 0; x < allNeighbors.size(); x++)
					{
						E neighbor = (E)allNeighbors.get(x);
						if (neighbor instanceof ES)
						{
							neighbor.collectConnected(16, false, elbowDesks);
						}
					}

					for (int x = 0; x < elbowDesks.size(); x++)
					{
						E neighbor = (E)elbowDesks.get(x);
						if (!neighbor.canAccept(neighbor.depth+w, appFlags))
							return;
						neighbor.collectConnected(11, true, allDeskItems);
					}

					for (int y = 0; y < allDeskItems.size(); y++)
					{
						E deskItem = (E)allDeskItems.get(y);
						deskItem.resize(0, 0, w, undoableEdit);
					}
				}

				// Bit 32 does the same through mask 32, and its desk items are also added to
				// allTops so they move with the tops.
				if ((offset & 32) != 0)
				{
					ArrayList elbowDesks = new ArrayList();
					ArrayList allDeskItems = new ArrayList();
					for (int a = 0; a < allNeighbors.size(); a++)
					{
						E neighbor = (E)allNeighbors.get(a);
						if (neighbor instanceof ES)
						{
							neighbor.collectConnected(32, false, elbowDesks);
						}
					}

					for (int x = 0; x < elbowDesks.size(); x++)
					{
						E neighbor = (E)elbowDesks.get(x);
						if (!neighbor.canAccept(neighbor.depth+w, appFlags))
							return;
						neighbor.collectConnected(11, true, allDeskItems);
					}

					// Resize and move them along with the tops
					for (int y = 0; y < allDeskItems.size(); y++)
					{
						E deskItem = (E)allDeskItems.get(y);
						deskItem.resize(0, 0, w, undoableEdit);
						allTops.add(deskItem);
					}
				}

				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					if (neighbor instanceof EA)
						neighbor.resize(0, 0, w, undoableEdit);
					else
						neighbor.resize(w, 0, 0, undoableEdit);
				}

				// Offset for the collected entities, turned by the selection's rotation
				Point3f newPoint = new Point3f(0, 0, w);
				if (selection.rotation != null && selection.rotation != NO_ROTATION)
				{
					Transform3D tT3D = new Transform3D();
					tT3D.setRotation(selection.rotation);
					tT3D.transform(newPoint);

					// Ensure round values
					newPoint.x = Math.round(newPoint.x);
					newPoint.y = Math.round(newPoint.y);
					newPoint.z = Math.round(newPoint.z);
				}

				for (int x=0; x < allTops.size(); x++)
				{
					E deskTop = (E)allTops.get(x);
					deskTop.translate(newPoint.x, 0f, newPoint.z, undoableEdit);
				}
			}

			if (h != 0f)
			{
				ArrayList allNeighbors = new ArrayList();
				// Mask-60 neighbours must all accept the new height before anything changes.
				selection.collectConnected(60, true, allNeighbors);

				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					if (!neighbor.canAttach(neighbor.height+h, appFlags))
						return;
				}

				// Collect everything stacked on top
				ArrayList allTops = new ArrayList();
				for (int a = 0; a < allNeighbors.size(); a++)
				{
					E neighbor = (E)allNeighbors.get(a);
					// Entities whose corner 1 sits on a neighbour's corner 2 are gathered with
					// their mask-2 groups and lifted by h after the resize.
					E thisNeighbor = findMatchingEntity(neighbor, 2, 1);

					if (thisNeighbor != null)
						thisNeighbor.collectConnected(2, true, allTops);
				}

				// Now resize
				for (int x = 0; x < allNeighbors.size(); x++)
				{
					E neighbor = (E)allNeighbors.get(x);
					neighbor.resize(0, h, 0, undoableEdit);
				}

				// Now move
				for (int x=0; x < allTops.size(); x++)
				{
					E deskTop = (E)allTops.get(x);
					deskTop.translate(0f, h, 0f, undoableEdit);
				}
			}
		}
	}

	static MouseViewBehavior camera;

	static E selected = null;

	static boolean elFlipped = true;
	static boolean eeFlipped = false;

  /**
   * str must be at least five characters long, because substring(5) strips the prefix: "MODE_K4"
   * gives "K4". It returns early if the code already equals the mode read from getSelectedMode.
   */
  public static void selectMode(java.lang.String str)
  {
    activeMode = getSelectedMode();
    String code = str.substring(5);

		if (code.equals(activeMode))
			return;

		// The preference key prefix depends on user-mode bit 0x100000, the same value as 1048576
		// passed to applySettingsFor below.
		String userPrefix = (System180.getUserMode() & 0x100000) != 0 ? "K_" : "B_";
		System180.preferences.setProperty(userPrefix+"slider.function.select", str);

		if (str.startsWith("MODE_K"))
    {
			setMode(code);
			applySettingsFor(1048576);

			// K4 only refreshes the view, while other K codes refill the OPTION_D panel when it is
			// an OptionList.
			if (code.equals("K4"))
				updateView(false);
			else
			{
				SliderPanel thePanel = MenuRegistry.getMenuItem("OPTION_D");
				if (thePanel instanceof OptionList)
				{
					((OptionList)thePanel).setOptions(EK.buildOptionString(thePanel.caption, code, null));
					((OptionList)thePanel).applyResolution(code, (int)kWidth, (int)kDepth, (int)kHeight, (int)kOffsetX, (int)kOffsetY, (int)kOffsetZ, kVariant);
				}
			}
			return;
		}

		// MODE_MF saves the preference but changes no mode.
		if (str.equals("MODE_MF"))
			return;

		setMode(str.substring(5));

		// activeMode still holds the mode read before setMode, so items are cleared when that mode
		// was FI and currentMode is not FI.
		if (activeMode.equals("FI") && !currentMode.equals("FI"))
			clearItems();

		if (str.equals("MODE_SZ"))
			updateSizes(selected);
		else if (str.equals("MODE_DL") || str.equals("MODE_DM"))
			selectFurnishing((E)null);
		else if (str.equals("MODE_FI"))
    {
			if (!activeMode.startsWith("K"))
			{
				selectFurnishing((E)null);
				HudCanvas.menu.showEntry(1, "");
			}
		}
		else if (str.equals("MODE_AC"))
		{
			HudCanvas.menu.setEntryState(2, false, true);
			HudCanvas.menu.setEntryState(3, true, true);
		}
		else
		{
			// Deselect furnishing if selected
			if (selected != null)
			{
				// Any other mode resets the selected furnishing's shape and reloads it under its
				// own mode.
				selected.setShape(2);
				loadFurnishing(selected, selected.mode, selected.getNames(selected.mode));
			}

			// The EL and EE variants set their flip flags to false and the ELS and EES variants
			// set them to true; buildEntity reads the flags to pick rotation and variant.
			if (str.equals("MODE_EL"))
			{
				elFlipped = false;
			}
      else if (str.equals("MODE_EE"))
      {
				eeFlipped = false;
      }
      else if (str.equals("MODE_ELS"))
      {
				elFlipped = true;
				String baseMode = "MODE_EL";
      }
      else if (str.equals("MODE_EES"))
      {
				eeFlipped = true;
				String baseMode = "MODE_EE";
      }

			// On a mode change the sizes are reapplied; otherwise a new entity is built only when
			// the scene is empty.
			if (!currentMode.equals(activeMode))
			{
				setSizes(currentMode);
      }
      else if (components.size() == 0)
      {
     		buildEntity(0);
     	}
    }
  }


	public static void setMetalFinish(String str)
	{
		String userPrefix = (System180.getUserMode() & 0x100000) != 0 ? "K_" : "B_";
		System180.preferences.setProperty(userPrefix+"slider.metalfinish.select", str);

		// Items are cleared before the same-finish check, so reselecting the current finish still
		// clears them.
		clearItems();

		if (str.equals(getMetalMode()))
			return;

		// Every option change goes into one CompoundEdit, which is ended and posted once, so a
		// finish change is a single undo step.
		CompoundEdit customEdit = new CompoundEdit();

		setGlobalMetalM(System180.parseMetalCode(str), customEdit);

		if (str.equals("V1"))
		{
			for (int x = 0; x < components.size(); x++)
			{
				Object p5 = components.get(x);
				if (p5 instanceof E)
				{
					((E)p5).applyOption(65535, metalOption, customEdit);
				}
			}
		}
		else
		{
			for (int x = 0; x < components.size(); x++)
			{
				Object p5 = components.get(x);
				if (p5 instanceof E)
					((E)p5).removeOption(65535, metalOption, customEdit);
			}
		}

		customEdit.end();
		System180.undoSupport.postEdit(customEdit);
		updateView(false);
	}


	public static void buildEntity(int mode)
	{
	  // The renderer is stopped while models are created and restarted at the end, or before the
	  // early return on failed K validation.
	  canvas.stopRenderer();
	  setDisplayOption(true);

		// Characters at index 2 to 5 of the finish code must parse as an integer, or parseInt
		// throws; the value becomes the y of each model's vector.
		int hue = Integer.parseInt(getFinishCode().substring(2, 6));

		if (currentMode.equals("ES"))
			ES.create(null, null, null, null, 0xf, esWidth, esHeight, esDepth, new AxisAngle4f(), new Vector3f(0, (float)hue, 0), DEFAULT_FLAGS, true, null, 0);
    else if (currentMode.equals("EC"))
		{
			EC.create(null, null, null, null, 0x1f, ecWidth, ecHeight, ecDepth, new AxisAngle4f(), new Vector3f(0, (float)hue, 0), DEFAULT_FLAGS, true, null, 0);
		}
    else if (currentMode.startsWith("EL"))
		{
			// startsWith also matches ELS, and the flipped case passes ROTATE_Y_90 with variant 1.
			EL.create(null, null, null, null, 0xff, elWidth, elHeight, elDepth, (elFlipped == true) ? ROTATE_Y_90 : new AxisAngle4f(), new Vector3f(0, (float)hue, 0), DEFAULT_FLAGS, elFlipped ? 1 : 0, true, null, 0);
		}
    else if (currentMode.startsWith("EE"))
		{
			EE.create(null, null, null, null, 0xff, eeWidth, eeHeight, eeDepth, (eeFlipped == true) ? ROTATE_Y_90 : new AxisAngle4f(), new Vector3f(0, (float)hue, 0), DEFAULT_FLAGS, eeFlipped ? 1 : 0, true, null, 0);
		}
		else if (!currentMode.equals("EA") && currentMode.startsWith("K"))
    {
			// If validation fails, the method returns without resetting the scene or updating the
			// view.
			if (!EK.validateDimensions(kOffsetY, kOffsetZ, kOffsetX, (int)kWidth, kHeight, kVariant))
			{
				canvas.startRenderer();
				return;
			}

			canvas.stopRenderer();
			resetScene();

      EK.addModel(kOffsetX, (int)kWidth, kOffsetY, kOffsetZ, kDepth, kHeight, new AxisAngle4f(), new Vector3f(), DEFAULT_FLAGS, true, kVariant, gridTables);
      gridTables = null;

      canvas.startRenderer();
    }

		// Mode 0 runs the exit action and mode 1 the top-view action; any other value runs
		// neither.
		if (mode == 0)
		{
			System180.exitAction.actionPerformed(null);
		}
		else if (mode == 1)
			System180.topViewAction.actionPerformed(null);

		updateView(true);

		// Runs only outside expert mode and only when user-mode bit 0x100000 is clear.
		if (!System180.isExpertMode() && (System180.getUserMode() & 0x100000) == 0)
		{
			setModuleSelection("MODE_ES:MODE_EE:MODE_EL:MODE_EC:MODE_EA:*MODE_SZ", "MODE_"+currentMode);
			applyUpdateFlags(0);
		}

	  canvas.startRenderer();
  }


	public static E findNeighbor(E scene, int offset)
	{
		return null;
	}


	public static E getEntity(int offset)
	{
		// Returns null for any offset at or beyond the list size; a negative offset makes get
		// throw.
		if (components.size() > offset)
			return (E)components.get(offset);
		else
			return null;
	}


	public static Enumeration enumerateEntities()
	{
		// The enumeration wraps the live list's iterator, so changing components while enumerating
		// can make it fail.
		if (components != null)
			return Collections.enumeration(components);
		else
			return new Vector().elements();
	}

	/** Collects the entities whose corner point at the given key passes the filter; a key of 0 takes all entities */
	public static ArrayList filterEntities(EntityFilter filter, int key)
	{
		ArrayList matches = new ArrayList();
		for(int counter = 0; counter < components.size(); counter++)
		{
			Object object = components.get(counter);
			if(!(object instanceof E))
				continue;
			boolean collect = true;
			if (key != 0)
			{
				E root = (E)object;
				Point3f p = root.getCornerPoint(key);
				// The corner point is copied into a Vector3f because filter.contains takes that
				// type.
				collect = filter.contains(new Vector3f(p));
			}

			if (collect)
				matches.add(object);
		}
		return matches;
	}


	/** Finds another entity whose corner point at matchKey equals the given entity's corner point at refKey */
	public static E findMatchingEntity(E entity, int refKey, int matchKey)
	{
		Point3f refPoint = entity.getCornerPoint(refKey);

		for(int n = 0; n < components.size(); n++)
		{
			E matched = (E)components.get(n);
			// Point3f.equals compares exact floats, so corners must coincide exactly; the first
			// match in list order wins.
			if (matched != entity && refPoint.equals(matched.getCornerPoint(matchKey)))
				return matched;
		}
		return null;
	}


	/** Finds an entity matching specific filters and positions */
	public static E findEntityByFilters(EntityFilter filters[], int positions[])
	{
		for(int n = 0; n < components.size(); n++)
		{
			Object matching = components.get(n);
			// Returns the first match in list order.
			if (matching instanceof E && ((E)matching).checkTriangles(filters, positions))
				return (E)matching;
		}
		return null;
	}


	/** Collects all entities matching specific filters and positions */
	public static ArrayList collectEntities(EntityFilter filters[], int positions[])
	{
		ArrayList matches = new ArrayList();

		for(int n = 0; n < components.size(); n++)
		{
			E entity = (E)components.get(n);
			if (entity.checkTriangles(filters, positions))
				matches.add(entity);
		}
		return matches;
	}

  /**
   * name is a dotted list of numbers drawn as stacked segments from the bottom up, and elevation
   * is the icon height. For "120.180" the first token gives 120/10-6 = 6 pixels of gap under a
   * yellow segment, and the last gives 12 pixels under the white top.
   */
  private ImageIcon createLabelIcon(String name, int elevation, Color topColor, Color bottomColor)
  {
		StringTokenizer st = new StringTokenizer(name, ".");
		int starsCount = st.countTokens()-1;

		// Create Label
		int labelWidth = 116;
		BufferedImage bi = new BufferedImage(labelWidth, elevation, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bigg = bi.createGraphics();
		bigg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		bigg.setBackground(new Color(0, 0, 0, 0));

		// Create Background
		bigg.setColor(topColor);
		bigg.fillRoundRect(0, 0, labelWidth-1, elevation-1, 12, 12);
		Image starWhite = System180.loadImage("a01.png", true);
		Image starYellow = System180.loadImage("a02.png", true);
		Image starGap = System180.loadImage("a03.png", true);
		Image starBottom = System180.loadImage("a04.png", true);
		// tally is the running y of the next segment, starting just above the bottom image inside
		// the 8-pixel margin.
		int tally = elevation-8-starBottom.getHeight(this);
		bigg.drawImage(starBottom, 8, tally, this);

		// One segment per dotted number, stacked upwards
		while (st.hasMoreTokens())
		{
			int quantity = (Integer.parseInt(st.nextToken())/10)-6;
			tally -= quantity;
			bigg.drawImage(starGap, 8, tally, 100, quantity, this);
			// The post-decrement reaches zero only on the last token, so only that token gets the
			// white segment.
			if (starsCount-- == 0)
			{
				// Top segment
				tally -= starWhite.getHeight(this);
				bigg.drawImage(starWhite, 8, tally, this);
			}
			else
			{
				tally -= starYellow.getHeight(this);
				bigg.drawImage(starYellow, 8, tally, this);
			}
		}

		// Fill Background
		bigg.setColor(Color.white);
		// Fills the area above the highest segment, from y = 8 down to tally.
		bigg.fillRect(8, 8, 100, tally-8);

		// Draw Border
		bigg.setColor(bottomColor);
		bigg.drawRoundRect(0, 0, labelWidth-1, elevation-1, 12, 12);
		return new ImageIcon(bi);
	}

	/**
	 * Returns the other argument itself when either is NO_ROTATION by equals; otherwise it
	 * converts both to quaternions and returns the product a1·a2 as a new AxisAngle4f, so a2 is
	 * applied first to a vector.
	 */
	public static AxisAngle4f multiplyRotations(AxisAngle4f a1, AxisAngle4f a2)
	{
		if (!a1.equals(NO_ROTATION))
		{
			if (a2.equals(NO_ROTATION))
				return a1;

			Quat4f quat1 = new Quat4f();
			quat1.set(a2);
			Quat4f quat2 = new Quat4f();
			quat2.set(a1);
			quat2.mul(quat1);
			a2 = new AxisAngle4f();
			a2.set(quat2);
		}
		return a2;
	}


}
