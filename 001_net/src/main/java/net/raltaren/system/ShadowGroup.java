/*
 * Builds a soft shadow as a Java 3D branch: one textured quad whose texture is a dark shape drawn
 * with Java2D and softened by a two-pass Gaussian blur. Each constructor calls setup first, which
 * adds an empty Shape3D child, and the polygon and circle constructors then fill its geometry and
 * appearance. Both drawing methods return at once when SystemState.shadowEnabled is false, leaving
 * the shape empty.
 */
package net.raltaren.system;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * 影用BranchGroup
 *
 */
public class ShadowGroup extends BranchGroup {
	/**
	 * Created in setup and given geometry and appearance by a drawing method; it stays empty when
	 * shadows are off.
	 */
	Shape3D shape; //ジオメトリ＋Appearance

	/**
	 * コンストラクタ
	 * @param planeArray 座標配列
	 */
	public ShadowGroup(final Point3f[] planeArray) {
		super();
		setup();
		drawPolygonShadow(planeArray);
	}
	
	/**
	 * コンストラクタ
	 * @param poly パス
	 */
	public ShadowGroup(Path2D.Float poly) {
		super();
		setup();
	}
	
	/**
	 * コンストラクタ
	 * @param point 座標
	 * @param radius 半径
	 */
	public ShadowGroup(final Point3f point, float radius) {
		super();
		setup();
		drawCircleShadow(point, radius);
	}
	
	/**
	 *  共通セットアップの前処理
	 */
	protected void setup(){
		this.setPickable(false);
		this.setCapability(17);
		this.setCapability(1);
		shape = new Shape3D();
		addChild(shape);
	}
	
	
	/**
	 * 造作した影図形座標からPolygonを作成する
	 * @param planeArray 面配列
	 */
	protected void drawPolygonShadow(final Point3f[] planeArray) {
		if (!SystemState.shadowEnabled) return;

		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float maxZ = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE;
		for (int i = 0; i < planeArray.length; i++) {
			if (maxX < planeArray[i].x) maxX = planeArray[i].x;
			if (minX > planeArray[i].x) minX = planeArray[i].x;
			if (maxZ < planeArray[i].z) maxZ = planeArray[i].z;
			if (minZ > planeArray[i].z) minZ = planeArray[i].z;
		}
		
		// Padding grows with the outline's larger extent, using half of it below y -600 and a
		// quarter otherwise, and never drops under 32, so the blur has room to fade. Example: x
		// spanning 0 to 400, z 0 to 200 and y -100 gives max(400/4, 32) = 100.
		int padding = (int) Math.max((int) Math.max(maxZ - minZ, maxX - minX) / (planeArray[0].y < -600 ? 2 : 4), 32);
		// Continuing the example: x becomes -100 to 500 and z becomes -100 to 300, so width is
		// max(400, 600) = 600, and the centre is x 200, z 100, two units under the plane at y
		// -102.
		maxX  += padding;	minX -= padding; //幅を広げる
		maxZ  += padding;	minZ -= padding;
		// パディング後の幅を決める
		int width = Math.max((int) (maxZ - minZ), (int) (maxX - minX));
		
		// 底面原点を決める
		final Point3f center = new Point3f( (minX + maxX) / 2, planeArray[0].y - 2, (minZ + maxZ) / 2);
		
		// 床面配置を考慮して描く前にポリゴンを決め打ち
		int planeCount = 4; //頂点数
		int flags =   GeometryArray.COORDINATES
					| GeometryArray.TEXTURE_COORDINATE_2;
		final QuadArray quadArray = new QuadArray(planeCount, flags);
		
		int half = width / 2;
		Point3f point;
		// The corners run around a square of side width centred at x = center.x and z = -center.z.
		// In the example half is 300.
		point = new Point3f(center.x + half, center.y, half - center.z);
		quadArray.setCoordinate(0, point);
		point = new Point3f(center.x + half, center.y, -half - center.z);
		quadArray.setCoordinate(1, point);
		point = new Point3f(center.x - half, center.y, -half - center.z);
		quadArray.setCoordinate(2, point);
		point = new Point3f(center.x - half, center.y, half - center.z);
		quadArray.setCoordinate(3, point);
		
		TexCoord2f texCoord;
		texCoord = new TexCoord2f(0, 1);
		quadArray.setTextureCoordinate(0, 0, texCoord);
		texCoord.set(0, 0);
		quadArray.setTextureCoordinate(0, 1, texCoord);
		texCoord.set(1, 0);
		quadArray.setTextureCoordinate(0, 2, texCoord);
		texCoord.set(1, 1);
		quadArray.setTextureCoordinate(0, 3, texCoord);
		
		
		final Appearance ap = new Appearance();
		
		// The texture shrinks as the plane moves away from y 0: full size within 50 units,
		// otherwise 50/|y|. In the example |y| is 102, so scale is about 0.49 and the 600-unit
		// square becomes a 294-pixel image.
		final float scale = Math.abs(center.y) < 50 ? 1 : 1 / (Math.abs(center.y) / 50);
		
		final BufferedImage bi = new BufferedImage(
				(int)(width * scale), (int)(width * scale), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = bi.createGraphics();
		final float shadowAlpha = 0.6f;
		// Grey rises with depth, from 0.2 at y 0 to about 0.234 at y -102. It stays a valid Color
		// component only while |y| is at most 2400.
		final float darkness = Math.abs(center.y / 3000) + 0.2f;
		final Color c = new Color(darkness, darkness, darkness, shadowAlpha);
		
		g.setColor(c);
		Point origin;
		
		// 頂点をアフィンリニア変換してBufferedImageに出力する
		final Path2D.Float path = new Path2D.Float();
		// Each outline point is offset from the centre by half, so the centre lands in the middle
		// of the image. z is subtracted, so a larger z gives a smaller row. Example: point x 0, z
		// 0 with centre 200, 100 and half 300 gives (100, 400) before scaling and (49, 196) after.
		origin = new Point(
				(int)((half + (planeArray[0].x - center.x)) * scale), (int)((half - (planeArray[0].z - center.z)) * scale));
		path.moveTo(origin.x, origin.y);
		for (int i = 1; i < planeArray.length; i++) {
			origin = new Point(
					(int)((half + (planeArray[i].x - center.x)) * scale), (int)((half - (planeArray[i].z - center.z)) * scale));
			path.lineTo(origin.x, origin.y);
		}
		path.closePath();
		g.fill(path);
		
		g.dispose();
		
		// 広範囲になるとブラー強度を増す
		int blurPower = half > 1000 ? 16 : (half > 200 ? 8 : 4);
		
		// A horizontal pass followed by a vertical pass on its result gives the 2D Gaussian blur.
		final BufferedImage shadowBi = gaussianBlurOp(blurPower, true).filter(bi, null);
		final BufferedImage shadowBi2 = gaussianBlurOp(blurPower, false).filter(shadowBi, null);

		final ImageComponent2D img = new ImageComponent2D(ImageComponent.FORMAT_RGBA, shadowBi2);
		final Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, img.getWidth(), img.getHeight());
		texture.setImage(0, img);
		ap.setTexture(texture);
		// 半透明設定
		final TransparencyAttributes spriteTrasp = new TransparencyAttributes();
		spriteTrasp.setTransparencyMode(TransparencyAttributes.FASTEST);
		spriteTrasp.setTransparency(0.1f);
		ap.setTransparencyAttributes(spriteTrasp);
		shape.setGeometry(quadArray);
		shape.setAppearance(ap);
	}

	/**
	 * Returns n when it is already a power of two, otherwise the next one up: 300 gives 512, and 0
	 * or a negative n gives 1.
	 */
	static int nextPowerOfTwo(int n) {
		if (n > 0 && (n & (n - 1)) == 0)
			return n;
		int result = 1;
		while (result < n) {
			result <<= 1;
		}
		return result;
	}
	
	
	/**
	 * 造作した影図形座標からPolygonを作成する
	 * @param point 座標
	 * @param radius 半径
	 */
	protected void drawCircleShadow(final Point3f point, float radius) {
		if (!SystemState.shadowEnabled) return;
		
		// 底面配置を考慮して描く前にポリゴンを決め打ち
		int planeCount = 4; //頂点数
		int flags =   GeometryArray.COORDINATES
					| GeometryArray.TEXTURE_COORDINATE_2;
		final QuadArray quadArray = new QuadArray(planeCount, flags);
		
		// 単純に2重倍にした値を使う
		int size = (int)(radius * 4);
		int blurSize = 2; //ブラー幅
		// With radius 10, size is 40 and half is 20. The quad spans 40 units centred at x point.x,
		// z -point.z, leaving room around the circle for the blur.
		int half = size / 2;
		
		Point3f p;
		p = new Point3f( half + point.x, point.y, half - point.z);
		quadArray.setCoordinate(0, p);
		p = new Point3f( half + point.x, point.y, - half - point.z);
		quadArray.setCoordinate(1, p);
		p = new Point3f( - half + point.x, point.y, - half - point.z);
		quadArray.setCoordinate(2, p);
		p = new Point3f( - half + point.x, point.y, half - point.z);
		quadArray.setCoordinate(3, p);

		TexCoord2f q;
		q = new TexCoord2f(0, 1);
		quadArray.setTextureCoordinate(0, 0, q);
		q.set(0, 0);
		quadArray.setTextureCoordinate(0, 1, q);
		q.set(1, 0);
		quadArray.setTextureCoordinate(0, 2, q);
		q.set(1, 1);
		quadArray.setTextureCoordinate(0, 3, q);
		
		// Below y -400 the image is an eighth the size and uses a lighter grey with lower alpha.
		final float resizeMult = point.y < -400 ? 0.125f : 1f; //画像大きさ補正
		
		final BufferedImage bi = new BufferedImage((int)(size * resizeMult), (int)(size * resizeMult), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = bi.createGraphics();
		final Color c = point.y < -400 ? new Color(0.4f, 0.4f, 0.4f, 0.4f) : new Color(0.2f, 0.2f, 0.2f, 0.6f);
		
		g.setColor(c);

		// The oval starts at radius and spans half, both scaled, so it sits in the middle of the
		// image. Radius 10 gives a 20-wide circle at (10, 10) in a 40-pixel image, or a 2-wide
		// circle at (1, 1) in a 5-pixel image below y -400.
		g.fillOval((int)(radius * resizeMult), (int)(radius * resizeMult), (int)(half * resizeMult), (int)(half * resizeMult));
		
		// The radius is fixed at 16 whatever the image size, so the kernel spans 33 pixels.
		int blurrRadius = 16;
		final BufferedImage convertedBi = gaussianBlurOp(blurrRadius, true).filter(bi, null);
		final BufferedImage finalBi = gaussianBlurOp(blurrRadius, false).filter(convertedBi, null);
		
		final ImageComponent2D img
							= new ImageComponent2D(ImageComponent.FORMAT_RGBA, finalBi);
		final Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL
											, Texture2D.RGBA , img.getWidth(), img.getHeight());
		texture.setImage(0, img);

		final Appearance ap = new Appearance();
		ap.setTexture(texture);
		// 半透明設定
		final TransparencyAttributes spriteTrasp = new TransparencyAttributes();
		spriteTrasp.setTransparencyMode(TransparencyAttributes.FASTEST);
		spriteTrasp.setTransparency(0.1f);
		ap.setTransparencyAttributes(spriteTrasp);
		shape.setGeometry(quadArray);
		shape.setAppearance(ap);
	}


	/**
	 * ガウスぼかし用のConvolveOpを作成する
	 * @param radius 半径
	 * @param followingKernel trueなら横方向、falseなら縦方向
	 * @return ConvolveOp
	 */
	public static ConvolveOp gaussianBlurOp(final int radius, final boolean followingKernel){
		//kernel must be positive values of at least 1
		if(radius < 1)
			throw new IllegalArgumentException("Radius must be >= 1");
		final int r = radius;
		//create stores for the 1D kernel
		final Kernel kernel;
		// The kernel has 2r+1 taps and sigma r/3, which fits about three standard deviations on
		// each side. For example, r 4 gives 9 taps and sigma 1.33.
		final float[] data = new float[r*2+1];
		final float sigma = r/3.0f;
		final float twoSigmaSquare = 2.0f * sigma * sigma;
		final float sigmaRoot = (float)Math.sqrt(twoSigmaSquare * Math.PI);
		float total = 0.0f;
		for(int i = -r; i <= r; i++){
			final float distance = i * i;
			final int index = i + r;
			data[index] = (float)Math.exp(-distance/twoSigmaSquare) / sigmaRoot;
			total += data[index];
		}
		//normalize the kernel
		for(int i=0; i < data.length; i++){
			// Dividing by the sum makes the taps add up to 1, so the blur keeps overall brightness
			// and the 1/sqrt(2πσ²) factor cancels out.
			data[i] /= total;
		}
		BufferedImage kernelImage = null;
		//switch between the two kernel definitions
		if(followingKernel){
			// A row kernel blurs along x and a column kernel along y; the drawing methods run one
			// of each.
			kernel = new Kernel(data.length, 1, data);
		} else {
			kernel = new Kernel(1, data.length, data);
		}
		// EDGE_NO_OP leaves pixels within r of the border unblurred, which is one reason the
		// shapes are drawn with a margin around them.
		return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
	}
	

}
