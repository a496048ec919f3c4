package net.raltaren.system;

import java.awt.Font;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class that shows "F" (framework) model parts.
 * 
 * 「F」（枠組み）部材
 */
public class UF extends Component2 implements Externalizable, Positioned {

    private static final long serialVersionUID = 0L;

    /**
     * kind is passed to initGroups and is the minimum version in restoreState.
     */
    protected int kind = 0;

    protected boolean joined;

    // Heights of this unit
    protected float adjustableHeight;
    protected float upperSpace;
    protected float lowerSpace;
    protected float lowerEdge;

    protected float spare;

    public UF() {
        super();
    }

    /**
     * Initializes the basic model.
     * 基本モデルを生成する
     * 
     * @param width
     *            width of this part
     *            部材の横幅
     * @param depth
     *            depth of this part
     *            部材の奥行き
     * @param appearanceCode
     *            code specifying this part's visual appearance
     *            外観を指定するコード
     */
    public UF(float width, float depth, int appearanceCode) {
        locked = true;
        individual = false;
        this.width = width;
        this.depth = depth;
        this.appearanceCode = appearanceCode;
        initGroups(kind);
    }

    //
    // various types of height
    // 各種高さ値
    //

    // first height
    @Override
    public float getX() {
        // The Positioned accessors map X to adjustableHeight, Y to upperSpace and Z to lowerSpace.
        return adjustableHeight;
    }

    @Override
    public void setX(float x) {
        adjustableHeight = x;
    }

    // space height (upper)
    @Override
    public float getY() {
        return upperSpace;
    }

    @Override
    public void setY(float y) {
        upperSpace = y;
    }

    // space height (lower)
    @Override
    public float getZ() {
        return lowerSpace;
    }

    @Override
    public void setZ(float z) {
        lowerSpace = z;
    }

    /**
     * Returns whether the given part overlaps this unit in height on a shared side.
     * 引数の部材が同じ側面で高さ方向に重なるか
     * 
     * @param value
     *            part to check
     *            確認する部材
     */
    @Override
    public boolean isSamePosition(Positioned value) {

        // Only face bits 0x300 count, and both parts must share one. The non-short-circuit & casts
        // value even when sc is 0, so value must be a Component2.
        int sc = faces & 0x300;
        if ((sc != 0) & ((((Component2) value).faces & 0x300 & sc) != 0)) {

            float otherHeight = value.getX();
            // Equal heights always overlap. Example: this unit at 500 with lowerSpace 100, and the
            // other at 350 with Y 200. Then 550 > 400, so they overlap.
            if (this.adjustableHeight == otherHeight) {
                return true;

            } else if (this.adjustableHeight > otherHeight) {

                if ((otherHeight + value.getY()) > (this.adjustableHeight - lowerSpace)) {
                    return true;
                }
            } else if (this.adjustableHeight < otherHeight) {
                if ((otherHeight - value.getZ()) < (this.adjustableHeight + upperSpace)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether a part at the given height and offsets overlaps this unit.
     * 指定した高さとオフセットの部材がこのユニットと重なるか
     * 
     * @param fc
     *            face code of the other part
     */
    public boolean collidesWithFace(int fc, float height, float offL, float offR) {

        // This is the same test as isSamePosition, with offL standing in for the other part's
        // lower space and offR for its upper space.
        int sc = faces & 0x300;
        if ((sc != 0) & ((fc & 0x300 & sc) != 0)) {
            if (adjustableHeight == height) {
                return true;

            } else if (adjustableHeight < height) {
                if ((height - offL) < (this.adjustableHeight + upperSpace)) {
                    return true;
                }
            } else if (adjustableHeight > height) {
                if ((height + offR) > (this.adjustableHeight - lowerSpace)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the model's lower edge height (of this module) for drawing purpose.
     * 作図のためモデルの端の高さ（部材の）を格納する
     * 
     * @param height
     *            model's lower edge height (of this module)
     *            モデルの端の高さ（部材の）
     */
    public void setLowerEdge(float height) {
        // lowerEdge feeds the height label and bit 12 of applyCoordinateList, and is saved under
        // key 171.
        lowerEdge = height;
    }

    /**
     * Builds the child parts of this unit.
     * 子部材を組み立てる
     * 
     * @param fc
     *            code that indicates visual features of a module face
     *            モデルの面の外観を表す値
     * @param cmd
     *            option string to initiate the appearance
     *            外観を始動させるオプション文字列
     * @param jt
     *            list passed by the caller, not used here
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    public void build(int fc, String cmd, ArrayList jt, CompoundEdit edit) {

        // The command is kept so that resize can rebuild with it.
        tag = cmd;
        float w = width;
        // Face bit 12 picks the orientation: the base and auxiliary rotations, the sign of x, and
        // the side of the label.
        boolean isFront = (faces & 0x1000) != 0;

        // put the base of this module
        // 枠の根太部分を載せる
        UB base = new UB(w, depth, 270, appearanceCode);
        base.setRotation(0, isFront ? 0 : 180, 0);

        float x = isFront ? depth / 2 : -depth / 2;
        float z = w / 2;
        float h = adjustableHeight;
        // The base is placed at this unit's translation and then lifted by shiftElevation, so its
        // elevation equals adjustableHeight.
        base.setTranslation(x, translation.y, translation.z + z);
        base.setFaces(faces);
        // onEdit runs with a null edit, so the geometry refresh is not recorded for undo.
        base.onEdit(cmd, null);
        addC(base, edit);
        base.shiftElevation(h, edit);

        // オプションの準備
        boolean addMetalOption = (bi.getMetalMode() == 2577);

        // auxiliary units on the left
        // 左右のオプションパーツ
        UA ua = new UA(depth, "L");
        ua.setRotation(0, isFront ? 0 : 180, 0);
        // The left auxiliary unit sits 18 in from one z edge and the right one 18 in from the
        // other; face bit 12 swaps which edge each takes.
        ua.setTranslation(x, translation.y + h, isFront ? translation.z + 18 : translation.z + width - 18);
        ua.setFaces(faces);
        addC(ua, edit);
        if (addMetalOption)
            ua.addOption(AppearanceFactory.optionPb, edit);
        // on the right
        ua = new UA(depth, "R");
        ua.setRotation(isFront ? 180 : 0, 0, isFront ? 0 : 180);
        ua.setTranslation(x, translation.y + h, isFront ? translation.z + width - 18 : translation.z + 18);
        ua.setFaces(faces);
        addC(ua, edit);
        if (addMetalOption)
            ua.addOption(AppearanceFactory.optionPb, edit);

        // height label, added only when edit is null
        // 高さ表示の部分
        if (edit == null) {
            OrientedShape3D os = new OrientedShape3D();
            os.setAppearance(AppearanceFactory.markerAppearance);
            os.setGeometry(AppearanceFactory.getGeometry("JXM1-90", 4100, this));
            os.setCapability(OrientedShape3D.ALLOW_APPEARANCE_WRITE);
            os.setCapability(OrientedShape3D.ALLOW_GEOMETRY_WRITE);

            Transform3D transform = new Transform3D();
            transform.setTranslation(new Vector3f(isFront ? -280f : 280f, height / 2 + adjustableHeight, width / 2));

            TransformGroup t = new TransformGroup(transform);
            t.addChild(os);

            // Dividing by 10 for a "cm" text: lowerEdge 200 plus height 650 prints "85.0 cm".
            float f = (lowerEdge + adjustableHeight) / 10.0f;
            transform = new Transform3D();

            Text2D t2d = new Text2D(f + " cm", new Color3f(1f, 0f, 0f), "SansSerif", 36, Font.PLAIN);
            t2d.setRectangleScaleFactor(1);
            Appearance app = t2d.getAppearance();
            OrientedShape3D os2 = new OrientedShape3D();
            os2.setAppearance(app);
            os2.setGeometry(t2d.getGeometry());
            // f is reused as the 180 drop of the text below the marker.
            f = 180;
            transform = new Transform3D();
            transform.setTranslation(new Vector3f(0, -f, isFront ? 20f : -20f));
            TransformGroup t2 = new TransformGroup(transform);
            t2.addChild(os2);
            t.addChild(t2);

            addMark(t);
        }
    }

    /**
     * Adds an option code to this part.
     * このパートにオプションを加える
     * 
     * @param opt
     *            option to be added
     *            追加するオプション
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void addOption(Option opt, CompoundEdit edit) {

        if (childGroup != null) {

            String code = opt.getId();
            if (code.equals("PB0301")) {

                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Component2 pt = (Component2) iter.next();
                    // PB0301 reaches only the UA and UB children. Other options are neither stored
                    // nor passed to super.
                    if ((pt instanceof UA) | (pt instanceof UB)) {
                        pt.addOption(opt, edit);
                    }
                }
            }
        }
    }

    /**
     * Removes an option code from this part.
     * このパートからオプションを削除する
     * 
     * @param opt
     *            option to remove
     *            削除するオプション
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void removeOption(Option opt, CompoundEdit edit) {

        if (childGroup != null) {

            String code = opt.getId();
            if (code.equals("PB0301")) {

                Component2 pt = null;
                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    pt = (Component2) iter.next();
                    if ((pt instanceof UA) | (pt instanceof UB)) {
                        pt.removeOption(opt, edit);
                    }
                }
            }
        }
    }

    /**
     * Adjusts this model's size.
     * モデルの寸法を調整する
     * 
     * @param w
     *            value of which to vary the width
     *            横幅を変更する量
     * @param h
     *            value of which to vary the height
     *            高さを変更する量
     * @param d
     *            value of which to vary the depth
     *            奥行きを変更する量
     * @param edit
     *            editing object for the current document
     *            この図面の編集記録
     */
    @Override
    public void resize(float w, float h, float d, CompoundEdit edit) {

        // All-zero deltas return before the key and label are cleared.
        if ((((w == 0) & (h == 0)) & (d == 0))) {
            return;
        }
        width += w;
        height += h;
        depth += d;

        // With a null edit only the sizes change and no children are rebuilt.
        if (edit != null) {

            // reset this instance
            // このノードを作り直す
            if (childGroup != null) {
                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    removeC((Component2) obj, edit);
                }
            }
            // The rebuild uses the stored tag and faces.
            build(faces, tag, null, edit);
        }
        // Both cached strings depend on the sizes, so they are cleared.
        key = null;
        cachedLabel = null;
    }

    /**
     * Applies the default appearance to the model.
     * モデルに既定の外観を適用する
     */
    @Override
    public void resetAppearance() {

        if (childGroup != null) {
            Iterator<?> iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 pt = (Component2) iter.next();
                pt.resetAppearance();
            }
        }
    }

    /**
     * Applies the specified appearance.
     * 外観を適用する
     * 
     * @param code
     *            material code as to be applied
     *            適用する素材コード
     * @param flags
     *            type of substance to apply
     *            この物体に適用する種類
     * @param edit
     *            an object that manages undo information
     *            取り消しマネジャ
     */
    @Override
    public void setAppearance(int code, int flags, CompoundEdit edit) {

        if (childGroup != null) {
            Iterator<?> iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 pt = (Component2) iter.next();
                pt.setAppearance(code, flags, edit);
            }
        }
        super.setAppearance(code, flags, edit);
    }

    /**
     * Applies the specified appearance to the model.
     * モデルに外観を適用する
     * 
     * @param a
     *            specified appearance
     *            外観を適用する
     * @param pt
     *            child part selection
     *            子部位選択
     */
    @Override
    public void applyAppearance(Appearance a, int pt) {

        if (childGroup != null) {
            Iterator<?> iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 p = (Component2) iter.next();
                p.applyAppearance(a, pt);
            }
        }
    }

    /**
     * Applies coordinate list to this part's model.
     * 座標リストを適用する
     * 
     * @param list
     *            list of coordinates to apply
     *            適用する座標リスト
     * @param flags
     *            flags indicating geometrical conditions
     *            幾何条件を表すコード
     */
    @Override
    public void applyCoordinateList(ArrayList list, int flags) {

        // yShift comes from height and zShift from width. Height 900
        // gives 90.
        float yShift = (height - 720) / 2, zShift = (width - 720) / 2;

        for (int i = 0; i < list.size(); i++) {
            Point3f point = (Point3f) list.get(i);
            if (point.y > 180) {
                point.y += yShift;
            } else if (point.y < -180) {
                // With bit 12, lower points also drop by lowerEdge plus adjustableHeight.
                point.y -= ((flags & (1 << 12)) != 0) ? yShift + lowerEdge + adjustableHeight : yShift;
            }
            if (point.z > 65) {
                point.z += zShift;
            } else if (point.z < -65) {
                point.z -= zShift;
            }
        }
    }

    @Override
    public String getNameWithIndex(int index) {
        // Callers receive null for every index.
        return null;
    }

    /**
     * This model does not have to care about its individual children's geometries.
     *  各部材の幾何形状データ値を更新させる
     */
    @Override
    public void refreshAllGeometries() {
        // NOP
    }

    /**
     * Returns the name of the part in the indicated locale.
     * このユニットの変数名を指定された地方言語で返す
     * 
     * @param locale
     *            locale to which the name pertains
     *            指定する地方言語
     */
    @Override
    public String getLocalizedName(Locale locale) {
        // The same text is returned for every locale.
        return "UF";
    }

    /**
     * Returns the key string of this unit.
     * ユニットのキー文字列を返す
     */
    @Override
    public String getPrefix() {

        if (key == null) {

            StringBuilder sb = new StringBuilder("UF");

            // The key is built from width and height; depth is not part of it.
            sb.append(padToFourDigits(width)).append(padToFourDigits(height));
            padUnderscores(sb, 14);
            sb.append(System180.getProductCode(appearanceCode));
            key = sb.toString();
        }
        return key;
    }

    /**
     * Stores this unit's state in a hash map.
     * このユニットの変数状態をハッシュマップに保存する
     */
    @Override
    protected HashMap getStateMap() {
        HashMap map = super.getStateMap();
        map.put(Integer.valueOf(164), Boolean.valueOf(joined));
        // upperSpace and lowerSpace are not saved. restoreState reads only keys 164, 170 and 171.
        map.put(Integer.valueOf(170), Float.valueOf(adjustableHeight));
        map.put(Integer.valueOf(171), Float.valueOf(lowerEdge));
        return map;
    }

    /**
     * Restores the saved state of this unit.
     * 保存された変数状態を復元する
     * 
     * @param map
     *            hash map containing saved variable values
     *            上のメソッドで保存された変数名と値を格納するマップ
     * @param version
     *            version code of the model file
     *            ファイルのバージョン記号
     */
    @Override
    protected void restoreState(HashMap map, int version) {

        Object a = map.get(Integer.valueOf(164));
        if (a instanceof Boolean) {
            joined = ((Boolean) a).booleanValue();
        }
        a = map.get(Integer.valueOf(170));
        if (a instanceof Float) {
            adjustableHeight = ((Float) a).floatValue();
        }
        a = map.get(Integer.valueOf(171));
        if (a instanceof Float) {
            lowerEdge = ((Float) a).floatValue();
        }
        // The version passed on is at least kind.
        super.restoreState(map, Math.max(version, kind));
    }
}
