/*
 * Models a five-sided prism from ten vertices, with floor points 0–4 at y 0 and top points 5–9 at
 * y height, and manages the parts and knots hung on its faces. updateShape fills the shared
 * vertices, faceAngles and knots arrays that build, placeKnot, transformCorner and the
 * part-creating methods index, so it must run before them. Faces and part slots are bit masks: bit
 * 1 goes with the floor vertices, bit 2 with the top, 4 and 8 with the two sides, and kind 1
 * mirrors the element by swapping the 4/8 roles and the matching vertex and knot indices. create,
 * faceAdd and connectSides feed onFaceChange, onFaceSet and onOptionSet, which add parts through
 * addC under the caller's CompoundEdit, while the hit tests branch on the mode string from
 * appearances.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class EL extends E implements Externalizable {
	private static final long serialVersionUID = 0x0L;
	/**
	 * Length of the vertices and knots arrays, one entry per vertex; setKnots, expandKnots and
	 * getKnotCount read it, and the fixed index maps in this class assume it is 10.
	 */
	protected static int knotCount3 = 10;
	/**
	 * Quarter turns about +Y and −Y; transformCorner uses ROTATE_PLUS for face 4 on kind 1 and
	 * ROTATE_MINUS for face 8 on kind 0, and buildFaces orients the parts at vertices 1 and 2 with
	 * them.
	 */
	static final AxisAngle4f ROTATE_PLUS   = new AxisAngle4f(0.0f, 1.0f, 0.0f, +(float)Math.PI / 2);
	static final AxisAngle4f ROTATE_MINUS  = new AxisAngle4f(0.0f,-1.0f, 0.0f, +(float)Math.PI / 2);

	/**
	 * Externalizable needs a public no-argument constructor to recreate instances; this one sets
	 * nothing itself.
	 */
	public EL() {
	}

	public EL(final float wd, final float ht, final float dp, final AxisAngle4f r1, final Vector3f by, final int kd, final int st) {
		super(wd, ht, dp, r1, by, kd, st);
	}

	@Override
    protected void build() {
		// Seven faces: the two five-point polygons for floor and top, then five quads, each
		// joining a floor edge i–j to the top edge i+5–j+5, which together cover all five edges of
		// the outline.
		shapeView = new ModelBranch(9);
		shapeView.addFace(new int[]{0, 1, 2, 3, 4});	//床面
		shapeView.addFace(new int[]{5, 6, 7, 8, 9});	//天面
		shapeView.addFace(new int[]{0, 5, 9, 4});
		shapeView.addFace(new int[]{1, 2, 7, 6});
		shapeView.addFace(new int[]{0, 1, 6, 5});
		shapeView.addFace(new int[]{3, 4, 9, 8});
		shapeView.addFace(new int[]{2, 3, 8, 7});
		shapeView.applyAppearance(null, 1.0f);
		shapeView.addOutline(16, 17, new int[]{0, 1, 5, 6});
		shapeView.addOutline( 2, 49, new int[]{0, 1, 5, 6});
		// Starts at detail level 0; setRenderMode later swaps the level without rebuilding the
		// geometry.
		shapeView.setDetailLevel(0);
		shapeGroup.addChild(shapeView);
	}

	@Override
    protected void updateShape(final boolean flag) {
		// The array is allocated once and its points are replaced on every call, so a Point3f
		// taken from it earlier no longer follows the shape.
		if(vertices == null) {
			vertices = new Point3f[knotCount3];
		}
		//パネル座標
		final float l = width + depth;
		// l is the far edge. Example width 290, depth 470: l = 760, so the floor runs (0,0,0) →
		// (−290,0,290) → (−290,0,760) → (470,0,760) → (470,0,0), an outline with one diagonal edge
		// from vertex 0 to 1.
		vertices[0]  = new Point3f( 0f, 0f, 0f);
		vertices[1]  = new Point3f(-width, 0f, width);
		vertices[2]  = new Point3f(-width, 0,       l);
		vertices[3]  = new Point3f( depth, 0f,       l);
		vertices[4]  = new Point3f( depth, 0f, 0f);
		//天板座標
		vertices[5]  = new Point3f(    0f, height, 0f);
		vertices[6]  = new Point3f(-width, height, width);
		vertices[7]  = new Point3f(-width, height,       l);
		vertices[8]  = new Point3f( depth, height,       l);
		vertices[9]  = new Point3f( depth, height, 0f);
		// The top points sit at y = height straight above floor point i−5, which the face list in
		// build and the knot maps rely on.
		shapeView.setVertices(vertices);
		if(flag) {
			// One angle per vertex for placeKnot: 0 and 180 push a knot ±3 along x, 270 and −270
			// push it ±3 along z. Knots are allocated only on a flag call and only once, so a flag
			// call must come before setKnots or placeKnot index the array.
			faceAngles = new int[]{0, 270, -270, 180, 180, 0, 270, -270, 180, 180};
			if(knots == null)
				knots = new Knot2[knotCount3];
		}
	}

	@Override
    public Vector3f transformCorner(final int face, final Point3f pos) {
		// Face 2 starts from vertex 5, face 4 from vertex 0 (vertex 2 plus a quarter turn on kind
		// 1), face 8 from vertex 1 (vertex 4 on kind 1); any other face keeps vertex 0 and the
		// element's own rotation.
		int vn = 0;	//元となる頂点
		AxisAngle4f r = new AxisAngle4f(rotation);
		if(face == 2) {
			vn = 5;
		} else if(face == 4) {
			vn = (kind == 1)? 2: 0;
			r = (kind == 1)? appearances.combineRotations(r, ROTATE_PLUS): r;
		} else if(face == 8) {
			vn = (kind == 1)? 4: 1;
			r  = (kind == 1)? appearances.combineRotations(r, flipRotation): appearances.combineRotations(r, ROTATE_MINUS);
		}
		// Copies the vertex so the world transform does not alter the stored shape.
		final Point3f v = new Point3f(vertices[vn]);
		//自身のローカル座標をワールド空間に変換
		transform.transform(v);
		//外向きベクトルを回転変換
		final Transform3D t1 = new Transform3D();
		t1.setRotation(r);
		// Transform3D.transform(Point3f) rotates pos in place, so the caller's point is changed as
		// well as read.
		t1.transform(pos);
		//パネル座標 + 原点からの距離
		final Point3f u = new Point3f(v.x + pos.x, v.y + pos.y, v.z + pos.z);
		return new Vector3f(u);
	}

	@Override
    public void onTick(final float h, final int hour) {
		// Acts only when the element's y translation equals h exactly, then forwards the tick to
		// BL children whose slot has bit 0x1.
		if(translation.y != h)
			return;
		Object o;
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			o = it.next();
			if(o instanceof BL && (((BL)o).slot & 0x1) != 0) {
				((BL)o).onTick(h, hour);
			}
		}
	}

	@Override
    public Point3f getFaceCorner(final int t) {
		// Corner 13 is built from three inherited corners: x from corner 4, y from corner 1, z
		// from corner 8.
		if(t == 13) {
			final Point3f p5 = super.getFaceCorner(4);
			final Point3f p9 = super.getFaceCorner(8);
			final Point3f p1 = super.getFaceCorner(1);
			return new Point3f(p5.x, p1.y, p9.z);
		}
		return super.getFaceCorner(t);
	}

	@Override
	public void setRenderMode(final int lod) {
		shapeView.setDetailLevel(lod);
	}

	//備付家具の有無をチェック
	@Override
	public boolean isFaceLocked(final int face) {
		// Every child is cast to C, so the iterator must yield only C instances. A face counts as
		// locked when some child with empty low four slot bits shares a bit with the mask and is
		// neither V_ nor VK; createChild and onOptionSet pass 816 (0x330).
		C n;
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			n = (C)it.next();
			if((n.slot & 0xf) == 0) {
				if((n.slot & face) != 0 && !(n instanceof V_) && !(n instanceof VK)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onEdit(final CompoundEdit ce) {
		C n;
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			n = (C)it.next();
			// Removes the children isFaceLocked(0x330) would count, recording each removal in ce.
			if((n.slot & 0xf) == 0 && (n.slot & 0x330) != 0 && !(n instanceof V_) && !(n instanceof VK)) {
				removeC(n, ce);
			}
		}
	}

	@Override
	public int getSideMask() {
		int sides = 0;
		final int back = collectFaceBits(8);
		int front = collectFaceBits(4);
		// When this element has nothing on face 4, the neighbor from findNeighbor(this, 4, 8)
		// lends its face-8 bits shifted up four places, so a neighbor value of 2 becomes 32.
		if(front == 0) {
			final E neighbor = appearances.findNeighbor(this, 4, 8);
			if(neighbor != null) {
				front = neighbor.collectFaceBits(8) << 4;
			}
		}
		sides = front | back;
		// Bit 64 marks a VK child in slot 64, such as createChild adds for a V_ id.
		if(getChildOfType(64, VK.class) instanceof VK) {
			sides |= 64;
		}
		return sides;
	}

	@Override
	public String[] getLabels(final int side) {
		// Only side 16 yields entries; for other sides an empty string is split, which gives an
		// array holding one empty string. Each entry ends in a space, so the split returns one
		// token per entry.
		final StringBuilder sb = new StringBuilder();
		if(side == 16) {
			final int sides = getSideMask();
			String s;
			// A mask of exactly 98 (64|32|2) adds the B4 entry, joined with B5 for widths 290 and
			// 470, giving "B40000:B50000:X00000".
			if(sides == 98) {
				s = ":X00000 ";
				sb.append("B40000");
				if(width == 290f | width == 470f) {
					sb.append(":B50000");
				}
				sb.append(s);
			}
			if((sides & 34) == 34 && (width == 290f | width == 470f)) {
				// span is height/90 truncated; height 720 gives 8, so width 290 yields
				// "THL_08:THR_08:XHL000" and width 470 yields "THLR08:XHL000".
				final int span = (int)height / 90;
				s = ":XHL000 ";
				if(width == 290f) {
					s = "THL_0" + span + ":THR_0" + span + s;
				} else if(width == 470f) {
					s = "THLR0" + span + s;
				}
				if(s != null) {
					sb.append(s);
				}
			}
			// Each side-16 list ends with these two entries.
			sb.append("V_0000:X00000 ");
			sb.append("__0000:X00000 ");
		}
		return sb.toString().split(" ");
	}

	@Override
	protected boolean hitTestSide(final int face, final Point3d pi) {
		// Dispatches on the mode string from appearances; a message lookup that misses its
		// resource key skips only the message, the selection stays.
		final String mode = appearances.getMode();
		if(mode.equals("PP")) {
			// PP claims every hit but selects only faces carrying a bit of 0x70.
			if((face & 0x70) != 0) {
				appearances.selectFace(this, face);
			}
			return true;
        }
		if(mode.equals("SZ")) {
			if(face == 16| face == 32| face == 64) {
				appearances.selectFace(this, face);
				try {
					appearances.showMessage(System180.P.getString("SLIDER.FUNCTION.MODE_SZ"));
				} catch(final MissingResourceException e) {
				}
				return true;
			}
		} else if(mode.equals("DM")) {
			if((face & 0x30) != 0) {
				appearances.selectFace(this, face);
				try {
					appearances.showMessage(System180.P.getString("SLIDER.FUNCTION.MODE_DM"));
				} catch(final MissingResourceException e) {
				}
				return true;
			}
		} else if(mode.equals("CM") | mode.equals("TX")) {
			appearances.selectFace(this, face);
			return true;
		} else if(mode.equals("FU")) {
			appearances.selectFace(this, face);
			if((face & 0x70) != 0) {
				try {
					appearances.showMessage(System180.P.getString("SLIDER.ACC.CHG"));
				} catch(final MissingResourceException e) {
				}
			}
			return true;
		} else if(mode.startsWith("E")) {
			if(mode.startsWith("EL")) {
				if(face == 1) {
					appearances.pickFace(this, face, null, 0);
					return true;
				} else if(face == 2) {
					appearances.pickFace(this, face, null, 0);
					return true;
				}
			}
			if(face == 4)	{
				appearances.pickFace(this, kind == 1? face ^ 0xc: face, null, 0);
				return true;
			} else if(face == 8)	{
				appearances.pickFace(this, kind == 1? face ^ 0xc: face, null, 0);
				return true;
			}
			appearances.resetSelection();
		}
		return false;
	}

	@Override
	protected boolean hitTest(final int face, final Point3d pi) {
		// subtype takes the face before the mode checks, so it changes even when the hit is not
		// handled.
		subtype = face;
		final String st = appearances.getMode();
		if(st.equals("SZ")) {
			if(face == 16| face == 32| face == 64) {
				appearances.beginResize(this);
				return true;
			}
		}else if(st.equals("FU")) {
			if((face & 0x70) != 0) {
				// The menu entries are getLabels(16), whichever 0x70 face bit was hit.
				appearances.showOptionMenu(this, 16, pi, getLabels(16));
				return true;
			}
		} else if(st.startsWith("E")) {
			// Unlike hitTestSide, faces 1 and 2 are picked in every mode starting with E, and
			// pickFace gets 1 instead of 0.
			if(face == 1) {
				appearances.pickFace(this, face, null, 1);
				return true;
			} else if(face == 2) {
				appearances.pickFace(this, face, null, 1);
				return true;
			}
			if(face == 4)	{
				appearances.pickFace(this, kind == 1? face ^ 0xc: face, null, 1);
				return true;
			} else if(face == 8)	{
				appearances.pickFace(this, kind == 1? face ^ 0xc: face, null, 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public int getKnotCount() {
		return knotCount3;
	}

    /**
     * With reverse set, builds and attaches a real element, records its changes in ce2 and returns
     * it; otherwise builds a locked preview, stores it in appearances.previewElement and returns
     * null.
     */
    public static EL create(final E lr, final E ls, final E reverseHand, final E alt, final int faces, final float x, final float y, final float z, final AxisAngle4f r1, final Vector3f by, final int ce, final int st, final boolean reverse, final Knot2[] ns, final int dsides, final CompoundEdit ce2) {
        if(reverse) {
            final EL panel = new EL(x, y, z, r1, by, ce, st);
            // rotationMask is set first because onFaceSet, onOptionSet and addOuterFace read it
            // while faceAdd and connectSides add parts.
            panel.rotationMask = dsides;
            // The connect state starts as the complement of the four side bits, e.g. faces 5 gives
            // 10.
            panel.setCState(faces ^ 15, ce2);
            panel.add(true, ce2);
            panel.setKnots(faces, ns, ce2);
            //他の面と接する面の処理
            panel.faceAdd(faces, ce2);
            // Each neighbor flips one connect bit by XOR: lr bit 2, ls bit 1, reverseHand bit 8,
            // alt bit 4; reverseHand also gets fixSides(8) when its depth is 780 or more.
            if (lr != null) {
                lr.setCState(lr.connectState ^ 2, ce2);
            }
            if (ls != null) {
                ls.setCState(ls.connectState ^ 1, ce2);
            }
            if (reverseHand != null) {
                reverseHand.setCState(reverseHand.connectState ^ 8, ce2);
                final int ww = reverseHand.depth < 780f ? 0 : 8;
                if (ww != 0) {
                    reverseHand.fixSides(ww, ce2);
                }
            }
            if (alt != null) {
                alt.setCState(alt.connectState ^ 4, ce2);
            }
            //相互の側面を隣接パネルの側面と接合する
            panel.connectSides(ls, alt, ce2);
            if (alt != null) {
                // Side children are re-linked only when the connect state left by connectSides
                // shows the shared side.
                if ((panel.connectState & 8) != 0) {
                    panel.updateSideChildren(8, alt, ce2);
                }
            }
            if (reverseHand != null) {
                if ((panel.connectState & 4) != 0) {
                    reverseHand.updateSideChildren(8, panel, ce2);
                }
            }
            // getFaceMask returns 255 here, so all eight face bits are passed.
            panel.loadCode(panel.getFaceMask(), ce2);
            // The ternary binds looser than |, so b is 0 or 32|(faces&3), then gains 64|(faces&3)
            // from 780 on. Width+depth 800 gives 64|(faces&3), 900 gives 96|(faces&3), 760 gives 0
            // and no suffix pass. The pass gets a null edit, so these suffix changes are not part
            // of ce2.
            int b = panel.width + panel.depth < 810f ? 0 : 32 | (panel.faces & 3);
            b |= panel.width + panel.depth < 780f ? 0 : 64 | (panel.faces & 3);
            if (b != 0) {
                panel.updateSuffixes(b, 1, (CompoundEdit) null);
            }
            return panel;
        }
        final EL panel = new EL(x, y, z, r1, by, ce, st);
        // Preview path: locked, added with add(false, null) and built with no undo record.
        panel.setLocked(true);
        panel.add(false, null);
        appearances.previewElement = panel;
        panel.faceAdd(faces, (CompoundEdit) null);
        panel.setStyle(0xfff, 41488, 0, (CompoundEdit) null);
        return null;
    }

	@Override
    public void setKnots(final int faces, Knot2[] ks, final CompoundEdit ce) {
		//knotを面ごとに
		if(ks != null && ks.length == 8) {
			// An eight-knot array lacks knots 3 and 8; expandKnots leaves those null so the loop
			// creates fresh ones. Any other non-null array must hold at least knotCount3 entries.
			ks = expandKnots(ks);
		}
		int n;
		for(int i = 0; i < knotCount3; i++) {
			// Kind 1 swaps indices 0↔2, 1↔4, 5↔7 and 6↔9 and keeps 3 and 8, so ks[0] is stored in
			// knots[2].
			n = (this.kind == 0)? i:
				i == 0? 2: i == 4? 1: i == 5? 7: i == 9? 6: i == 1? 4: i == 2? 0: i == 6? 9: i == 7? 5: i;
			if(ks != null && ks[i] != null) {
				knots[n] = ks[i];
			} else {
				createKnot(n, 0, ce);
			}
		}
	}

/**
 * 面に属するノットを別の要素へ移す
 * @param shift
 * @param nt 移動先
 * @param ce
 */
	@Override
	protected void transferKnots(final int shift, final E nt, final CompoundEdit ce) {
		int k;
		Object n;
		// Membership is by reference: shift 1 takes the five floor knots, shift 2 the five top
		// knots, shift 4 the knots on edge 0–4 for kind 0 or edge 1–2 for kind 1, and shift 8 the
		// opposite edge. Any other shift moves nothing.
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			n = it.next();
			k = 0;
			if(n instanceof Knot2) {
				if(shift == 4) {
					if((this.kind == 0 && (n == knots[0] | n == knots[4]| n == knots[5]| n == knots[9])) ||
						(this.kind == 1 && (n == knots[2] | n == knots[1]| n == knots[7]| n == knots[6]))) {
						k = 1;
					}
				} else if(shift == 8) {
					if((this.kind == 0 && (n == knots[1] | n == knots[2]| n == knots[6]| n == knots[7])) ||
						(this.kind == 1 && (n == knots[4] | n == knots[0]| n == knots[9]| n == knots[5]))) {
						k = 1;
					}
				} else if(shift == 2) {
					if((n == knots[5] | n == knots[6] | n == knots[7] | n == knots[8] | n == knots[9])) {
						k = 1;
					}
				} else if(shift == 1) {
					if((n == knots[0] | n == knots[1] | n == knots[2] | n == knots[3] | n == knots[4])) {
						k = 1;
					}
				}
				if(k != 0) {
					removeC((Knot2)n, ce);
					nt.addC((Knot2)n, ce);
				}
			}
		}
	}
/**
 * 面に接する部材によってノットの位置を調整
 */
	@Override
	protected void refreshKnots() {
		// Each test needs a floor-or-top bit and a side bit; faces 6 (top and 4) re-places knots 5
		// and 9 on kind 0, 7 and 6 on kind 1. Bit 128 re-places knots 3 and 8, and unmatched knots
		// keep their position.
		if((faces & 6) == 6) {
			placeKnot(this.kind == 0? 5: 7);
			placeKnot(this.kind == 0? 9: 6);
		}
		if((faces & 10) == 10) {
			placeKnot(this.kind == 0? 6: 9);
			placeKnot(this.kind == 0? 7: 5);
		}
		if((faces & 5) == 5) {
			placeKnot(this.kind == 0? 0: 2);
			placeKnot(this.kind == 0? 4: 1);
		}
		if((faces & 9) == 9) {
			placeKnot(this.kind == 0? 1: 4);
			placeKnot(this.kind == 0? 2: 0);
		}
		if((faces & 128) == 128) {
			placeKnot(3);
			placeKnot(8);
		}
	}
/**
 * ノットを座標に配置する
 */
	@Override
	protected void placeKnot(final int a) {
		// Example vertex 1, angle 270, width 290: h1 = 0, h2 = 3, so the knot lands at (−290, 0,
		// 293) turned 270° about Y.
		final float h1 = faceAngles[a] == 0? 3: faceAngles[a] == 180? -3: 0f,
					h2 = faceAngles[a] == 270? 3: faceAngles[a] == -270? -3: 0f;
		knots[a].setTranslation(vertices[a].x + h1, vertices[a].y, vertices[a].z + h2);
		knots[a].setRotationDegrees(0.0f, faceAngles[a], 0.0f);
	}
/**
 * 側面同士を接続する
 * @param ls 左側のキャビネット
 * @param alt 右側のキャビネット
 * @param ce
 */
	@Override
    protected void connectSides(final E ls, final E alt, final CompoundEdit ce) {
		// f is 8 on kind 0 and 4 on kind 1; f2 is the other side bit.
		final int f = kind == 1? 4: 8,
				f2 = kind == 1? 8: 4;
		// With both neighbors, ls drops face 1, alt drops face 4, bits 2 and 8 of this element
		// flip, M_ parts follow the neighbors' faces, and onFaceSet(242) adds the top GH, G_ and
		// K_ plus a BL, since 242 carries all of 0x70 and bit 2.
		if(ls != null && alt != null) {
			ls.faceRemove(1, ce);
			alt.faceRemove(4, ce);
			faceXOr(2 | 8, ce);
			if((ls.faces & 4) != 0) {
				onFaceChange(0x30 | f2 | 2, ce);
			}
			if((ls.faces & 8) != 0 | (alt.faces & 2) != 0) {
				onFaceChange(0x30 | f | 2, ce);
			}
			if((alt.faces & 1) != 0) {
				onFaceChange(0x30 | f | 1, ce);
			}
			onOptionSet(0x30 | f, appearances.getOptionCode(), ce);
			onFaceSet(242, ce);
		} else if(ls != null) {	//左側に隣接
			ls.faceRemove(1, ce);
			// ls hands its floor knots (shift 1) to this element.
			ls.transferKnots(1, this, ce);
			faceXOr(2, ce);
			if((ls.faces & 4) != 0) {
				onFaceChange(0x30 | f2 | 2, ce);
			}
			if((ls.faces & 8) != 0) {
				onFaceChange(0x30 | f | 2, ce);
			}
			onFaceSet(242, ce);
		} else if(alt != null) {	//右側に隣接
			alt.faceRemove(4, ce);
			// alt hands its face-4 knots to this element.
			alt.transferKnots(4, this, ce);
			faceXOr(8, ce);
			if((alt.faces & 1) != 0) {
				onFaceChange(0x30 | f | 1, ce);
			}
			if((alt.faces & 2) != 0) {
				onFaceChange(0x30 | f | 2, ce);
			}
			// With only alt, options go on one side: 88 on kind 0, 52 on kind 1.
			onOptionSet(this.kind == 0? 88: 52, appearances.getOptionCode(), ce);
		}
	}

	@Override
    public void faceAdd(final int face, final CompoundEdit ce) {
		// faces is read after faceXOr, so the checks below see the updated set. 117, 121, 118 and
		// 122 are 0x70 plus side bit 4 or 8 plus floor or top, e.g. 117 = 0x70|4|1; kind 1 sends
		// 117 for an incoming 8, and onFaceChange's slot mapping swaps the side bit back.
		faceXOr(face, ce);
		if((faces & 1) != 0 && ((this.kind == 0 & (face & 4) != 0) | (this.kind == 1 & (face & 8) != 0))) {
			onFaceChange(117, ce);
		}
		if((faces & 1) != 0 && ((kind == 0 & (face & 8) != 0) | (this.kind == 1 & (face & 4) != 0))) {
			onFaceChange(121, ce);
		}
		if((faces & 2) != 0 && ((this.kind == 0 & (face & 4) != 0) | (this.kind == 1 & (face & 8) != 0))) {
			onFaceChange(118, ce);
		}
		if((faces & 2) != 0 && ((this.kind == 0 & (face & 8) != 0) | (this.kind == 1 & (face & 4) != 0))) {
			onFaceChange(122, ce);
		}
		// 241 and 242 are 0xF0 plus the floor or top bit.
		if((face & 1) == 1) {
			onFaceSet(241, ce);
		}
		if((face & 2) == 2) {
			onFaceSet(242, ce);
		}
		// 52 = 0x34 and 88 = 0x58 pick one side each in onOptionSet.
		final String s = appearances.getOptionCode();
		if(((this.kind == 0 & (face & 4) != 0) | (this.kind == 1 & (face & 8) != 0))) {
			onOptionSet(52, s, ce);
		}
		if(((this.kind == 0 & (face & 8) != 0) | (this.kind == 1 & (face & 4) != 0))) {
			onOptionSet(88, s, ce);
		}
		if((face & 128) != 0) {
			addOuterFace(128, ce);
		}
	}

	@Override
	protected C createChild(final int face, final String id, final CompoundEdit ce) {
		// The type is the first two characters; the last six are scanned for '2', so id needs at
		// least six characters. D_ is refused while mask 816 is locked.
		final String type = id.substring(0, 2);
		if(type.equals("D_") && isFaceLocked(816)) {
			return null;
		}
		final int fs = faceTypeMask(face, type, (id.substring(id.length() - 6).indexOf("2") != -1));
		//同じ向きにB4/B5以外の既存のノードを削除
		final boolean b4 = type.equals("B4"), b5 = type.equals("B5");
		ArrayList list = null;
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			final C n = (C)it.next();
			// The two ifs nest without braces: only children with empty low slot nibble that share
			// a bit with fs enter the chain. Same-type B5 or B4 parts are kept for respacing, V_
			// and VK are removed unless the new type is D_, and anything else matching is removed.
			if((n.slot & 0xf) == 0 && (n.slot & fs) != 0)
			if(b5 && n instanceof B5)	{
				if(list == null) {
					list = new ArrayList();
				}
				list.add(n);
			} else if(b4 && n instanceof B4 && !(n instanceof B5)) {
				if(list == null) {
					list = new ArrayList();
				}
				list.add(n);
			} else if(n instanceof V_ | n instanceof VK) {
				if(!type.equals("D_")) {
					removeC(n, ce);
				}
			} else {
				removeC(n, ce);
			}
		}
		// "__" only clears the matching slots.
		if(type.equals("__")) {
			return null;
		}
		//設定確認
		final boolean def = appearances.getTypeCode() == 2577;
		final AxisAngle4f r = (face == 16)? identityRotation: flipRotation;
		final Vector3f t = (face == 16)? new Vector3f(vertices[0]): new Vector3f(vertices[2]);
        C sn = null;
        //種類
		if(id.startsWith("B4")) {
			sn = new B4(width, depth, material);
			sn.setTranslation(vertices[0].x + (sn.depth - sn.width) / 2, vertices[0].y + height / 2, vertices[0].z + (sn.width + sn.depth) / 2);
			sn.setSlot(fs);
			((B4)sn).addSections(id, null);
			sn.label = id;
			addC(sn, ce);
			//上下に均等配置
			if(list != null) {
				// The new part goes last in list, so spreadChildren drops it first when capacity
				// is exceeded.
				list.add(sn);
			}
		} else if(id.startsWith("B5")) {
			sn = new B5(width, depth, material);
			sn.setTranslation(vertices[0].x + (sn.depth - sn.width) / 2, vertices[0].y + height / 2, vertices[0].z + (sn.width + sn.depth) / 2);
			sn.setSlot(fs);
			((B5)sn).addSections(id, null);
			//オプション
			if(def) {
				sn.addOption(appearances.defaultOption, null);
			}
			sn.label = id;
			addC(sn, ce);
			//上下に均等配置
			if(list != null) {
				list.add(sn);
			}
		} else if(id.startsWith("TH")) {
			sn = new TH(width + depth, height, depth, appearances.baseRotation, t, material);
			sn.setSlot(fs);
			((TH)sn).applyDescriptor(id, ce);
			//オプション
			if(def) {
				sn.addOption(appearances.defaultOption, null);
			}
			sn.label = id;
			addC(sn, ce);
			// Vertex 0 is taken to world space; at a world y of 1400 or more the TH part is
			// flipped through T2.
			final Point3f v = new Point3f(vertices[0]);
			transform.transform(v);
			if(!(v.y < 1400)) {
				((T2)sn).setFlipped(true);
			}
		} else if(id.startsWith("V_")) {
			// One V_ id creates two parts, V_ at vertex 3 in slot 32 and VK at vertex 2 in slot
			// 64; sn ends as the VK.
			sn = new V_(width + depth, height, material);
			sn.setTranslation(vertices[3].x, vertices[3].y + sn.height / 2, vertices[3].z - sn.width / 2);
			sn.setRotationDegrees(0f, 180f, 0f);
			sn.setSlot(32);
			if(def) {
				sn.addOption(appearances.defaultOption, null);
			}
			sn.label = id;
			addC(sn, ce);
			sn = new VK(width, height, depth, material);
			sn.setTranslation(vertices[2].x + (width + depth) / 2, vertices[2].y + sn.height / 2, vertices[2].z);
			sn.setRotationDegrees(0f, 90f, 0f);
			sn.setSlot(64);
			if(def) {
				sn.addOption(appearances.defaultOption, null);
			}
			sn.label = id;
			addC(sn, ce);
		} else if(id.startsWith("D_")) {
			// Characters 4–5 give a side mask, e.g. "D_0008:X00000" gives 8. A side-4 request
			// while this element lacks face 4 goes to the neighbor as a side-8 request.
			final int n = Integer.parseInt(id.substring(4, 6));
			if(n == 4 && (faces & 4) == 0) {
				final E at = appearances.findNeighbor(this, 4, 8);
				if(at != null) {
					at.createChild(face, "D_0008:X00000", ce);
				}
			} else {
				// Each S2 child on a matching side becomes a D_ in the same slot, except on side 8
				// when the neighbor there is locked on 816.
				for(final Iterator it = childIterator(); it.hasNext(); )	{
					final C pp = (C)it.next();
					if(pp instanceof S2 && (pp.slot & n) != 0) {
						if((pp.slot & 8) != 0) {
							final E al = appearances.findNeighbor(this, 8, 4);
							if(al != null && al.isFaceLocked(816)) {
								continue;
							}
						}
						removeC(pp, ce);
						// pf is the side, mirrored for kind 1; ki 0 or 1 is the vertex the part
						// starts at.
						final int pf = (kind == 0 && (pp.slot & 4) != 0) || (kind == 1 && (pp.slot & 8) != 0)? 4: 8;
						final int ki = (pf == 4? 0: 1);
						sn = new D_(height, depth - 4);
						sn.setRotationDegrees(270f, 0f, pf == 4? 90f: 0f);
						sn.setTranslation(vertices[ki].x + (pf == 4? 3: 0), vertices[ki].y, vertices[ki].z + (pf == 4? 0: 3));
						sn.setSlot(pp.slot);
						//オプション
						if(def) {
							sn.addOption(appearances.defaultOption, null);
						}
						addC(sn, ce);
					}
				}
				appearances.refresh();
			}
		} else if(id.startsWith("S2"))	{
			// Mirror of the D_ branch: D_ children on the matching side become S2 parts, with
			// setSide applied before adding.
			final int n = Integer.parseInt(id.substring(4, 6));
			if(n == 4 && (faces & 4) == 0) {
				final E at = appearances.findNeighbor(this, 4, 8);
				if(at != null) {
					at.createChild(face, "S20008:X00000", ce);
				}
			} else {
				for(final Iterator it = childIterator(); it.hasNext(); ) {
					final C pp = (C)it.next();
					if(pp instanceof D_ && (pp.slot & n) != 0) {
						removeC(pp, ce);
						final int pf = (kind == 0 && (pp.slot & 4) != 0) || (kind == 1 && (pp.slot & 8) != 0)? 4: 8;
						final int ki = (pf == 4? 0: 1);
						sn = new S2(height, depth + 8, material);
						sn.setRotationDegrees(0, pf == 4? 0f: 270f, 0f);
						sn.setTranslation(vertices[ki].x + (pf == 4? sn.depth / 2: 0), vertices[ki].y + sn.height / 2, vertices[ki].z + (pf == 4? 0: sn.depth / 2));
						sn.setSlot(pp.slot);
						setSide((S2)sn, ce);
						//オプション
						if(def) {
							sn.addOption(appearances.defaultOption, null);
						}
						addC(sn, ce);
					}
				}
				appearances.refresh();
			}
		} else if(id.startsWith("X_")) {
			//ラッパを追加
			final int ki = face == 16? 0: 2;
			// The wrapper sits at vertex 0 for face 16, otherwise at vertex 2 turned 180°.
			sn = new X_(width, height, depth);
			((X_)sn).setChild(this);
			sn.setRotationDegrees(0f, face == 16? 0f: 180f, 0f);
			sn.setTranslation(vertices[ki].x, vertices[ki].y, vertices[ki].z);
			sn.setSlot(face);
			addC(sn, ce);
		}
		//上下に均等配置
		if(list != null) {
			// list exists only when same-type B4/B5 parts were found, so a first B4/B5 is not
			// respaced.
			spreadChildren(face << 4, list, ce);
        }
		// Returns the last part created, or null when nothing was added.
		return sn;
	}

	@Override
	public void removeC(final C node, final CompoundEdit ce) {
		// A BL removed within an edit also clears suffixes with flag 0, using the thresholds
		// create uses; width+depth 900 gives 96|(slot&3).
		super.removeC(node, ce);
		if(ce != null &&node instanceof BL) {
			int b = node.width + node.depth < 810f? 0: 32 | (node.slot & 3);
			b |= node.width + node.depth < 780f? 0: 64 | (node.slot & 3);
			if(b != 0) {
				updateSuffixes(b, 0, ce);
			}
		}
	}
/**
 * 8個のノット配列を10個の配列に展開する
 * @param in
 * @return
 */
	protected Knot2[] expandKnots(final Knot2[] in) {
		// Entries 3 and 8 stay null for setKnots to fill.
		final Knot2[] out = new Knot2[knotCount3];
		out[0] = in[0];
		out[1] = in[1];
		out[2] = in[2];
		out[4] = in[3];
		out[5] = in[4];
		out[6] = in[5];
		out[7] = in[6];
		out[9] = in[7];
		return out;
	}

	/**
	 * Maps a face code to a knot index; 21 = 0x10|4|1 gives knot 0 on kind 0 and knot 1 on kind 1,
	 * 129 and 130 give 3 and 8, and other codes give −1, which getKnotForFace turns into null.
	 */
	static int faceToKnot(final int shift, final int kind) {
		if(shift == 21) {
			return kind == 0? 0: 1;
		}
		if(shift == 25) {
			return kind == 0? 1: 0;
		}
		if(shift == 41) {
			return kind == 0? 2: 4;
		}
		if(shift == 37) {
			return kind == 0? 4: 2;
		}
		if(shift == 22) {
			return kind == 0? 5: 6;
		}
		if(shift == 26) {
			return kind == 0? 6: 5;
		}
		if(shift == 42) {
			return kind == 0? 7: 9;
		}
		if(shift == 38) {
			return kind == 0? 9: 7;
		}
		if(shift == 129) {
			return 3;
		}
		if(shift == 130) {
			return 8;
		}
		return -1;
	}

	@Override
	protected Knot2 getKnotForFace(final int shift) {
		final int k = faceToKnot(shift, kind);
		return k == -1?null: knots[k];
	}

	@Override
	public int getFaceMask() {
		// 255 covers all eight face bits.
		return 255;
	}

	@Override
	public void onFinish() {
		// Options get an empty id, so onOptionSet adds G_ parts but no pipe, since "" matches
		// neither S2 nor D_; GH, G_ and K_ then come one bit per call, so no BL is added. No edit
		// is recorded.
		if((this.kind == 0 & (faces & 4) != 0) | (this.kind == 1 & (faces & 8) != 0)) {
			onOptionSet(52, "", null);
		}

		if((this.kind == 0 & (faces & 8) != 0) | (this.kind == 1 & (faces & 4) != 0)) {
			onOptionSet(88, "", null);
		}
		if((faces & 1) == 1) {
			onFaceSet(17, (CompoundEdit) null);
			onFaceSet(33, (CompoundEdit) null);
			onFaceSet(65, (CompoundEdit) null);
		}
		if((faces & 2) == 2) {
			onFaceSet(18, (CompoundEdit) null);
			onFaceSet(34, (CompoundEdit) null);
			onFaceSet(66, (CompoundEdit) null);
		}
		if((faces & 128) != 0) {
			addOuterFace(128, null);
		}
	}

	@Override
	public void removeMarkers() {
		//G_、GH、K_を取り除く
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			// Removes each G_, GH and K_ child with no edit record.
			final Object n = it.next();
			if(n instanceof G_ | n instanceof GH | n instanceof K_) {
				removeC((C)n, (CompoundEdit) null);
			}
		}
	}

	@Override
	public void shiftMarkers() {
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			final Object n = it.next();
			if(n instanceof GH) {
				final C gh = (C)n;
				// (slot & 0x13) == slot holds when the slot uses only bits of 0x13. The offsets
				// repeat the ones onFaceSet and onOptionSet apply at creation, chosen by kind and
				// rotationMask.
				if((gh.slot & 0x13) == gh.slot) {
					gh.translate(kind == 0? (rotationMask & 2) != 0? 2: 0:
								(rotationMask & 2) != 0? 0: 2, 0f, 0f, (CompoundEdit) null);
				}
			} else if(n instanceof G_) {
				final C sn = (C)n;
				if((sn.slot & 0x23) == sn.slot) {
					sn.translate(kind == 0? (rotationMask & 2) != 0? 1: -1: (rotationMask & 2) != 0? -1: 1, 0f, 0f, (CompoundEdit) null);
				} else if((sn.slot & 0x43) == sn.slot) {
					sn.translate(0f, 0f, kind == 0? (rotationMask & 2) != 0? 1: -1: (rotationMask & 2) != 0? -1: 1, (CompoundEdit) null);
				} else if(sn.slot == 20) {
					sn.translate((rotationMask & 1) != 0? -3: -5, 0f, 0f, (CompoundEdit) null);
				} else if(sn.slot == 36) {
					sn.translate((rotationMask & 1) != 0? 5: 3, 0f, 0f, (CompoundEdit) null);
				} else if(sn.slot == 24) {
					sn.translate(0f, 0f, (rotationMask & 1) != 0? -3: -5, (CompoundEdit) null);
				} else if(sn.slot == 72) {
					sn.translate(0f, 0f, (rotationMask & 1) != 0? 5: 3, (CompoundEdit) null);
				} else if(sn.slot == 128) {
					sn.translate((rotationMask & 1) != 0? 5: 3, 0f, 0f, (CompoundEdit) null);
				}
			}
		}
	}

	@Override
	protected void linkFaces(final C n, final boolean link, final CompoundEdit ce) {
		// Linking passes n to each knot cell and unlinking passes null, so one mapping serves
		// both. An unrecognised slot is printed to standard output and nothing is linked.
		int cell;
		if(n instanceof G_) {
			if(n.slot == 20) {
				// Cell 3 or 4 by rotationMask bit 0, on the kind-mirrored knot pair.
				cell = (rotationMask & 1) != 0? 3: 4;
				knots[kind == 0? 0: 1].setCell(cell, link? n: null, ce);
				knots[kind == 0? 5: 6].setCell(cell, link? n: null, ce);
			} else if(n.slot == 36) {
				cell = (rotationMask & 1) != 0? 4: 3;
				knots[kind == 0? 4: 2].setCell(cell, link? n: null, ce);
				knots[kind == 0? 9: 7].setCell(cell, link? n: null, ce);
			} else if(n.slot == 24) {
				cell = (rotationMask & 1) != 0? 3: 4;
				knots[kind == 0? 1: 0].setCell(cell, link? n: null, ce);
				knots[kind == 0? 6: 5].setCell(cell, link? n: null, ce);
			} else if(n.slot == 72) {
				cell = (rotationMask & 1) != 0? 4: 3;
				knots[kind == 0? 2: 4].setCell(cell, link? n: null, ce);
				knots[kind == 0? 7: 9].setCell(cell, link? n: null, ce);
			} else if(n.slot == 128) {
				cell = (rotationMask & 1) != 0? 4: 3;
				knots[3].setCell(cell, link? n: null, ce);
				knots[8].setCell(cell, link? n: null, ce);
			} else if(n.slot == 33) {
				cell = kind == 0? (rotationMask & 2) != 0? 2: 1: (rotationMask & 2) != 0? 1: 2;
				knots[4].setCell(cell, link? n: null, ce);
				knots[3].setCell(cell, link? n: null, ce);
			} else if(n.slot == 34) {
				cell = kind == 0? (rotationMask & 2) != 0? 2: 1: (rotationMask & 2) != 0? 1: 2;
				knots[9].setCell(cell, link? n: null, ce);
				knots[8].setCell(cell, link? n: null, ce);
			} else {
				System.out.println("ELSE:" + n + ".face:0x" + Integer.toHexString(n.slot));
			}
		} else if(n instanceof GH) {
			if(n.slot == 17) {
				cell = kind == 0? (rotationMask & 2) != 0? 1: 2: (rotationMask & 2) != 0? 2: 1;
				knots[0].setCell(cell, link? n: null, ce);
				knots[1].setCell(cell, link? n: null, ce);
			} else if(n.slot == 18) {
				cell = kind == 0? (rotationMask & 2) != 0? 1: 2: (rotationMask & 2) != 0? 2: 1;
				knots[5].setCell(cell, link? n: null, ce);
				knots[6].setCell(cell, link? n: null, ce);
			} else {
				System.out.println("ELSE:" + n + ".face:0x" + Integer.toHexString(n.slot));
			}
		} else if(n instanceof K_) {
			if(n.slot == 65) {
				cell = kind == 0? (rotationMask & 2) != 0? 2: 1: (rotationMask & 2) != 0? 1: 2;
				knots[2].setCell(cell, link? n: null, ce);
			} else if(n.slot == 66) {
				cell = kind == 0? (rotationMask & 2) != 0? 2: 1: (rotationMask & 2) != 0? 1: 2;
				knots[7].setCell(cell, link? n: null, ce);
			} else {
				System.out.println("ELSE:" + n + ".face:0x" + Integer.toHexString(n.slot));
			}
			//パイプ
		} else if(n instanceof D_) {
			if(n.slot == 4) {
				knots[0].setCell(0, link? n: null, ce);
				knots[9].setCell(0, link? n: null, ce);
			} else if(n.slot == 8) {
				knots[1].setCell(0, link? n: null, ce);
				knots[7].setCell(0, link? n: null, ce);
			} else {
				System.out.println("ELSE:" + n + ".face:0x" + Integer.toHexString(n.slot));
			}
		} else if(n instanceof F_ |n instanceof F2 | n instanceof FR) {
			if(n.slot == 20) {
				knots[kind == 0? 0: 1].setCell(5, link? n: null, ce);
			} else if(n.slot == 36) {
				knots[kind == 0? 4: 2].setCell(5, link? n: null, ce);
			} else if(n.slot == 24) {
				knots[kind == 0? 1: 0].setCell(5, link? n: null, ce);
			} else if(n.slot == 40) {
				knots[kind == 0? 2: 4].setCell(5, link? n: null, ce);
			} else if(n.slot == 128) {
				knots[3].setCell(5, link? n: null, ce);
			} else {
				System.out.println("ELSE:" + n + ".face:0x" + Integer.toHexString(n.slot));
			}
		}
	}
/**
 * 子要素を上下に均等配置する
 * @param fs
 * @param list
 * @param ce
 */
	private void spreadChildren(final int fs, final ArrayList list, final CompoundEdit ce) {
		// Example height 720: base 24 rows of 30, capacity (24−1)/2 = 11; three parts get interval
		// (24/4)·30 = 180 and land at y 180, 360 and 540, since translate receives the difference
		// from the current y.
		final float ht = height;
		final int size = list.size(), base = (int)ht / 30, maxLength = (base - 1) / 2;
		final int interval = (base / (size + 1)) * 30;
		if(size <= maxLength) {
			for(int i = 0; i < size; i++) {
				final C n = (C)list.get(i);
				n.translate(0f, interval * (i + 1) - n.translation.y, 0f, (CompoundEdit) null		);
			}
		} else {
			//入りきらない分を削除
			C n;
			// Over capacity, entries from index maxLength on are removed and the kept ones are not
			// moved.
			for(int i = maxLength; i < size; i++) {
				n = (C)list.get(i);
				removeC(n, ce);
			}
		}
	}

	/**
	 * Returns the slot mask createChild clears: 768 (0x300) for B4/B5, 96 for V_, 880 (0x370) for
	 * D_ and "__", else the face itself.
	 */
	private int faceTypeMask(final int face, final String type, final boolean placed) {
		if(type.equals("B4") | type.equals("B5")) {
			return 768;
		}
		if(type.equals("V_")) {
			return 96;
		}
		if(type.equals("D_") | type.equals("__")) {
			return 880;
        }
		return face;
	}
/**
 * 備付家具の外装サイズ表記を修正
 * @param face
 * @param flag
 * @param ce
 */
	@Override
	public void updateSuffixes(final int face, final int flag, final CompoundEdit ce) {
		int n = 0;
		C sn, gd;
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			sn = (C)it.next();
			// A child qualifies when it shares a floor/top bit and a side bit with face; 97
			// selects floor parts in slots 0x20 or 0x40.
			if((sn.slot & (face & 3)) != 0 && (sn.slot & (face & 0x6c)) != 0) {
				if(sn instanceof G_) {
					if(flag == 1) {
						// Suffix none below 810, "H" below 1260, "N" from 1260; any flag other
						// than 1 clears it.
						sn.setSuffix(sn.width < 810f? null: sn.width < 1260f? "H": "N", ce);
					} else {
						sn.setSuffix((String)null, ce);
					}
				} else if(sn instanceof K_) {
					if(flag == 1) {
						sn.setSuffix(sn.width < 809f? null: "H", ce);
					} else {
						sn.setSuffix((String)null, ce);
					}
				} else if(sn instanceof M_) {
					n = 0;
					// For an M_ on side 8 while connect bit 8 is set, n records whether the
					// neighbor there has a part on the same floor/top bit.
					if((sn.slot & 8) != 0 && (connectState & 8) != 0) {
						final E at = appearances.findNeighbor(this, 8, 4);
						if(at != null) {
							gd = at.getChildByFace(face & (sn.slot & 3));
							n = (gd != null? 1: 0);
						}
					}
					// != binds tighter than ^, so "H_" is set when exactly one of flag == 1 and n
					// != 0 holds and depth is at least 772.
					if(flag == 1 ^ n != 0) {
						sn.setSuffix(sn.depth < 772f? null: "H_", ce);
					} else {
						sn.setSuffix((String)null, ce);
					}
				}
			}
		}
	}
/**
 * 面に応じてM_を追加する
 * @param face
 * @param ce
 */
	@Override
    protected void onFaceChange(final int face, final CompoundEdit ce) {
		final int st = appearances.getTypeCode() == 2577? 3329: 2561;
		// hand is vertex 0 for side 4, 1 for side 8, plus 5 for the top. Example 118: hand 5, k 0,
		// so the M_ of length depth−8 sits at vertex 5 plus 4 in x, (4, height, 0).
		int hand = (face & 4) != 0? 0: 1;
		if((face & 2) != 0) {
			hand += 5;
		}
		final int k = ((face & 4) == 4? 0: 270);
		final C sn = new M_(depth - 8);
		sn.setRotationDegrees(0, k, 0);
		sn.setTranslation(vertices[hand].x + (k == 0? 4: k == 180? -4: 0), vertices[hand].y, vertices[hand].z + (k == 270? 4: k == -270? -4: 0));
		// & binds tighter than ^: kind 1 stores (face & 0xf) ^ 0xc, so 117 becomes 5 ^ 12 = 9.
		sn.setSlot(this.kind == 1? face & 0xf ^ 0xc: face & 0xf);
		addC(sn, ce);
	}
/**
 * 面に応じてGH、G_、K_、BLを追加する
 * @param face
 * @param ce
 */
	@Override
    public void onFaceSet(final int face, final CompoundEdit ce) {
		int n = appearances.getTypeCode() == 2577? 3329: 2561;
		// hand and flip pick floor (0, 4) or top (5, 9) vertices; i is the full run width+depth.
		final int hand = (face & 2) != 0? 5: 0;
		final int flip = (face & 2) != 0? 9: 4;
		C sn;
		final float i = width + depth;
		if((face & 0x10) != 0) {
			// GH shifts 2 in x or not by kind and rotationMask & 2; its slot keeps bits 0x13.
			final int flipSide = kind == 0?
						(rotationMask & 2) != 0? 2: 0:
						(rotationMask & 2) != 0? 0: 2;
			sn = new GH(i, depth);
			sn.setTranslation(vertices[hand].x + flipSide, vertices[hand].y, vertices[hand].z);
			sn.setSlot(face & 0x13);
			addC(sn, ce);
		}
		if((face & 0x20) != 0) {
			final int flipSide = kind == 0?
					(rotationMask & 2) != 0? -1: 1:
					(rotationMask & 2) != 0? 1: -1;
			sn = new G_(i);
			sn.setRotationDegrees(0, 0, 180);
			sn.setTranslation(vertices[flip].x - flipSide, vertices[flip].y, vertices[flip].z);
			sn.setSlot(face & 0x23);
			addC(sn, ce);
		}
		if((face & 0x40) != 0) {
			final int k = 90;
			final int flipSide = kind == 0?
					(rotationMask & 2) != 0? -1: 1:
					(rotationMask & 2) != 0? 1: -1;
			sn = new K_(i);
			sn.setRotationDegrees(0, k, 0);
			sn.setTranslation(vertices[hand + 2].x, vertices[hand + 2].y, vertices[hand + 2].z - flipSide);
			sn.setSlot(face & 0x43);
			addC(sn, ce);
		}
		// BL is added when all of 0x70 is set or none of it, so 241 adds one and 17 does not.
		if(((face & 0x70) == 112) |
			((face & 0x70) == 0)) {
			sn = new BL(width, depth, material);
			sn.setTranslation(vertices[hand].x + (depth - width) / 2, vertices[hand].y + sn.height / 2, vertices[hand].z + (width + depth) / 2);
			sn.setSlot(face & 0x3);
			addC(sn, ce);
		}
	}

	@Override
	protected void onOptionSet(final int face, final String id, final CompoundEdit ce) {
		// pf is the side bit; ki and ki2 are that side's two floor vertices (0 and 4 for side 4, 1
		// and 2 for side 8). 52 = 0x34 passes the 20 and 36 tests and side 4; 88 = 0x58 passes 24
		// and 72 and side 8.
		final int pf = (face & 4) != 0? 4: 8;
		final int ki = (pf == 4? 0: 1);
		final int ki2 = (pf == 4? 4: 2);
		if((face & 0x14) == 20) {
			// Offset 3 or 5 by rotationMask bit 0, the same choice shiftMarkers makes for these
			// slots.
			final int offset = (rotationMask & 1) != 0? 3: 5;
			final C sn = new G_(height);
			sn.setRotationDegrees(-90, 0, 0);
			sn.setTranslation(vertices[ki].x - offset, vertices[ki].y, vertices[ki].z);
			sn.setSlot(kind == 0? 20: 24);
			addC(sn, ce);
		}
		if((face & 0x24) == 36) {
			final int offset = (rotationMask & 1) != 0? 5: 3;
			final C sn = new G_(height);
			sn.setRotationDegrees(-90, 0, 180);
			sn.setTranslation(vertices[ki2].x + offset, vertices[ki2].y, vertices[ki2].z);
			sn.setSlot(kind == 0? 36: 72);
			addC(sn, ce);
		}
		if((face & 0x18) == 24) {
			final int offset = (rotationMask & 1) != 0? 3: 5;
			final C sn = new G_(height);
			sn.setRotationDegrees(-90, 0, 270);
			sn.setTranslation(vertices[ki].x, vertices[ki].y, vertices[ki].z  - offset);
			sn.setSlot(kind == 0? 24: 20);
			addC(sn, ce);
		}
		if((face & 0x48) == 72) {
			final int offset = (rotationMask & 1) != 0? 5: 3;
			final C sn = new G_(height);
			sn.setRotationDegrees(-90, 0, -270);
			sn.setTranslation(vertices[ki2].x, vertices[ki2].y, vertices[ki2].z  + offset);
			sn.setSlot(kind == 0? 72: 36);
			addC(sn, ce);
		}
		//パイプ
		if((face & 0xc) != 0) {
			String s = id;
			// On side 4 a D_ request becomes an S2 one while mask 816 is locked.
			if(pf == 4 && id.startsWith("D_") && isFaceLocked(816)) {
				s = "S20004:X00000";
			}
			// pr1 is the side bit, swapped between 4 and 8 on kind 1.
			final int pr1 = kind == 0?
								(face & 0xc):
								(face & 0xc) ^ 0xc;
			C sn;
			if(s.startsWith("S2")) {
				sn = new S2(height, depth + 8, material);
				if(pf == 4) {
					sn.setTranslation(vertices[ki].x + sn.depth / 2, vertices[ki].y + sn.height / 2, vertices[ki].z + sn.width / 2);
				} else {
					sn.setTranslation(vertices[ki].x, vertices[ki].y + sn.height / 2, vertices[ki].z + sn.depth / 2);
				}
				sn.setRotationDegrees(0, pf == 4? 0f: 270f, 0f);
				((S2)sn).setSuffixPart(pr1, kind == 1);
				addC(sn, ce);
			} else if(s.startsWith("D_")) {
				sn = new D_(height, depth - 4);
				sn.setRotationDegrees(270, 0, pf == 4? 90f: 0f);
				sn.setTranslation(vertices[ki].x + (pf == 4? 3: 0), vertices[ki].y, vertices[ki].z + (pf == 4? 0: 3));
				sn.setSlot(pr1);
				addC(sn, ce);
			}
		}
	}
	//外向きとなる面を追加する
	private void addOuterFace(final int face, final CompoundEdit ce) {
		// Only 128 is handled: a G_ at vertex 3 with the same 3/5 offset.
		if(face == 128) {
			final int offset = (rotationMask & 1) != 0? 5: 3;
			final C sn = new G_(height);
			sn.setRotationDegrees(-90, 0, 180);
			sn.setTranslation(vertices[3].x + offset, vertices[3].y, vertices[3].z);
			sn.setSlot(128);
			addC(sn, ce);
		}
	}

	@Override
	public void buildFaces(final String id, final CompoundEdit ce) {
		//パラメータ分解 FR0300
		final float j = Integer.parseInt(id.substring(2, 6));
		if(translation.y != j) {
			return;
		}
		//既存ブロックを削除
		C sn;
		// Old F_, F2 and FR children go first so only the new set remains.
		for(final Iterator it = childIterator(); it.hasNext(); ) {
			sn = (C)it.next();
			if(sn instanceof F_ | sn instanceof F2 | sn instanceof FR) {
				removeC(sn, ce);
			}
		}
		final String type = id.substring(0, 2);
		final float hi = Integer.parseInt(id.substring(2, 6));
		//側面に追加
		try {
			// The part class is looked up by name in this package and needs a (float, float,
			// float, AxisAngle4f, Vector3f) constructor; a reflection failure is printed, and
			// parts added before it stay.
			final Constructor ct = Class.forName("net.raltaren.system." + type).getConstructor(new Class[]{float.class, float.class, float.class, AxisAngle4f.class, Vector3f.class});
			// Each side gets a pair at its two floor vertices; for FR at height 90 the second of
			// each pair and the outer part get suffix "WB" with no edit record.
			if((this.kind == 0 & (faces & 4) != 0) | (this.kind == 1 & (faces & 8) != 0)) {
				sn = (C)ct.newInstance(new Object[]{Float.valueOf(0f), Float.valueOf(hi), Float.valueOf(0f), identityRotation, new Vector3f(vertices[0])});
				sn.setSlot(kind == 0? 20: 24);
				addC(sn, ce);
				sn = (C)ct.newInstance(new Object[]{Float.valueOf(0f), Float.valueOf(hi), Float.valueOf(0f), flipRotation, new Vector3f(vertices[4])});
				sn.setSlot(kind == 0? 36: 40);
				addC(sn, ce);
				if(type.equals("FR") && hi == 90) {
					sn.setSuffix("WB", (CompoundEdit) null);
				}
			}
			if((this.kind == 0 & (faces & 8) != 0) | (this.kind == 1 & (faces & 4) != 0)) {
				sn = (C)ct.newInstance(new Object[]{Float.valueOf(0f), Float.valueOf(hi), Float.valueOf(0f), ROTATE_MINUS, new Vector3f(vertices[1])});
				sn.setSlot(kind == 0? 24: 20);
				addC(sn, ce);
				sn = (C)ct.newInstance(new Object[]{Float.valueOf(0f), Float.valueOf(hi), Float.valueOf(0f), ROTATE_PLUS, new Vector3f(vertices[2])});
				sn.setSlot(kind == 0? 40: 36);
				addC(sn, ce);
				if(type.equals("FR") && hi == 90) {
					sn.setSuffix("WB", (CompoundEdit) null);
				}
			}
			if((faces & 128) != 0) {
				sn = (C)ct.newInstance(new Object[]{Float.valueOf(0f), Float.valueOf(hi), Float.valueOf(0f), flipRotation, new Vector3f(vertices[3])});
				sn.setSlot(128);
				addC(sn, ce);
				if(type.equals("FR") && hi == 90) {
					sn.setSuffix("WB", (CompoundEdit) null);
				}
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resize(final float dwidth, final float dheight, final float dy, final CompoundEdit ce) {
		//幅の変更は受け付けない
		if(dwidth != 0f) {
			// Any width change is refused before anything else; an all-zero change also does
			// nothing.
			return;
		}
		if(dwidth == 0f && dheight == 0f && dy == 0f) {
			return;
		}
		super.resize(dwidth, dheight, dy, ce);
		// Knots are re-placed after the inherited resize.
		refreshKnots();
		if(subGroup != null) {
			// Top parts (bit 2) rise by dheight, 0x300-slot parts are respaced, and other side
			// parts grow in height, locked ones first moving up half, so dheight 90 moves them 45.
			if(dheight != 0f) {
				ArrayList list = null;
				for(final Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					final C n = (C)it.next();
					if((n.slot & 2) != 0) {
						n.translate(0f, dheight, 0f, (CompoundEdit) null);
					}
					if((n.slot & 3) == 0) {
						if((n.slot & 0x300) != 0) {
							if(list == null) {
								list = new ArrayList();
							}
							list.add(n);
						} else if((n.slot & 0xfc) != 0) {
							if(n.locked) {
								n.translate(0f, (dheight / 2f), 0f, (CompoundEdit) null);
							}
							n.resize(0f, dheight, 0f, ce);
						}
					}
				}
				if(list != null) {
					spreadChildren(256, list, ce);
				}
			}
			if(dwidth != 0f) {
				for(final Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					final C n = (C)it.next();
					if((width - depth) == 30f) {
						if(n instanceof TH) {
							removeC(n, ce);
						}
					}
					if((n.slot & 0xe8) != 0 && (n.slot & 4) == 0) {
						n.translate(0f, 0f, dwidth, (CompoundEdit) null);
					}
					if((n.slot & 0x48) != 0) {
						n.translate(-dwidth, 0f, 0f, (CompoundEdit) null);
					}
					if((n.slot & 0x10) == 16 && (n instanceof TH)) {
						n.resize(TH.toStandardLength(dwidth), 0f, 0f, ce);
					} else if((n.slot & 0x70) != 0 && (n.slot & 0xc) == 0) {
						n.resize(dwidth, 0f, 0f, ce);
					}
					if((n.slot & 0x303) != 0 && (n.slot & 0xcfc) == 0) {
						n.resize(dwidth, 0f, 0f, ce);
					}
					if(n instanceof B4) {
						n.translate(0f, 0f, dwidth / 2, (CompoundEdit) null);
					}
				}
			}
			// Parts move or grow by slot bits and kind; locked parts shift by half the change, and
			// floor/top-only parts move half in x and z, then grow.
			if(dy != 0f) {
				for(final Iterator it = subGroup.getAllChildren(); it.hasNext(); ) {
					final C n = (C)it.next();
					if((n.slot & 0xe0) != 0 &&
						(n.slot & (this.kind == 0? 4: 8)) == 0 &&
						n.slot != 33 &&
						n.slot != 34) {
						n.translate(0f, 0f, dy, (CompoundEdit) null);
					}
					if((this.kind == 1 && n.slot == 72) |
						((n.slot & 0xa0) != 0 &&
						(n.slot & (this.kind == 0? 8: 4)) == 0)) {
						n.translate(dy, 0f, 0f, (CompoundEdit) null);
					}
					if((n.slot & 0x60) != 0 && (n.slot & 0xc) == 0) {
						if(n.locked && (n.slot & 0x20) != 0) {
							n.translate(0f, 0f, -(dy / 2), (CompoundEdit) null);
						}
						if(n instanceof VK) {
							n.resize(0f, 0f, dy, ce);
						} else {
							n.resize(dy, 0f, 0f, ce);
						}
					} else if((n.slot & 0xc) != 0 && (n.slot & 0x70) == 0) {
						if(n.locked) {
							if((this.kind == 0 && (n.slot & 4) != 0) ||
								(this.kind == 1 && (n.slot & 8) != 0)) {
								n.translate(dy / 2, 0f, 0f, (CompoundEdit) null);
							} else if((this.kind == 0 && (n.slot & 8) != 0) ||
								(this.kind == 1 && (n.slot & 4) != 0)) {
								n.translate(0f, 0f, dy / 2, (CompoundEdit) null);
							}
						}
						n.resize(0f, 0f, dy, ce);
					} else if((n.slot & 0x303) != 0 && (n.slot & 0xcfc) == 0) {
						n.translate(dy / 2, 0f, dy / 2, (CompoundEdit) null);
						n.resize(0f, 0f, dy, ce);
					}
				}
			}
			if(dy != 0f || dwidth != 0f) {
				// fixSides gets 108 (0x6c), the side bits 4, 8, 0x20 and 0x40.
				fixSides(108, ce);
			}
		}
	}

	@Override
	public boolean isDrawable(final float y, final int level) {
		// Delegates to the static check so a y can be tested without an instance.
		return isFloorValid(y, level);
	}

	static public boolean isFloorValid(final float y, final int level) {
		// The first matching level bit decides: bit 16 allows the listed values only, 256 allows
		// 210–870 inclusive, 4096 allows 210–6000.
		if((level & 16) != 0) {
			if(y == 210f | y == 340f | y == 430f | y == 600f | y == 690f) {
				return true;
			}
		} else if((level & 256) != 0) {
			if(!(y < 210f) && !(y > 870f)) {
				return true;
			}
		} else if((level & 4096) != 0) {
			if(!(y < 210f) && !(y > 6000f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canEdit(final float h, final int level) {
		// Under bit 256, 210 passes but 195 fails the multiple-of-30 test.
		if((level & 16) != 0) {
			if(h == 180f | h == 270f | h == 360f | h == 450f | h == 540f | h == 720f) {
				return true;
			}
		} else if((level & 256) != 0) {
			if(!(h < 180f) && !(h > 1080f) && h % 30 == 0) {
				return true;
			}
		} else if((level & 4096) != 0) {
			if(!(h < 90f) && !(h > 6000f) && h % 30 == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean checkRange(final float h, final int level) {
		// Under bit 16 only 30, 290 and 470 pass; 290 and 470 are also the widths getLabels adds
		// entries for.
		if((level & 16) != 0) {
			if(h == 30f | h == 290f | h == 470f) {
				return true;
			}
		} else if((level & 256) != 0) {
			if(!(h < 270f) && !(h > 1170f)) {
				return true;
			}
		} else if((level & 4096) != 0) {
			if(!(h < 270f) && !(h > 6000f)) {
				return true;
			}
		}
		return false;
	}
}
