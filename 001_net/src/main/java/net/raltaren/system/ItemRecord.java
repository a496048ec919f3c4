/*
 * Mutable holder for one item. The code is set at construction but can be changed later; label,
 * count, weight and unit stay null or zero until their setters are called, and no value is
 * validated.
 */
package net.raltaren.system;

public class ItemRecord {
    
    private String code;
    private String label;
    private int count;
    private float weight;
    private String unit;
    
    public ItemRecord(String code) { 
        this.code = code;
    }
    
    public String getCode() { return code; }
    public int getCount() { return count; }
    public float getWeight() { return weight; }
    public String getLabel() { return label; }
    public String getUnit() { return unit; }

    public void setCode(String code) { this.code = code; }
    public void setCount(int count) { this.count = count; }
    public void setWeight(float weight) { this.weight = weight; }
    public void setLabel(String label) { this.label = label; }
    public void setUnit(String unit) { this.unit = unit; }

}
