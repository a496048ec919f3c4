/*
 * Builds, as a Java 3D branch group, a flat textured square just below some geometry that shows a
 * blurred, soft shadow. The constructors call setUp, which hangs one empty Shape3D under a Switch
 * in child-mask mode, and then fill that shape from a polygon outline or from a disc. Both
 * builders return early, leaving the shape without geometry, when AppearanceFactory.shadowsEnabled
 * is false. Otherwise each draws the shadow into an ARGB image, blurs it with a horizontal and
 * then a vertical pass from gaussianBlur, and sets it as the texture with a writable transparency.
 * updateVisibility later shows or hides the shape by rewriting the switch mask.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.BitSet;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;

public class ShadowGroup extends BranchGroup {

    protected Switch childSwitch;
    protected BitSet childMask;
    /**
     * Number of switch children the mask covers; setUp adds exactly one child, the shadow shape,
     * so the default of 1 matches.
     */
    protected int childCount = 1;
    
    /**
     * Created empty in setUp; the builders later give it its geometry and appearance.
     */
    Shape3D shadowShape;
    
    public ShadowGroup(Point3f[] pts){
        super();
        setUp();
        buildPolygonShadow(pts);
    }
    
    public ShadowGroup(Path2D.Float path){
        super();
        setUp();
    }
    
    public ShadowGroup(Point3f center, float radius){
        super();
        setUp();
        buildDiscShadow(center, radius);
    }
    
    /**
     * Must run before either builder, because the builders write into shadowShape and the Switch
     * it creates. ALLOW_SWITCH_WRITE is what lets updateVisibility change the mask once the group
     * is live.
     */
    protected void setUp() {
        setPickable(false);
        setCapability(BranchGroup.ALLOW_DETACH);
        shadowShape = new Shape3D();
        childMask = new BitSet(childCount);
        childMask.set(0, childCount, true);
        // Switch.CHILD_MASK shows children by childMask. That is why updateVisibility only has to
        // rewrite the mask.
        childSwitch = new Switch(Switch.CHILD_MASK, childMask);
        childSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        childSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        childSwitch.setWhichChild(Switch.CHILD_MASK);
        childSwitch.addChild(shadowShape);
        addChild(childSwitch);
    }
    
    public void handleVisibility(boolean bool) {
    }
    
    /**
     * The shadow shows only when transparency is exactly 0 and the shadows are switched on. Any
     * other value, even 0.01, hides all childCount children.
     */
    public void updateVisibility(float transparency) {
        boolean visible = transparency == 0.0f && AppearanceFactory.shadowsEnabled;
        childMask.set(0, childCount, visible);
        childSwitch.setChildMask(childMask);
    }
    
    /**
     * Expects at least one point and uses pts[0].y as the height of the whole outline. The
     * bounding box is taken in the x-z plane only.
     */
    protected void buildPolygonShadow(Point3f[] pts){
        if(AppearanceFactory.shadowsEnabled == false) return;

        // calculate bounding box of shadow shape
        float maxX = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        for(int i = 0; i < pts.length; i++){
            if(maxX < pts[i].x) maxX = pts[i].x;
            if(minX > pts[i].x) minX = pts[i].x;
            if(maxZ < pts[i].z) maxZ = pts[i].z;
            if(minZ > pts[i].z) minZ = pts[i].z;
        }
        // Width comes from the z extent and height from the x extent, both truncated to int.
        int width = (int)(maxZ - minZ);
        int height = (int)(maxX - minX);
        int maxDimension = Math.max(width, height);

        // enlarge the bounding box a bit
        int margin = maxDimension/(pts[0].y < -600 ? 2 : 4);
        // The margin is a quarter of the larger side, or a half when the first point lies below y
        // = -600, and never less than 32. For example, a 400 by 100 box at y = -100 gets a margin
        // of 100, while an 80 by 40 box gets 20, which is raised to 32.
        margin = Math.max(margin, 32);
        maxX += margin;
        minX -= margin;
        maxZ += margin;
        minZ -= margin;
        width = (int)(maxZ - minZ);
        height = (int)(maxX - minX);
        // Recomputed after the margin is added: the 400 example becomes 600, so the plate side is
        // 600.
        maxDimension = Math.max(width, height);
        float drop = 2.0f;
        // The plate sits 2 units below the outline's height.
        Point3f center = new Point3f((minX + maxX)/2, pts[0].y - drop, (minZ + maxZ)/2);
        
        // create a shadow plate using the bounding box of the shadow shape
        QuadArray plane = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
        // Square plate of side maxDimension, with corners at ±right in x and ±back in z. Texture
        // coordinates run from (0,1) at corner 0 round to (1,1) at corner 3.
        int right = maxDimension/2;
        int back = right;
        Point3f vertex = new Point3f(right + center.x, center.y, back - center.z);
        plane.setCoordinate(0, vertex);
        vertex.set(right + center.x, center.y, -back - center.z);
        plane.setCoordinate(1, vertex);
        vertex.set(-right + center.x, center.y, -back - center.z);
        plane.setCoordinate(2, vertex);
        vertex.set(-right + center.x, center.y, back - center.z);
        plane.setCoordinate(3, vertex);
        TexCoord2f uv = new TexCoord2f(0.0f, 1.0f);
        plane.setTextureCoordinate(0, 0, uv);
        uv.set(0.0f, 0.0f);
        plane.setTextureCoordinate(0, 1, uv);
        uv.set(1.0f, 0.0f);
        plane.setTextureCoordinate(0, 2, uv);
        uv.set(1.0f, 1.0f);
        plane.setTextureCoordinate(0, 3, uv);
        
        // create the texture of shadow shape
        Appearance appearance = new Appearance();

        // the texture resolution drops as the shadow gets farther from the origin height
        float shadowResolution = Math.abs(center.y) < 50 ? 1.0f : 1.0f/(Math.abs(center.y)/50);
        // At center.y = -200 the resolution is 50/200 = 0.25, so a 600-unit plate gets a 150-pixel
        // square image; within ±50 of height the scale stays 1.
        int maxShadowDimension = (int)(maxDimension*shadowResolution);
        BufferedImage shadow = new BufferedImage(maxShadowDimension, maxShadowDimension, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = shadow.createGraphics();

        // The grey level rises with depth: y = -200 gives about 0.27. Color requires a value
        // between 0 and 1, which holds only while |center.y| is at most 2400.
        float shadowSoftness = Math.abs(center.y/3000.0f) + 0.2f;
        graphics.setColor(new Color(shadowSoftness, shadowSoftness, shadowSoftness, 0.6f));
        
        // map the points into texture space
        Path2D.Float path = new Path2D.Float();
        // Image x follows world x offset by right, and image y runs against world z offset by
        // back, both scaled. A point at the plate center lands at (right, back) times the
        // resolution.
        Point point = new Point((int)((right + (pts[0].x - center.x))*shadowResolution)
            , (int)((back - (pts[0].z - center.z))*shadowResolution));        
        path.moveTo(point.x, point.y);
        for(int i = 1; i < pts.length; i++){
            point = new Point((int)((right + (pts[i].x - center.x))*shadowResolution)
                , (int)((back - (pts[i].z - center.z))*shadowResolution));
            path.lineTo(point.x, point.y);
        }
        path.closePath();
        graphics.fill(path);
        graphics.dispose();

        // The blur radius grows with the plate's half size: right = 300 gives 8, right = 1500
        // gives 16, and anything up to 200 gives 4.
        int gaussianRadius = right > 1000 ? 16 : right > 200 ? 8 : 4;
        // The two one-dimensional passes together give a two-dimensional Gaussian blur. Passing
        // null makes filter return a new image.
        shadow = gaussianBlur(gaussianRadius, true).filter(shadow, null);
        shadow = gaussianBlur(gaussianRadius, false).filter(shadow, null);
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, shadow);
        Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, image.getWidth(), image.getHeight());
        texture.setImage(0, image);
        appearance.setTexture(texture);

        // set the default transparency value
        TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.1f);
        // ALLOW_VALUE_WRITE lets the 0.1 transparency be changed after the group is live.
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        appearance.setTransparencyAttributes(transparencyAttributes);
        
        shadowShape.setGeometry(plane);
        
        // set shadow material
        shadowShape.setAppearance(appearance);
    }
    
    /**
     * Returns k itself when it is already a power of two; otherwise returns the smallest larger
     * power, for example 600 gives 1024. Zero or a negative k gives 1.
     */
    static int nextPowerOfTwo(int k){
	    int power;
	    if (k > 0 && (k & (k - 1)) == 0)
	        return k;
	    else {
	        power = 1;
	        while (power < k)
	            power <<= 1;
	        return power;
	    }
	}

    /**
     * The plate and the texture span 4 times the radius, so right equals twice the radius.
     */
    protected void buildDiscShadow(Point3f center, float radius){
        if(AppearanceFactory.shadowsEnabled == false) return;
        // a generous border around the disc is necessary for the shadow's gaussian blur smoothing
        int textureSize = (int)(4*radius);
        
        float drop = 2.0f;
        // create a shadow plate
        QuadArray plane = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
        int right = textureSize/2;
        int back = right;
        Point3f vertex = new Point3f(right + center.x, center.y, back - center.z);
        plane.setCoordinate(0, vertex);
        vertex.set(right + center.x, center.y, -back - center.z);
        plane.setCoordinate(1, vertex);
        vertex.set(-right + center.x, center.y, -back - center.z);
        plane.setCoordinate(2, vertex);
        vertex.set(-right + center.x, center.y, back - center.z);
        plane.setCoordinate(3, vertex);
        TexCoord2f uv = new TexCoord2f(0.0f, 1.0f);
        plane.setTextureCoordinate(0, 0, uv);
        uv.set(0.0f, 0.0f);
        plane.setTextureCoordinate(0, 1, uv);
        uv.set(1.0f, 0.0f);
        plane.setTextureCoordinate(0, 2, uv);
        uv.set(1.0f, 1.0f);
        plane.setTextureCoordinate(0, 3, uv);
        
        // create the texture of shadow shape
        float shadowResolution = center.y < -400 ? 0.125f : 1.0f;
        // Below y = -400 the image is drawn at one eighth scale: radius 50 gives textureSize 200
        // and a 25-pixel image.
        BufferedImage shadow = new BufferedImage((int)(textureSize*shadowResolution), (int)(textureSize*shadowResolution), BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = shadow.createGraphics();
        // Deep shadows are drawn lighter and more transparent than shallow ones.
        graphics.setColor(center.y < -400 ? new Color(0.4f, 0.4f, 0.4f, 0.4f) : new Color(0.2f, 0.2f, 0.2f, 0.6f));
        
        // The oval starts at one radius from the corner and has a diameter of two radii. This
        // centres the disc with a border of one radius on every side: radius 50 gives a 100-pixel
        // disc at (50,50) in a 200-pixel image.
        graphics.fillOval((int)(radius*shadowResolution), (int)(radius*shadowResolution), (int)(right*shadowResolution), (int)(right*shadowResolution));
        
        int gaussianRadius;
        gaussianRadius = 16;
        
        shadow = gaussianBlur(gaussianRadius, true).filter(shadow, null);
        shadow = gaussianBlur(gaussianRadius, false).filter(shadow, null);
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, shadow);
        Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, image.getWidth(), image.getHeight());
        texture.setImage(0, image);

        // create the appearance of shadow shape
        Appearance appearance = new Appearance();
        
        TextureAttributes textureAttributes = new TextureAttributes();
        // MODULATE multiplies the texture colour by the shape's own colour, a setting the polygon
        // builder does not apply.
        textureAttributes.setTextureMode(TextureAttributes.MODULATE);
        appearance.setTextureAttributes(textureAttributes);
        
        appearance.setTexture(texture);
        
        // set the default transparency value
        TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.1f);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        appearance.setTransparencyAttributes(transparencyAttributes);
        
        shadowShape.setGeometry(plane);
        
        // set shadow material
        shadowShape.setAppearance(appearance);
    }
    
    /**
     * Makes a one-dimensional kernel of 2*radius+1 weights with sigma = radius/3. For example,
     * radius 4 gives 9 taps with sigma of about 1.33. A radius below 1 throws
     * IllegalArgumentException.
     */
    public static ConvolveOp gaussianBlur(int radius, boolean horizontal) {
        if (radius < 1) {
            throw new IllegalArgumentException("Radius must be >= 1");
        }
        int size = radius * 2 + 1;
        float[] data = new float[size];

        float sigma = radius / 3.0f;
        float twoSigmaSq = 2.0f * sigma * sigma;
        float sigmaRoot = (float)Math.sqrt(twoSigmaSq * Math.PI);
        float total = 0.0f;

        for (int i = -radius; i <= radius; i++) {
            float distance = i * i;
            int index = i + radius;
            data[index] = (float)Math.exp(-distance / twoSigmaSq) / sigmaRoot;
            total += data[index];
        }

        // Dividing by the total makes the weights sum to 1, so blurring keeps the overall colour
        // and alpha. This also makes the earlier division by sigmaRoot cancel out.
        for (int i = 0; i < data.length; i++) {
            data[i] /= total;
        }

        Kernel kernel = null;
        if (horizontal) {
            // A size-by-1 kernel blurs along rows; the 1-by-size kernel below blurs along columns.
            kernel = new Kernel(size, 1, data);
        } else {
            kernel = new Kernel(1, size, data);
        }
        // EDGE_NO_OP copies pixels within radius of the image border without filtering them.
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    }

}
