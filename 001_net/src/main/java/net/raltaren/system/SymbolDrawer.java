/*
 * Builds 2D symbol outlines as Java2D shapes and paints them, together with ruler ticks, onto a
 * Graphics2D that the caller passes in. The add methods append a GeneralPath or ellipse to a list
 * owned by the caller, while the rotated methods return one shape turned about (x,y). A list built
 * this way can be measured with getBounds or drawn with drawShapes, which scales and shifts it.
 * The angle and offset fields are only read and written through their accessors; the shape
 * builders take position and angle as arguments instead.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
	Builds vector symbols as shapes and paints them onto a canvas.
*/

public class SymbolDrawer {
	
	static final Font smallFont     = new Font("Arial",Font.PLAIN,8);
	static final Font labelFont     = new Font("Arial",Font.PLAIN,10);
	static final double DEGREES_TO_RADIANS = Math.PI / 180d;
		
	Graphics2D graphics;
	double     angle;
	double     offsetX;
	double     offsetY;
	
	public SymbolDrawer(){
	}
	
	public SymbolDrawer(Graphics2D g2){
		graphics = g2;
	}
	
	public SymbolDrawer(Graphics2D g2,float angl){
		graphics = g2;
		angle    = angl;
	}
	
	public void setAngle(double nAngle){
		angle = nAngle;
	}
	
	public double getAngle(){
		return angle;
	}
	
	public void setOffsetX(double pos){
		offsetX = pos;
	}
	
	public void setOffsetY(double pos){
		offsetY = pos;
	}
	
	/**
	 * Each element must be a Shape; it is appended without connecting, so every shape stays a
	 * separate subpath, and the integer rectangle that is returned encloses all of them.
	 */
	public Rectangle getBounds (ArrayList paths) {
		
		// append path segments
		GeneralPath gp = new GeneralPath();
		for (int n = 0;n < paths.size();n++) {
			gp.append((Shape)paths.get(n),false);
		}
		// quick glob and return 
		return gp.getBounds();
	}

	public void drawShapes(Graphics2D rdr, ArrayList g,double x, double y, double z, boolean it){
	
		BasicStroke abs = new BasicStroke(0.3f);
		double    xt = x;
		double	  yt = y;
		double    zt = z;
			
		// Maps (u,v) to (z*u+x, z*v+y); with z=2, x=10 and y=5, the point (3,4) lands at (16,13).
		AffineTransform AT = new AffineTransform(zt,0,0,zt,xt,yt);
		// The shapes are transformed before drawing, so this 0.3 stroke is not widened by the
		// zoom.
		rdr.setStroke(abs);
		for (int n = 0;n < g.size();n++) {
			Shape gen = (Shape)g.get(n); 
			// When it is set, a white box is filled behind each shape before its outline is drawn,
			// so a later shape's box can cover earlier outlines.
			if(it){
				rdr.setColor(Color.white);
				rdr.fill(AT.createTransformedShape(gen.getBounds2D()));
			}
			rdr.setColor(Color.black);
			rdr.draw(AT.createTransformedShape(gen));
		}
	}
	
	/**
		Ruler ticks along x and y; distances of 90 or more between ticks are labelled.
	*/
	public void drawRuler (Graphics2D rdr, ArrayList vx, ArrayList vy, float x, float y, double zoom, int offset) {

		rdr.setColor(Color.black);
		rdr.setFont(smallFont);
		FontMetrics rfm = rdr.getFontMetrics();
		String zz;
		int pzz = 0;
		for (int n = 0;n < vx.size();n++) {
			int vt = ((Integer)vx.get(n)).intValue();
			// Ticks are shifted 15 units before zooming; for example, vt=100, zoom 0.5 and x=20
			// give a tick at 77.5.
			double offs = (vt+15)*zoom+x;
			rdr.draw(new Line2D.Double(offs,y+9,offs,y+19));

			// The first tick only seeds the previous value and is never labelled.
			if (n == 0) {
				pzz = 0;
			}else{
				
				int kz = pzz-vt;
				if (kz < 0) kz = -kz;

				// The label is the absolute gap to the previous tick, centred between the two
				// ticks; with a previous value of 0, vt=120 and zoom 1, it is centred 60 to the
				// left of this tick.
				if (kz >= 90) {
					zz = new Integer(kz).toString();
					// center
					rdr.drawString(zz,(float)(offs+(((float)(pzz-vt)/2)*zoom-rfm.stringWidth(zz)/2.0f)),y+18);
				}
				
			}
			pzz  = vt;
		}

		int vts; 

		pzz = 0;
		int yf = (int)rfm.getDescent();
		for (int n = 0;n < vy.size();n++) {
			int vt = ((Integer)vy.get(n)).intValue();
			// Values are negated because screen y grows downward, so larger values are drawn
			// higher; unlike the x axis, there is no 15 shift.
			double offs = -vt*zoom;
			rdr.draw(new Line2D.Double(x-6,y+offs,x-16,y+offs));
			if (n == 0) {
				pzz = 0;
			}else{

				// This difference is not made absolute, so a label appears only when the previous
				// value is at least 90 above the current one.
				vts = pzz-vt;

				if (vts >= 90) {
					zz = new Integer(vts).toString();

					// center				
					rdr.drawString(zz,x-18,(float)((y+offs)-((float)(vts)/2.0f*zoom-yf)));
				}
			}
			pzz = vt;
		}
	}
		
	/**
		Circle of radius 15 centred at (x,y).
	*/
	public void addCircle(ArrayList stp, float x, float y){
		Ellipse2D.Double ovp = new Ellipse2D.Double();
		// A 30 by 30 frame gives radius 15.
		ovp.setFrame(x-15,y-15,30,30);
		stp.add(ovp);
	}
	
	/**
		Handle extending to the right; its length follows <code>osz</code>.
	*/
	public void addHandleRight(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		// The rails start 20 right of x and end at zy, 50 short of x+osz; for example, x=0 and
		// osz=100 give rails from 30 to 70 and flared tips reaching 80.
		float zx = x+20;
		float zy = zx+(osz-50);
		// These zero-length lines add the points at y plus and minus 11 to the path, so they widen
		// what getBounds reports.
		rpp.append(new Line2D.Double(zx,y-11,zx,y-11),false);
		rpp.append(new Line2D.Double(zx,y+11,zx,y+11),false);
		rpp.append(new CubicCurve2D.Double(zx,y-10,zx+2,y-7,zx+6,y-6,zx+10,y-6),false);
		// Passing true joins each segment onto the end of the previous one, making one continuous
		// rail.
		rpp.append(new Line2D.Double(zx+10,y-6,zy,y-6),true);
		rpp.append(new CubicCurve2D.Double(zy,y-6,zy+4,y-6,zy+8,y-7,zy+10,y-10),true);
		rpp.append(new CubicCurve2D.Double(zx,y+10,zx+2,y+7,zx+6,y+6,zx+10,y+6),false); 
		rpp.append(new Line2D.Double(zx+10,y+6,zy,y+6),true);
		rpp.append(new CubicCurve2D.Double(zy,y+6,zy+4,y+6,zy+8,y+7,zy+10,y+10),true);
		stp.add(rpp);
	}

	public void addHandleLeft(ArrayList stp, float x,float y,float osz) {
		GeneralPath lpp = new GeneralPath(); 
		// Unlike addHandleRight, the rails start 6 right of x and have no opening curves, only the
		// flared end.
		float zx = x+6;
		float zy = zx+(osz-36);
		lpp.append(new Line2D.Double(zx,y-11,zx,y-11),false);
		lpp.append(new Line2D.Double(zx,y+11,zx,y+11),false);
		lpp.append(new Line2D.Double(zx+10,y-6,zy,y-6),false);
		lpp.append(new CubicCurve2D.Double(zy,y-6,zy+4,y-6,zy+8,y-7,zy+10,y-10),true);
		lpp.append(new Line2D.Double(zx+10,y+6,zy,y+6),false);
		lpp.append(new CubicCurve2D.Double(zy,y+6,zy+4,y+6,zy+8,y+7,zy+10,y+10),true);
		stp.add(lpp);
	}
	
	public void addPointerRight(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		float zx = x+20;
		// This is the same as addHandleRight without the end flares, and the length offset is 48.
		float zy = zx+(osz-48);
		rpp.append(new Line2D.Double(zx,y-11,zx,y-11),false);
		rpp.append(new Line2D.Double(zx,y+11,zx,y+11),false);
		rpp.append(new CubicCurve2D.Double(zx,y-10,zx+2,y-7,zx+6,y-6,zx+10,y-6),false);
		rpp.append(new Line2D.Double(zx+10,y-6,zy,y-6),true);
		rpp.append(new CubicCurve2D.Double(zx,y+10,zx+2,y+7,zx+6,y+6,zx+10,y+6),false); 
		rpp.append(new Line2D.Double(zx+10,y+6,zy,y+6),true);
		stp.add(rpp);
	}
	
	public void addPointerRightWide(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		float zx = x+20;
		// This matches addHandleRight except for the 48 offset, which makes the rails 2 units
		// longer for the same osz.
		float zy = zx+(osz-48);
		rpp.append(new Line2D.Double(zx,y-11,zx,y-11),false);
		rpp.append(new Line2D.Double(zx,y+11,zx,y+11),false);
		rpp.append(new CubicCurve2D.Double(zx,y-10,zx+2,y-7,zx+6,y-6,zx+10,y-6),false);
		rpp.append(new Line2D.Double(zx+10,y-6,zy,y-6),true);
		rpp.append(new CubicCurve2D.Double(zy,y-6,zy+4,y-6,zy+8,y-7,zy+10,y-10),true); 
		rpp.append(new CubicCurve2D.Double(zx,y+10,zx+2,y+7,zx+6,y+6,zx+10,y+6),false);
		rpp.append(new Line2D.Double(zx+10,y+6,zy,y+6),true);
		rpp.append(new CubicCurve2D.Double(zy,y+6,zy+4,y+6,zy+8,y+7,zy+10,y+10),true);
		stp.add(rpp);
	}
		
	/**
		Pointer extending upward from (x,y); its length follows <code>osz</code>.
	*/
	public void addPointerUp(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		float zy = y-20;
		// This is a vertical counterpart of addHandleRight; rails at x plus and minus 6 run upward
		// from y-30.
		float zx = zy-(osz-50);
		rpp.append(new Line2D.Double(x-11,zy,x-11,zy),false);
		rpp.append(new Line2D.Double(x+11,zy,x+11,zy),false);
		rpp.append(new CubicCurve2D.Double(x-10,zy,x-7,zy-2,x-6,zy-6,x-6,zy-10),false);
		rpp.append(new Line2D.Double(x-6,zy-10,x-6,zx),true);
		rpp.append(new CubicCurve2D.Double(x-6,zx,x-6,zx-4,x-7,zx-8,x-10,zx-10),true);
		rpp.append(new CubicCurve2D.Double(x+10,zy,x+7,zy-2,x+6,zy-6,x+6,zy-10),false);
		rpp.append(new Line2D.Double(x+6,zy-10,x+6,zx),true);
		rpp.append(new CubicCurve2D.Double(x+6,zx,x+6,zx-4,x+7,zx-8,x+10,zx-10),true);

		stp.add(rpp);
	}
	
	
	
	/**
		Double outline with cubic bends running upward from (x,y).
	*/
	public void addDoubleArrowUp(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		float zy = y-20;
		// zx is measured from y rather than from zy; with y=0 and osz=100, zy is -20 and zx is
		// -50, so the straight outer stretch from zy-30 to zx has zero length.
		float zx = y-(osz-50);
		rpp.append(new Line2D.Double(x-11,y,x-11,y),false);
		rpp.append(new Line2D.Double(x+11,y,x+11,y),false);
		// Each side runs from y+8 upward, bends out to 6 from centre, and bends back to 1 from
		// centre before a final straight reaching zx-58.
		rpp.append(new Line2D.Double(x-1,y+8,x-1,zy),false);
		rpp.append(new CubicCurve2D.Double(x-1,zy,x-1,zy-10,x-6,zy-10,x-6,zy-30),true);
		rpp.append(new Line2D.Double(x-6,zy-30,x-6,zx),true);
		rpp.append(new CubicCurve2D.Double(x-6,zx,x-6,zx-10,x-1,zx-20,x-1,zx-30),true);
		rpp.append(new Line2D.Double(x-1,zx-30,x-1,zx-58),true);
		
		rpp.append(new Line2D.Double(x+1,y+8,x+1,zy),false);
		rpp.append(new CubicCurve2D.Double(x+1,zy,x+1,zy-10,x+6,zy-10,x+6,zy-30),true);
		rpp.append(new Line2D.Double(x+6,zy-30,x+6,zx),true);
		rpp.append(new CubicCurve2D.Double(x+6,zx,x+6,zx-10,x+1,zx-20,x+1,zx-30),true);
		rpp.append(new Line2D.Double(x+1,zx-30,x+1,zx-58),true);

		stp.add(rpp);
	}
	
	/**
		Two parallel bars extending to the right.
	*/
	public void addCrossBars(ArrayList stp, float x,float y,float osz) {
		GeneralPath rpp = new GeneralPath(); 
		float zx = x+6;
		// The bars start 6 right of x and end at x+osz-12.
		float zy = zx+(osz-18);

		rpp.append(new Line2D.Double(zx,y-11,zx,y-11),false);
		rpp.append(new Line2D.Double(zx,y+11,zx,y+11),false);
		rpp.append(new Line2D.Double(zx,y-6,zy,y-6),false);
		rpp.append(new Line2D.Double(zx,y+6,zy,y+6),false);

		stp.add(rpp);
	}

	/**
		Circle of radius 10 rotated by <code>a</code> degrees around (x,y).
	*/
	public Shape rotatedCircle(float x, float y, double a) {
		Ellipse2D.Double ovp = new Ellipse2D.Double();
		ovp.setFrame(x-10,y-10,20,20);
		AffineTransform rop=new AffineTransform();
		// A positive angle turns +x toward +y, which is clockwise on a screen where y points down.
		rop.rotate(a*(Math.PI/180),x,y);
		return rop.createTransformedShape(ovp);
	}
	
	/**
		Two small vertical bars, left and right of the (x,y) position. 
	*/
	public Shape rotatedTwoBars(float x,float y,float osz,double a){
		GeneralPath rpp = new GeneralPath(); 
		// The bars run from y-16 up to y-osz+16, so they have length osz-32.
		float   zy = y-(osz-16);
		rpp.append(new Line2D.Double(x-6,y-16,x-6,zy),false);
		rpp.append(new Line2D.Double(x+6,y-16,x+6,zy),false);
		AffineTransform rop=new AffineTransform();
		rop.rotate(a*(Math.PI/180),x,y);
		return rop.createTransformedShape(rpp);
	}
	
	/**
		Pair of curved brackets rotated by <code>a</code> degrees around (x,y).
	*/
	public Shape rotatedBracket(float x,float y,float osz, double a) {
	GeneralPath rpp = new GeneralPath(); 		

		float yc = y-20;
		// As in addDoubleArrowUp, zy is measured from y, not from yc.
		float zy = y-(osz-50);

		rpp.append(new CubicCurve2D.Double(x-1,yc,x-1,yc-10,x-6,yc-10,x-6,yc-30),false);
		rpp.append(new Line2D.Double(x-6,yc-30,x-6,zy),false);
		rpp.append(new CubicCurve2D.Double(x-6,zy,x-6,zy-10,x-1,zy-20,x-1,zy-30),false);
		rpp.append(new CubicCurve2D.Double(x+1,yc,x+1,yc-10,x+6,yc-10,x+6,yc-30),false);
		rpp.append(new Line2D.Double(x+6,yc-30,x+6,zy),false);
		rpp.append(new CubicCurve2D.Double(x+6,zy,x+6,zy-10,x+1,zy-20,x+1,zy-30),false);

		AffineTransform rop=new AffineTransform();
		rop.rotate(a*(Math.PI/180),x,y);
		return rop.createTransformedShape(rpp);
	}
	
	/**
		Two straight lines right of (x,y), rotated by <code>a</code> degrees around (x,y).
	*/
	public Shape rotatedTwoLines(float x, float y, float osz,double a) {
		GeneralPath rpp = new GeneralPath();
		float yc = y-20;
		float zy = y-(osz-50);
		
		rpp.append(new Line2D.Double(x+8,yc-30,x+8,zy),false);
		rpp.append(new Line2D.Double(x+18,yc-30,x+18,zy),false);
		
		AffineTransform rop=new AffineTransform();
		rop.rotate(a*(Math.PI/180),x,y);
		return rop.createTransformedShape(rpp);
	}
	
	public Shape rotatedBracketAlt(float x, float y, float osz,double a) {
		// All three variants delegate with the same arguments, so they return the same shape as
		// rotatedBracket.
		return rotatedBracket(x,y,osz,a);
	}
	
	public Shape rotatedBracketAltTwo(float x, float y, float osz,double a) {
		return rotatedBracket(x,y,osz,a);
	}
	
	public Shape rotatedBracketAltThree(float x, float y, float osz,double a) {
		return rotatedBracket(x,y,osz,a);
	}
	
	public Shape rotatedDoubleArrow(float x, float y, float osz,double a) {
		GeneralPath rpp = new GeneralPath();
		float yc = y-20;
		// Same bends as rotatedBracket with a 54 offset, without the opening curves from yc.
		float zy = y-(osz-54);
	
			rpp.append(new Line2D.Double(x-6,yc-30,x-6,zy),false);
			rpp.append(new CubicCurve2D.Double(x-6,zy,x-6,zy-10,x-1,zy-20,x-1,zy-30),false);
		
			rpp.append(new Line2D.Double(x+6,yc-30,x+6,zy),false);
			rpp.append(new CubicCurve2D.Double(x+6,zy,x+6,zy-10,x+1,zy-20,x+1,zy-30),false);
			
			AffineTransform rop=new AffineTransform();
			rop.rotate(a*(Math.PI/180),x,y);
			return rop.createTransformedShape(rpp);
	}
	
	
}
