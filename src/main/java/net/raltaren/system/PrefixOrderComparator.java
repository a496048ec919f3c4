package net.raltaren.system;

import java.util.Comparator;

/**
 * <p>Provides selective comparison to sort a List of Strings, where a segment
 * of a string can be sorted in a specified order or using alphabetical sorting.</p>
 */
public class PrefixOrderComparator implements Comparator {
    /**
     * Default rank string of two-letter segments joined by "_"; a segment ranks by where it first
     * appears. With start 0 and end 2, "MW..." (index 0) sorts before "M2..." (index 6).
     */
    private String order = "MW_M1_M2_M3_MS_WN_WK_WE_VC_G__GS_DA_DB_DM_";
	private int start = 0;
	private int end = 0;
	
	/**
	 * <p>Use this constructor to sort with the default prefix order.</p>
	 * 
	 * @param start	Where the ordered segment starts in the strings to be sorted; the part before it has to be equal.
	 * @param end	Where the ordered segment ends in the strings to be sorted.
	 */
	public PrefixOrderComparator( int start, int end ){
		this.start = start;
		this.end = end;
	}

	/**
	 * <p>Use this constructor if you are using a prefix order. For sorting "MW, M1, M2, MS, WN, ..." etc</p>
	 * 
	 * @param order String defining the order of alphabetical prefixes to be used in sorting. 
	 */
	public PrefixOrderComparator( String order, int start, int end ){
		this.order = order;
		this.start = start;
		this.end = end;
	}
	
	@Override
	public int compare( Object o1, Object o2 ) {
		int result = -1;
		if( o1 instanceof String && o2 instanceof String ) {
					
			String str1 = (String) o1;
			String str2 = (String) o2;
			result = compareSegments( str1, str2 );
		} 
		else {
			result = -1;
		}
		return result;
	}

	/**
	 * Compares the segments between start and end by their position in the
	 * order string if both strings begin alike and the segments differ;
	 * otherwise the strings are compared alphabetically.
	 */
	public int compareSegments( String str1, String str2 ){

		// Needs start <= end and both within each string's length, or substring throws
		// StringIndexOutOfBoundsException. Strings whose leading parts differ fall through to
		// plain alphabetical order.
		if( str1.substring( 0, start ).equals( str2.substring( 0, start) ) ){
	
			String prefix1 = str1.substring( start, end );
			String prefix2 = str2.substring( start, end );
			if( !prefix1.equals( prefix2 ) ){
				// A segment missing from order gets -1 and so sorts before every listed segment.
				int order1 = order.indexOf( prefix1 );
				int order2 = order.indexOf( prefix2 );
				if( order1 > order2 ){
					return 1;
				}
				else if( order1 < order2 ){ 
					return -1;
				}
			}
		}
		
		// Equal segments are decided by the whole strings.
		return str1.compareTo( str2 );
	}
	

}
