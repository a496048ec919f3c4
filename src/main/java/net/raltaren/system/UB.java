package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;

/**
 * A class that represents base unit model parts.
 * 台輪部材
 */
public class UB extends Component2 implements Externalizable, SelectionEditor {

    /**
     * The serialized form uses this fixed serialVersionUID, so changing it stops previously
     * written streams of this class from reading back.
     */
    private static final long serialVersionUID = 0;

    /**
     * Number of shapes this part owns. It sizes initGroups, the loop in applyAppearance, and the
     * minimum version passed on in restoreState; resetAppearance assumes shapes 0 to 2 exist.
     */
    protected int partCount = 3;

    // Option slots of this part
    protected OptionSwitchGroup optionGroup;

    // Outer depth and elevation of this part
    protected float outerDepth;
    protected float elevation;

    public UB() {
        super();
    }

    /**
     * Initializes the basic model.
     * 基本モデルを初期化する
     * 
     * @param width
     *            width of this part
     *            部材の横幅
     * @param depth
     *            depth of this part
     *            部材の奥行き
     * @param outerDepth
     *            depth of the legs in front and behind
     *            手前奥の台足部分の幅
     * @param appearanceCode
     *            code specifying this part's visual appearance
     *            外観を指定するコード
     */
    public UB(float width, float depth, float outerDepth, int appearanceCode) {

        locked = true;
        this.width = width;
        this.depth = depth;
        this.outerDepth = outerDepth;
        this.appearanceCode = appearanceCode;
        // initGroups calls clearSelection(), which reads width and depth, so the fields above must be
        // assigned before this call.
        initGroups(partCount);
    }

    /**
     * Alternative initialization process
     * 代替初期化過程
     */
    @Override
    protected void initGroups(int groupCount) {
        super.initGroups(groupCount);
        // clearSelection() runs after the base initialization, because it attaches the option group to
        // pivotGroup.
        clearSelection();
    }

    /**
     * Reflects changes of model data on appearance of this part.
     * モデルデータの変更を外観に反映させる
     * 
     * @param cmd
     *            option code
     *            オプション文字列
     * @param edit
     *            undoable edit to be added
     *            undo 用編集記録
     */
    public void onEdit(String cmd, CompoundEdit edit) {
        refreshAllGeometries();
    }

    /**
     * Initializes appearance.
     * 外観を初期化する
     */
    @Override
    public void clearSelection() {

        // A rebuild (after a resize) replaces the old group; the new one is filled before it goes
        // into the scene, because a live group takes no new TransformGroup children.
        if (optionGroup != null) {
            pivotGroup.removeChild(optionGroup);
        }
        OptionSwitchGroup op = new OptionSwitchGroup(5, width, 0, depth);
        this.optionGroup = op;

        Option o = new OptionKD(1, 1, 0, 0, 0);
        // Slots 0 to 3 always hold fixed OptionKD entries. Slot 3 reuses slot 2's geometry, offset
        // by width / 2.
        op.setOption(0, o, AppearanceFactory.getGeometry("CMUB001", 4, this));

        o = new OptionKD(2, 2, 0, 0, 0);
        op.setOption(1, o, AppearanceFactory.getGeometry("CMUB010", 4, this));

        o = new OptionKD(4, 4, 0, 0, 0);
        op.setOption(2, o, AppearanceFactory.getGeometry("CMUB100", 1, this));

        o = new OptionKD(8, 4, 111, width / 2, 0);
        op.setOption(3, o, AppearanceFactory.getGeometry("CMUB100", 1, this));

        int flags = getOptionFlags();
        // Bit 4 of the option flags means slot 4 is restored from a stored OptionCM.
        if ((flags & (1 << 4)) != 0) {

            OptionCM[] opts = new OptionCM[5];
            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    o = options.get(i);
                    if (o instanceof OptionCM) {
                        int index = ((OptionCM) o).columnCount;
                        // The slot index must come out in 0..4, the size of opts. A later option
                        // with the same index overwrites an earlier one.
                        index = op.firstSetIndex(index); // convert into option group index
                        opts[index] = (OptionCM) o;
                    }
                }
            }
            // Only slot 4 is restored here. Entries collected for slots 0 to 3 are not applied.
            if (opts[4] != null) {
                op.setOption(4, opts[4], AppearanceFactory.getGeometry("CMB_10000", 69, opts[4]));
            }
        }
        pivotGroup.addChild(op);
    }

    /**
     * Sets (or changes) the option display.
     * オプションの表示を設定する（変更する）
     * 
     * @param flags
     *            code specifying how to display all options
     *            すべてのオプションを表示させる方法を指定するコード
     */
    @Override
    public void setSelectedIndex(int flags) {

        if ((flags & (1 << 0)) != 0) {
            // Below 270 wide or 218 deep, the request is ignored. When slot 4 is taken (bit 4
            // set), the mask is 0x3, otherwise 0x7.
            if ((width < 270) | (depth < 218)) {
                return;
            }
            int flags2 = getOptionFlags();
            flags2 = ((flags2 & (1 << 4)) != 0) ? 0x3 : 0x7;
            optionGroup.applyFlags(flags2);

        } else if ((flags & (1 << 16)) != 0) {

            // Retrieve an offset value due to adjacent components
            // 隣接部材の設置によるオフセット値を抽出
            String seg = bi.getGlobal("TX");
            // The left and right offsets come from the global "TX" code. When both are zero, the
            // neighbour checks are skipped.
            float offL = XKT.cornerAngle(seg);
            float offR = XKT.sideAngle(seg);
            if ((offL != 0) | (offR != 0)) {

                // Examine for an offset from parent model components
                // 親部位からのオフセットを確認
                Component2 p = getParentPart();
                if (p instanceof Positioned) {

                    FurnitureModule fm = getEnclosingAssembly();
                    if (fm != null) {
                        float tx = ((Positioned) p).getX();
                        Component2 n;

                        if (offL != 0) {

                            n = fm.getFaceComponent(1);
                            // A left face component blocks drawing when the parent height minus
                            // the left offset falls below zero.
                            if ((n != null) && ((tx - offL) < 0)) {
                                return;
                            }
                        }
                        if (offR != 0) {

                            n = fm.getFaceComponent(2);
                            // A right face component blocks drawing when the parent height plus
                            // the right offset exceeds the assembly height.
                            if ((n != null) && ((tx + offR) > fm.height)) {
                                return;
                            }
                        }
                        // Do not draw when the drawer would overlap with another frame unit
                        // 引き出しが他の枠構造と重なる場合は作図しない
                        Iterator<?> iter = fm.getChildren();
                        while (iter.hasNext()) {
                            Object obj = iter.next();
                            if (obj instanceof UF) {

                                // The parent frame is skipped so that it never counts as colliding
                                // with itself.
                                if (obj != p) {
                                    UF fu = (UF) obj;
                                    if (fu.collidesWithFace(p.faces, tx, offL, offR)) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Check if drawer depth can be retrieved from
            // the given appearance code
            // 外観コードから引出の奥行きの指示が得られるか確認
            int i = seg.indexOf("TXB");
            if (i == -1) {
                return;

            } else {
                seg = seg.substring(i + 3, i + 6);
                int drawerDepth = Integer.parseInt(seg);
                if (drawerDepth + 180 > width) {
                    return;
                }
                // add drawer option
                // 引出追加
                int flags2 = getOptionFlags();

                // The drawer goes into slot 4 only when slot 4 is not already taken (bit 4 clear).
                if ((flags2 & (1 << 4)) == 0) {
                    OptionTA drawerOption = new OptionTA(16, 64, 6, depth - 111, width / 2, drawerDepth, 120);
                    optionGroup.setOption(4, drawerOption, AppearanceFactory
                            .getGeometry("CMB_10000", 69, drawerOption));
                }
                // If bit 4 or 5 is set, bit 6 is added and XKT children get 2. Otherwise flags
                // become 0 when bit 2 or 3 is set, else 0x30.
                if ((flags2 & (0x03 << 4)) != 0) {
                    if ((flags2 & (1 << 6)) == 0) {
                        flags2 |= (1 << 6);
                    }
                    propagateFlags(2);

                } else {
                    if ((flags2 & 0x0c) != 0) {
                        flags2 = 0;
                    } else if ((flags2 & (0x03 << 4)) != 0) {
                        ;
                    } else {
                        flags2 = 0x30;
                    }
                }
                optionGroup.applyFlags(flags2);
            }

        } else {
            // Any other request is applied as given, and XKT children are reset with 0.
            optionGroup.applyFlags(flags);
            propagateFlags(0);
        }
    }

    /**
     * Only XKT children of childGroup receive the flags. A null childGroup is a no-op.
     */
    private void propagateFlags(int flags) {

        if (childGroup != null) {
            Iterator<?> iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof XKT) {
                    ((XKT) obj).setSelectedIndex(flags);
                }
            }
        }
    }

    /**
     * Toggles the option in the given slot and adds or removes the related parts.
     * 指定スロットのオプションを切り替え、関連部材を追加または削除する
     * 
     * @param index
     *            index of the option slot
     *            オプション番号
     * @param tag
     *            option code
     *            オプション文字列
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void selectCM(int index, String tag, CompoundEdit edit) {

        // The slot must hold an OptionCM or null; any other type throws ClassCastException.
        OptionCM opt = (OptionCM) optionGroup.options[index];
        if (opt == null) {
            return;
        }
        super.selectCM(index, tag, edit);

        int kdaFlag = 0;
        // A "K" in the tag adds KDA parts when the slot is turned on.
        if (tag.contains("K")) {
            kdaFlag = 1;
        }
        int kdaType = opt.rowCount;
        float spacing = opt.spacing;
        float offset = opt.offset;
        // The branch below follows the state read before the toggle. Selected means parts are
        // added; unselected means they are removed.
        boolean wasSelected = optionGroup.isSelected(index);
        optionGroup.setSelected(index, !wasSelected);

        if (wasSelected) {

            if ((kdaFlag & 1) != 0) {
                // rowCount picks the placement. Type 1 is turned 180 degrees at -(width / 2 -
                // 58.5) and type 2 sits at +(width / 2 - 58.5). With width 900 that is ±391.5.
                if (kdaType == 1) {
                    KDA f = new KDA(kdaType, 1);
                    f.setRotation(0, 180, 0);
                    f.setTranslation(0, 7, -(width / 2 - 58.5f));

                    if (bi.getMetalMode() == 2577)
                        f.addOption(AppearanceFactory.optionPb, null);
                    addC(f, null);

                } else if (kdaType == 2) {
                    KDA f = new KDA(kdaType, 1);
                    f.setTranslation(0, 7, width / 2 - 58.5f);

                    if (bi.getMetalMode() == 2577)
                        f.addOption(AppearanceFactory.optionPb, null);
                    addC(f, null);

                } else if (kdaType == 4) {

                    float px;
                    // A zero spacing means the default position: with depth 600, px = 189.
                    // Otherwise the spacing is measured from the back edge, so spacing 400 gives
                    // px = 100.
                    if (spacing == 0) {
                        px = depth / 2 - 111;
                    } else {
                        px = spacing - depth / 2;
                    }
                    KDA f = new KDA(kdaType, spacing, offset, 1);
                    // Type 4 adds a mirrored pair at z = ±31.5.
                    f.setTranslation(px, 7, -31.5f);

                    if (bi.getMetalMode() == 2577)
                        f.addOption(AppearanceFactory.optionPb, null);
                    addC(f, null);

                    f = new KDA(kdaType, spacing, offset, 1);
                    f.setRotation(0, 180, 0);
                    f.setTranslation(px, 7, 31.5f);

                    if (bi.getMetalMode() == 2577)
                        f.addOption(AppearanceFactory.optionPb, null);
                    addC(f, null);
                }
            }
            if (opt instanceof OptionTA) {
                XKT dr = new XKT(((OptionTA) opt).angle,
                        ((OptionTA) opt).extent,
                        appearanceCode);
                dr.setFaces(faces);

                // Spacing and offset are measured from the corner, so half of depth and half of
                // width are subtracted to centre them.
                dr.setTranslation(spacing - depth / 2, 0, offset - width / 2);
                dr.setOptions(tag, true, edit);
                addC(dr, edit);

                Node n = getParentPart();
                if (n instanceof Positioned) {

                    // Nonzero angles from the tag become the parent's Y and Z. For a UF parent
                    // these are upperSpace and lowerSpace, which its overlap checks read.
                    float angle = XKT.sideAngle(tag);
                    if (angle != 0) {
                        ((Positioned) n).setY(angle);
                    }
                    angle = XKT.cornerAngle(tag);
                    if (angle != 0) {
                        ((Positioned) n).setZ(angle);
                    }
                }
            }
            // The option is recorded after its parts exist.
            addOption(opt, edit);

        } else {
            if (childGroup != null) {
                boolean oldBack = !System180.isNewerVersion(System180.displayVersion,
                        "10.4.0.2");
                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (opt instanceof OptionTA) {
                        if (obj instanceof XKT) {
                            removeC((Component2) obj, null);
                        }
                        if (oldBack &
                                ((obj instanceof XKTA) |
                                        (obj instanceof XKTW) |
                                        (obj instanceof XKTM) |
                                        (obj instanceof CX))) {
                            removeC((Component2) obj, null);
                        }
                    } else {
                        if (obj instanceof KDA) {
                            if (((KDA) obj).type == kdaType) {
                                // The values are compared with exact float equality, so a KDA is
                                // removed only when its stored position matches spacing and offset
                                // unchanged.
                                if (((((KDA) obj).flags & 1) != 0) &
                                        (((KDA) obj).posX == spacing) &
                                        (((KDA) obj).posY == offset)) {
                                    removeC((Component2) obj, null);
                                }
                            }
                        }
                    }
                }
            }
            // removeOption also calls setSelectedIndex(0).
            removeOption(opt, edit);
        }
    }

    /**
     * Adds an option code to this part.
     * このパートにオプションを加える
     * 
     * @param option
     *            option to be added
     *            追加するオプション
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void addOption(Option option, CompoundEdit edit) {

        // A null id throws NullPointerException in the PB0301 comparison for options that are not
        // OptionCM.
        String code = option.getId();
        if (option instanceof OptionCM) {

            if (options == null) {
                options = new ArrayList<Option>();
            } else {
                // contains() uses equals, so an equal option added twice is ignored.
                if (options.contains(option)) {
                    return;
                }
            }
            options.add(option);
            refreshAllGeometries();
            super.addOption(option, edit);

        } else if (code.equals("PB0301")) {
            if (childGroup != null) {
                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Component2 pt = (Component2) iter.next();
                    pt.addOption(option, edit);
                }
            }
        }
    }

    /**
     * Removes an option code from this part.
     * このパートからオプションを削除する
     * 
     * @param option
     *            option to remove
     *            削除するオプション
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void removeOption(Option option, CompoundEdit edit) {

        String code = option.getId();
        if (option instanceof OptionCM) {

            if (options != null) {
                for (int i = 0; i < options.size(); i++) {
                    Option opt = options.get(i);
                    if (opt.equals(option)) {
                        options.remove(opt);
                        refreshAllGeometries();
                    }
                }
                // These two calls run even when no stored entry matched. setSelectedIndex(0) takes
                // its last branch.
                super.removeOption(option, edit);
                setSelectedIndex(0);
            } else {
                // With no stored options, super.removeOption is not called.
                return;
            }

        } else if (code.equals("PB0301")) {

            if (childGroup != null) {
                Iterator<?> iter = childGroup.getAllChildren();
                while (iter.hasNext()) {
                    Component2 pt = (Component2) iter.next();
                    pt.removeOption(option, edit);
                }
                // For PB0301, super.removeOption runs only when childGroup exists; addOption never
                // calls super for it.
                super.removeOption(option, edit);
            }
        }
    }

    /**
     * Moves the part along the height direction
     * 部材を高さ方向へ移動させる
     * 
     * @param height
     *            height to move the part by
     *            部材を移動する高さ
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    public void shiftElevation(float height, CompoundEdit edit) {

        // elevation sums every shift and is saved under key 160. translate moves by this delta
        // only.
        elevation += height;
        translate(0, height, 0, edit);
    }

    /**
     * Applies the default appearance to the model.
     * モデルに既定の外観を適用する
     */
    @Override
    public void resetAppearance() {

        Appearance a = AppearanceFactory.getAppearance("B", appearanceCode);
        shapes[0].setAppearance(a);
        // Shape 1 takes the accent when bit 3 of appearanceCode is set. Shape 2 always takes it.
        a = ((appearanceCode & 8) != 0) ?
                AppearanceFactory.accentAppearance : a;
        shapes[1].setAppearance(a);
        shapes[2].setAppearance(AppearanceFactory.accentAppearance);
    }

    /**
     * Applies the specified appearance.
     * 外観を適用する
     * 
     * @param newAppearanceCode
     *            appearance code to be applied
     *            適用する素材コード
     * @param changeFlags
     *            change flags; with bit 0 the code is stored
     *            この物体に適用する種類
     * @param edit
     *            edit object to manage undo
     *            取り消しマネジャ
     */
    @Override
    public void setAppearance(int newAppearanceCode, int changeFlags, CompoundEdit edit) {

        // When bit 0 of changeFlags is set, the call is dropped unless bit 1 is set and newAppearanceCode has a bit
        // among 1 to 3. Neither the children nor super are then updated.
        if (((changeFlags & 0x01) == 0x01) &&
                (((changeFlags & 0x02) == 0) || ((newAppearanceCode & 0x0e) == 0))) {
            return;
        }
        Iterator<?> iter = getChildren();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof XKT) {
                ((XKT) obj).setAppearance(newAppearanceCode, changeFlags, edit);
            }
        }
        super.setAppearance(newAppearanceCode, changeFlags, edit);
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

        // 0xffff addresses all own shapes, and null restores the defaults. XKT children are
        // forwarded to whatever the value of pt.
        if (pt == 0xffff) {
            if (a == null) {
                resetAppearance();
            } else {
                for (int i = 0; i < partCount; i++) {
                    shapes[i].setAppearance(a);
                }
            }
        }
        if (childGroup != null) {
            Iterator<?> iter = childGroup.getAllChildren();
            while (iter.hasNext()) {
                Component2 child = (Component2) iter.next();
                if (child instanceof XKT) {
                    child.applyAppearance(a, pt);
                }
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

        // z_to comes from depth and shifts x; x_to comes from width and shifts z. For example,
        // depth 600 gives 85 and width 900 gives 90.
        float z_to = (depth - 430) / 2, x_to = (width - 720) / 2;
        float op_s = 0, op_w = 0, op_d = 0;
        // When several OptionTA entries exist, the last one wins. op_d = (angle - 90) / 2, so
        // angle 120 gives 15.
        if (((flags & (1 << 6)) != 0) & (options != null)) {
            for (int i = 0; i < options.size(); i++) {
                Option op = options.get(i);
                if (op instanceof OptionTA) {
                    op_s = ((OptionTA) op).spacing - (depth - 111);
                    op_w = ((OptionTA) op).offset - width / 2;
                    op_d = (((OptionTA) op).angle - 90) / 2;
                }
            }
        }

        for (int i = 0; i < list.size(); i++) {
            Point3f point = (Point3f) list.get(i);

            float x_pt = point.x, z_pt = point.z;

            if ((flags & (1 << 0)) != 0) {
                // Points within ±40 in x stay. Farther points move outward, e.g. x = 100 becomes
                // 185 with z_to 85.
                x_pt += (point.x > 40) ? z_to : (point.x < -40) ? -z_to : 0;
            }
            if ((flags & (1 << 2)) != 0) {
                // Bits 2 and 6 act on disjoint z ranges (beyond ±150, and strictly inside it). A
                // point at exactly 0 or ±150 is not moved by bit 6.
                z_pt += (point.z > 150) ? x_to : (point.z < -150) ? -x_to : 0;
            }
            if ((flags & (1 << 6)) != 0) {
                z_pt += ((point.z > 0) && (point.z < 150)) ? op_d + op_w :
                        ((point.z < 0) && (point.z > -150)) ? -op_d + op_w : 0;
            }
            // The points are changed in place in the caller's list. All tests read the original
            // coordinates.
            point.x = x_pt;
            point.z = z_pt;
        }
    }

    /**
     * Returns parameter flags specific to this unit.
     * このユニットに固有の引数フラグ群を返す
     * 
     * @param i
     *            index of the model part
     *            モデル部位番号
     */
    @Override
    public int getGeometryFlags(int i) {
        // Every index returns 69, the same value clearSelection() passes for the slot 4 geometry.
        return 69;
    }

    /**
     * Gives the node an appropriate name.
     * ノードに名前を付ける
     * 
     * @param index
     *            index of the name
     *            名前を付ける番号
     */
    @Override
    public String getNameWithIndex(int index) {

        StringBuilder sb = new StringBuilder("UB");
        int optionFlags = getOptionFlags();
        if (optionFlags != 0) {
            // The flags are written in binary, padded to at least three digits: flags 2 with index
            // 3 gives "UBKD010_3". Values above 7 are not truncated, so 16 gives "10000".
            String s = Integer.toBinaryString(optionFlags);
            s = String.format("%3s", s).replace(' ', '0');
            sb.append("KD").append(s);
        }
        if (index > 0) {
            sb.append('_').append(index);
        }
        return sb.toString();
    }

    /**
     * Returns a base name for titles and labels of this unit.
     * ユニット名の基本値を返す
     */
    @Override
    public String getBaseName() {
        return "FU";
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

        // The label is built once, in the first locale requested; later locales get the cached
        // text. A missing key leaves only the part built so far. A missing "AT" bundle throws,
        // because getBundle is outside the try.
        if (cachedLabel == null) {

            ResourceBundle rb = ResourceBundle.getBundle("AT", locale);
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(rb.getString("TYPE.UB")).append('-').append(getBaseName());
                // The casts truncate, so width 899.9 prints as 899.
                sb.append('-').append((int) width).append('/').append((int) depth)
                        .append("+").append((int) outerDepth);
                sb.append('-').append(rb.getString("MATERIAL." +
                        System180.getProductCode(appearanceCode)));
            } catch (MissingResourceException ignored) {
            }
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }

    /**
     * Returns the key string of this unit.
     * ユニットのキー文字列を返す
     */
    @Override
    public String getPrefix() {

        // The key is cached until key is set back to null.
        if (key == null) {

            StringBuilder sb = new StringBuilder("UB");

            sb.append(padToFourDigits(width)).append(padToFourDigits(depth));
            sb.append(padToFourDigits(outerDepth));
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
        // restoreState reads these same keys 160 and 161.
        map.put(Integer.valueOf(160), Float.valueOf(elevation));
        map.put(Integer.valueOf(161), Float.valueOf(outerDepth));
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

        Object a = map.get(Integer.valueOf(160));
        // A missing or non-Float entry keeps the current value.
        if (a instanceof Float) {
            elevation = ((Float) a).floatValue();
        }
        a = map.get(Integer.valueOf(161));
        if (a instanceof Float) {
            outerDepth = ((Float) a).floatValue();
        }
        // The version passed on is at least partCount.
        super.restoreState(map, Math.max(version, partCount));

        int flags = getOptionFlags();
        // optionGroup must exist here. Its flags are resynced from the restored option flags.
        optionGroup.setFlags(flags);
    }
}
