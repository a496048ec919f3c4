/*
 * Builds a Java 3D branch of dimension lines and integer distance labels from the bounding-box
 * grids of a list of furniture modules. buildMeasures sorts the modules and gathers every module's
 * x, y and z grid values into three lists, dropping exact repeats. It then sorts those lists and
 * draws three rows of ticks, one per axis, each with a line spanning the whole row. Each gap
 * between neighbouring values gets a label, either a billboard that turns toward the viewer or
 * flat text rotated to lie along its row. One Transform3D is reused for all labels: its rotation
 * is reset once per axis and its translation once per label.
 */
package net.raltaren.system;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import net.raltaren.worker.FloatComparator;

public class MeasureGrid {
	/**
	 * Grid values per axis; buildMeasures reads these from the grids returned by each module's
	 * getBoundingBox, not from the instance it is called on.
	 */
	float[] xValues;
	float[] yValues;
	float[] zValues;
	
	final static double DEGREES_TO_RADIANS = Math.PI / 180;
	final static double HALF_PI = Math.PI / 2;

	
	/**
	 * Returns an empty group for null models. Otherwise at least one value per axis is needed,
	 * because each row reads get(0) and an empty list throws IndexOutOfBoundsException.
	 */
	public BranchGroup buildMeasures(ArrayList models, boolean angleText, boolean altogetherScale) {
		BranchGroup measures = new BranchGroup();
		// Lets children be added and replaced and the group be detached after it has gone live.
		measures.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		measures.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		measures.setCapability(BranchGroup.ALLOW_DETACH);

		if(models == null)return measures;
		
		// Sort modules
		Collections.sort(models, new ShapeOrderComparator());

		int count = models.size();

		ArrayList measuresX = new ArrayList();
		ArrayList measuresY = new ArrayList();
		ArrayList measuresZ = new ArrayList();

		for (int index = 0; index < count; index++) {
			FurnitureModule fModule = (FurnitureModule) models.get(index);
			MeasureGrid grid = fModule.getBoundingBox();
			for (int i = 0; i < grid.xValues.length; i++) {
				// A threshold of 0 drops only exactly equal floats, so 600.0 and 600.0001 both
				// stay as separate ticks.
				if (!containsApprox(measuresX, grid.xValues[i], 0))
					measuresX.add(Float.valueOf(grid.xValues[i]));
			}
			for (int i = 0; i < grid.yValues.length; i++) {
				if (!containsApprox(measuresY, grid.yValues[i], 0))
					measuresY.add(Float.valueOf(grid.yValues[i]));
			}
			for (int i = 0; i < grid.zValues.length; i++) {
				if (!containsApprox(measuresZ, grid.zValues[i], 0))
					measuresZ.add(Float.valueOf(grid.zValues[i]));
			}
		}

		FloatComparator valueComparator = new FloatComparator(0);
		Collections.sort(measuresX, valueComparator);
		Collections.sort(measuresY, valueComparator);
		Collections.sort(measuresZ, valueComparator);

		// Create measures for 3D objects
		
		int fontSize = 72;
		// Altogether scaling always uses 36; otherwise angled text uses 72 and flat text 36.
		if(altogetherScale) {
			fontSize = 36;
		}else if(angleText)
			fontSize = 72;
		else
			fontSize = 36;
		Font font = new Font("SansSerif", Font.PLAIN, fontSize);
		Color3f black = new Color3f(0.0f, 0.0f, 0.0f);
		// Identity transform with no antialiasing or fractional metrics, used only to measure
		// label bounds for centring.
		FontRenderContext frc = new FontRenderContext(null, false, false);

		Appearance ap = new Appearance();

		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(0.0f, 0.0f, 0.0f));
		ap.setColoringAttributes(ca);

		LineAttributes lineAttrib = new LineAttributes();
		lineAttrib.setLineAntialiasingEnable(true);
		lineAttrib.setLineWidth(3.0f);
		ap.setLineAttributes(lineAttrib);

		PolygonAttributes polyAttrib = new PolygonAttributes();
		polyAttrib.setCullFace(PolygonAttributes.CULL_BACK);
		polyAttrib.setBackFaceNormalFlip(false);
		ap.setPolygonAttributes(polyAttrib);

		Transform3D transform = new Transform3D();		
		// A 120-degree turn (2.0943951 rad) about a unit diagonal axis (0.5773503 is about 1/√3),
		// which carries each coordinate axis onto another; it orients every y-row label.
		transform.setRotation(new AxisAngle4d(-0.5773503, -0.5773503, 0.5773503, 2.0943951));

		float x = 0;
		float y = 0;
		float z = 0;

		// Ticks run from 45 to 270 units out from the models. divLength is their midpoint, (270 -
		// 45) / 2 + 45 = 157.5, where each spanning line is drawn.
		int length1 = 270;
		int length2 = 45;		
		float divLength = (length1 - length2)/2.0f + length2;
		
		// Y lines
		
		int arraySize = measuresY.size();
		// Two vertices per value plus two for the spanning line, so 4 y values give 10 vertices.
		LineArray measureLines = new LineArray(2 * (arraySize + 1), LineArray.COORDINATES);
		
		// The y row stands at the last x value and the first y and z values.
		x = ((Float)measuresX.get(measuresX.size() - 1)).floatValue();
		y = ((Float)measuresY.get(0)).floatValue();
		z = ((Float)measuresZ.get(0)).floatValue();

		measureLines.setCoordinate(0, new Point3f(x, y, z - length2));
		measureLines.setCoordinate(1, new Point3f(x, y, z - length1));
				

		// Tick 0 was set above. Each pass labels the gap from the previous value y to dy, then
		// moves y forward.
		for (int i = 1; i < arraySize; i++) {
			float dy = ((Float)measuresY.get(i)).floatValue();
			measureLines.setCoordinate(2 * i, new Point3f(x, dy, z - length2));
			measureLines.setCoordinate(2 * i + 1, new Point3f(x, dy, z - length1));

			// Create text
			float deltaY = dy - y;
			// The int cast truncates, so a gap of 599.7 is labelled "599".
			String label = String.valueOf((int)deltaY);

			// Bounds are in font units; getY is the negative ascent, used to offset the billboard.
			Rectangle2D strbounds = font.getStringBounds(label, frc);
			Text2D text3D = new Text2D(label, black, font.getName(), font.getSize(), font.getStyle());
			text3D.setRectangleScaleFactor(1.0f);

			TransformGroup tg = null;
			if(angleText) {
				OrientedShape3D orientedText = new OrientedShape3D();
			    // The label turns to face the viewer about a point half its width along, so it
			    // pivots about its middle.
			    orientedText.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			    orientedText.setGeometry(text3D.getGeometry());
			    orientedText.setAppearance(text3D.getAppearance());
			    if(altogetherScale) {
			    	// With constant scale on, the label keeps the same screen size at any
			    	// distance, shrunk by 0.001.
			    	orientedText.setScale(1.0 * 0.001);
			    	orientedText.setConstantScaleEnable(true);
			    }
			    float rotationX = (float) strbounds.getWidth() / 2;
	    		orientedText.setRotationPoint(rotationX, 0.0f, 0.0f);
			    transform.setTranslation(new Vector3f(x, y + deltaY/2 + (float)strbounds.getY()*1.0f, z - (length1 + rotationX)));
			    tg = new TransformGroup(transform);
			    tg.addChild(orientedText);
			}else {
				// Flat text is centred on the gap by removing its width: a gap of 600 with width
				// 150 starts 225 above y. It sits 20 beyond the tick midpoint.
				transform.setTranslation(new Vector3f(x, y + (deltaY - (float)(1.0f * strbounds.getWidth()))/2, z - (divLength+20)));
				tg = new TransformGroup(transform);
				tg.addChild(text3D);
			}
			
			measures.addChild(tg);

			y = dy;
		}
				
		// The spanning line runs from y = 0 up to the last y value, at the midpoint depth.
		measureLines.setCoordinate(2 * arraySize, new Point3f(x, 0, z - divLength));
		measureLines.setCoordinate(2 * arraySize + 1, new Point3f(x, y, z - divLength));
		measures.addChild(new Shape3D(measureLines, ap));

				
		// Z Lines
		transform.setRotation(new AxisAngle4d(-0.5773503, -0.5773503, -0.5773503, 2.0943951));

		// The z row lies in the y = 0 plane at the first x value, with ticks reaching out along
		// negative x.
		arraySize = measuresZ.size();
		measureLines = new LineArray(2 * (arraySize + 1), LineArray.COORDINATES);

		x = ((Float)measuresX.get(0)).floatValue();
		y = 0;
		z =  ((Float)measuresZ.get(0)).floatValue();
		
		measureLines.setCoordinate(0, new Point3f(x - length2, y, z));
		measureLines.setCoordinate(1, new Point3f(x - length1, y, z));
				
		for (int i = 1; i < arraySize; i++) {
			float dz = ((Float)measuresZ.get(i)).floatValue();
			measureLines.setCoordinate(2 * i, new Point3f(x - length2, 0, dz));
			measureLines.setCoordinate(2 * i + 1, new Point3f(x - length1, 0, dz));

			// Create text
			float deltaZ = dz - z;
			String label = String.valueOf((int) deltaZ);

			Rectangle2D strbounds = font.getStringBounds(label, frc);
			Text2D text3D = new Text2D(label, black, font.getName(), font.getSize(), font.getStyle());
			text3D.setRectangleScaleFactor(1.0f);

			TransformGroup tg = null;			
			if(angleText) {
				OrientedShape3D orientedText = new OrientedShape3D();
				orientedText.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			    orientedText.setGeometry(text3D.getGeometry());
			    orientedText.setAppearance(text3D.getAppearance());
			    if(altogetherScale) {
			    	orientedText.setScale(1.0 * 0.001);
			    	orientedText.setConstantScaleEnable(true);
			    }
			    float rotationX = (float) strbounds.getWidth() / 2;
	    		orientedText.setRotationPoint(rotationX, 0.0f, 0.0f);
			    // The billboard sits one text height past the tick end and is centred on the gap
			    // by subtracting half its width.
			    transform.setTranslation(new Vector3f(x - (length1 + (float)strbounds.getHeight()), 0.0f, z + deltaZ/2 - rotationX));
				tg = new TransformGroup(transform);
				tg.addChild(orientedText);
			}else {
				transform.setTranslation(new Vector3f(x - length1, 0.0f, z + (deltaZ - (float)(1.0f * strbounds.getWidth()))/2));
				tg = new TransformGroup(transform);
				tg.addChild(text3D);
			}
						
			measures.addChild(tg);

			z = dz;
		}
		
		// This row's spanning line runs from the first z value to the last.
		measureLines.setCoordinate(2 * arraySize, new Point3f(x - divLength, 0, ((Float)measuresZ.get(0)).floatValue()));
		measureLines.setCoordinate(2 * arraySize + 1, new Point3f(x - divLength, 0, z));
		measures.addChild(new Shape3D(measureLines, ap));

		
		// X Lines
		
		transform.setRotation(new AxisAngle4d(0, 0.7071068, 0.7071068, 3.1415927));

		arraySize = measuresX.size();
		measureLines = new LineArray(2 * (arraySize + 1), LineArray.COORDINATES);

		// The x row starts at the first x and z values in the y = 0 plane, with ticks reaching out
		// along negative z.
		x = ((Float)measuresX.get(0)).floatValue();
		y = 0;
		z = ((Float)measuresZ.get(0)).floatValue();
		
		measureLines.setCoordinate(0, new Point3f(x, y, z - length2));
		measureLines.setCoordinate(1, new Point3f(x, y, z - length1));
				
		for (int i = 1; i < arraySize; i++) {
			float dx = ((Float)measuresX.get(i)).floatValue();
			measureLines.setCoordinate(2 * i, new Point3f(dx, 0, z - length2));
			measureLines.setCoordinate(2 * i + 1, new Point3f(dx, 0, z - length1));

			// Create text
			float deltaX = dx - x;
			String label = String.valueOf((int) deltaX);
			
			Rectangle2D strbounds = font.getStringBounds(label, frc);
			Text2D text3D = new Text2D(label, black, font.getName(), font.getSize(), font.getStyle());
			text3D.setRectangleScaleFactor(1.0f);

			TransformGroup tg = null;			
			if(angleText) {
				OrientedShape3D orientedText = new OrientedShape3D();
				orientedText.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			    orientedText.setGeometry(text3D.getGeometry());
			    orientedText.setAppearance(text3D.getAppearance());
			    if(altogetherScale) {
			    	orientedText.setScale(1.0 * 0.001);
			    	orientedText.setConstantScaleEnable(true);
			    }
			    float rotationX = (float) strbounds.getWidth() / 2;
	    		orientedText.setRotationPoint(rotationX, 0.0f, 0.0f);
			    transform.setTranslation(new Vector3f(x + deltaX/2- (float)strbounds.getY()*1.0f, 0.0f, z - (length1 + rotationX)));
				tg = new TransformGroup(transform);
				tg.addChild(orientedText);
			}else {
				// Here half the width is added rather than subtracted: a gap of 600 with width 150
				// puts the text 375 past x.
				transform.setTranslation(new Vector3f(x + (deltaX + (float)(1.0f * strbounds.getWidth()))/2, 0.0f, z - length1));
				tg = new TransformGroup(transform);
				tg.addChild(text3D);
			}
						
			measures.addChild(tg);

			x = dx;
		}
	
		// The spanning line runs from the first x value to the last.
		measureLines.setCoordinate(2 * arraySize, new Point3f(((Float)measuresX.get(0)).floatValue(), 0, z - divLength));
		measureLines.setCoordinate(2 * arraySize + 1, new Point3f(x, 0, z - divLength));
		measures.addChild(new Shape3D(measureLines, ap));
		
		
		return measures;
	}

	// True if the list holds a value within threshold of the given one
	private static boolean containsApprox(ArrayList list, float value, float threshold) {
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			float item = ((Float) iter.next()).floatValue();
			// A value counts as found when item - threshold <= value <= item + threshold. A NaN
			// value passes both checks, so it is reported as found whenever the list is non-empty.
			if (value > item + threshold)
				continue;
			if (value < item - threshold)
				continue;
			return true;
		}
		return false;
	}
}
