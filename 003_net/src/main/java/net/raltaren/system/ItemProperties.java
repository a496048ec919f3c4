/*
 * Holds an item's numbers, names, texts, flags, scales, offsets and color as a Serializable bean,
 * filled either by setters or in one step from a positional string array. getFullName builds a
 * display name from the two name fields.
 */
package net.raltaren.system;

import java.io.Serializable;

public class ItemProperties implements Serializable {

	/**
	 * Fixed at 0, so instances written earlier stay readable only while field changes keep
	 * serialization compatible.
	 */
	private static final long serialVersionUID = 0;
	
	private int number;
	private int count;
	private String title;
	private String firstName;
	private String lastName;
	/**
	 * This default and the 1f defaults on the scale and offset fields survive when the array
	 * constructor gets fewer entries.
	 */
	private int flags = 0;
	private String label;
	private String note;
	private String code;
	private String tag;
	private float scaleX = 1f;
	private float scaleY = 1f;
	private String color;
	private float offsetX = 1f;
	private float offsetY = 1f;

	public ItemProperties(){				
	}
	
	/**
	 * Assigns entries by position and stops where the array ends, so an array of 3 sets only
	 * number, count and title. Index 8 is hex, so "1F" gives flags 31. Index 9 goes to scaleY and
	 * index 10 to scaleX. A non-numeric entry where a number is read throws NumberFormatException.
	 * tag is never set here, and color is set only here.
	 */
	public ItemProperties(String[] p){
		if( p.length > 0 )
			number = Integer.parseInt(p[0]);
		if( p.length > 1 )
			count = Integer.parseInt(p[1]);
		if( p.length > 2 )
			title = p[2];
		if( p.length > 3 )
			firstName = p[3];
		if( p.length > 4 )
			lastName = p[4];
		if( p.length > 5 )
			code = p[5];
		if( p.length > 6 )
			note = p[6];
		if( p.length > 7 )
			label = p[7];
		if( p.length > 8 )
			flags = Integer.parseInt(p[8], 16 );
		if( p.length > 9 )
			scaleY = Float.parseFloat(p[9]);
		if( p.length > 10 )
			scaleX = Float.parseFloat(p[10]);
		if( p.length > 11 )
			color = p[11];
		if( p.length > 12 )
			offsetX = Float.parseFloat(p[12]);
		if( p.length > 13 )
			offsetY = Float.parseFloat(p[13]);
	}

	/**
	 * Treats null as empty and inserts the space only when both names are present: null and
	 * "Smith" give "Smith", and both missing give an empty string.
	 */
	public String getFullName(){
		StringBuffer sb = new StringBuffer();
		String firstname = getFirstName() == null ? "" : getFirstName();
		String lastname = getLastName() == null ? "" : getLastName();
		if( firstname.length() > 0 )
			sb.append( firstname );
		if( firstname.length() > 0 && lastname.length() > 0 )
			sb.append( " " );
		if( lastname.length() > 0 )
			sb.append( lastname );
		return sb.toString();
	}

	public int getNumber() {
		return number;
	}

	public String getColor(){
		return color;
	}
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}
}
