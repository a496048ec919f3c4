/*
 * Models a box-shaped cabinet whose eight corners span x from 0 to depth, y from 0 to height and z
 * from 0 to width, and manages the parts attached to it. Each child carries a slot bitmask: bits 1
 * and 2 mark bottom and top, 4 and 8 the z=0 and z=width sides, and 16 and 32 the x=0 and x=depth
 * faces, with higher groups (0x300, 0x3000) separating part kinds. getLabels offers part codes for
 * a face, createChild turns a chosen code into a child while evicting conflicting ones, and
 * removeC and resize keep the remaining children consistent. The hit and click handlers act on the
 * mode string held by appearances.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Node;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class ES extends AbstractCube implements Externalizable{

	private static final long serialVersionUID = 0L;

	/**
	 * Length of the vertices and knots arrays and the value getKnotCount reports; being static it
	 * is shared by every instance.
	 */
	protected static int vertexCount = 8;
	
	/**
	 * Externalizable requires a public no-argument constructor so the runtime can create an empty
	 * instance before reading its state.
	 */
	public ES(){
	}
	
	public ES(
			float width
			,float height
			,float depth
			,AxisAngle4f rotation
			,Vector3f translation
			,int appearanceId
	){
		// The dimensions forwarded here are the ones updateShape later reads to place the corner
		// vertices.
		super(width, height, depth, rotation, translation, appearanceId, 0);
	}
	
	/**
	 * 形状・アピアランスを定義して画面に表示するためのグループノードを構築
	 */
	@Override
	protected void build(){
		// Each addFace call lists four of the eight corners set in updateShape, ordered so that
		// the right-hand-rule normal points out of the box; for example bottom 0,3,2,1 gives a
		// normal along minus y.
		shapeView = new ModelBranch(6 + 8);
		
		// Bottom (y=0) and top (y=height) are listed in opposite orders so that both face outward.
		shapeView.addFace(new int[]{0,3,2,1});
		shapeView.addFace(new int[]{4,5,6,7});
		// Faces at z=0 and z=width, followed by the faces at x=0 and x=depth.
		shapeView.addFace(new int[]{0,4,7,3});
		shapeView.addFace(new int[]{1,2,6,5});
		shapeView.addFace(new int[]{0,1,5,4});
		shapeView.addFace(new int[]{2,3,7,6});

		shapeView.applyAppearance(null,1f);
		
		shapeView.addOutline(512,15,null);
		shapeView.addOutline(256,15,null);
		// Corners 0,1,4,5 lie on the x=0 face and 3,2,7,6 on the x=depth face, matching slot
		// values 16 and 32, which createChild anchors at vertex 0 and vertex 2.
		shapeView.addOutline(16,16,new int[]{0,1,4,5});
		shapeView.addOutline(32,32,new int[]{3,2,7,6});
		shapeView.addOutline(2,48,new int[]{0,1,4,5});

		shapeView.addStrip(4,new int[]{0,1,3,4});
		shapeView.addStrip(1,new int[]{0,1,3,4});
		shapeView.addStrip(2,new int[]{0,1,3,4});

		shapeView.setDetailLevel(0);

		// build must run before updateShape, which hands its vertices to shapeView.
		shapeGroup.addChild(shapeView);
	}

	/**
	 * 形状を構成する頂点配列を構築して、対応する形状グループへセットする。
	 */
	@Override
	protected void updateShape(boolean withKnots){
		
		// The array is allocated once and reused; every call rewrites all eight points so that a
		// change of width, height or depth takes effect. For width 450, height 720 and depth 600,
		// vertex 6 becomes (600, 720, 450).
		if(vertices == null)vertices = new Point3f[vertexCount];

		vertices[0] = new Point3f(0, 0, 0);
		vertices[1] = new Point3f(0, 0, width);
		vertices[2] = new Point3f(depth, 0, width);
		vertices[3] = new Point3f(depth, 0, 0);

		vertices[4] = new Point3f(0, height, 0);
		vertices[5] = new Point3f(0, height, width);
		vertices[6] = new Point3f(depth, height, width);
		vertices[7] = new Point3f(depth, height, 0);

		shapeView.setVertices(vertices);

		// Knots are allocated only on request and only once; an existing array is kept.
		if(withKnots && knots == null)knots = new Knot2[vertexCount];
	}

	@Override
	public void onTick(float pos, int faceMask){
		
		// Acts only when the cabinet's own y matches the tick position exactly, and then forwards
		// it to the B_ panels whose slot has bit 1, which addGuides places at the bottom corner,
		// vertex 0.
		if(translation.y == pos){

			Iterator<?> cChildren = this.getChildren();
			
			while(cChildren.hasNext()){
				
				Object node = cChildren.next();
				
				if(node instanceof B_ && (((B_)node).slot & 1) != 0){
				
					((B_)node).onTick(pos, faceMask);
				}
			}
		}
	}

	/**
	 * 指定面に配置可能なパーツコードの一覧を返す
	 */
	@Override
	public String[] getLabels(int face){

		// Offers are built as space-separated runs of colon-joined codes, so each run becomes one
		// label; a run such as "B20000:B30000:X20000" gives several part codes that share one
		// trailing suffix.
		StringBuilder builder = new StringBuilder();

		int mask = System180.sizeMask();

		// Only the x=0 face (16) and the x=depth face (32) get offers; for any other face the
		// builder stays empty, and split then returns a one-element array holding an empty string.
		if(face == 16 | face == 32){

			// A set bit means this face is joined to a neighbouring cabinet, which suppresses the
			// T2, TS and A-family offers below.
			boolean connected = (connectState & face) != 0;

			int sideMask = getSideMask();

			// 17 and 33 combine face bit 16 or 32 with bottom bit 1, and 18 and 34 combine it with
			// top bit 2; these are the values onFinish passes to onFaceSet when it creates guides.
			boolean frontBottom = hasPart(17);
			boolean backBottom = hasPart(33);
			boolean frontTop = hasPart(18);
			boolean backTop = hasPart(34);

			// The face is guided when both its bottom and top guides exist; V2, Q0 and the A
			// family require this.
			boolean guided = (face == 16 && frontBottom && frontTop) | (face == 32 && backBottom && backTop);

			if(sideMask == 34){

				if(B2.fits(width, mask))builder.append("B20000:");

				builder.append("B30000:");

				// BS is offered only when the height is at least 360, and B8 only at depths 430
				// and 870.
				if(!(height < 360))builder.append("BS0000:");

				if(depth == 430 | depth == 870)builder.append("B80000:");

				// The B-family run ends with X20000 for the double depths 690 and 870 and with
				// X00000 otherwise, and that suffix is what createChild tests for a "2" to choose
				// half-depth parts.
				builder.append((depth == 690 | depth == 870) ? "X20000 " : "X00000 ");

				if(!connected && guided && !(height < 270)){

					// The level is the height in 90-unit steps; for example, height 540 at width
					// 450 appends "T2L_06:T2R_06:XHL000", while widths of 630 and above append a
					// single T2LR run.
					int level = (int)height / 90;
					String tail = ":XHL000 ";
					String code = (width == 360 | width == 450 | width == 540)
							? "T2L_0" + level + ":T2R_0" + level + tail
							: (width == 630 | width == 720 | width == 810 | width == 900) ? "T2LR0" + level + tail : null;

					if(code != null)builder.append(code);
				}

				if(!connected && height == 720){

					// Looks for the cabinet directly above; when its height is 360 or 720, TS is
					// asked for a code that spans the combined height, for example 720 + 360 =
					// 1080.
					AbstractCube upper = appearances.findNeighbor(this, 2, 1);

					if(upper != null && (upper.height == 360 | upper.height == 720)){

						String code = TS.codeFor(width, height + upper.height, 3, true, true);

						if(code != null){
							builder.append(code);
							builder.append(" ");
						}
					}
				}

				if(guided){

					if(!connected){

						String code = AS.getCode(width, height, depth);

						if(code != null)builder.append(code);

						if((height == 540 | height == 720) && !(depth < 340)){

							// The level works as for T2; the deep cabinets (690 and 870) use the
							// XHL200 suffix, and widths outside the two listed groups get no AT
							// offer.
							int level = (int)height / 90;
							String tail = (depth == 690 | depth == 870) ? ":XHL200 " : ":XHL000 ";
							String code2 = (width == 360 | width == 450 | width == 540)
									? "ATL_0" + level + ":ATR_0" + level + tail
									: (width == 630 | width == 720 | width == 810 | width == 900) ? "ATLR0" + level + tail : null;

							if(code2 != null)builder.append(code2);
						}

						if((depth == 430 | depth == 600 | depth == 690 | depth == 780 | depth == 870)
								&& (height == 360 | height == 720)){

							String code2 = height == 360 ? "AH0004:XHL000 " : height == 720 ? "AH0044:XHl000 " : null;

							if(code2 != null)builder.append(code2);
						}

						if((depth == 430 | depth == 600 | depth == 690 | depth == 780 | depth == 870)
								&& (height == 360 | height == 720)){

							String code2 = height == 360 ? "PS0004:X00000 " : height == 720 ? "PS0044:X00000 " : null;

							if(code2 != null)builder.append(code2);
						}
					}

					if(depth == 210 | depth == 340 | depth == 430 | depth == 600
							| depth == 690 | depth == 780 | depth == 870){

						// The Q code encodes width and height in 90-unit steps, with width 900
						// written as "A"; width 450, height 720 and depth 600 give
						// "Q00058:X00000".
						builder.append("Q000" + (width == 900 ? "A" : Integer.valueOf((int)(width / 90)).toString())
								+ Integer.valueOf((int)(height / 90)).toString()
								+ ((depth == 690 | depth == 870) ? ":X20000 " : ":X00000 "));
					}

					// The V2 entry is offered only for guided cabinets at least 270 high with a
					// double depth.
					if(!(height < 270) && (depth == 690 | depth == 870)){

						String widthCode = width == 900 ? "A" : Integer.valueOf((int)(width / 90)).toString();
						Integer.valueOf((int)(height / 90)).toString();
						builder.append("V20000" + ":X00000 ");
					}
				}
			}

			// ZK and ZS share the single X00000 suffix appended after them, so when both apply
			// they form one label.
			boolean stacked = false;

			if(!(depth < 430) && sideMask == 34){

				builder.append("ZK0000:");
				stacked = true;
			}

			if(!(depth > 600) && !(width < 630) && frontTop && backTop){

				builder.append("ZS0000:");
				stacked = true;
			}

			if(stacked)builder.append("X00000 ");

			// V_ is offered when the opposite face has both guides; createChild places V_ on that
			// opposite face.
			if((face == 16 && backBottom && backTop) | (face == 32 && frontBottom && frontTop)){

				builder.append("V_0000:X00000 ");
			}

			// Always the last offer; createChild treats "__" as a request to clear the face, so it
			// removes conflicting children and then creates nothing.
			builder.append("__0000:X00000 ");
		}

		return builder.toString().split(" ");
	}
	
	/**
	 * キャビネットの排他条件
	 */
	@Override
	public boolean canAccept(ShapeNode node){

		// Returns true at the first non-side child, ignoring Knot2, that collides with node, and
		// handleHitClick refuses to place a frame in that case. Transformable pairs collide only
		// when canMerge allows it, while a JX meeting an XJ ends the scan with false.
		Iterator<?> children = getChildren();
		
		while(children.hasNext()){
				
			ShapeNode child = (ShapeNode)children.next();

			if(child instanceof Knot2 || (child.slot & 0xf) != 0)continue;
			
			if(node instanceof Transformable && child instanceof Transformable){
				
				if(((Transformable)node).canMerge((Transformable)child)){
					return true;
				}
				continue;
			}

			if(node instanceof JX && child instanceof XJ){
				
				return false;
			}

			if(child instanceof V2){
			
				if((node.slot & 0x300) == 768){
					return true;
				}
				continue;
			}

			// The slot is compared group by group; a node with slot 0x110 and a child with 0x310
			// share bit 0x100 in the 0x300 group, which makes this return true.
			int top = node.slot & 0x3000;

			if(top != 0 && (child.slot & 0x3000 & top) != 0)return true;

			int mid = node.slot & 0x300;

			if(mid != 0 && (child.slot & 0x300 & mid) != 0)return true;

			int low = node.slot & 0x30;

			if(low != 0 && (child.slot & 0x30 & low) != 0)return true;
		}
		
		return false;
	}

	/**
	 * 指定面に存在する子ノードが排他施錠している場合はtrue
	 */
	@Override
	public boolean isFaceLocked(int face){

		// Callers usually pass a face together with its shifted copy, for example 16 | 4096, or
		// 816 (0x330) to cover both front groups at once. Side and base children, the preview
		// owner, V_ and ZS never lock a face.
		boolean b = false;
		
		Iterator<?> children = getChildren();
		
		while(children.hasNext()){
				
			ShapeNode node = (ShapeNode)children.next();
			
			if(	
					node != owner && 
					(node.slot & 0xf) == 0 && 
					(node.slot & face) != 0
			){
				
				if(node instanceof V_ || node instanceof ZS)continue;
				
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	@Override
	public void onEdit(CompoundEdit undo){
		
		// Clears every front or back part (slot low nibble zero and any bit of 0x330) except the
		// XJ and V_ links, and each removal is recorded into the given edit.
		Iterator<?> cChildren = this.getChildren();

		while(cChildren.hasNext()){
		
			ShapeNode node = (ShapeNode)cChildren.next();
			
			if((node.slot & 0xf) == 0 && (node.slot & 0x330) != 0){
			
				if(node instanceof XJ || node instanceof V_)continue;
				
				removeC(node, undo);
			}
		}
	}
	
	/**
	 * ヒット判定後 側面指定
	 */
	@Override
	protected boolean hitTestSide(int face, Point3d pos){

		// Handles hovering over a face. In most modes only the x=0 and x=depth faces (mask 0x30)
		// get selected; the return value tells the caller whether the hover was consumed, and S2
		// mode always returns false.
		String mode = appearances.getMode();

		if(mode.equals("PP")){
	
			if((face & 0x30) != 0){
					
				appearances.selectFace(this, face);
			}
			
			return true;
		}

		if(mode.equals("SZ")){
	
			if((face & 0x30) != 0){
					
				appearances.selectFace(this, face);
				
				try{
					appearances.setStatus(System180.messages.getString("SLIDER.FUNCTION.MODE_SZ"));
				}catch(MissingResourceException x0){}

				return true;
			}

		}else if(mode.equals("DM")){
	
			if((face & 0x30) != 0){
					
				appearances.selectFace(this, face);
				
				try{
					appearances.setStatus(System180.messages.getString("SLIDER.FUNCTION.MODE_DM"));
				}catch(MissingResourceException x0){}

				return true;
			}

		}else if(mode.equals("CH")){
	
			if((face & 0x30) != 0){
					
				appearances.selectFace(this, face);
			}

			// 12 covers side bits 4 and 8, while CV below passes 3 for bottom and top; without
			// matches the status text is cleared.
			ArrayList<?> faces = appearances.findFaces(this, 12);
			
			if(faces != null){

				appearances.selectFaces(faces);
				
				try{
					appearances.setStatus(System180.messages.getString("SLIDER.FUNCTION.MODE_CH"));
				}catch(MissingResourceException x0){}
				
			}else{

				appearances.setStatus(null);
			}

			return true;

		}else if(mode.equals("CV")){
	
			if((face & 0x30) != 0){
					
				appearances.selectFace(this, face);
			}

			ArrayList<?> faces = appearances.findFaces(this, 3);
			
			if(faces != null){

				appearances.selectFaces(faces);
				
				try{
					appearances.setStatus(System180.messages.getString("SLIDER.FUNCTION.MODE_CV"));
				}catch(MissingResourceException x0){}
				
			}else{

				appearances.setStatus(null);
			}

			return true;
		
		}else if(mode.equals("CM") | mode.equals("TX")){
		
			if((face & 0x30) != 0){
				
				appearances.selectFace(this, face);
			}

			return true;
			
		}else if(mode.equals("JX")){
		
			if((face & 0x30) != 0){

				// face << 8 is the slot a JX link uses on that face, for example 16 becomes 4096;
				// when an XJ already occupies it only a removal hint is shown.
				if(findChild(face << 8,XJ.class) != null){

					try{	

						String cma = System180.messages.getString("SLIDER.ACC.JX");

						appearances.setStatus(cma);

						appearances.showTooltip(System180.messages.getString("TOOLTIP._REM").replaceFirst("xxx",cma),true);
					
					}catch(MissingResourceException x){}
					
				}else{					
					
					appearances.selectFace(this, face);
				
					try{	
						appearances.setStatus(System180.messages.getString("SLIDER.ACC.JX"));
					}catch(MissingResourceException x){}

					// Passing a null edit builds a preview ladder, which handleHitClick records as
					// owner so the next hover or drop can discard it.
					handleHitClick(face,pos,appearances.getOptionCode("JX"),null);
				}
			}

			return true;

		}else if(mode.equals("UF")){

			if((face & 0x30) != 0){

				try{
					appearances.setStatus(System180.messages.getString("SLIDER.ACC.UF"));
				}catch(MissingResourceException x){}

				handleHitClick(face,pos,appearances.getOptionCode("UF"),null);

				return true;
			}
		
		}else if(mode.equals("S2")){
		
			if((face & 0x30) != 0){
				
				appearances.selectFace(this, face);
			}

			return false;

		}else if(mode.equals("FU")){
			
			if((face & 0x30) != 0){

				appearances.selectFace(this, face);
				
				try{
					appearances.setStatus(System180.messages.getString("SLIDER.ACC.CHG"));
				}catch(MissingResourceException x0){}
			}

			return true;

		}else if(mode.startsWith("E")){

			if(mode.equals("EA")){
			
				// EA marks the x faces only when they are unlocked, checking the face and its
				// shifted slot together; a locked face falls through to the side checks and then
				// to clearSelection.
				if(face == 16){

					if(!isFaceLocked(face | (face << 8))){

						appearances.markFace(this, face,null,0);

						return true;
					}
					
				}else if(face == 32 && !isFaceLocked(face | (face << 8))){

					appearances.markFace(this, face,null,0);
				
					return true;
				}
				
			}else if(mode.startsWith("ES")){
			
				// Modes starting with ES also allow the bottom (1) and top (2); every E mode
				// allows the sides 4 and 8.
				if(face == 1){
					
					appearances.markFace(this, face,null,0);
			
					return true;
				}

				if(face == 2){

					appearances.markFace(this, face,null,0);

					return true;
				}
			}
			
			if(face == 4){

				appearances.markFace(this, face,null,0);

				return true;
			}

			if(face == 8){

				appearances.markFace(this, face,null,0);
				
				return true;
			}

			appearances.clearSelection();
		}

		return false;
	}
	
	@Override
	protected boolean isFaceEnabled(int face){

		// Discards any preview part left by a hover without recording it as an edit, then always
		// reports the face as enabled.
		if(owner != null){
			
			removeC(owner,null);
			
			owner = null;
		}
		
		return true;
	}

	/**
	 * キャビネットの各サイドにヒットした際の処理
	 */
	@Override
	protected boolean hitTest(int face, Point3d pos){

		boolean hit = false;
		
		// The face that was hit is kept in subtype for later menu handling.
		subtype = face;
		
		String mode = appearances.getMode();

		if(mode.equals("SZ")){

			hit = true;

			appearances.startResize(this);

		}else if(mode.equals("FU")){
		
			if((face & 0x30) != 0){

				hit = true;

				// With reversal on, the face bit is swapped between 16 and 32, since 16 ^ 0x30
				// gives 32 and 32 ^ 0x30 gives 16.
				if(appearances.isReversed())subtype ^= 0x30;

				// The menu lists exactly the offers that getLabels builds for this face.
				appearances.showMenu(this, face, pos, getLabels(face));
			}

		}else if(mode.equals("JX")){
		
			if((face & 0x30) != 0){
			
				hit = true;
			
				appearances.showMenu(this, face,pos,new String[]{mode});
			}
			
		}else if(mode.equals("UF")){
		
			if((face & 0x30) != 0){

				hit = true;

				appearances.showMenu(this, face,pos,new String[]{mode});
			}

		}else if(mode.startsWith("E")){

			if(mode.equals("EA") && (face & 0x30) != 0){
			
				if(!isFaceLocked(face)){

					hit = true;
					// The final argument is 1 here, where hover uses 0 for the same markFace
					// calls.
					appearances.markFace(this, face, null, 1);
				}
				
			}else{
			
				if(face == 1){
				
					hit = true;
					appearances.markFace(this, face, null, 1);
					
				}else if(face == 2){
				
					hit = true;
					appearances.markFace(this, face, null, 1);
			
				}else if(face == 4){
				
					hit = true;
					appearances.markFace(this, face, null, 1);
				
				}else if(face == 8){
				
					hit = true;
					appearances.markFace(this, face, null, 1);
				}
			}
		}

		return hit;
	}
	
	/**
	 * キャビネットへの子ノードのドロップ可否判定
	 */
	@Override
	public boolean acceptsDrop(ShapeNode node){

		if(appearances.getMode().equals("UF")){

			// A dropped UB stands for its enclosing UF frame, so ancestors are walked up to the
			// first UF.
			if(node instanceof UB){
			
				// 親をたどってUFを対象にする
				for(Node parent = node.getParent(); parent != null; parent = parent.getParent()){
				
					if(parent instanceof UF){

						node = (UF)parent;
						break;
					}
				}
			}
			
			if(node instanceof UF){

				// Dropping the current preview frame onto its own cabinet is refused; any other UF
				// replaces the preview and is accepted.
				if(node == owner)return false;
				
				if(owner != null){

					removeC(owner,null);
					owner = null;
				}
				
				try{
					
					String cma = System180.messages.getString("SLIDER.ACC.UF");

					appearances.setStatus(cma);
					
					appearances.showTooltip(System180.messages.getString("TOOLTIP._REM").replaceFirst("xxx",cma),true);
	
				}catch(MissingResourceException x0){}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean handleClick(ShapeNode node, Point3d pos){

		String mode = appearances.getMode();
		
		if(mode.equals("JX") && node instanceof JX){
	
			// Clicking the preview part itself does nothing; other JX or UF children become
			// active, and everything else goes to the inherited handler.
			if(node == owner){
				return false;
			}

			activateChild(node);
			return true;
		}

		if(mode.equals("UF") && node instanceof UF){
		
			if(node == owner){
				return false;
			}

			activateChild(node);
			return true;
		}
		
		return super.handleClick(node, pos);
	}

	/**
	 * キャビネットのファクトリ構築メソード
	 */
	public static ES createBox(
			       AbstractCube left,
			       AbstractCube back,
			       AbstractCube right,
			       AbstractCube front,
			       int face,
			       float width,
			       float height,
			       float depth,
			       AxisAngle4f rotation,
			       Vector3f translation,
			       int appearanceId,
			       boolean add,
			       Knot2[] knots,
			       int rotationFlag,
			       CompoundEdit undo
	){

 		// When add is true, the new cabinet is created and joined to its neighbours, with every
 		// change recorded in undo. Otherwise the box is built locked without recording, published
 		// through appearances.lastLoaded, and the method returns null on that path.
 		if(add == true){

			ES box = new ES(width, height, depth, rotation, translation, appearanceId);

			box.rotationMask = rotationFlag;
			
			// The connect bits are the complement of face within the low nibble; for example face
			// 0b0101 gives 0b1010.
			box.setCState(0xf ^ face,undo);
			box.add(true, undo);

			box.setKnots(face, knots, undo);
			box.faceAdd(face, undo);
			
			// Each neighbour has one connect bit toggled by XOR (left 2, back 1, right 8, front
			// 4), so toggling the same bit again restores it.
			if(left != null)left.setCState(
				left.connectState ^ 2,undo
			);

			if(back != null)back.setCState(
				back.connectState ^ 1,undo
			);

			if(right != null){

				right.setCState(right.connectState ^ 8,undo);

				// Only a right neighbour at least 780 deep gets its side 8 fixed.
				int sides = right.depth < 780 ? 0 : 8;

				if(sides != 0)right.fixSides(sides, undo);
			}

			if(front != null)front.setCState(
				front.connectState ^ 4,undo
			);

			box.connectSides(back,front,undo);

			if(front != null && (box.connectState & 8) != 0){

				box.updateSideChildren(8,front,undo);
			}

			if(right != null && (box.connectState & 4) != 0){

				right.updateSideChildren(8,box,undo);
			}
			
			box.loadCode(box.getFaceMask(), undo);
			
			// & binds tighter than |, so a width of at least 810 contributes 0x30 | (faces & 3)
			// and a depth of at least 780 adds all face bits; width 900, depth 600 and faces 3
			// give 0x33.
			int code = (box.width < 810 ? 0 : 0x30 | box.faces & 3)
				| (box.depth < 780 ? 0 : box.faces);

			//キャビネット追加後に排他更新
			if(code != 0)box.updateSuffixes(code,1,(CompoundEdit)null);
			
			return box;
		}

		ES box = new ES(width, height, depth, rotation, translation, appearanceId);
		box.setLocked(true);
		box.add(false, null);

		appearances.lastLoaded = box;
		
		box.faceAdd(face, null);
		box.setStyle(0x0FFF ,0xA210, 0, null);
							
		return null;
	}

	/**
	 * パネルを追加・削除
	 */
	@Override
	public void faceAdd(int face, CompoundEdit undo){

		// Toggles the requested panel bits first, so the adjacency tests below see the updated
		// faces.
		faceXOr(face,undo);

		// && binds tighter than |, so each test asks whether a side panel (4 or 8) and a bottom or
		// top panel (1 or 2) now meet, with one of them in the request. Each such edge gets an M_
		// rail, with codes 53 (0x35), 54, 57 and 58.
		if((face & 4) != 0 && (faces & 1) != 0 |
		   (face & 1) != 0 && (faces & 4) != 0){
		
			onFaceChange(53,undo);
		}

		if((face & 4) != 0 && (faces & 2) != 0 |
		   (face & 2) != 0 && (faces & 4) != 0){
		
			onFaceChange(54,undo);
		}
		
		if((face & 8) != 0 && (faces & 1) != 0 |
		   (face & 1) != 0 && (faces & 8) != 0){
		
			onFaceChange(57,undo);
		}

		if((face & 8) != 0 && (faces & 2) != 0 |
		   (face & 2) != 0 && (faces & 8) != 0){
		
			onFaceChange(58,undo);
		}

		// Bottom and top panels pass 49 or 50, which include both face bits 0x30, so addGuides
		// creates both guides and the B_ panel.
		if((face & 1) == 1){
		
			onFaceSet(49, undo);
		}

		if((face & 2) == 2){
		
			onFaceSet(50, undo);
		}

		// The side option code decides in onOptionSet whether the side gets an S2 panel or a D_
		// pipe.
		String param = appearances.getSideOption();
		
		if((face & 4) == 4){

			onOptionSet(52,param,undo);
		}

		if((face & 8) == 8){
		
			onOptionSet(56,param,undo);
		}
	}	

	/**
	 * Maps a part family to the slot mask its new child gets and that createChild uses to find
	 * conflicts. For face a = 16 the A family gives 0x110 when both is true and 0x310 otherwise;
	 * the B family gives 0x100 or 0x300; V_ takes the opposite face; "__" gives 0x3330, which
	 * spans every front group so that clearing removes them all.
	 */
	private int typeMask(int a, String code, boolean both){

		if(code.equals("AH") | code.equals("AS") | code.equals("AT") | code.equals("PS")){

			return both ? a << 4 | a : 0x300 | a;

		}else if(code.equals("B2") | code.equals("B3") | code.equals("BS") | code.equals("Q0")){

			return both ? a << 4 : 768;
			
		}else if(code.equals("B8")){

			return both ? a << 4 | a : 0x300 | a;
		
		}else if(code.equals("ZK") | code.equals("ZS")){
		
			return 768;
			
		}else if(code.equals("V_")){

			return a == 16 ? 32 : 16;

		}else if(code.equals("V2")){

			return 768;

		}else if(code.equals("__")){

			return 13104;
		}
		
		return a;
	}

	/**
	 * 子ノードの生成
	 * 指定されたコードをもとに対応する子パーツを生成
	 */
	@Override
	protected ShapeNode createChild(int face, String code, CompoundEdit undo){

		// Codes look like "S20004:X00000", with a two-letter family, a slot number in characters 4
		// and 5, and a six-character suffix at the end.
		String trim = code.substring(0,2);
		
		if(trim.equals("D_") && isFaceLocked(816))return null;
		
		//コードの末尾6文字に "2" を含む場合は拡張タイプ
		String src = code.substring(code.length() - 6);

		boolean up = src.indexOf("2") != -1;

		// For PS and AH the extended form depends only on the depth being 870, whatever the suffix
		// says.
		if(trim.equals("PS") | trim.equals("AH"))up = (depth == 870);
				
		int bf = typeMask(face, trim, up);
		
		boolean isAT = trim.equals("AT");
		
		boolean isB2 = trim.equals("B2");

		boolean isB3 = trim.equals("B3");

		boolean isBS = trim.equals("BS");

		boolean isB8 = trim.equals("B8");

		boolean isV2 = trim.equals("V2");

		boolean isQ0 = trim.equals("Q0");

		boolean isT2 = trim.equals("T2");
		
		// Sides are linked before the scan, so the children seen below reflect the current
		// connections.
		linkSides(undo);

		ArrayList<ShapeNode> fixed = null;
		
		Iterator<?> cChildren = this.getChildren();
		
		while(cChildren.hasNext()){
			
			ShapeNode sn = (ShapeNode)cChildren.next();
			
			// At height 270, Q0 and T2 exclude each other across their shifted slots, so placing
			// one removes the other.
			if(height == 270){
				
				if(isQ0){

					if(sn instanceof T2 && (sn.slot << 4 & bf) != 0)removeC(sn,undo);

				}else if(isT2){

					if(sn instanceof Q0 && (sn.slot >> 4 & bf) != 0)removeC(sn,undo);
				}
			}
			
			// Children in the same slot group as the new part are either collected into fixed, to
			// be spread out again after the new part is added, or removed. AT children are skipped
			// and kept, V_ and ZS survive only a D_ request, and anything else in the way is
			// removed.
			if((sn.slot & 0xf) == 0 && (sn.slot & bf) != 0){

				if(isV2){

					if((sn.slot & 0x0300) == (bf & 0x0300))removeC(sn,undo);

				}else if(isBS && (sn.slot & 0x0300) == (bf & 0x0300)
						&& ((sn instanceof B3 && ((B3)sn).extended) | sn instanceof AT)
				){
					if(sn instanceof AT)continue;

					if(fixed == null)fixed = new ArrayList<ShapeNode>();
					
					fixed.add(sn);
					
				}else if(isB3 && (sn.slot & 0x0300) == (bf & 0x0300)
						&& ((sn instanceof B3 && !((B3)sn).extended) | sn instanceof B8 | sn instanceof AT)
				){
					if(sn instanceof AT)continue;

					if(fixed == null)fixed = new ArrayList<ShapeNode>();
					
					fixed.add(sn);

				}else if(isB8 && (sn.slot & 0x0300) == (bf & 0x0300) && (sn instanceof B8 | sn instanceof B3)){

					if(sn instanceof AT)continue;

					if(fixed == null)fixed = new ArrayList<ShapeNode>();
					
					fixed.add(sn);
					
				}else if(isB2 && (sn.slot & 0x0300) == (bf & 0x0300)
						&& ((sn instanceof B2 && !(sn instanceof B3) && !(sn instanceof B8)) | sn instanceof AT)
				){
					if(sn instanceof AT)continue;

					if(fixed == null)fixed = new ArrayList<ShapeNode>();
					
					fixed.add(sn);
				
				}else if(isAT && (sn.slot & 0x0300) == (bf & 0x0300) && sn instanceof B2 && !(sn instanceof B8)){

					if(fixed == null)fixed = new ArrayList<ShapeNode>();
					
					fixed.add(sn);

				}else if(sn instanceof V2){
				
					if((sn.slot & 0x0300) == (bf & 0x0300))removeC(sn,undo);
					
				}else if(sn instanceof V_ | sn instanceof ZS){
				
					if(!trim.equals("D_"))removeC(sn,undo);
					
				}else{

					removeC(sn,undo);
				}
			}
		}

		// After the clearing pass, "__" creates nothing and returns null.
		if(trim.equals("__")){

			return null;
		}
		
		// When the option mode is 2577, each new part receives the current option.
		boolean optingOn = appearances.getOptionMode() == 2577;

		// Parts on face 16 anchor at vertex 0 with no rotation, and parts on face 32 at vertex 2
		// (x=depth, z=width) with the flip rotation.
		AxisAngle4f rotation = face == 16 ? identityRotation : flipRotation;

		Vector3f place = face == 16 ? new Vector3f(this.vertices[0]) : new Vector3f(this.vertices[2]);

		ShapeNode part = null;

		if(code.startsWith("AH")){

		    // Shifting by half the width toward the box centres the part on the face; for face 32
		    // at width 450 the part sits at z = 450 - 225 = 225.
		    float dz = face == 16 ? width / 2 : -width / 2;

			place = new Vector3f(place.x, place.y, place.z + dz);

		    part = new AH(width, height, depth, rotation, place, appearanceId);
		    
		    ((AH)part).buildChildren(bf, code, undo);
		    
		    if(optingOn)part.addOption(appearances.currentOption,null);
		    
		    part.label = code;
		    
			addC(part,undo);
			
		}else if(code.startsWith("AS")){
			
		    float dz = face == 16 ? width / 2 : -width / 2;

			place = new Vector3f(place.x, place.y, place.z + dz);
			
			part = new AS(width, height, depth, rotation, place, appearanceId);

			((AS)part).buildFromCode(bf, code, undo);

		    if(optingOn)part.addOption(appearances.currentOption,null);

			part.label = code;
			
			addC(part,undo);
			
		}else if(code.startsWith("AT")){
		
			if((height == 540 | height == 720) && !(depth < 340)){

			    float dz = face == 16 ? width / 2 : -width / 2;

				place = new Vector3f(place.x, place.y + height / 2, place.z + dz);

				part = new AT(width, height, depth, rotation, place, appearanceId);

				part.setSlot(bf);

				((AT)part).setup(code, null);
							
			    if(optingOn)part.addOption(appearances.currentOption,null);
			    
			    part.label = code;
				
				addC(part,undo);
			}
		
		}else if(code.startsWith("T2")){

			// The corner is moved into world space, and a world height of at least 1400 makes the
			// T2 flipped.
			Point3f pos = new Point3f(vertices[0]);
			amatrix.transform(pos);

			part = new T2(width, height, depth, rotation, place, appearanceId);
			part.setSlot(bf);
			
			if(!(pos.y < 1400f))((T2)part).flipped = true;
			
			// The ZS suffix becomes "TT" when the opposite face (0x30 ^ bf) also holds a T2 or X_
			// wrapper, and "T_" otherwise.
			ShapeNode exists = getChildOfType(768,ZS.class);
			
			if(exists != null){

				exists.setSuffix((
						getChildOfType(0x30 ^ bf, T2.class) != null |
						getChildOfType(0x30 ^ bf, X_.class) != null
					) ? "TT" : "T_", undo
				);
			}
			
			((T2)part).applyDescriptor(code, undo);
			
		    if(optingOn)part.addOption(appearances.currentOption,null);
		    
		    part.label = code;
			
			addC(part,undo);
			
			if(!(pos.y < 1400f))((T2)part).setFlipped(true);
			
		}else if(code.startsWith("TS")){

			Point3f spos = new Point3f(vertices[0]);
			amatrix.transform(spos);
			
			// The section spans this cabinet plus the number of 90-unit steps in character 5; for
			// example 4 over height 720 gives 360 + 720 = 1080.
			float th = Integer.parseInt(code.substring(5,6)) * 90 + height;

			TS section = new TS(
				width, th, depth, rotation, place, appearanceId
			);
			
			section.setSlot(bf);

			// The cabinet above needs side panels and an X_ wrapper that refers to the section, so
			// that removing either end can also remove the other in removeC.
			AbstractCube upper = appearances.findNeighbor(this,2,1);

			if(upper != null){

				ShapeNode side = upper.getChildByFace(4);
				
				if(side == null || side instanceof D_)upper.createChild(face, "S20004:X00000", undo);

				part = upper.getChildByFace(8);

				if(part == null || part instanceof D_)upper.createChild(face, "S20008:X00000", undo);

				ShapeNode wrap = upper.createChild(face, "X_TS00:" + src, undo);
				
				if(wrap instanceof X_)((X_)wrap).setChild(section);

				ShapeNode zs = upper.getChildOfType(768,ZS.class);
				
				if(zs != null)zs.setSuffix((
						upper.getChildOfType(0x30 ^ bf, T2.class) != null |
						upper.getChildOfType(0x30 ^ bf, X_.class) != null
					) ? "TT" : "T_", undo
				);
			}

			// The top panel and top guide of this face are removed before the section is loaded,
			// with its top at world height spos.y + th.
			removeBlocks(bf, undo);
			
			section.loadFromName(code,spos.y + th,null);

			if(optingOn)section.addOption(appearances.currentOption,null);

			addC(section,undo);
			
		}else if(code.startsWith("B2")){

			// The extended form halves the double depths, so 690 becomes 340 and 870 becomes 430;
			// the part is then centred in that depth, so depth 870 on face 16 gives dx = 215.
			float depth0 = up && depth == 690 ? 340 :
				up && depth == 870 ? 430 : depth; 

			float dx = face == 16 ? depth0 / 2f : -depth0 / 2f;
			float dz = face == 16 ? width / 2 : -width / 2;
			
			place = new Vector3f(place.x + dx, place.y + height / 2f, place.z + dz);
			    
			part = new B2(width, depth0, appearanceId);
			part.setRotationDegrees(0, face == 32 ? 180 : 0, 0);
			part.setTranslation(place.x, place.y, place.z);
			part.setSlot(bf);
			
			((B2)part).configure(code, null);
			
		    if(optingOn)part.addOption(appearances.currentOption,null);

		    part.label = code;
		    
			addC(part,undo);
			
			// The new shelf joins the collected ones, so the final layout spaces them all
			// together.
			if(fixed != null)fixed.add(part);

		}else if(code.startsWith("B3")){
			
			float depth0 = up && depth == 690 ? 340 :
				up && depth == 870 ? 430 : depth; 

			float dx = face == 16 ? depth0 / 2f : -depth0 / 2f;
			float dz = face == 16 ? width / 2 : -width / 2;
			
			place = new Vector3f(place.x + dx, place.y + height / 2f, place.z + dz);
			    
			part = new B3(width, depth0, appearanceId);

			part.setRotationDegrees(0, face == 32 ? 180 : 0, 0);
			part.setTranslation(place.x, place.y, place.z);
			part.setSlot(bf);
			
			((B3)part).configure(code, null);
			
		    if(optingOn)part.addOption(appearances.currentOption,null);

		    part.label = code;
		    
			addC(part,undo);
			
			if(fixed != null)fixed.add(part);

		}else if(code.startsWith("B8")){

			float depth0 = depth == 870 ? 430 : depth;
				
			float dx = face == 16 ? depth0 / 2f : -depth0 / 2f;
			float dz = face == 16 ? width / 2 : -width / 2;
			
			place = new Vector3f(place.x + dx, place.y + height / 2f, place.z + dz);
			    
			part = new B8(width, depth0, appearanceId);
			part.setRotationDegrees(0, face == 32 ? 180 : 0, 0);
			part.setTranslation(place.x, place.y, place.z);
			part.setSlot(bf);
			
			((B8)part).configure(code, null);
			
		    if(optingOn)part.addOption(appearances.currentOption,null);

		    part.label = code;
			
			addC(part,undo);
			
			if(fixed != null)fixed.add(part);

		}else if(code.startsWith("BS")){

			float depth0 = up && depth == 690 ? 340 :
				up && depth == 870 ? 430 : depth; 

			// Degrees-to-radians factor (pi / 180) for the tilt angle chosen by depth.
			float degToRad = 0.017453292F;

			//奥行ごとの傾斜角（度）
			float angle =
				depth0 == 210 ? 53 :
				depth0 == 340 ? 50.5f :
				depth0 == 430 ? 49 :
				depth0 == 600 ? 30 :
				depth0 == 690 ? 22 :
				depth0 == 780 ? 18 :
				depth0 == 870 ? 15 : 0;
			
			float dx = face == 16 ? depth0 / 2f : -depth0 / 2f;
			float dz = face == 16 ? width / 2 : -width / 2;
			
			// Sloped shelves sit at a fixed height of 180 above the anchor rather than at mid
			// height.
			place = new Vector3f(place.x + dx, place.y + 180 , place.z + dz);
			    
			AxisAngle4f rot = appearances.combineRotation(flipRotation, rotation);

			appearances.combineRotation(new AxisAngle4f(0,0,face == 16 ? 1 : -1,degToRad * angle), rot);

			part = new B3(width, depth, appearanceId);

			part.setRotationDegrees(0, face == 32 ? 180 : 0, angle);
			
			part.setTranslation(place.x, place.y, place.z);
			part.setSlot(bf);
			
			((B3)part).applyStyle(code, null);

		    if(optingOn)part.addOption(appearances.currentOption,null);

		    part.label = code;
		    
			addC(part,undo);
			
			if(fixed != null)fixed.add(part);

		}else if(code.startsWith("PS")){

		    float dz = face == 16 ? width / 2 : -width / 2;
			    
			place = new Vector3f(place.x, place.y, place.z + dz);
			
			part = new PS(width, height, depth, rotation, place, appearanceId);
			((PS)part).buildColumns(bf, code, null);

		    if(optingOn)part.addOption(appearances.currentOption,null);
		    
		    part.label = code;
			addC(part,undo);
			
		}else if(code.startsWith("Q0")){

			float depth0 = up && depth == 690 ? 340 :
				up && depth == 870 ? 430 : depth; 

			float dx = face == 16 ? depth0 / 2f : -depth0 / 2f;
			float dz = face == 16 ? width / 2 : -width / 2;
			
			place = new Vector3f(place.x + dx, place.y + height / 2f, place.z + dz);

			part = new Q0(width, height, depth, rotation, place, appearanceId);
			part.setSlot(bf);
			((Q0)part).setCodeVariant(code, null);

		    part.label = code;
		    
			addC(part,undo);

		}else if(code.startsWith("V_")){

		    // V_ is placed on the face opposite the one requested, at vertex 3 (x=depth) for face
		    // 16 and vertex 0 for face 32, which matches the opposite slot that typeMask gives it.
		    int pos = face == 16 ? 3 : 0;

			part = new V_(width, height, appearanceId);
			part.setRotationDegrees(0, face == 16 ? 180 : 0, 0);
			part.setTranslation(
					vertices[pos].x,
					vertices[pos].y + part.height / 2,
					vertices[pos].z + part.width / 2
			);
			part.setSlot(bf);

		    if(optingOn)part.addOption(appearances.currentOption,null);
		    
		    part.label = code;
		    
			addC(part,undo);

		}else if(code.startsWith("V2")){

		    float dx = face == 16 ? depth / 2f : -depth / 2f;
			float dz = face == 16 ? width / 2f : -width / 2f;
			
			place = new Vector3f(place.x + dx, place.y + height / 2f, place.z + dz);
			
			part = new V2(width, height, depth, identityRotation, place, appearanceId);
			part.setSlot(bf);

		    part.label = code;
		    
			addC(part,undo);
			
		}else if(code.startsWith("D_")){

			int faceSlot = Integer.parseInt(code.substring(4,6));

			// A side-4 request on a cabinet without panel 4 is passed to the neighbour on the
			// right as its side 8.
			if(
				faceSlot == 4 && (faces & 4) == 0
			){
				AbstractCube right = appearances.findNeighbor(this, 4, 8);

				if(right != null)right.createChild(face, "D_0008:X00000", undo);
				
			}else{
				
				Iterator<?> others = this.getChildren();
				
				while(others.hasNext()){
					
					ShapeNode node = (ShapeNode)others.next();
					
					// Each S2 panel on the requested side is swapped for a D_ pipe with the same
					// slot; on side 8 the swap is skipped when the neighbour behind has a front
					// lock (816).
					if(node instanceof S2 && (node.slot & faceSlot) != 0){

						if((node.slot & 8) != 0){

							AbstractCube back = appearances.findNeighbor(this, 8, 4);

							if(back != null && back.isFaceLocked(816))continue;
						}

						removeC(node, undo);

						// Side bit 4 anchors the part at vertex 0 (z=0), and otherwise at vertex 1
						// (z=width).
						int atRight = (node.slot & 4) != 0 ? 0 : 1;

						part = new D_(height, depth - 4f);
						part.setRotationDegrees(-90,0,90);
						part.setTranslation(vertices[atRight].x + 3f, vertices[atRight].y, vertices[atRight].z);
						part.setSlot(node.slot);
					
						setSide(part, undo);
						
						if(optingOn)part.addOption(appearances.currentOption,null);
					    
						addC(part, undo);
					}
				}

				appearances.refresh();
			}
			
		}else if(code.startsWith("S2")){
			
			int faceSlot = Integer.parseInt(code.substring(4,6));

			if(
				faceSlot == 4 && (faces & 4) == 0
			){
				
				AbstractCube right = appearances.findNeighbor(this, 4, 8);

				if(right != null)right.createChild(face, "S20008:X00000", undo);
				
			}else{

				Iterator<?> others = this.getChildren();
				
				while(others.hasNext()){
					
					ShapeNode node = (ShapeNode)others.next();
					
					// This is the reverse swap, where each D_ pipe on the requested side becomes
					// an S2 panel 8 units deeper than the cabinet.
					if(node instanceof D_ && (node.slot & faceSlot) != 0){
					
						removeC(node, undo);

						int atRight = (node.slot & 4) != 0 ? 0 : 1;

						part = new S2(height, depth + 8f, appearanceId);

						part.setTranslation(
								vertices[atRight].x + part.depth / 2f,
								vertices[atRight].y + part.height / 2f ,
								vertices[atRight].z + part.width / 2f
						);

						part.setSlot(node.slot);
						
						setSide(part, undo);
						
						addC(part, undo);
					}
				}

				appearances.refresh();
			}
			
		}else if(code.startsWith("ZK")){

			// Base parts are centred on the bottom face at (depth/2, 0, width/2).
			Vector3f top = new Vector3f(this.vertices[0]);
			
			top.x += depth / 2;
			top.z += width / 2;

			part = new ZK(width, height, depth, identityRotation, top);
			part.setSlot(bf);

			((ZK)part).lowerBase(code,null);

		    if(optingOn)part.addOption(appearances.currentOption,null);

		    part.label = code;
		    
			addC(part, undo);
			
		}else if(code.startsWith("ZS")){

			Vector3f top = new Vector3f(this.vertices[0]);
			
			top.x += depth / 2;
			top.z += width / 2;

			part = new ZS(width, height, depth, identityRotation, top);
			part.setSlot(bf);

			((ZS)part).applyBase(code,null);
			
			// The suffix shows whether tall parts occupy one face ("T_") or both ("TT").
			boolean left = getChildOfType(16,T2.class) != null |
				getChildOfType(16,X_.class) != null;
			
			boolean right = getChildOfType(32,T2.class) != null |
				getChildOfType(32,X_.class) != null;

			if(left && right){

				part.setSuffix("TT", null);
				
			}else if(left | right){

				part.setSuffix("T_", null);
			}
			
		    if(optingOn)part.addOption(appearances.currentOption,null);
		    
		    part.label = code;
		    
			addC(part, undo);
			
		}else if(code.startsWith("X_")){

		    int faceSlot = face == 16 ? 0 : 2;

			part = new X_(width, height, depth);
			
			part.setRotationDegrees(0, face == 16 ? 0 : 180, 0);
			part.setTranslation(vertices[faceSlot].x,vertices[faceSlot].y,vertices[faceSlot].z);
			part.setSlot(face);
			
			part.label = code;
			addC(part, undo);
		}
		
		//各種パーツの配置
		if(fixed != null)layoutChildren(face << 4,fixed,undo);
		
		return part;
	}

	@Override
	protected boolean handleHitClick(int slot, Point3d pos, String optionCode, CompoundEdit undo){

		if(optionCode.startsWith("UF")){
			
			// Frames are refused on faces joined to a neighbour and on cabinets whose side mask is
			// not 34.
			if((connectState & slot) != 0)return false;

			if(getSideMask() != 34)return false;
			
			//30mm単位に丸める
			int yi = (int)pos.y;
			// The click height is rounded down to a 30 step and kept at least 30 away from bottom
			// and top; for example y 437.6 becomes 420.
			int yr = yi - yi % 30;
			int yp = (int)Math.max(30f,Math.min(height - 30f, yr));
			
			// Unless restrictions are lifted, the frame's world height must stay between 360 and
			// 1800.
			if(!System180.isUnrestricted()){

				float yPos = translation.y + yp;

				if(yPos < 360 | yPos > 1800)return false;
			}

			String src = optionCode.substring(optionCode.length() - 6);

			boolean cvt = (depth == 870 | depth == 690) && src.indexOf("2") != -1;
			
			boolean noUnit = src.indexOf("U") != -1;

			// On a committed edit, a "U" suffix is overridden when the cabinet is taller than 360,
			// top bit 2 is unconnected, a side is open, and the opposite face has no top guide;
			// for slot 16 that guide slot is (0x30 & ~16) | 2 = 34.
			if(undo != null && noUnit
					&& height > 360
					&& (connectState & 2) == 0
					&& (
						(connectState & 4) == 0 
						|| (connectState & 8) == 0
					)
					&& findChild(
						0x30 & ~slot | 2,
						G_.class
					) == null
			){
				noUnit = false;
			}

			// For slot 16 without the conversion the frame slot becomes 16 | 4096 | 768 = 0x1310.
			int selectCode = slot | (slot << 8) | (cvt ? slot << 4 : 768);
			
			float depth0 = depth;

			if(cvt)depth0 = depth == 870 ? 430 : depth == 690 ? 340 : depth;
						
			UF frame = new UF(width, depth0,appearances.getFrameAppearance());

			frame.enabled2 = cvt;
			
			frame.setScale((float)yp);

			frame.setSlot(selectCode);

			// A colliding child blocks the frame, and the check must happen before the old preview
			// is discarded.
			if(canAccept(frame))return false;

			if(owner != null){

				removeC(owner, null);

				owner = null;
			}

			ArrayList fixed = null;

			if(noUnit && undo != null)removeBlocks(slot,undo);

			int faceSlot = slot == 16 ? 0 : 3;

			frame.setBaseHeight(translation.y);
			
			frame.setTranslation(vertices[faceSlot].x,vertices[faceSlot].y,vertices[faceSlot].z);

			frame.assembleFrame(0,optionCode,fixed,undo);

			addC(frame, undo);

			// A null edit marks a preview, which is kept as owner so that later hover, drop or
			// click can replace or skip it.
			if(undo == null)owner = frame;

			return true;
		}

		if(optionCode.startsWith("JX")){
			
			if((connectState & slot) != 0)return false;

			float lth = JX.parseWidth(optionCode);

			float ld = JX.parseDepth(optionCode);

			String src = optionCode.substring(optionCode.length() - 6);

			// A "Z" in the suffix swaps the parsed width and depth, and the absence of "B" allows
			// the ladder to continue into a neighbour.
			boolean z = src.indexOf("Z") != -1;
			
			boolean both = src.indexOf("B") == -1;

			float th0 = z ? ld : lth;
			float dp0 = z ? lth : ld;

			if(!System180.isUnrestricted()){

				// Unless restrictions are lifted, the ladder's centre must lie between world
				// heights 1100 and 1800.
				float yPos = translation.y + th0 / 2;
				
				if(yPos < 1100 | yPos > 1800)return false;
			}

			JX le = new JX(width, height);
			
			le.setSlot(slot << 8);
			
			ArrayList fixed = new ArrayList();

			int slot1 = 8;

			int result = le.layoutRun(this,slot << 8,th0,dp0,0f,fixed,undo);

			// A result of 2 means the run continues past this cabinet, so the neighbour on side 8
			// is tried first and the one on side 4 when that fails; slot1 records which side was
			// used.
			if(result == 2 && both){

				result = le.layoutRun(appearances.findNeighbor(this,8,4),slot << 8 | slot1,th0,dp0,width, fixed, undo);
	
				if(result <= 0){
	
					slot1 = 4;
					
					result = le.layoutRun(appearances.findNeighbor(this,4,8),slot << 8 | slot1, th0, dp0, width, fixed, undo);
				}
			}

			if(result <= 0)return false;

			int faceSlot = slot == 16 ? 0 : 3;

			le.setOffset(translation.y);
			
			le.setTranslation(
					vertices[faceSlot].x,
					vertices[faceSlot].y,
					vertices[faceSlot].z
			);

			le.assembleLadder(slot1, optionCode, fixed,undo);

			addC(le, undo);

			if(undo == null)owner = le;

			return true;
		}

		return false;
	}

	@Override
	public int getKnotCount(){
		return vertexCount;
	}

	private void layoutChildren(int undoMask, ArrayList<ShapeNode> children, CompoundEdit undo){
		
		// The combined group 768 is split by bit 0x100 into the 256 and 512 groups, and each is
		// laid out separately.
		if(undoMask == 768){

			ArrayList<ShapeNode> peg = new ArrayList<ShapeNode>(), str = new ArrayList<ShapeNode>();

			for(int i=0,len=children.size();i<len;i++){

				ShapeNode sn = children.get(i);

				if((sn.slot & 0x100) != 0){

					peg.add(sn);

				}else{

					str.add(sn);
				}
			}

			if(peg.size() > 0)layoutChildren(256, peg, undo);

			if(str.size() > 0)layoutChildren(512, str,undo);

			return;
		}

		int li = (int)height;

		Iterator<?> cChildren = this.getChildren();
		
		while(cChildren.hasNext()){
		
			ShapeNode node = (ShapeNode)cChildren.next();

			// An AT on this face takes 180 off the usable height.
			if(node instanceof AT && (node.slot & undoMask) != 0){

				li -= 180;

				break;
			}
		}

		int sz = children.size();
		
		// The spacing is the usable height divided into sz + 1 gaps, rounded down to 30 and at
		// least 60; height 720 with two shelves gives 720 / 30 / 3 * 30 = 240, so the shelves go
		// to 240 and 480.
		int pass = Math.max(
				li / 30 / (sz + 1) * 30
			,60
		);
		
		int p = 0;
		
		for(int i=0,len=sz;i<len;i++){

			ShapeNode node = children.get(i);

			// Parts 360 high start at 180 and follow every 360, keeping a margin of 180 below the
			// top instead of a full gap.
			int di = node.height == 360 ? 180: pass,
				nt = p + (node.height == 360 ? (p == 0 ? 180 : 360) : pass);

			//収まる場合は移動、収まらない場合は削除
			if(nt <= li - di){

				// The shift is the target height minus the current y, and parts that would cross
				// the margin are removed.
				node.translate(0f,nt - node.translation.y,0f,null);
				
			}else{

				removeC(node, undo);
			}
			
			p = nt;
		}
	}

	@Override
	protected void onFaceChange(int dir, CompoundEdit undo){
		
		// Side bit 4 puts the rail along z=0 (vertices 0 and 3) and otherwise along z=width; bit 2
		// moves it to the top corners; for example 54 (0x36) starts at vertex 4.
		int left = (dir & 4) != 0 ? 0 : 1;
		int right = (dir & 4) != 0 ? 3 : 2;
		
		if((dir & 2) != 0){
		
			left += 4;
			right += 4;
		}
		
		// The rail is 8 shorter than the depth and starts 4 in, so it stops 4 short of each end.
		ShapeNode s= new M_(depth - 8);
		
		s.setTranslation(vertices[left].x + 4, vertices[left].y, vertices[left].z);
		
		s.setSlot(dir & 0x0F);
		
		addC(s,undo);
	}
	
	@Override
	public void onFaceSet(int slot, CompoundEdit undo){

		addGuides(slot, appearanceId, undo);
	}
	
	public void addGuides(int slot, int appearanceId0, CompoundEdit undo){
	
		// Top slots (bit 2) use the upper corners 4 and 7, and the others use 0 and 3.
		int faceSlot = (slot & 2) != 0 ? 4 : 0;
		int faceSlot2 = (slot & 2) != 0 ? 7 : 3;

		if((slot & 0x10) != 0){

			// Each guide sits one unit off its face, and rotationMask bit 2 decides the direction.
			int dx = (rotationMask & 2) != 0 ? 1 : -1;

			ShapeNode cross = new G_(width);
			cross.setTranslation(vertices[faceSlot].x + dx, vertices[faceSlot].y, vertices[faceSlot].z);
			cross.setSlot(slot & 0x13);
			addC(cross,undo);
		}

		if((slot & 0x20) != 0){

			int dx = (rotationMask & 2) != 0 ? -1 : 1;

			ShapeNode cross = new G_(width);
			
			cross.setRotationDegrees(0, 0, 180f);

			cross.setTranslation(vertices[faceSlot2].x - dx, vertices[faceSlot2].y, vertices[faceSlot2].z);
			cross.setSlot(slot & 0x23);
			addC(cross,undo);
		}

		// The flat panel is added when both face bits or neither are set, so a single-guide
		// request adds only that guide.
		if((slot & 0x30) == 48 | (slot & 0x30) == 0){

			ShapeNode m = new B_(width, depth, appearanceId0);
			m.setTranslation(vertices[faceSlot].x + m.depth / 2, vertices[faceSlot].y + m.height / 2, vertices[faceSlot].z + m.width / 2);
			m.setSlot(slot & 3);

			((B_)m).refresh(locked2 ? null : appearances.getCabinetStyle());
			addC(m,undo);
		}
	}

	/**
	 * オプションパーツを左右面へ設定
	 */
	@Override
	protected void onOptionSet(int slot, String optionCode, CompoundEdit undo){

		// Side 4 uses corners 0 and 3 (z=0) and side 8 uses 1 and 2; the vertical guides stand
		// height long at each x face.
		int faceSlot = (slot & 4) != 0 ? 0 : 1;
		int faceSlot2 = (slot & 4) != 0 ? 3 : 2;

		if((slot & 0x10) != 0){

			int dx = (rotationMask & 1) != 0 ? 3 : 5;

			ShapeNode piv = new G_(height);
			piv.setRotationDegrees(-90,0,0);
			piv.setTranslation(vertices[faceSlot].x - dx,vertices[faceSlot].y, vertices[faceSlot].z);
			piv.setSlot(slot & 0x001C);
			addC(piv,undo);
		}

		if((slot & 0x20) != 0){

			int dx = (rotationMask & 1) != 0 ? 5 : 3;

			ShapeNode piv = new G_(height);
			piv.setRotationDegrees(-90,0,180);
			piv.setTranslation(vertices[faceSlot2].x + dx,vertices[faceSlot2].y, vertices[faceSlot2].z);
			piv.setSlot(slot & 0x002C);
			addC(piv,undo);
		}

		if((slot & 0x30) == 48 | (slot & 0x30) == 0){

			// A pipe on side 4 becomes an S2 panel while the front is locked (816).
			if((slot & 4) != 0 && optionCode.startsWith("D_") && isFaceLocked(816))optionCode = "S20004:X00000";

			if(optionCode.startsWith("S2")){

				ShapeNode limits = new S2(height, depth + 8f, appearanceId);

				limits.setTranslation(vertices[faceSlot].x + limits.depth / 2, vertices[faceSlot].y + limits.height / 2, vertices[faceSlot].z + limits.width / 2);

				((S2)limits).setSuffixMode(slot & 0xc,false);	
				
				addC(limits, undo);
				
			}else if(optionCode.startsWith("D_")){
			
				ShapeNode pipe = new D_(height,depth - 4);

				pipe.setRotationDegrees(-90, 0, 90);
				pipe.setTranslation(vertices[faceSlot].x + 3, vertices[faceSlot].y, vertices[faceSlot].z);
				pipe.setSlot(slot & 0xc);
			
				addC(pipe, undo);
			}
		}
	}

	@Override
	public void onFinish(){

		// Rebuilds guides and side pieces from the stored panel bits without recording edits; the
		// empty option code adds no S2 or D_, only the vertical guides.
		if((faces & 4) == 4){
			
			onOptionSet(52,"",null);
		}
		
		if((faces & 8) == 8){
		
			onOptionSet(56,"",null);
		}

		if((faces & 1) == 1){
		
			onFaceSet(17,null);
			onFaceSet(33,null);
		}
		
		if((faces & 2) == 2){

			onFaceSet(18,null);
			onFaceSet(34,null);
		}
	}

	/**
	 * Removes the top panel (slot exactly 2) and the top guide of face bf (slot 2 | bf), making
	 * room for parts that reach past the top.
	 */
	protected void removeBlocks(int bf, CompoundEdit undo){

		Iterator<?> cChildren = this.getChildren();
		
		while(cChildren.hasNext()){

			Object child = cChildren.next();
			
			if(child instanceof B_ && ((ShapeNode)child).slot == 2){

				removeC((ShapeNode)child,undo);
				
			}else if(child instanceof G_ && ((ShapeNode)child).slot == (2 | bf)){
			
				removeC((ShapeNode)child,undo);			
			}
		}
	}
	
	/**
	 * インスペクタへの表示用オブジェクトの切り替え
	 */
	@Override
	public void onChildSelected(ShapeNode node){

		// Nodes with appearance 0xA01 never reach the inspector, and an A4 is shown through its
		// enclosing AH.
		if(node.appearanceId != 0xA01){

			if(node instanceof A4){

				for(Node parent = node.getParent(); parent != null; parent = parent.getParent()){
				
					if(parent instanceof AH){

						node = (AH)parent;
						
						break;
					}
				}
			}
			
			appearances.showInspector(node);
		}
	}

	@Override
	public void removeC(ShapeNode node,CompoundEdit undo){

		super.removeC(node,undo);
		
		// Follow-up clean-up runs only for recorded edits; preview removals pass a null edit and
		// skip it.
		if(undo != null){

			//子ノード削除後の排他処理
			if(node instanceof TS){

				int slot = node.slot;
				
				// Every cabinet is searched for the X_ wrapper that refers to the removed section,
				// so the wrapper in the cabinet above goes with it.
				ArrayList<?> list = appearances.getCubes();

				for(int i=0,len=list.size();i<len;i++){

					AbstractCube core = (AbstractCube)list.get(i);
										
					ShapeNode wrap = core.findChild(slot, X_.class);
					
					if(wrap instanceof X_ && ((X_)wrap).getChild() == node){

						core.removeC(wrap,undo);
					}
				}

				// These flags record whether this face's top guide (gold), the other face's top
				// guide (silver) and the top panel (iron) still exist, so that pieces taken away
				// by removeBlocks can be restored.
				int gold = 0, silver = 0, iron = 0;
				
				int top = slot == 16 ? 32 : 16;
				
				Iterator<?> children = getChildren();
				
				while(children.hasNext()){

					Object child = children.next();
					
					if(child instanceof B_ && ((ShapeNode)child).slot == 2){
					
						iron = 1;
						
					}else if(child instanceof G_){
					
						if(((ShapeNode)child).slot == (2 | slot)){

							gold = 1;
							
						}else if(((ShapeNode)child).slot == (2 | top)){

							silver = 1;
						}
					}
				}

				boolean statico = !locked2 && appearances.getOptionMode() == 2577;
				
				if(gold == 0){

					onFaceSet(slot | 2, undo);

					if(statico)applyOption(slot | 2, appearances.currentOption, null);
				}
				
				// onFaceSet(2) has no face bits, so it restores only the top panel.
				if(iron == 0 && silver != 0){

					onFaceSet(2, undo);

					if(statico)applyOption(2, appearances.currentOption, null);
				}
				
			}else if(node instanceof X_){

				ShapeNode sec = ((X_)node).getChild();
				
				if(sec != null){

					AbstractCube core = sec.getAncestorScene();
					
					if(core != null)core.removeC(sec,undo);
				}
					
				ShapeNode zs = this.getChildOfType(768,ZS.class);
				
				if(zs != null){

					// With one tall part gone, "TT" drops to "T_" and any other suffix is cleared.
					zs.setSuffix(zs.suffix == "TT" ? "T_" : null, undo);
				}

			}else if(node instanceof XJ){

				ShapeNode target = ((XJ)node).getTarget();

				if(target != null){

					AbstractCube core = target.getAncestorScene();
					
					if(core != null)core.removeC(target, undo);
				}
				
			}else if(node instanceof JX){

				ArrayList<?> list = appearances.getCubes();

				for(int i = 0,len = list.size(); i < len; i ++){
					
					AbstractCube core = (AbstractCube)list.get(i);

					ShapeNode part = core.findChild(((JX)node).slot, XJ.class);
					
					if(part instanceof XJ && ((XJ)part).getTarget() == node){
						
						core.removeC(part, undo);
					}
				}
				
			}else if(node instanceof B_){

				if(!locked2){

					// This mirrors the suffix code of createBox, so a wide or deep cabinet updates
					// suffixes with flag 0 when its panel goes.
					int code = (node.width < 810 ? 0 : node.slot | 0x30)
						| (node.depth < 780 ? 0 : node.slot | 0xc);

					if(code != 0)updateSuffixes(code,0,undo);

					ShapeNode zs = getChildOfType(768,ZS.class);
					
					if(zs != null)removeC(zs,undo);
				}
				
			}else if(node instanceof T2){

				ShapeNode zs = this.getChildOfType(768, ZS.class);
				
				if(zs != null){

					zs.setSuffix(zs.suffix == "TT" ? "T_" : null, undo);
				}
			}	
		}
	}
	
	@Override
	public void resize(
			 float xv,
			 float yv,
			 float zv,
			 CompoundEdit undo
	){

		// A call with no change does nothing, and when the children group is absent only the box
		// itself is resized.
		if(xv == 0 && yv == 0 && zv == 0)return;
		
		super.resize(xv, yv, zv, undo);

		refreshKnots();
		
		int minus = System180.sizeMask();

		if(subGroup == null)return;

		boolean doubles = (depth == 690 | depth == 870);

		// Width runs along z, so side-8 children and unlocked face-32 parts, which are anchored at
		// z = width, move by xv, while front parts are stretched and removed once they no longer
		// fit the new width.
		if(xv != 0){

			Iterator<?> allChildren = subGroup.getAllChildren();
			while(allChildren.hasNext()){
				
				ShapeNode sn = (ShapeNode)allChildren.next();

				if((sn.slot & 8) != 0){

					sn.translate(0f, 0f, xv, null);
				}

				if((sn.slot & 0xc) == 0 && (sn.slot & 0x3333) != 0){

					sn.resize(xv, 0f, 0f, undo);
					
					if(
							!sn.locked &&
							(sn.slot & 0x220) != 0 && 
							(sn.slot & 0xf) == 0
					){

						sn.translate(0f, 0f, xv, null);
					}
					
					if(!sn.canSelect(width,minus))removeC(sn,undo);
					
					if(sn instanceof JX){
					
						removeC(sn,null);
					}
				}
			}
		}
		
		// Height changes move top-anchored children up by yv. Front parts that spanned the old
		// height are resized, AS, AH and PS adapt, shelves are spaced out again, and other parts
		// are dropped on recorded edits.
		if(yv != 0){

			ArrayList<ShapeNode> children = null;

			Iterator<?> allChildren = subGroup.getAllChildren();
			while(allChildren.hasNext()){
				
				ShapeNode sn = (ShapeNode)allChildren.next();
			
				if((sn.slot & 2) != 0){

					sn.translate(0f, yv, 0f, null);
				}
				
				if((sn.slot & 3) != 0)continue;
				
				if((sn.slot & 0x3300) != 0){
					
					if(sn instanceof JX){

						removeC(sn,null);
					
					}else if(sn instanceof AS){

						((AS)sn).setDepth(height, undo);
					
					}else if(sn instanceof AH){

						((AH)sn).setSpan(height,undo);

					}else if(sn instanceof PS){

						((PS)sn).setLength(height,undo);
						
					}else if(sn instanceof B2){

						if(children == null)children = new ArrayList<ShapeNode>();
						
						children.add(sn);

					}else if(sn.canEdit(height, minus) && height == sn.height + yv){
					
						sn.resize(0, yv, 0, undo);

					}else if(undo != null){

						removeC(sn,null);
					}
				
				}else if((sn.slot & 0x3c) != 0){

					if(sn instanceof X_){

						// A wrapper here means a TS section rises from the cabinet below; that
						// section grows with this one, and both are removed if it no longer fits.
						AbstractCube lower = appearances.findNeighbor(this, 1, 2);
				
						if(lower != null){

							Iterator<?> rChildren = lower.getChildren();
							
							while(rChildren.hasNext()){
							
								Object node = rChildren.next();
							
								if(node instanceof TS && ((ShapeNode)node).slot == sn.slot){

									TS section = (TS)node;
		
									section.resize(0f, yv, 0f, undo);
		
									if(!section.canMove(section.height,minus)){

										lower.removeC(section,undo);
										removeC(sn,undo);
									}
								
									break;
								}
							}
						}
					}
	
					sn.resize(0f, yv, 0f, undo);
	
					if(!sn.canMove(height,minus))removeC(sn,undo);
				}
			}
			
			if(children != null){
				layoutChildren(768,children,undo);
			}
		}

		if(zv != 0){
		
			// Depth runs along x, and the double depths allow two front parts to follow the
			// change; AH, and PS at depth 690, use one of these up front.
			int len = (doubles ? 2 : 1);
			
			Iterator<?> allChildren = subGroup.getAllChildren();
			while(allChildren.hasNext()){
				
				ShapeNode sn = (ShapeNode)allChildren.next();
			
				if(!sn.locked && (sn.slot & 0x200) != 0 && (sn.slot & 0x30) == 0){
				
					sn.translate(zv, 0f, 0f, null);
				}
				
				if((sn.slot & 0x2020) != 0 && (sn.slot & 0x1010) == 0){
				
					sn.translate(zv, 0f, 0f, null);
				}
								
				if(sn.locked && (sn.slot & 0xc) != 0){
				
					sn.translate(zv/2, 0f, 0f, null);
				}

				// Side, bottom and top children without face bits simply take the new depth.
				if((sn.slot & 0xf) != 0 && (sn.slot & 0x30) == 0){
				
					sn.resize(0f, 0f, zv, undo);
					continue;
				}
				
				if((sn.slot & 0x300) != 0){
				
					if(sn instanceof AH | sn instanceof PS && depth == 690)len--;
					
					// A front part follows only if it spanned the old depth, the new depth is
					// drawable and the allowance remains; others are dropped on recorded edits.
					if(
							sn.isDrawable(depth, minus) &&
							depth == sn.depth + zv &&
							len > 0
					){

						len--;
						
						sn.resize(0f, 0f, zv, undo);
						continue;
					}

					if(undo != null){

						removeC(sn,null);
					}
				}
			}
		}

		if(zv != 0 || xv != 0){
		 	// & binds tighter than |, so both faces plus the existing side panels are refitted;
		 	// for example faces 0xf gives 0x3c.
		 	fixSides(0x30 | 0xc & faces, undo);
		}
	}

	@Override
	public boolean isDrawable(float value, int msk){

		return isValidWidth(value, msk);
	}

	/**
	 * Only the first of the bits 0x10, 0x100 or 0x1000 found in msk applies: fixed depths from 210
	 * to 870, any depth in 210 to 870, or 210 to 6000; with none of them every value fails.
	 */
	public static boolean isValidWidth(float value, int msk){

		boolean drawable = false;
		
		if((msk & 0x10) != 0){

			if(
				value == 210 |
				value == 340 |
				value == 430 |
				value == 600 |
				value == 690 |
				value == 780 |
				value == 870
			){
	
				drawable = true;
			}
			
		}else if((msk & 0x100) != 0){

			if(!(value < 210) && !(value > 870)){

				drawable = true;
			}

		}else if((msk & 0x1000) != 0){

			if(!(value < 210) && !(value > 6000)){

				drawable = true;
			}
		}

		return drawable;
	}

	/**
	 * Heights follow the same mask order: the fixed set from 180 to 720, multiples of 30 from 180
	 * to 1080, or multiples of 30 from 90 to 6000.
	 */
	@Override
	public boolean canEdit(float value, int msk){

		boolean drawable = false;
		
		if((msk & 0x10) != 0){

			if(
				value == 180 |
				value == 270 |
				value == 360 |
				value == 450 |
				value == 540 |
				value == 720
			){
	
				drawable = true;
			}
			
		}else if((msk & 0x100) != 0){

			if(!(value < 180) && !(value > 1080) && value % 30 == 0){

				drawable = true;
			}

		}else if((msk & 0x1000) != 0){

			if(!(value < 90) && !(value > 6000) && value % 30 == 0){

				drawable = true;
			}
		}

		return drawable;
	}

	/**
	 * Widths follow the same mask order: 360 to 900 in steps of 90, any value from 270 to 1170, or
	 * from 270 to 6000.
	 */
	@Override
	public boolean checkRange(float value, int msk){

		boolean range = false;
		
		if((msk & 0x10) != 0){

			if(
				value == 360 |
				value == 450 |
				value == 540 |
				value == 630 |
				value == 720 |
				value == 810 |
				value == 900
			){
	
				range = true;
			}

		}else if((msk & 0x100) != 0){

			if(!(value < 270) && !(value > 1170)){

				range = true;
			}

		}else if((msk & 0x1000) != 0){

			if(!(value < 270) && !(value > 6000)){

				range = true;
			}
		}

		return range;
	}
}
