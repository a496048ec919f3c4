/*
 * Maps short four-character codes to fixed opaque colors. colorForCode tests the code against each
 * known literal in turn and returns the matching static Color constant, falling back to BLACK for
 * anything unmatched. All state lives in static final constants, built once when the class
 * initializes, so callers need no instance and no setup.
 */
package net.raltaren.system;

import java.awt.Color;

public class ThemeColors
{
	/**
	 * Holds no state; every member is static, so an instance adds nothing to lookups.
	 */
	public ThemeColors()
	{
	}

	/**
	 * Matching is exact and case-sensitive through String.equals, so "m00a" or " M00A" falls
	 * through to BLACK. A null code throws NullPointerException at the first comparison rather
	 * than returning BLACK.
	 */
	public static Color colorForCode(String code)
	{
		// Codes are not paired with palette numbers in order: M00A gives PALETTE_06 while M00S
		// gives PALETTE_01. Each code is tested only once, so reordering these tests would not
		// change which color any code returns.
		if (code.equals("M00A"))
			return PALETTE_06;
		else if (code.equals("M00B"))
			return PALETTE_07;
		else if (code.equals("M00C"))
			return PALETTE_08;
		else if (code.equals("M00D"))
			return PALETTE_09;
		else if (code.equals("M00E"))
			return PALETTE_10;
		else if (code.equals("M00F"))
			return PALETTE_11;
		else if (code.equals("M010"))
			return PALETTE_12;
		else if (code.equals("M011"))
			return PALETTE_13;
		else if (code.equals("M00W"))
			return PALETTE_02;
		else if (code.equals("M00S"))
			return PALETTE_01;
		else if (code.equals("M001"))
			return PALETTE_03;
		else if (code.equals("M002"))
			return PALETTE_04;
		else if (code.equals("M003"))
			return PALETTE_05;
		else if (code.equals("M020"))
			return PALETTE_14;
		else if (code.equals("L001"))
			return PALETTE_15;
		else if (code.equals("L002"))
			return PALETTE_16;
		else if (code.equals("L003"))
			return PALETTE_17;
		else if (code.equals("F001"))
			return PALETTE_18;
		else if (code.equals("S000"))
			return PALETTE_19;
		else if (code.equals("S001"))
			return PALETTE_20;
		else if (code.equals("S002"))
			return PALETTE_21;
		else if (code.equals("S003"))
			return PALETTE_22;
		else if (code.equals("S004"))
			return PALETTE_23;
		else if (code.equals("S005"))
			return PALETTE_24;
		else if (code.equals("S006"))
			return PALETTE_25;
		else if (code.equals("S007"))
			return PALETTE_26;
		else if (code.equals("S008"))
			return PALETTE_27;
		else if (code.equals("S009"))
			return PALETTE_28;
		else if (code.equals("S00A"))
			return PALETTE_29;
		else if (code.equals("S00B"))
			return PALETTE_30;
		else if (code.equals("S00C"))
			return PALETTE_31;
		else if (code.equals("S00D"))
			return PALETTE_32;
		else if (code.equals("S00E"))
			return PALETTE_33;
		else if (code.equals("S00F"))
			return PALETTE_34;
		else if (code.equals("S00G"))
			return PALETTE_35;
		else if (code.equals("S00H"))
			return PALETTE_36;

		// Reached for any code not listed above, including the empty string.
		return BLACK;
	}

	/**
	 * Each constant uses Color(int), which reads the low 24 bits as red, green and blue and makes
	 * alpha fully opaque; for example 0xE46A62 gives red 228, green 106, blue 98.
	 */
	public static final Color BLACK = new Color(0x000000);
	public static final Color PALETTE_01 = new Color(0x313635);
	public static final Color PALETTE_02 = new Color(0xFAFEFB);
	public static final Color PALETTE_03 = new Color(0xA49E8E);
	public static final Color PALETTE_04 = new Color(0x5A5957);
	public static final Color PALETTE_05 = new Color(0xCED1CD);
	public static final Color PALETTE_06 = new Color(0xE46A62);
	public static final Color PALETTE_07 = new Color(0x91C1A1);
	public static final Color PALETTE_08 = new Color(0x39503E);
	public static final Color PALETTE_09 = new Color(0xD0E6E8);
	public static final Color PALETTE_10 = new Color(0xFFBA01);
	public static final Color PALETTE_11 = new Color(0xB7A8CA);
	public static final Color PALETTE_12 = new Color(0x57869C);
	public static final Color PALETTE_13 = new Color(0x8E9F90);
	/**
	 * Same RGB as PALETTE_01, so M020 and M00S draw identically while being separate objects;
	 * compare them with equals, which checks the RGB value, rather than ==.
	 */
	public static final Color PALETTE_14 = new Color(0x313635);
	public static final Color PALETTE_15 = new Color(0xE2DDD3);
	public static final Color PALETTE_16 = new Color(0x92898D);
	public static final Color PALETTE_17 = new Color(0x423F40);
	public static final Color PALETTE_18 = new Color(0x484848);
	/**
	 * Same RGB as PALETTE_18, so S000 and F001 render alike and are equal under equals.
	 */
	public static final Color PALETTE_19 = new Color(0x484848);
	public static final Color PALETTE_20 = new Color(0x97832D);
	public static final Color PALETTE_21 = new Color(0xAEA9B0);
	public static final Color PALETTE_22 = new Color(0x93968D);
	public static final Color PALETTE_23 = new Color(0x737874);
	public static final Color PALETTE_24 = new Color(0x191C21);
	public static final Color PALETTE_25 = new Color(0x7C95A9);
	public static final Color PALETTE_26 = new Color(0x7A6550);
	public static final Color PALETTE_27 = new Color(0x464D2E);
	public static final Color PALETTE_28 = new Color(0xB75F1F);
	public static final Color PALETTE_29 = new Color(0x6E2C2D);
	public static final Color PALETTE_30 = new Color(0x3B6F6B);
	public static final Color PALETTE_31 = new Color(0x636C2D);
	public static final Color PALETTE_32 = new Color(0x564D62);
	public static final Color PALETTE_33 = new Color(0x2F455A);
	public static final Color PALETTE_34 = new Color(0x093130);
	public static final Color PALETTE_35 = new Color(0x1B1E2F);
	public static final Color PALETTE_36 = new Color(0xB24945);
}
