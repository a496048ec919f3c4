/*
 * A Swing panel class that holds shared static state and static helpers for choosing Java 3D
 * appearances and converting rotations. appearanceByCode turns a two-letter code into an integer
 * key with keyFromCode, then appearanceByKey turns that key into one of the static Appearance
 * fields, using the first letter of a selected name for grouped codes. Only three appearances are
 * built when the class loads; the other Appearance fields start null, so lookups for them return
 * null until some code assigns them. The remaining methods convert between Euler angles in
 * degrees, quaternions, matrices and axis-angle rotations, and axisAngleToEulerRounded relies on
 * quatToEulerRounded and quatToEulerDegrees.
 */
package net.raltaren.system;
import java.awt.PopupMenu;
import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class Appearances extends JPanel {    

	static AppHost applet;
	static String cachedName;
	static Controller controller;
	public static System180 system180;
	
	/* Default Appearance */
	final static Appearance defaultAppearance = createAppearance(2561);
	
	/**
	 * Built when the class loads and returned by appearanceByKey for key 2577, which keyFromCode
	 * never produces.
	 */
	final static Appearance appearance2577 = createAppearance(2577);
	
	/* KS */
	final static Appearance appearance3329 = createAppearance(3329);
	
	/* WN */
	static Appearance appearanceWnAtv;
	/**
	 * Each grouped code has three variants: Atv for selected names starting with A, T or V, B for
	 * names starting with B, and Other for everything else, including a null name.
	 */
	static Appearance appearanceWnB;
	static Appearance appearanceWnOther;
	
	/* WE */
	static Appearance appearanceWeAtv;
	static Appearance appearanceWeB;
	static Appearance appearanceWeOther;
	
	/* MW */
	static Appearance appearanceMwAtv;
	static Appearance appearanceMwB;
	static Appearance appearanceMwOther;
	
	/* M1 */
	static Appearance appearanceM1Atv;
	static Appearance appearanceM1B;
	static Appearance appearanceM1Other;
	
	/* M2 */
	static Appearance appearanceM2Atv;
	static Appearance appearanceM2B;
	static Appearance appearanceM2Other;
	
	/* M3 */
	static Appearance appearanceM3Atv;
	static Appearance appearanceM3B;
	static Appearance appearanceM3Other;
	
	/* M4 */
	static Appearance appearanceM4Atv;
	static Appearance appearanceM4B;
	static Appearance appearanceM4Other;
	
	/* M5 */
	static Appearance appearanceM5Atv;
	static Appearance appearanceM5B;
	static Appearance appearanceM5Other;
	
	/* M6 */
	static Appearance appearanceM6Atv;
	static Appearance appearanceM6B;
	static Appearance appearanceM6Other;
	
	/* M7 */
	static Appearance appearanceM7Atv;
	static Appearance appearanceM7B;
	static Appearance appearanceM7Other;
	
	/* M8 */
	static Appearance appearanceM8Atv;
	static Appearance appearanceM8B;
	static Appearance appearanceM8Other;
	
	/* M9 */
	static Appearance appearanceM9Atv;
	static Appearance appearanceM9B;
	static Appearance appearanceM9Other;
	
	/* L1, L2, L3 */
	static Appearance appearanceL1;
	static Appearance appearanceL2;
	static Appearance appearanceL3;
	
	/* MS */
	static Appearance appearanceMs;
	
	/**
	 * Returned directly for keys 2824, 3080 and 2; keyFromCode has no code for these, so only a
	 * caller passing the raw key reaches them.
	 */
	static Appearance appearance2824;
	static Appearance appearance3080;
	static Appearance appearance2;
	
	/* BL */
	static Appearance appearanceBl;
	
	/**
	 * Also reachable only by raw key: 1179648, 40976 and 41488.
	 */
	static Appearance appearance1179648;
	static Appearance appearance40976;
	static Appearance appearance41488;
	
	static PopupMenu popupMenu;  


/**
 * The result is agency times base: Quat4f.mul sets this = this * argument, so on a vector the base
 * rotation acts first and the agency rotation second; any scale or translation in either matrix is
 * left out by the quaternion set.
 */
public static AxisAngle4f relativeAxisAngle(Matrix4f baseMatrix, Matrix4f agencyMatrix) {
    
	Quat4f baseRotation = new Quat4f();	
	Quat4f relativeRotation = new Quat4f();
	
	baseRotation.set(baseMatrix); relativeRotation.set(agencyMatrix);
        
	relativeRotation.mul(baseRotation);
	AxisAngle4f angleAxis = new AxisAngle4f();angleAxis.set(relativeRotation);

	return angleAxis;  
}

// Maps a two-letter code to its appearance key; unknown codes give the default key 2561
public static int keyFromCode(String code) {
	
	// code must be non-null because equals is called on it, and matching is case-sensitive, so
	// "mw" falls through to 2561. "KS" maps to 3329, the key of appearance3329.
	if (code.equals("MW")) {
		return 258;
	} else if (code.equals("MS")) {
		return 514;
	} else if (code.equals("M1")) {
		return 770;
	} else if (code.equals("M2")) {
		return 1026;
	} else if (code.equals("M3")) {
		return 1282;
	} else if (code.equals("M4")) {
		return 5122;
	} else if (code.equals("M5")) {
		return 5378;
	} else if (code.equals("M6")) {
		return 5634;
	} else if (code.equals("M7")) {
		return 5890;
	} else if (code.equals("M8")) {
		return 6146;
	} else if (code.equals("M9")) {
		return 6402;
	} else if (code.equals("WN")) {
		return 4100;
	} else if (code.equals("WE")) {
		return 4612;
	} else if (code.equals("L1")) {
		return 264;
	} else if (code.equals("L2")) {
		return 520;
	} else if (code.equals("L3")) {
		return 776;
	} else if (code.equals("BL")) {
		return 256;
	} else if (code.equals("KS")) {
		return 3329;
	} else {
		return 2561;
	}
	
}

  /**
   * For example ("Box", "M1") gives key 770, and appearanceByKey then returns appearanceM1B.
   */
  public static Appearance appearanceByCode(String selected, String aslotValue) {
      return appearanceByKey(selected, keyFromCode(aslotValue));
  }
  
  // Keys with variants pick one for names starting with A, T or V, one for names starting with B, and one for all others
  public static Appearance appearanceByKey(String selected, int aslotValue) {
    
    // The | operators bind tighter than &&, so a null name short-circuits to false here and in the
    // B test, which yields the Other variant. Matching is case-sensitive: "Tank" gives Atv, "Box"
    // gives B, and "apple" or "" give Other.
    if (aslotValue == 258) {                                         
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceMwAtv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceMwB; 
    	}else{
    		return appearanceMwOther;
    	}
    }else if (aslotValue == 514) {             
        // MS, L1 to L3, BL and the raw-only keys have one appearance each and ignore the selected
        // name.
        return appearanceMs;    
    }else if (aslotValue == 770) {    
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM1Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM1B; 
    	}else{
    		return appearanceM1Other;
    	}
    }else if (aslotValue == 1026) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM2Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM2B; 
    	}else{
    		return appearanceM2Other;
    	}
    }else if (aslotValue == 1282) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM3Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM3B; 
    	}else{
    		return appearanceM3Other;
    	}
    }else if (aslotValue == 5122) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM4Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM4B; 
    	}else{
    		return appearanceM4Other;
    	}
    }else if (aslotValue == 5378) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM5Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM5B; 
    	}else{
    		return appearanceM5Other;
    	}
    }else if (aslotValue == 5634) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM6Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM6B; 
    	}else{
    		return appearanceM6Other;
    	}
    }else if (aslotValue == 5890) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM7Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM7B; 
    	}else{
    		return appearanceM7Other;
    	}
    }else if (aslotValue == 6146) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM8Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM8B; 
    	}else{
    		return appearanceM8Other;
    	}
    }else if (aslotValue == 6402) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceM9Atv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceM9B; 
    	}else{
    		return appearanceM9Other;
    	}
    }else if (aslotValue == 4100) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceWnAtv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceWnB; 
    	}else{
    		return appearanceWnOther;
    	}
    }else if (aslotValue == 4612) {
    	if(selected != null && selected.startsWith("A") | selected.startsWith("T") | selected.startsWith("V") ){
    		return appearanceWeAtv;
    	}else if(selected != null &&selected.startsWith("B") ){
    		return appearanceWeB; 
    	}else{
    		return appearanceWeOther;
    	}
    } else if (aslotValue == 264) {
      return appearanceL1;
    } else if (aslotValue == 520) {
      return appearanceL2;
    } else if (aslotValue == 776) {
      return appearanceL3;
    } else if (aslotValue == 2) {
      return appearance2;
    } else if (aslotValue == 2824) {
      return appearance2824;
    } else if (aslotValue == 3080) {
      return appearance3080;
    } else if (aslotValue == 41488) {
      return appearance41488;
    } else if (aslotValue == 40976) {
      return appearance40976;
    } else if (aslotValue == 256) {
      return appearanceBl;
    } else if (aslotValue == 2577) {
      return appearance2577;
    } else if (aslotValue == 3329) {
      return appearance3329;
    } else if (aslotValue == 1179648) {
      return appearance1179648;
    } else {
      // Any key not listed, including 2561 from an unknown code, ends here.
      return defaultAppearance;
    }
    
  }
  
  /**
   * Angles are degrees: index 0 about Z, 1 about Y, 2 about X, and the constant is pi/180.
   * Transform3D.mul post-multiplies, so the result is Rz·Ry·Rx and X acts first on a vector. Zero
   * angles are skipped, and an all-zero array leaves the identity, which gives angle 0. The array
   * needs at least three elements. Example: {90, 0, 0} gives axis (0, 0, 1) and angle pi/2.
   */
  public static AxisAngle4f floatEulerToAxisAngle(float[] rotationA) {
    
    Transform3D rotation = new Transform3D();
    Transform3D temp = null;
    
    // rotZ overwrites the matrix instead of composing, which is only correct because this is the
    // first step on a fresh identity.
    if (rotationA[0] != 0) {
      rotation.rotZ(rotationA[0] * 0.017453292519943295);
    }
    
    if (rotationA[1] != 0) {
      temp = new Transform3D();
      temp.rotY(rotationA[1] * 0.017453292519943295);
      rotation.mul(temp);
    }
    
    if (rotationA[2] != 0) {
      temp = new Transform3D();
      temp.rotX(rotationA[2] * 0.017453292519943295);
      rotation.mul(temp);
    }
    
    Quat4f q = new Quat4f();
    AxisAngle4f axisAngle = new AxisAngle4f();
    
    rotation.get(q);
    axisAngle.set(q);
    
    return axisAngle;
    
  }
  
  /**
   * Same axis order and steps as floatEulerToAxisAngle, taking doubles.
   */
  public static AxisAngle4f doubleEulerToAxisAngle(double[] rotationA) {
    
    Transform3D rotation = new Transform3D();
    Transform3D temp = null;
    
    if (rotationA[0] != 0) {
      rotation.rotZ(rotationA[0] * 0.017453292519943295);
    }
    
    if (rotationA[1] != 0) {
      temp = new Transform3D();
      temp.rotY(rotationA[1] * 0.017453292519943295);
      rotation.mul(temp);
    }
    
    if (rotationA[2] != 0) {
      temp = new Transform3D();
      temp.rotX(rotationA[2] * 0.017453292519943295);
      rotation.mul(temp);
    }
    
    Quat4f q = new Quat4f();
    AxisAngle4f axisAngle = new AxisAngle4f();
    
    rotation.get(q);
    axisAngle.set(q);
    
    return axisAngle;
    
  }
  
  
  /**
   * The order differs from the array versions: x is about X and applied first as the left factor,
   * giving Rx·Ry·Rz, so Z acts first on a vector.
   */
  public static AxisAngle4f vectorEulerToAxisAngle(Vector3f rotationA) {
      
    Transform3D rotation = new Transform3D();
    Transform3D temp = null;
    
    if (rotationA.x != 0) {
      rotation.rotX(rotationA.x * 0.017453292519943295);
    }
    if (rotationA.y != 0) {
      temp = new Transform3D();
      temp.rotY(rotationA.y * 0.017453292519943295);
      rotation.mul(temp);
    }
    if (rotationA.z != 0) {
      temp = new Transform3D();
      temp.rotZ(rotationA.z * 0.017453292519943295);
      rotation.mul(temp);
    }
    
    Quat4f q = new Quat4f();
    AxisAngle4f axisAngle = new AxisAngle4f();
    
    rotation.get(q);
    axisAngle.set(q);
    
    return axisAngle;
    
  }
  
  /**
   * The factor is 180/pi. Example: 7*pi radians gives 1260 degrees, which normalizeAngle reduces
   * to 180.
   */
  public static double radiansToDegrees(double radians) {
	  double degrees = 57.29577951308232  * radians;
	  degrees = normalizeAngle(degrees);
	  return degrees;  
  }
  
  
  // Reduces an angle in degrees to the open range (-360, 360)
  public static final double normalizeAngle(double degrees) {
	  if (degrees > 0) {
	  	if (degrees >= 360.0d) {
	  		// Java % keeps the sign of the dividend, so 725 gives 5, 360 gives 0, and -725 % -360
	  		// gives -5.
	  		return degrees % 360.0d;
	  	} else {
	  		return degrees;
		}
	  } else if (degrees < 0) {
	  	if (degrees <= -360.0d) {
		  	return degrees % -360.0d;
	  	} else {
	  		return degrees;
	  	}
	  } else {
		  // Both 0 and NaN reach this branch, because NaN fails both comparisons, so NaN comes
		  // back as 0.0.
		  return 0.0d;
	  }
  }
  
  /**
   * Returns whole degrees with roll in index 0, the Z-derived angle in index 1 and the Y-derived
   * angle in index 2. Multiplying by test = 2/|q|² handles unnormalized input. A zero quaternion
   * leaves test at 0, so every product vanishes and the result is zeros.
   */
  public static double[] quatToEulerRounded(Quat4d q){
	  double rollX, yawY, pitchZ;
	  
	   double[] ee = new double[3];
	   
	   double unit = q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w;
	   double test = 0d;
	   
	   if (unit > 0d) {
		   test = 2.0d / unit;
	   }
	   
	   // Example: a 90-degree turn about Y, q = (0, 0.7071, 0, 0.7071), gives test 2, grid 1,
	   // heading 0 and base 0, so cosHeading is 1. rollX is then -atan2(1, 0) = -pi/2, and the
	   // result is {-90, 0, 0}.
	   double grid = test * (q.x * q.z + q.w * q.y);
	   double heading = test * (q.y * q.z - q.w * q.x);
	   
	   double base = 1.0d - test * (q.x * q.x + q.y * q.y);
	   
	   double cosHeading = Math.sqrt(base * base + grid * grid);

	   // below this threshold the roll can not be derived, so it is fixed to PI
	   if (cosHeading > 1.90734864e-06) {
		   double bank = test * (q.x * q.y + q.w * q.z);
		   double altitude = 1.0d - test * (q.x * q.x + q.z * q.z);
		  
		   rollX = 0.0 - Math.atan2(grid, base);
		   yawY = Math.atan2(-heading, cosHeading);
		   pitchZ = Math.atan2(bank, altitude);
		   
		   ee[0] = (double) Math.round(radiansToDegrees(rollX));
		   ee[2] = (double) Math.round(radiansToDegrees(yawY));
		   ee[1] = (double) Math.round(radiansToDegrees(pitchZ));
			   
	   } else {
		   double xx = 1.0d - test * (q.y * q.y + q.z * q.z);
		   double xy = test * (q.x * q.y - q.w * q.z);
		   
		   // pi converts to 180 degrees after normalization.
		   rollX = Math.PI;
		   yawY = Math.atan2(-heading, cosHeading);
		   pitchZ = Math.atan2(-xy, xx);
		   
		   ee[0] = (double) Math.round(radiansToDegrees(rollX));
		   ee[2] = (double) Math.round(radiansToDegrees(yawY));
		   ee[1] = (double) Math.round(radiansToDegrees(pitchZ));
		   
	   }
	   
	   return ee;
	  
  }

  
/**
 * Returns radians: heading in index 0, attitude in index 1 (limited to ±pi/2 by asin), bank in
 * index 2. Using 0.499*unit instead of 0.5 catches near-poles before rounding could push asin's
 * argument past 1. A zero quaternion makes unit 0 and takes the general branch, where 0/0 makes
 * the attitude NaN.
 */
public static double[] quatToEulerRadians(Quat4d q) {

	double[] euler = new double[3];

	double sqw = q.w * q.w;
	double sqx = q.x * q.x;
	double sqy = q.y * q.y;
	double sqz = q.z * q.z;

	// if the input quaternion is normalized, this is exactly one. Otherwise, this acts as a correction factor for the quaternion's not-normalizedness
	double unit = sqx + sqy + sqz + sqw;

	// this will have a magnitude of 0.5 or greater if and only if this is a singularity case
	double test = q.x * q.y + q.z * q.w;
	
	// Example: 90 degrees about Z, q = (0, 0, 0.7071, 0.7071), gives test 0.5, which exceeds
	// 0.499, so the result is {0, pi/2, 0}.
	if (test > 0.499 * unit) {
   
		// singularity at north pole
		
		euler[0] = 2d * Math.atan2(q.x, q.w); //  Heading
		euler[1] = Math.PI/2d; // Attitude
		euler[2] = 0f; // Bank
		
	} else if (test < -0.499 * unit) {
		
		// singularity at south pole
		
		euler[0] = -2d * Math.atan2(q.x, q.w); // Heading
		euler[1] = -Math.PI/2d;	// Attitude
		euler[2] = 0f; // Bank
		
	} else {
	   	
		euler[0] = Math.atan2(2d * q.y * q.w-2d * q.x * q.z, sqx - sqy - sqz + sqw); // Heading
		euler[1] = (Math.asin(2d * test / unit)); // Attitude
		euler[2] = Math.atan2(2d * q.x * q.w-2d * q.y * q.z, -sqx + sqy - sqz + sqw); // Bank
		   
	}
	  
	return euler; 

}

/**
 * Unlike the radians version, nothing is divided by the squared length, and the fixed 0.499
 * threshold and the 1 - 2·sq terms hold only for a unit quaternion. Output is in degrees with the
 * same index layout. For 90 degrees about Z the result is {0, 90, 0}.
 */
public static double[] quatToEulerDegrees(Quat4d q) {

	double euler[] = {0d, 0d, 0d};
    
	// this will have a magnitude of 0.5 or greater if and only if this is a singularity case
	double test = q.x * q.y + q.z * q.w;

	if (test > 0.499) {
   
		// singularity at north pole
		
		euler[0] = (double) (57.29577951308232 * (2d * Math.atan2(q.x, q.w))); //  Roll
		euler[1] = 90; // Pitch
		euler[2] = 0f; // Yaw
		
	} else if (test < -0.499) {
		
		// singularity at south pole
		
		euler[0] = (double)(57.29577951308232 * (-2d * Math.atan2(q.x, q.w))); //  Roll
		euler[1] = -90d; // Pitch
		euler[2] = 0f; // Yaw
		
	} else {
	   
		double sqx = q.x * q.x;
		double sqy = q.y * q.y;
		double sqz = q.z * q.z;
		
		euler[0] = (double)(57.29577951308232 * Math.atan2(2d * q.y * q.w - 2d * q.x * q.z, 1d - 2d * sqy - 2d * sqz)); // Roll
		euler[1] = (double)(57.29577951308232 * Math.asin(2d * test)); // Pitch	   
		euler[2] = (double)(57.29577951308232 * Math.atan2(2d * q.x * q.w - 2d * q.y * q.z, 1d - 2d * sqx - 2d * sqz)); // Yaw
		   
	}
	
	return euler;
	
}


/**
 * Matches quatToEulerRadians in scaling and branch tests but returns degrees, and it prints the
 * input, the squared length and any singularity hit to standard output.
 */
public static double[] quatToEulerDebug(Quat4d q){
	
	System.out.println("setNonNormalised(" + q + ")");

	double euler[] = {0d, 0d, 0d};
    
	double sqw = q.w * q.w;
	double sqx = q.x * q.x;
	double sqy = q.y * q.y;
	double sqz = q.z * q.z;

	// if the input quaternion is normalized, this is exactly one. Otherwise, this acts as a correction factor for the quaternion's not-normalizedness
	double unit = sqx + sqy + sqz + sqw;
     System.out.println("unit:"+unit);
     
	// this will have a magnitude of 0.5 or greater if and only if this is a singularity case
	double test = q.x * q.y + q.z * q.w;

	if (test > 0.499 * unit) {
   
		// singularity at north pole
		System.out.println("singularity at north pole");
		
		euler[0] = (double) (57.29577951308232 * (2d * Math.atan2(q.x, q.w))); //  Roll
		euler[1] = 90; // Pitch
		euler[2] = 0f; // Yaw
		
	} else if (test < -0.499 * unit) {
		
		// singularity at south pole
		System.out.println("singularity at south pole");
		
		euler[0] = (double)(57.29577951308232 * (-2d * Math.atan2(q.x, q.w))); //  Roll
		euler[1] = -90d; // Pitch
		euler[2] = 0f; // Yaw
		
	} else {
	   
		euler[0] = (double)(57.29577951308232 * Math.atan2(2d * q.y * q.w - 2d * q.x * q.z, sqx - sqy - sqz + sqw)); // Roll
		
		euler[1] = (double)(57.29577951308232 * Math.asin(2d * test / unit)); // Pitch	   
		
		euler[2] = (double)(57.29577951308232 * Math.atan2(2d * q.x * q.w - 2d * q.y * q.z, -sqx + sqy - sqz + sqw)); // Yaw
			   
	}
    
	return euler;

}

/**
 * angle is in radians; the axis is normalized here, so its length does not matter. A zero angle or
 * zero-length axis returns {0, 0, 0} degrees.
 */
public static double[] axisAngleToEuler(double x, double y, double z, double angle) {
	double euler[] = new double[3];
	if (angle == 0) return euler;
	double sin= Math.sin(angle);
	double cos= Math.cos(angle);
	double t = 1 - cos;
	
	double magnitude = Math.sqrt(x*x + y*y + z*z);
	if (magnitude == 0){
		System.out.println("magnitude == 0");
		return euler;
	}
	double normX = x/magnitude;
	double normY = y/magnitude;
	double normZ = z/magnitude;

	// This sum is the sine of the attitude, taken from the axis-angle rotation matrix. Example:
	// axis (0, 0, 1) at angle pi/2 gives t = 1 and a sum of 1, which takes this branch and yields
	// {0, 90, 0} degrees after the final scaling.
	if ((normX*normY*t + normZ*sin) > 0.998) { // north pole singularity detected
		System.out.println("north pole singularity detected");	
		euler[0] = 2 * Math.atan2(normX * Math.sin(angle/2), Math.cos(angle/2));
		euler[1] = Math.PI/2;
		euler[2] = 0;
	} else if ((normX*normY*t + normZ*sin) < -0.998) { // south pole singularity detected
		System.out.println("south pole singularity detected");
		euler[0] = -2 * Math.atan2(normX * Math.sin(angle/2), Math.cos(angle/2));
		euler[1] = -Math.PI/2;
		euler[2] = 0d;
	} else {
		euler[0] = Math.atan2( normY * sin-normX*normZ*t , 1-(normY*normY+ normZ*normZ )*t);
		euler[1] = Math.asin ( normX*normY*t + normZ*sin) ;
		euler[2] = Math.atan2( normX * sin-normY*normZ*t , 1-(normX*normX + normZ*normZ)*t);
	}
	euler[0] = euler[0] * 57.29577951308232;
	euler[1] = euler[1] * 57.29577951308232;
	euler[2] = euler[2] * 57.29577951308232;
	return euler;  
}

/**
 * Reads X, Y and Z angles in degrees from the rotation matrix into indices 0, 1 and 2. cy is |cos|
 * of the Y angle and never negative, so index 1 stays within ±90. Example: 90 degrees about Z
 * gives m00 = 0 and m10 = 1, so the result is {0, 0, 90}, a different layout from
 * axisAngleToEuler's {0, 90, 0}.
 */
public static float[] axisAngleToEulerFloat(AxisAngle4f aa) {
	
	Matrix4f matrix = new Matrix4f();
	matrix.set(aa);
	float[] euler = new float[3];
	
	float cy = (float)Math.sqrt(matrix.m00*matrix.m00 + matrix.m10*matrix.m10);
	
	// Below this cy the X and Z angles cannot be told apart, so Z is fixed at 0 and X is read from
	// m12 and m11.
	boolean gimbalLock = (cy < 0.000001);
	
	if (!gimbalLock) {	
		
		euler[0] = (float) (57.29577951308232  * Math.atan2(matrix.m21, matrix.m22));   
		euler[1] = (float) (57.29577951308232  * Math.atan2(-matrix.m20, cy));
		euler[2] = (float) (57.29577951308232  * Math.atan2(matrix.m10, matrix.m00));
		
	} else {
		
		euler[0] = (float) (57.29577951308232  * Math.atan2(-matrix.m12, matrix.m11));
		euler[1] = (float) (57.29577951308232  * Math.atan2(-matrix.m20, cy));
		euler[2] = 0f;
		
	}

	return euler;
	
}

/**
 * Widens to double precision and delegates, so this call also writes the debug output.
 */
public static double[] axisAngleToEulerRounded(AxisAngle4f aa){
	AxisAngle4d aad = new AxisAngle4d(aa);
	return axisAngleToEulerRoundedDebug(aad);
}

/**
 * The result of quatToEulerRounded is only printed; the returned angles come from
 * quatToEulerDegrees, which assumes a unit quaternion.
 */
public static double[] axisAngleToEulerRoundedDebug(AxisAngle4d aa){
	
	System.out.println("rotationAngle(" + aa + ")");

	double[] ee = new double[3];
	Quat4d rotationIQ = new Quat4d();
	rotationIQ.set(aa);
	System.out.println("getEuler(" + rotationIQ.toString() + ")");
	ee = quatToEulerRounded(rotationIQ);
	System.out.println(" ee[0]:" + ee[0]);
	System.out.println(" ee[1]:" + ee[1]);
	System.out.println(" ee[2]:" + ee[2]);
	
	ee = quatToEulerDegrees(rotationIQ);
	// Rounds to the nearest whole degree, for example 44.6 to 45.
	ee[0] = (int) Math.round(ee[0]);
	ee[1] = (int) Math.round(ee[1]);
	ee[2] = (int) Math.round(ee[2]);

	// Moves pitch to index 0, roll to 1 and yaw to 2. Example: 90 degrees about Z gives {0, 90, 0}
	// from quatToEulerDegrees and is returned as {90, 0, 0}.
	ee = new double[]{ ee[1], ee[0], ee[2] };
	
	return ee;
}
  
}
