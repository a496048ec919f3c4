package net.raltaren.system;

import java.util.Comparator;

/**
 * Custom String comparator supporting arbitrary sort order.
 */
public class SortOrderComparator implements Comparator{
    
    // sort by character
    String sortOrder = "XGDKMBVSTAZNIHLFCY";
 
    public SortOrderComparator()
    {
        
    }
    
    /**
     * Characters missing from sortString get index -1 and so sort before every listed character.
     */
    public SortOrderComparator(String sortString)
    {
        sortOrder = sortString;
    }
    
    /**
     * Pairs of mixed or other types return -1 whichever way round they are passed.
     */
    public int compare(Object object1, Object object2){
        
        if(object1 instanceof String && object2 instanceof String){
            return compareStrings((String)object1, (String)object2);
        }else if(object1 instanceof SortableEntry && object2 instanceof SortableEntry){
            return compareItems((SortableEntry)object1, (SortableEntry)object2);
        }else if(object1 instanceof Component2 && object2 instanceof Component2){
            return compareStrings(((Component2)object1).getPrefix(), ((Component2)object2).getPrefix());            
        }
        return -1;
    }
    
    /**
     * Both strings must be non-empty, since charAt(0) is read. Underscores decide only before the
     * first differing character. After that the first characters rank by sortOrder: with the
     * default order "G1" comes before "K1".
     */
    public int compareStrings(String string1, String string2) {
        // Determine the length of the shortest string.
        int length1 = string1.length();
        int length2 = string2.length();
        int length = length1 < length2 ? length1 : length2;
        // Look for the first character which is not equal in both strings.
        for (int i = 0; i < length; ++i) {
            char char1 = string1.charAt(i);
            char char2 = string2.charAt(i);
            if(char1 == '_' && char2 != '_'){
                // underscore always goes first
                return -1;
            }else if(char1 != '_' && char2 == '_'){
                // underscore always goes first
                return 1;
            }
            if (char1 != char2) {
                // The first different in the two strings has been found.
                // Continue outside the for loop.
                break;
            }
        }
        // Compare the first character of each string by the sort order.
        char char1 = string1.charAt(0);
        char char2 = string2.charAt(0);
        if (char1 != char2 && sortOrder.indexOf(char1) != sortOrder.indexOf(char2)) {
            return sortOrder.indexOf(char1) > sortOrder.indexOf(char2) ? 1 : -1;
        }
 
        // Both characters are the same.
        // Return the result of the normal String comparison.
        return (string1.compareTo(string2));
    }
 
    /**
     * Part codes need two characters whenever categories match, since charAt(1) is then read.
     */
    public int compareItems(SortableEntry item1, SortableEntry item2) {
        // Determine the length of the shortest string.
        String string1 = item1.getName();
        String string2 = item2.getName();
        int length1 = string1 != null ? string1.length() : 0;
        int length2 = string2 != null ? string2.length() : 0;
        int length = length1 < length2 ? length1 : length2;
        
        // the first character is the part category
        char category1 = string1 != null ? string1.charAt(0) : 'C';
        char category2 = string2 != null ? string2.charAt(0) : 'C';
        
        // characters 14 and 15 specify the material
        String material1 = string1 != null && string1.length() >= 16 ? string1.substring(14, 16) : "";
        String material2 = string2 != null && string2.length() >= 16 ? string2.substring(14, 16) : "";        
        
        // primary sort by material, secondary sort by detail category
        if((category1 == 'B') | (category1 == 'V') | (category1 == 'S')){
            if((category2 == 'B') | (category2 == 'V') | (category2 == 'S')){
                if(!material1.equals(material2)){
                    // map the material strings to int values for sorting
                    int numericMaterial1 = material1.equals("VA") ? 1 : material1.equals("VZ") ? 2 : material1.equals("MW") ? 3 : material1.equals("MS") ? 4 : material1.equals("DA") ? 5 : material1.equals("DB") ? 6 : material1.equals("DM") ? 7 : 0;
                    int numericMaterial2 = material2.equals("VA") ? 1 : material2.equals("VZ") ? 2 : material2.equals("MW") ? 3 : material2.equals("MS") ? 4 : material2.equals("DA") ? 5 : material2.equals("DB") ? 6 : material2.equals("DM") ? 7 : 0;
                    if(numericMaterial1 != numericMaterial2){
                        return numericMaterial1 > numericMaterial2 ? 1 : -1;
                    }
                }
            }
        }else if((category1 == 'A') | (category1 == 'T')){
            if((category2 == 'A') | (category2 == 'T')){
                if(!material1.equals(material2)){
                    // map the material strings to int values for sorting
                    int numericMaterial1 = material1.equals("MW") ? 3 : material1.equals("MS") ? 4 : material1.equals("DA") ? 5 : material1.equals("DB") ? 6 : material1.equals("DM") ? 7 : 0;
                    int numericMaterial2 = material2.equals("MW") ? 3 : material2.equals("MS") ? 4 : material2.equals("DA") ? 5 : material2.equals("DB") ? 6 : material2.equals("DM") ? 7 : 0;
                    if(numericMaterial1 != numericMaterial2){
                        return numericMaterial1 > numericMaterial2 ? 1 : -1;
                    }
                }
            }        
        }
        
        // standard part is better
        if(category1 == category2){
            // the second character is the sub category
            char subCategory1 = string1.charAt(1);
            char subCategory2 = string2.charAt(1);
            if(subCategory1 == subCategory2){
                boolean standard1 = item1.isFlagged();
                boolean standard2 = item2.isFlagged();
                if(standard1 != standard2){
                    return !standard1 ? 1 : -1;
                }
            }else{
                // sub categories of category G follow their own order
                if(category1 == 'G'){
                    // In category G sub categories follow "_UEVS". This local shadows the field,
                    // and sub categories not listed go first.
                    String sortOrder = "_UEVS"; 
                    return sortOrder.indexOf(subCategory1) > sortOrder.indexOf(subCategory2) ? 1 : -1;
                }            
            }
        }
        
        // Look for the first character which is not equal in both strings.
        for (int i = 0; i < length; ++i) {
            char char1 = string1.charAt(i);
            char char2 = string2.charAt(i);
            if(char1 == '_' && char2 != '_'){
                // underscore always goes first
                return -1;
            }else if(char1 != '_' && char2 == '_'){
                // underscore always goes first
                return 1;
            }
            if (char1 != char2) {
                // The first different in the two strings has been found.
                // Continue outside the for loop.
                break;
            }
        }
        // Compare the first character of each string by the sort order.
        char char1 = category1;
        char char2 = category2;
        if (char1 != char2 && sortOrder.indexOf(char1) != sortOrder.indexOf(char2)) {
            return sortOrder.indexOf(char1) > sortOrder.indexOf(char2) ? 1 : -1;
        }
 
        // Both characters are the same.
        // Return the result of the normal String comparison.
        return (string1.compareTo(string2));
    }

}
