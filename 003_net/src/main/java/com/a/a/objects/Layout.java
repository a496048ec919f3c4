/*
 * Decodes a layout object: its plot and paper settings, view and limit geometry, six single
 * handles and a counted list of viewport handles. Strings come from the strings buffer, numbers
 * and points from the data buffer, and handles from the handle buffer. Each buffer is read in a
 * fixed order that must match the stream. The getters resolve the stored handles through the
 * shared ObjectResolver on each call. getEntities wraps entityRefs in a LayoutEntityList, which
 * resolves and type-checks each entry when it is accessed.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.io.BitBuffer;
import com.velmeria.dwg.io.TypedValue;
import com.velmeria.dwg.io.Vector2;
import com.velmeria.dwg.io.Vector3;
import java.util.ArrayList;
import java.util.List;

public class Layout extends NonGraphicalObject {
    public String layoutName;
    public String printerName;
    public int tabOrder;
    public double minExtentX, minExtentY, minExtentZ;
    public double maxExtentX, maxExtentY, maxExtentZ;
    public String styleSheetName;
    public Vector2 plotSettingsRef;
    public int paperUnits;
    public int paperRotation;
    public int plotType;
    public Vector2 plotViewRef;
    public Vector2 viewRef;
    public double paperWidth;
    public double paperHeight;
    public String paperSize;
    public int plotScaleFlag;
    public double plotScale;
    public Vector2 paperSpaceBlockRef;
    public int zoomFlag;
    public int panFlag;
    public int snapFlag;
    public String printStyleName;
    public int shadePlotMode;
    public int shadePlotDpi;
    public Vector3 insertionBase;
    public Vector2 limitMin;
    public Vector2 limitMax;
    public Vector3 extentMin;
    public Vector3 extentMax;
    public Vector3 viewTarget;
    public double viewHeight;
    public int viewMode;
    public Vector3 viewDirection;
    public Vector3 viewCenter;
    private TypedValue extensionDictionary;
    private TypedValue owner;
    private TypedValue layoutBlock;
    private TypedValue activeViewport;
    private TypedValue visualStyle;
    private TypedValue material;

    /**
     * Holds the handles read after the six fixed ones. Its length equals the count read at the end
     * of the data fields, and LayoutEntityList indexes into this array.
     */
    TypedValue[] entityRefs;

    public Layout(ObjectResolver ctx) {
        super(ctx);
    }

    @Override
    public void readReactors(BitBuffer data, BitBuffer strings, BitBuffer handles, FileVersion version) {
        // Each read advances only its own buffer. Reordering reads within one buffer shifts every
        // later field of that buffer.
        layoutName = strings.readString();
        printerName = strings.readString();
        tabOrder = data.readBitShort();
        minExtentX = data.readDouble();
        minExtentY = data.readDouble();
        minExtentZ = data.readDouble();
        maxExtentX = data.readDouble();
        maxExtentY = data.readDouble();
        maxExtentZ = data.readDouble();
        styleSheetName = strings.readString();
        plotSettingsRef = data.readPoint2();
        paperUnits = data.readBitShort();
        paperRotation = data.readBitShort();
        plotType = data.readBitShort();
        plotViewRef = data.readPoint2();
        viewRef = data.readPoint2();
        paperWidth = data.readDouble();
        paperHeight = data.readDouble();
        paperSize = strings.readString();
        plotScaleFlag = data.readBitShort();
        plotScale = data.readDouble();
        paperSpaceBlockRef = data.readPoint2();
        zoomFlag = data.readBitShort();
        panFlag = data.readBitShort();
        snapFlag = data.readBitShort();
        printStyleName = strings.readString();
        shadePlotMode = data.readBitShort();
        shadePlotDpi = data.readBitShort();
        insertionBase = data.readPoint3();
        // The limits use the raw 2D reader, while the extents use the 3D reader. Swapping the
        // readers would misalign all the data fields that follow.
        limitMin = data.readRawPoint2();
        limitMax = data.readRawPoint2();
        extentMin = data.readPoint3();
        extentMax = data.readPoint3();
        viewTarget = data.readPoint3();
        viewHeight = data.readDouble();
        viewMode = data.readBitShort();
        viewDirection = data.readPoint3();
        viewCenter = data.readPoint3();
        // This count is read along with the data fields but used only after the six fixed handles,
        // because those handles come first in the handle buffer.
        int numViewportRefs = data.readBitLong();
        // The extension dictionary, visual style and material use readHandle. The owner, block and
        // viewport use readHandleRef with this object's handle.
        extensionDictionary = handles.readHandle();
        owner = handles.readHandleRef(handle);
        layoutBlock = handles.readHandleRef(handle);
        activeViewport = handles.readHandleRef(handle);
        visualStyle = handles.readHandle();
        material = handles.readHandle();
        List<TypedValue> refs = new ArrayList<TypedValue>();
        for (int i = 0; i < numViewportRefs; i++)
            refs.add(handles.readHandleRef(handle));
        entityRefs = refs.toArray(new TypedValue[0]);
        // finish runs on the handle buffer before any of the three buffers is closed.
        handles.finish();
        data.close();
        strings.close();
        handles.close();
    }

    /**
     * Returns null when the stored handle is 0, like the other getters that use resolveIfPresent.
     */
    public DxfObjectData getExtensionDictionary2() {
        return context.resolveIfPresent(extensionDictionary);
    }

    public DxfObjectData getOwner() {
        return context.resolveIfPresent(owner);
    }

    /**
     * Calls resolve directly, without the zero-handle check. The result is cast, so an object that
     * is not a BlockHeader throws ClassCastException.
     */
    public BlockHeader getLayoutBlock() {
        return (BlockHeader) context.resolve(layoutBlock);
    }

    /**
     * A zero handle gives null. A viewport that is present must be a Viewport or PaperViewport;
     * any other class throws RuntimeException.
     */
    public DxfObjectData getActiveViewport() {
        DxfObjectData result = context.resolveIfPresent(activeViewport);
        if (result != null)
            if (!(result instanceof Viewport) && !(result instanceof PaperViewport))
                throw new RuntimeException("unexpected object class");
        return result;
    }

    public DxfObjectData getVisualStyle() {
        return context.resolveIfPresent(visualStyle);
    }

    public DxfObjectData getMaterial() {
        return context.resolveIfPresent(material);
    }

    /**
     * Returns a new view on each call. The view reads entityRefs, so it shows whatever
     * readReactors stored.
     */
    public List getEntities() {
        return new LayoutEntityList(this);
    }

    @Override
    public String toString() {
        return "LAYOUT";
    }
}
