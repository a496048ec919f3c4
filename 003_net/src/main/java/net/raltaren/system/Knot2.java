/*
 * Groups cellCount child cells in a row, cell i at x = -2i, plus an optional IIS insert placed at
 * the last cell. The cells array mirrors the scene children by index, and buildCells, setCell,
 * growCells, trimTrailing and swapCells keep positions and array in step. Options PB0301 and
 * KTL001 and appearance changes are pushed down to the children. For PB0301, plain N2 cells are
 * recoloured instead of taking the option. collectState stores counts and the array under keys 160
 * to 163.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.undo.CompoundEdit;

public class Knot2 extends C implements Externalizable {
	private static final long serialVersionUID = 0L;
	/**
	 * Length of the cells array; growCells keeps the two equal, trimTrailing nulls slots without
	 * lowering it.
	 */
	int cellCount;
	int extra;
	int insertLength;
	
	C[] cells;

	public Knot2(){
		super();
	}
	public Knot2(int cellCount, int extra, int insertLength){
		super();
		this.cellCount = cellCount;
		this.extra = extra;
		this.insertLength = insertLength;
		// The array starts all null; getCell returns null until buildCells or setCell fills a
		// slot.
		this.cells = new C[cellCount];
		this.selectable = false;
		initGraph(0);
	}
	
	public void buildCells(){
		// Every fresh cell is a plain N2 with appearance 2561.
		int aId = 2561;
		for(int i = 0; i < cellCount; ++i){
			cells[i] = new N2(0, aId);
			cells[i].setTranslation(-2 * i, 0.0F, 0.0F);
			addC(cells[i], null);
		}
		if(insertLength > 0){
			C s = new IIS(insertLength, 8.0F, 2561);
			// The insert sits at the last cell's x: with cellCount 5 it is at -8.
			s.setTranslation(-2 * (cellCount - 1), 0.0F, 0.0F);
			addC(s, null);
		}
	}
	public void setInsertLength(int i, CompoundEdit c){
		insertLength = i;
		// Any existing insert is removed first, so at most one is present; a length of zero or
		// less leaves none.
		C s = findChild(0, IIS.class);
		if(s != null){
			removeC(s, c);
			s = null;
		}
		if(i > 0){
			s = new IIS(i, 8.0F, 2561);
			// Uses lastCellIndex, so the insert follows a row shortened by trimTrailing.
			s.setTranslation(-2 * lastCellIndex(), 0.0F, 0.0F);
			addC(s, c);
		}
	}
	public void addOption(Option option, CompoundEdit c){
		if(subGroup == null){
			return;
		}
		if(option.getCode().equals("PB0301")){
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C sn = (C)it.next();
				// Plain N2 cells get appearance 3329 (the mask-1 call) instead of the option;
				// other children take the option itself.
				if(sn instanceof N2){
					sn.setAppearance(3329, 1, c);
				}
				else{
					sn.addOption(option, c);
				}
			}
		}
		else if(option.getCode().equals("KTL001")){
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C sn = (C)it.next();
				sn.addOption(option, c);
			}
		}
	}
	public void removeOption(Option option, CompoundEdit c){
		if(subGroup == null){
			return;
		}
		String code = option.getCode();
		if(code.equals("PB0301")){
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C sn = (C)it.next();
				if(sn instanceof N2){
					// Removing PB0301 resets N2 cells to 2561, the value buildCells uses.
					sn.setAppearance(2561, 1, c);
				}
				else{
					sn.removeOption(option, c);
				}
			}
		}
		else if(code.equals("KTL001")){
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C sn = (C)it.next();
				sn.removeOption(option, c);
			}
		}
	}
	public void setAppearance(int id, int lTypeMask, CompoundEdit c){
		if(subGroup != null){
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C sn = (C)it.next();
				sn.setAppearance(id, lTypeMask, c);
			}
		}
		// Children are updated before the group's own appearance.
		super.setAppearance(id, lTypeMask, c);
	}
	/**
	 * Both overrides do nothing, so the group itself builds and recolours no shapes.
	 */
	public void rebuildGeometry(){
	}
	public void refreshAppearance(){
	}
	public int countPlainNodes(){
		int r = 0;
		for(int i = 0; i < cellCount; ++i){
			if(cells[i] instanceof N2){
				++r;
			}
		}
		return r;
	}
	public void printCells(){
		for(int i = 0; i < cellCount; ++i){
			System.out.println("cn[" + i + "]:" 
				+ ((cells[i] instanceof N3)? "N3" : ((cells[i] instanceof N2)? "N2" : "NULL")));
		}
	}
	public C getCell(int i){
		// An index past the last slot prints a message and returns null instead of throwing.
		if(i > cellCount - 1){
			System.out.println("Exception: index " + i + " is out of " + (cellCount - 1));
			return null;
		}
		else{
			return cells[i];
		}
	}
	/**
	 * Mode 1 swaps slots 3 and 4, mode 2 swaps 1 and 2; only N2 cells are moved. For example, the
	 * N2 that was at slot 4 (x -8) shifts by +2 to -6 to match slot 3.
	 */
	public void swapCells(int i){
		if(i == 1){
			C k = cells[3];
			cells[3] = cells[4];
			cells[4] = k;
			if(cells[3] instanceof N2){
				cells[3].translate(2f, 0.0F, 0.0F, null);
			}
			if(cells[4] instanceof N2){
				cells[4].translate(-2f, 0.0F, 0.0F, null);
			}
		}
		if(i == 2){
			C k = cells[1];
			cells[1] = cells[2];
			cells[2] = k;
			if(cells[1] instanceof N2){
				cells[1].translate(2f, 0.0F, 0.0F, null);
			}
			if(cells[2] instanceof N2){
				cells[2].translate(-2f, 0.0F, 0.0F, null);
			}
		}
	}
	public void setCell(int i, C sn, CompoundEdit ce){
		if(i > cellCount - 1){
			System.out.println("Exception: index " + i + " is out of " + (cellCount - 1));
			return;
		}
		if(sn == null){
			// A null cell becomes a filler N2 at x = -2i, using 3329 when the current appearance
			// is 2577, the same pairing the PB0301 option uses.
			int aId = (Appearances.currentAppearanceId() == 2577)? 3329 : 2561;
			N2 gp = new N2(0, aId);
			gp.setTranslation(-2 * i, 0.0F, 0.0F);
			addC(gp, null);
			cells[i] = gp;
		}
		else{
			// An N2 being replaced is removed from the scene, but sn itself is not added here.
			if(cells[i] instanceof N2){
				removeC(cells[i], null);
				cells[i] = sn;
			}
			else{
				cells[i] = sn;
			}
		}
	}
	public void growCells(int delta, CompoundEdit c){
		if(delta == 0){
			return;
		}      
		// The insert shifts by -2 per added cell so it stays past the row: delta 2 moves it 4
		// further along negative x.
		C s = findChild(0, IIS.class);
		if(s != null){
			s.translate(-2 * (delta), 0.0F, 0.0F, null);
		}

		cellCount += delta;
		ArrayList al = new ArrayList(Arrays.asList(cells));
		cells = new C[cellCount];	

		// a positive delta appends cells, a negative one removes them from the end
		for(int i = 0; i < delta; ++i){
			s = new N2(0, 2561);
			// Old count 5 and delta 2 give cellCount 7, so the new cells land at indices 5 and 6,
			// x -10 and -12.
			s.setTranslation(-2 * (cellCount - delta + i), 0.0F, 0.0F);
			addC(s, null);
			al.add(s);
		}
		int size = al.size();
		// Delta -2 removes entries size-1 and size-2 from both the scene and the list.
		for(int i = -1; i >= delta; --i){
			removeC((C)al.get(size + i), null);
			al.remove(size + i);
		}

		cells = (C[])al.toArray(cells);
	}
	public void trimTrailing(){
		C s = findChild(0, IIS.class);
		// Walking back from the end, each N2 whose predecessor is also N2 is removed and its slot
		// nulled, leaving one trailing N2; each removal moves the insert 2 closer. N3, N2, N2, N2
		// keeps slots 0 and 1.
		int j = cellCount - 1;
		while(j > 0 && cells[j] instanceof N2 && cells[j -1] instanceof N2){
			removeC(cells[j], null);
			cells[j] = null;
			if(s != null){
				s.translate(2f, 0.0F, 0.0F, null);
			}
			--j;
		}
	}
	public int lastCellIndex(){
		// Returns the highest non-null slot, since instanceof is false for null, and never goes
		// below 0; after the trim above it gives 1.
		int j = cellCount - 1;
		while(j > 0){
			if(cells[j] instanceof C){
				break;
			}
			--j;
		}
		return j;
	}

	protected HashMap collectState(){
		HashMap mem = super.collectState();
		mem.put(160, cellCount);
		mem.put(161, extra);
		mem.put(162, insertLength);
		// The array goes in as the same reference, not a copy.
		mem.put(163, cells);
		return mem;
	}

	protected void restoreState(HashMap mem, int options){
		Object o = mem.get(160);
		// A missing or non-Integer value keeps the current field.
		if(o instanceof Integer){
			cellCount = ((Integer)o).intValue();
		}
		o = mem.get(161);
		if(o instanceof Integer){
			extra = ((Integer)o).intValue();
		}
		o = mem.get(162);
		if(o instanceof Integer){
			insertLength = ((Integer)o).intValue();
		}
		// Always assigned, so a missing key leaves cells null.
		cells = (C[])mem.get(163);
		super.restoreState(mem, 0);
	}
}
