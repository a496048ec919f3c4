/*
 * Holds the catalog data for one product: its id, description, weight, net value, part number and
 * short code. It also carries a customized flag, which starts false. Only the id is set by the
 * constructor; every other field keeps its Java default until its setter is called.
 */
package net.raltaren.system;

public class ProductInfo {
	private String id;
	private String description;
	private int weight;
	private float netValue;
	private String partNumber;
	private String shortCode;
	private boolean customized = false;

	public ProductInfo(String id) {
		this.id = id;
	}

	public boolean isCustomized() {
		return customized;
	}

	public void setCustomized(boolean customized) {
		this.customized = customized;
	}

	public String getId() {
		return this.id;
	}

	public int getWeight() {
		return this.weight;
	}

	public float getNetValue() {
		return this.netValue;
	}

	public String getDescription() {
		return this.description;
	}

	public String getPartNumber() {
		return this.partNumber;
	}

	public String getShortCode() {
		return this.shortCode;
	}
	
	public void setId( String id ) {
		this.id = id;
	}

	public void setWeight( int weight ) {
		this.weight = weight;
	}

	public void setNetValue( float netValue ) {
		this.netValue = netValue;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public void setPartNumber( String partnumber ) {
		this.partNumber = partnumber;
	}

	public void setShortCode( String shortCode ) {
		this.shortCode = shortCode;
	}
}
