/*
 * A plain data holder for one item: an id, description, part number, integer weight, float net
 * value and a customized flag, with getters and setters. Only the id and the flag are set by the
 * constructor. The string fields start as null, and weight and net value start at zero.
 */
package net.raltaren.system;

public class Product {
	private String itemId, description, partNumber;
	private boolean customized;
	private int weight;
	private float netValue;

	public Product(String itemId) {
		this.customized = false;
		this.itemId = itemId;
	}

	public boolean isCustomized() {
		return customized;
	}
	
	public void setCustomized(boolean customized) {
		this.customized = customized;
	}

	public String getItemId() {
		return itemId;
	}

	public int getWeight() {
		return weight;
	}

	public float getNetValue() {
		return netValue;
	}

	public String getDescription() {
		return description;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setNetValue(float value) {
		this.netValue = value;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPartNumber(String partnumber) {
		this.partNumber = partnumber;
	}
}
