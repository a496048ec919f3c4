/*
 * Builds an eight-vertex box unit on top of E. build registers six quad faces and several outlines
 * on a ModelBranch, and updateShape fills the shared vertex array from width, height and depth.
 * faceAdd reads the mask bits and hands off to onFaceChange, onFaceSet, onOptionSet and
 * createChild, which place rails, doors, limit pieces and AC/V_ pairs at chosen vertices. The hit
 * tests branch on the mode string from Appearances to select faces, show messages, start sizing or
 * start top and bottom edits. createCabinet either wires a new unit to its neighbours under a
 * CompoundEdit or leaves a locked preview in Appearances.preview.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * 8頂点で構成される箱型ユニット。
 */
public class EC extends E implements Externalizable{
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Static and not final, so the value is shared by every instance; it sizes the vertex and knot
	 * arrays and is what getKnotCount reports.
	 */
	protected static int vertexCount = 8;
	
	
	public EC(){

	}

	public EC(float w, float h, float d, AxisAngle4f r, Vector3f p, int texture){
		super(w, h, d, r, p, texture, 0);
	}
	
	@Override
	protected void build(){

		// The face index lists below point into the vertices array that updateShape fills: indices
		// 0 to 3 lie at y = 0 and indices 4 to 7 lie at y = height.
		shapeView = new ModelBranch(9);

		//天板
		shapeView.addFace(new int[]{0,1,2,3});

		//底板
		shapeView.addFace(new int[]{4,5,6,7});

		//左側板
		shapeView.addFace(new int[]{0,3,7,4});

		//右側板
		shapeView.addFace(new int[]{1,2,6,5});

		//背板
		shapeView.addFace(new int[]{0,1,5,4});

		//正面
		shapeView.addFace(new int[]{2,3,7,6});

		//外形テクスチャ
		shapeView.applyAppearance(null, 1.0f);

		//前面右側外形ライン
		shapeView.addOutline(32, 32, new int[]{3,2,7,6});

		//前面左側外形ライン
		shapeView.addOutline(16, 16, new int[]{0,1,4,5});

		//正面見切り線
		shapeView.addOutline(2, 48, new int[]{0,1,4,5});

		shapeView.setDetailLevel(0);

		shapeGroup.addChild(shapeView);

	}

	@Override
	protected void updateShape(boolean knotUpdate){
		// The array is allocated once and then reused, and every call replaces all eight points,
		// so the box follows the current size; x runs from 0 to depth, y from 0 to height and z
		// from 0 to width, so vertex 6 is (depth, height, width).
		if(vertices == null) vertices = new Point3f[vertexCount];
		//可変構造
		vertices[0] = new Point3f(0, 0, 0);
		vertices[1] = new Point3f(0, 0, width);
		vertices[2] = new Point3f(depth, 0, width);
		vertices[3] = new Point3f(depth, 0, 0);
		vertices[4] = new Point3f(0, height, 0);
		vertices[5] = new Point3f(0, height, width);
		vertices[6] = new Point3f(depth, height, width);
		vertices[7] = new Point3f(depth, height, 0);
		shapeView.setVertices(vertices);
		if(knotUpdate){
			// Knots are allocated only on the first call with knotUpdate set; later calls keep the
			// existing knot array.
			if(knots == null) knots = new Knot2[vertexCount];
		}
	}

	@Override
	protected boolean canRemove(C shape){
		// The non-short-circuit | evaluates all three instanceof tests, and the result is true
		// only for F_, F2 or FR.
		if((shape instanceof F_) | (shape instanceof F2) | (shape instanceof FR)) return true;
		return false;
	}
	
	@Override
	public String[] getLabels(int facingMask){
		StringBuilder sb = new StringBuilder();
		// Only facing masks 16 and 32 produce a label; for any other mask the builder stays empty
		// and "".split(" ") returns a one-element array holding an empty string.
		boolean right = (facingMask == 16) | (facingMask == 32);
		if(right){
			sb.append("AC0008:AC1008:X00000");
		}
		return sb.toString().split(" ");
	}

	@Override
	protected boolean hitTestSide(int slotMask, Point3d p){
		
		// The PP mode returns true even when no face is selected, while SZ and DM return true only
		// when slot bit 0x10 or 0x20 is set and otherwise fall through to false. A missing message
		// resource is swallowed.
		String mode = Appearances.getMode();
		if(mode.equals("PP")){
			if((slotMask & 0x30) != 0){
				Appearances.selectFace(this, slotMask);
			}
			return true;
		}else if(mode.equals("SZ")){
			if((slotMask & 0x30) != 0){
				Appearances.selectFace(this, slotMask);
				try{
					Appearances.showMessage(System180.messages.getString("SLIDER.FUNCTION.MODE_SZ"));
				}catch(MissingResourceException e){}
				return true;
			}
		}else if(mode.equals("DM")){
			if((slotMask & 0x30) != 0){
				Appearances.selectFace(this, slotMask);
				try{
					Appearances.showMessage(System180.messages.getString("SLIDER.FUNCTION.MODE_DM"));
				}catch(MissingResourceException e){}
				return true;
			}
		}else if(mode.equals("CM") | mode.equals("TX")){
			Appearances.selectFace(this, slotMask);
			return true;
		}else if(mode.equals("FU")){
			Appearances.selectFace(this, slotMask);
			boolean right = (slotMask == 16) | (slotMask == 32);
			if(right){
				try{
					Appearances.showMessage(System180.messages.getString("SLIDER.ACC.CHG"));
				}catch(MissingResourceException e){}
			}
			return true;
		}else if(mode.startsWith("E")){
			// This branch checks Appearances.editMode rather than mode. Only the top slot (0x04)
			// and the bottom slot (0x08) start an edit, here with final argument 0; every other
			// slot cancels any edit in progress and returns false.
			if(Appearances.editMode.equals("EA") | Appearances.editMode.equals("EC")){
				//上下変形のみ
				if(slotMask == 0x04){
					//天板
					Appearances.startEdit(this, slotMask, null, 0);
					return true;
				}else if(slotMask == 0x08){
					//底板
					Appearances.startEdit(this, slotMask, null, 0);
					return true;
				}
			}
			Appearances.cancelEdit();
		}
		return false;
	}
	
	@Override
	protected boolean hitTest(int slot, Point3d p){
		// subtype is recorded before the mode checks, so it keeps the slot even when the method
		// returns false.
		subtype = slot;
		
		String mode = Appearances.getMode();
		
		if(mode.equals("SZ")){
			Appearances.startSizing(this);
			return true;
		}else if(mode.equals("FU")){
			if((slot & 0x30) != 0){
				// XOR with 0x30 swaps the two side bits, so slot 0x10 becomes subtype 0x20 when
				// reversed; the labels are still looked up with the unswapped slot.
				if(Appearances.isReversed()) 
					subtype ^= 0x30;
				
				Appearances.showLabels(this, slot, p, getLabels(slot));
				return true;
			}
		}else if(mode.startsWith("E")){
			if(mode.equals("EA") | mode.equals("EC")){
				//上下変形のみ
				if(slot == 0x04){
					//天板
					Appearances.startEdit(this, slot, null, 1);
					return true;
				}else if(slot == 0x08){
					//底板
					Appearances.startEdit(this, slot, null, 1);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public int getKnotCount() {
		return vertexCount;
	}	
	
	/**
	 * With lock set, the unit is built, added and connected, and every state change goes to
	 * undoSource; without lock, only a preview is stored in Appearances.preview and the method
	 * returns null.
	 */
	public static EC createCabinet(E frontCube, E backCube, E lowerCube, E upperCube, int faceMask, 
			float w, float h, float d, AxisAngle4f r, Vector3f p, int texture, boolean lock, Knot2[] knots, int type, CompoundEdit undoSource){
		
		if(lock){
			EC ec = new EC(w, h, d, r, p, texture);
			ec.rotationMask = type;
			//自分の結線処理をして、接続面と結線処理を行う
			int mask = 0xf ^ faceMask;
			ec.setCState(mask, undoSource);
			ec.add(true, undoSource);
			ec.setKnots(faceMask ^ 0x30, knots, undoSource);
			ec.faceAdd(faceMask, undoSource);

			//側板の状態を変化させる
			if(frontCube != null) frontCube.setCState(frontCube.connectState ^ 0x02, undoSource);
			if(backCube != null) backCube.setCState(backCube.connectState ^ 0x01, undoSource);
			if(lowerCube != null){
				lowerCube.setCState(lowerCube.connectState ^ 0x08, undoSource);
				// A lower cube that is at least 780 deep also has its 0x08 side fixed.
				int ws = lowerCube.depth < 780 ? 0 : 0x08; //サイズ拡張のための計算
				if(ws != 0) lowerCube.fixSides(ws, undoSource);
			}
			if(upperCube != null) upperCube.setCState(upperCube.connectState ^ 0x04, undoSource);

			//接続処理
			ec.connectSides(backCube, upperCube, undoSource);

			//装飾・サフィックス処理
			if(upperCube != null && (ec.connectState & 0x08) != 0){
				ec.updateSideChildren(0x08, upperCube, undoSource);				
			}
			if(lowerCube != null && (ec.connectState & 0x04) != 0){
				lowerCube.updateSideChildren(0x08, ec, undoSource);
			}
			ec.loadCode(ec.getFaceMask(), undoSource);
			
			//サイズ拡張処理
			int ws = ec.width < 810 ? 0 : 0x30 | (ec.faces & 0x03);
			ws |= ec.depth < 780 ? 0 : ec.faces;
			if(ws != 0) ec.updateSuffixes(ws, 1, (CompoundEdit) null);
			
			return ec;
		}else{
			EC ec = new EC(w, h, d, r, p, texture);

			// The preview is locked and added with a null edit, so none of this enters an undo
			// history.
			ec.setLocked(true);

			ec.add(false, null);
			Appearances.preview = ec;
			ec.faceAdd(faceMask, null);
			
			//スタイルを適用
			ec.setStyle(4095, 0xa210, 0, null);

			return null;
		}
	}
	
	/**
	 * translation.y が width と一致するとき、スロット0x01 の B_ 子にも伝える。
	 */
	@Override
	public void onTick(float width, int step) {
		// This is an exact float comparison, and children that are not B_ or whose slot lacks bit
		// 0x01 are skipped.
		if(translation.y == width){
			for(Iterator e = getChildren(); e.hasNext();){
				Object obj = e.next();
				if(obj instanceof B_){
					if((((B_) obj).slot & 0x01) != 0){
						((B_) obj).onTick(width, step);
					}
				}
			}
		}
	}
	
	
	@Override
	public void faceAdd(int mask, CompoundEdit undoSource) {
		// faces is updated first, so the checks on faces below already see the new bits.
		faceXOr(mask, undoSource);

		// Each onFaceChange mask is 0x30, plus the side bit from mask (0x04 or 0x08), plus the
		// face bit (0x01 or 0x02); for example mask 0x08 with faces 0x02 gives 0x3a.
		if((mask & 0x04) != 0 && (faces & 0x01) != 0) onFaceChange(0x35, undoSource);
		if((mask & 0x04) != 0 && (faces & 0x02) != 0) onFaceChange(0x36, undoSource);
		if((mask & 0x08) != 0 && (faces & 0x01) != 0) onFaceChange(0x39, undoSource);
		if((mask & 0x08) != 0 && (faces & 0x02) != 0) onFaceChange(0x3a, undoSource);
		if((mask & 0x01) == 0x01) onFaceSet(0x31, undoSource);
		if((mask & 0x02) == 0x02) onFaceSet(0x32, undoSource);
		if((mask & 0x04) == 0x04) onOptionSet(0x34, null, undoSource);
		if((mask & 0x08) == 0x08) onOptionSet(0x38, null, undoSource);
		// The AC child goes to slot 0x20 when reversed and to slot 0x10 otherwise; it is created
		// with a null edit.
		if((mask & 0x10) != 0) createChild(Appearances.isReversed() ? 0x20 : 0x10, "AC0008:X00000", null);

		
	}

	/**
	 * コードが AC のときは対象スロットのマスクを返す。
	 */
	private int resolveCode(int support, String code, boolean createChild){
		// For "AC", the result is the fixed slot mask 0x330 whatever support is.
		if(code.equals("AC")) return 0x330;

		return support;
	}

	@Override
	protected C createChild(int slotHint, String code, CompoundEdit undoSource){

		//向き合わせ側のラベルによってオプションを変化させる
		//ＡＣでは、ラベルの変化で各所位置調整
		String prefix = code.substring(0, 2);
		// The code must be at least two characters long, or substring throws; any prefix other
		// than AC creates nothing.
		if(!prefix.equals("AC")) return null;

		int side = resolveCode(slotHint, prefix, false);
		boolean proxy = Appearances.getAppearanceLayer() == 2577;

		C shape = null;

		//サイド判定

		Iterator it = getChildren();
		// Existing children with none of the low four slot bits that share a bit with side (0x330)
		// are removed first, which clears the earlier AC/drawer pair before a new one is placed.
		for(; it.hasNext();){
			int slot;
			C swap = (C) it.next();
			slot = swap.slot;
			if((slot & 0x0f) != 0) continue;
			if((slot & side) != 0){
				removeC(swap, undoSource);
			}
		}

		if(code.startsWith("AC")){
			C shape2;
			// For slot 0x10, the AC sits at vertex 0 shifted width/2 along z (width 600 puts it at
			// z = 300), and a V_ drawer turned 180 degrees about y goes at vertex 3 in slot 0x20.
			// The 0x20 case mirrors this with flipRotation. Any other hint removes the children
			// and adds nothing.
			if(slotHint == 0x10){
				Vector3f p = new Vector3f(vertices[0].x, vertices[0].y, vertices[0].z + width / 2);
				//片面板
				shape = new AC(width, height, depth, identityRotation, p, appearanceId);

				((AC) shape).buildChildren(0x310, code, undoSource);
				if(proxy){
					shape.addOption(Appearances.proxyOption, null);
				}
				shape.label = code;
				addC(shape, undoSource);

				//引出しの生成を行う。
				shape2 = new V_(width, height, appearanceId);
				shape2.setRotationDegrees(0f, 180f, 0f);
				shape2.setTranslation(vertices[3].x, vertices[3].y + shape.height / 2, vertices[3].z + shape.width / 2);
				shape2.setSlot(0x20);
				addC(shape2, undoSource);
			}else if(slotHint == 0x20){
				Vector3f p = new Vector3f(vertices[2].x, vertices[2].y, vertices[2].z - width / 2);
				shape = new AC(width, height, depth, flipRotation, p, appearanceId);
				((AC) shape).buildChildren(0x320, code, undoSource);
				if(proxy){
					shape.addOption(Appearances.proxyOption, null);
				}
				shape.label = code;

				addC(shape, undoSource);

				//引出しの生成を行う。
				shape2 = new V_(width, height, appearanceId);
				shape2.setTranslation(vertices[0].x, vertices[0].y + shape.height / 2, vertices[0].z + shape.width / 2);
				shape2.setSlot(0x10);
				addC(shape2, undoSource);
			}
		}
		// The created AC is added to this unit but not returned; the result is null on every path.
		return null;
	}
	
	@Override
	public boolean isFaceLocked(int flag){

		return true;
	}
	
	@Override
	protected void removeChildrenByCode(String code, CompoundEdit undoSource){

	}
	
	@Override
	protected void onFaceChange(int mask, CompoundEdit undoSource){
		int mh = Appearances.getAppearanceLayer() == 2577 ? 0x0d01 : 0x0a01;
				
		//付加された頂点を探索
		boolean side = (mask & 0x04) != 0 ? true : false;
		// A mask with bit 0x04 starts at vertex 0 and any other mask starts at vertex 1; bit 0x02
		// moves to the upper vertex set, so 0x36 gives pp = 4.
		int pp = side ? 0 : 1;
		int pl = side ? 3 : 2;
		if((mask & 0x02) != 0){
			//前面のときは+4
			pp += 4;
			pl += 4;
		}

		//ノードを生成
		C child = new M_(depth - 8.0f);
		child.setTranslation(vertices[pp].x + 4.0f, vertices[pp].y, vertices[pp].z);
		child.setSlot(mask & 0x0f);

		addC(child, undoSource);
	}
	
	@Override
	protected void onFaceSet(int mask, CompoundEdit undoSource){
		//扉を生成
		addDoors(mask, appearanceId, undoSource);
	}

	public void addDoors(int mask, int mh, CompoundEdit undoSource){
		//付加された頂点を探索
		int pp = (mask & 0x02) != 0 ? 4 : 0; //p0
		int pl = (mask & 0x02) != 0 ? 7 : 3; //pp
				
		//レール付加
		C child;
		if((mask & 0x10) != 0){
			// Bit 0x02 of rotationMask flips the one-unit offset of each rail; the right rail is
			// rotated 180 degrees about z and placed from vertex pl.
			int b = (rotationMask & 0x02) != 0 ? 1 : -1;
			child = new G_(width);
			child.setTranslation(vertices[pp].x + b, vertices[pp].y, vertices[pp].z);
			child.setSlot(mask & 0x13);
			addC(child, undoSource);
		}
		if((mask & 0x20) != 0){
			int b = (rotationMask & 0x02) != 0 ? -1 : 1;
			child = new G_(width);
			child.setRotationDegrees(0, 0, 180);
			child.setTranslation(vertices[pl].x - b, vertices[pl].y, vertices[pl].z);
			child.setSlot(mask & 0x23);
			addC(child, undoSource);
		}
		
		//開き扉を生成
		if(((mask & 0x30) == 0x30) | ((mask & 0x30) == 0)){
			child = new B_(width, depth, mh);//チャイルドを生成
			child.setTranslation(vertices[pp].x + child.depth/2, vertices[pp].y + child.height/2, vertices[pp].z + child.width/2);
			child.setSlot(mask & 0x03);
			if((mask & 0x01) != 0){
				child.addOption(new OptionKD(4, 4, 0, 0, 0), null);
				((B_) child).group.addFlags(4L);
			}
			((B_) child).refresh(locked2 ? null : Appearances.getCurrentStyle()); //見た目を反映させる
			addC(child, undoSource);
		}
	}
	
	@Override
	protected void onOptionSet(int mask, String code, CompoundEdit undoSource){
		//付加された頂点を探索
		boolean side = (mask & 0x04) != 0 ? true : false;
		int pp = side ? 0 : 1; //p0
		int pl = side ? 3 : 2; //pp
				
		C child;
		S2 limits;
		int mh = appearanceId;
		
		//左右の部材生成
		if((mask & 0x10) != 0){
			// Bit 0x01 of rotationMask swaps the 3 and 5 offsets between the left and right
			// vertical pieces, which are rotated -90 degrees about x.
			int z = (rotationMask & 0x01) != 0 ? 3 : 5;

			child = new G_(height);
			child.setRotationDegrees(-90, 0, 0);
			child.setTranslation(vertices[pp].x - z, vertices[pp].y, vertices[pp].z);
			child.setSlot(mask & 0x1c);
			addC(child, undoSource);
		}
		if((mask & 0x20) != 0){
			int z = (rotationMask & 0x01) != 0 ? 5 : 3;

			child = new G_(height);
			child.setRotationDegrees(-90, 0, 180);
			child.setTranslation(vertices[pl].x + z, vertices[pl].y, vertices[pl].z);
			child.setSlot(mask & 0x2c);
			addC(child, undoSource);
		}
		
		//左右の部材が両方付くか、どちらも付かないときに生成する
		if(((mask & 0x30) == 0x30) | ((mask & 0x30) == 0)){
			limits = new S2(height, depth + 8.0f, mh);//チャイルドを生成
			limits.setTranslation(vertices[pp].x + limits.depth/2, vertices[pp].y + limits.height/2, vertices[pp].z + limits.width/2);
			limits.setSlot(mask & 0x0c);
			setSide((C) limits, undoSource);
			
			addC((C) limits, undoSource);
		}
	}
	
	
	@Override
	public String getShapeName(int mask) {
		return null;
	}
	
	/**
	 * A2 が選択されたときは、親の AC を選択対象にする。
	 */
	@Override
	public void onChildSelected(C child){
		// Children with appearanceId 2561, the id every F2 is built with, are not selected at all.
		if(child.appearanceId == 2561) return;
				
		if(child instanceof A2){
			// The walk stops at the nearest AC ancestor; if there is none, the A2 itself is
			// selected.
			for(Node parent = child.getParent(); parent != null; parent = parent.getParent()){
				if(parent instanceof AC){
					child = (AC) parent;
					break;
				}
			}
		}
		Appearances.selectChild(child);
	}
	
	@Override
	public void removeC(C child, CompoundEdit e){
		
		super.removeC(child, e);

		// Suffixes are rechecked only when a B_ is removed under an edit. A door with slot 0x01,
		// width 900 and depth 600 gives mask 0x31, which becomes updateSuffixes(0x31, 0, e).
		if(e != null && (child instanceof B_)){
			//開き扉―引出の独立変数を見て、サイズ構成を変化させる
			int mask = child.width < 810 ? 0 : child.slot | 0x30;
			mask |= child.depth < 780 ? 0 : child.slot | 0xc;
			if(mask != 0){
				updateSuffixes(mask, 0, e);
			}
		}
	}
	
	@Override
	public void resize(float w, float h, float d, CompoundEdit e){
		/**
		 * リサイズ後に、子供の位置とサイズを合わせる。
		 */
		if(w == 0f && h == 0f && d == 0f) return;

		// An all-zero resize returns before this point, and a null subGroup returns after the
		// knots are refreshed, which also skips fixSides.
		super.resize(w, h, d, e);
		refreshKnots();
		
		if(subGroup == null) return;
		if(d != 0){
			// One child can match several of the tests below: slot 0x20 moves the full d, a locked
			// 0x0c child moves d/2, and low-bit children without side bits, or any child with bits
			// 0x300, are resized in depth.
			for(Iterator it = subGroup.getAllChildren(); it.hasNext();){
				C child = (C) it.next();
				if((child.slot & 0x20) != 0){
					//奥方向にずらす
					child.translate(d, 0f, 0f, null);
				}
				if(child.locked) if((child.slot & 0x0c) != 0){
					child.translate(d / 2f, 0f, 0, null);
				}
				if((child.slot & 0x0f) != 0) if((child.slot & 0x30) == 0){
					child.resize(0, 0, d, e);
				}
				if((child.slot & 0x300) != 0){
					child.resize(0, 0, d, e);
				}
			}
		}
		if(d != 0 || w != 0){
			fixSides(0x0c & faces, e);
		}
	}
	
	@Override
	public boolean isDrawable(float min, int faceMask){
		return isValidSize(min, faceMask);
	}
	
	
	public static boolean isValidSize(float min, int faceMask){

		// The bits are checked in the order 0x10, 0x100, 0x1000 and only the first set bit counts,
		// so mask 0x110 with min 700 is false. In the range branches a NaN min passes, because
		// both comparisons are false.
		if((faceMask & 0x10) != 0){
			if((min == 600) | (min == 690) | (min == 780) | (min == 870)){
				return true;
			}
		}else if((faceMask & 0x100) != 0){
			if(!(min < 600f) && !(min > 870f)){
				return true;
			}
		}else if((faceMask & 0x1000) != 0){
			if(!(min < 600f) && !(min > 1800f)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean canEdit(float e, int faceMask){
		// Only an exact value of 720 is editable.
		if(e == 720f){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean checkRange(float e1, int faceMask){
		// Only an exact value of 409 passes.
		if(e1 == 409f){
			return true;
		}
		return false;
	}

	
}
