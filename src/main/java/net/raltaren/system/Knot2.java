/*
 * A container that lines up count cells as children along X, with cell i at x = -2i, and
 * optionally a screw part (IIS) at the last cell. The cells array mirrors the child group and must
 * be kept in step by hand: createCells, setCell, resizeCells and trimTrailing add or remove
 * children and update the array together. Option and appearance changes are forwarded to the
 * children, and N2 cells receive an appearance change instead of the "PB0301" option.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.undo.CompoundEdit;

public class Knot2 extends Component2 implements Externalizable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * count is the length of cells after construction and resizeCells. A screw above zero means an
	 * IIS child exists.
	 */
	int count, face, screw;
	Component2[] cells;

	public Knot2() {
	}

	/**
	 * The array starts empty; createCells has to be called to fill it and add the children.
	 */
	public Knot2(int count, int face, int screw) {
		this.count = count;
		this.face = face;
		this.screw = screw;
		cells = new Component2[count];
		individual = false;
		initGroups(0);
	}

	/**
	 * Example: count 4 places cells at x 0, -2, -4 and -6, and a screw, if any, at -6 on the last
	 * cell.
	 */
	public void createCells() {
		int appearanceCode = 0x0A01;
		for(int i=0; i < count; i++) {
			cells[i] = new N2(0, appearanceCode);
			cells[i].setTranslation(-2*i, 0, 0);
			addC(cells[i], null);
		}
		if(screw > 0) {
			Component2 iis = new IIS(screw, 8f, appearanceCode);
			iis.setTranslation(-2*(count-1), 0, 0);
			addC(iis, null);
		}
	}
	
	/**
	 * Any existing IIS is removed first, so a screw of 0 just removes it. The new one is placed at
	 * lastCellIndex, which skips null slots left by trimTrailing.
	 */
	public void setScrew(int screw, CompoundEdit undoable) {
		this.screw = screw;
		Component2 iis = findChild(0, true, IIS.class);
		if(iis!=null) {
			removeC(iis, undoable);
			iis = null;
		}
		if(screw > 0) {
			iis = new IIS(screw, 8f, 0xA01);
			iis.setTranslation(-2*lastCellIndex(), 0, 0);
			addC(iis, undoable);
		}
	}

	/**
	 * Other option ids are ignored, and nothing is passed to super, so the knot itself stores no
	 * options.
	 */
	@Override
	public void addOption(Option option, CompoundEdit undoable) {
		if(childGroup!=null) {
			if(option.getId().equals("PB0301")) {
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()) {
					Component2 mdpt = (Component2) iter.next();
					if(mdpt instanceof N2) {
						mdpt.setAppearance(0x0D01, 1, undoable);
					} else {
						mdpt.addOption(option, undoable);
					}
				}
			} else if(option.getId().equals("KTL001")) {
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()) {
					Component2 mdpt = (Component2) iter.next();
					mdpt.addOption(option, undoable);
				}
			}
		}
	}
	@Override
	public void removeOption(Option option, CompoundEdit undoable) {
		if(childGroup!=null) {
			String id = option.getId();
			if(id.equals("PB0301")) {
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()) {
					Component2 mdpt = (Component2) iter.next();
					if(mdpt instanceof N2) {
						// Reverses the 0x0D01 appearance given to N2 cells in addOption.
						mdpt.setAppearance(0x0A01, 1, undoable);
					} else
						mdpt.removeOption(option, undoable);
				}
			} else if(id.equals("KTL001")) {
				Iterator iter = childGroup.getAllChildren();
				while(iter.hasNext()) {
					Component2 mdpt = (Component2) iter.next();
					mdpt.removeOption(option, undoable);
				}
			}
		}
	}

	@Override
	public void setAppearance(int code, int filter, CompoundEdit undoable) {
		// Children are updated first, then the knot itself through super.
		if(childGroup!=null) {
			Iterator iter = childGroup.getAllChildren();
			while(iter.hasNext()) {
				Component2 mdpt = (Component2) iter.next();
				mdpt.setAppearance(code, filter, undoable);
			}
		}
		super.setAppearance(code, filter, undoable);
	}

	public int countN2() {
		int result=0;
		// Null slots and non-N2 cells are not counted.
		for(int i=0; i < count; i++) {
			if(cells[i] instanceof N2)
				result++;
		}
		return result;
	}
	
	public void printCells() {
		for(int i=0; i < count; i++) {
			System.out.println("cn["+i+"]:" + (cells[i] instanceof N3 ? "N3" : cells[i] instanceof N2 ? "N2" : "NULL"));
		}
	}
	
	public Component2 getCell(int idx) {
		// An index above count - 1 prints a message and returns null instead of throwing.
		if(idx > count-1) {
			System.out.println("Exception: index "+idx+" is out of "+(count-1));
			return null;
		} else {
			return cells[idx];
		}
	}

	public void explode2(float factor, int nType) {
		System.out.println(this+".explode("+factor+", 0x"+Integer.toHexString(nType)+")");
		boolean flipped = (rotation.angle != 0);
		for(int i=0; i < count; i++) {
			Component2 mdpt = cells[i];
			// `|` binds tighter than `&&`, so nType 0 selects every non-null cell and nType 1
			// selects N2 or F2 cells. Cell i moves by factor*(5+i); with factor 2 and i = 3 that
			// is 16. N2 cells move the opposite way when the knot is rotated.
			boolean selected = (nType==0 && mdpt!=null) | (nType==1 && mdpt instanceof N2 | mdpt instanceof F2);
			if(selected) {
				mdpt.translate(flipped && mdpt instanceof N2 ? -factor*(5+i) : factor*(5+i), 0, 0, null);
			}
		}
		// The screw moves even when no cell was selected, by factor*(5+count), and is reversed
		// whenever the knot is rotated.
		Component2 mdpt = findChild(0, true, IIS.class);
		if(mdpt!=null)
			mdpt.translate(flipped ? -factor*(5+count) : factor*(5+count), 0, 0, null);
	}
	
	public void swapCells(int pair) {
		// Pair 1 swaps slots 3 and 4, so it needs count of at least 5. An N2 moved from slot 4 (x
		// -8) to slot 3 is shifted +2 to reach -6. Non-N2 cells are swapped in the array but not
		// moved.
		if(pair==1) {
			Component2 mdpt = cells[3];
			cells[3] = cells[4];
			cells[4] = mdpt;
			if(cells[3] instanceof N2)
				cells[3].translate(2, 0, 0, null);
			if(cells[4] instanceof N2)
				cells[4].translate(-2, 0, 0, null);
		}
		if(pair==2) {
			Component2 mdpt = cells[1];
			cells[1] = cells[2];
			cells[2] = mdpt;
			if(cells[1] instanceof N2)
				cells[1].translate(2, 0, 0, null);
			if(cells[2] instanceof N2)
				cells[2].translate(-2, 0, 0, null);
		}
	}

	public void setCell(int idx, Component2 mdpt, CompoundEdit undoable) {
		if(idx > count-1) {
			System.out.println("Exception: index "+idx+" is out of "+(count-1));
			return;
		} else {
			// A null argument fills the slot with a new N2 at x = -2*idx. It gets 0x0D01 when
			// bi.getMetalMode() returns 0x0A11, otherwise 0x0A01.
			if(mdpt==null) {
				int appearanceCode = bi.getMetalMode()==0x0A11 ? 0x0D01 : 0x0A01;
				N2 n2 = new N2(0, appearanceCode);
				n2.setTranslation(-2*idx, 0, 0);
				addC(n2, null);
				cells[idx] = n2;
			} else {
				// A given component is only stored in the array, not added as a child here. An N2
				// it replaces is removed from the children.
				if(cells[idx] instanceof N2) {
					removeC(cells[idx], null);
					cells[idx] = mdpt;
				} else
					cells[idx] = mdpt;
			}
		}
	}
	
	public void resizeCells(int diff, CompoundEdit undoable) {
		if(diff==0) return;
		// The screw moves by -2*diff to stay at the end. Example: count 5 and diff 2 add N2 cells
		// at x -10 and -12 and move the screw by -4.
		Component2 mdpt = findChild(0, true, IIS.class);
		if(mdpt!=null)
			mdpt.translate(-2*diff, 0, 0, null);
		count += diff;
		ArrayList<Component2> list = new ArrayList<Component2>(Arrays.asList(cells));
		cells = new Component2[count];
		if(diff > 0) { //enlarge knot
			for(int i=0; i < diff; i++) {
				int appearanceCode = 0x0A01;
				mdpt = new N2(0, appearanceCode);
				mdpt.setTranslation(-2*(count-diff+i), 0, 0);
				addC(mdpt, null);
				list.add(mdpt);
			}
		} else { //reduce knot
			// Entries are removed from the end, -diff of them. Since list was built from the old
			// array, its size matches the old count.
			int n = list.size(); //size before removing; diff < 0 => i < 0
			for(int i=-1; i >= diff; i--) {
				mdpt = list.get(n+i);
				removeC(mdpt, null);
				list.remove(n+i);
			}
		}
		// After either branch the list holds exactly count entries, so it fills the new array in
		// place.
		cells = list.toArray(cells);
	}
	
	public void trimTrailing() {
		Component2 mdpt = findChild(0, true, IIS.class);
		// Working from the end, a cell is removed while it and its predecessor are both N2; the
		// first other pair stops the loop. Example: [X, N2, N2, N2] becomes [X, N2, null, null]
		// and the screw moves +4. count is left unchanged.
		for(int i=count-1; i > 0; i--) {
			if(cells[i] instanceof N2 && cells[i-1] instanceof N2) {
				removeC(cells[i], null);
				cells[i] = null;
				if(mdpt!=null)
					mdpt.translate(2, 0, 0, null);
			} else
				break;
		}
	}

	public int lastCellIndex() {
		// Returns the highest slot holding a component, or 0 when no slot above 0 does.
		int i = count-1;
		while(i > 0) {
			if(cells[i] instanceof Component2)
				return i;
			i--;
		}
		return 0;
	}

	/**
	 * Does nothing; the knot's visible parts are its children.
	 */
	@Override
	public void refreshAllGeometries() {
	}

	@Override
	public void resetAppearance() {
	}

	@Override
	protected HashMap getStateMap() {
		HashMap m = super.getStateMap();
		m.put(160, count);
		m.put(161, face);
		m.put(162, screw);
		// The array itself is stored, and restoreState reads it back by a direct cast.
		m.put(163, cells);
		return m;
	}
	
	@Override
	protected void restoreState(HashMap m, int restoreCount) {
		Object o = m.get(160);
		if(o instanceof Integer)
			count = ((Integer) o).intValue();
		o = m.get(161);
		if(o instanceof Integer)
			face = ((Integer) o).intValue();
		o = m.get(162);
		if(o instanceof Integer)
			screw = ((Integer) o).intValue();
		// A missing entry sets cells to null, even if count was restored.
		cells = (Component2[]) m.get(163);
		super.restoreState(m, 0);
	}

}
