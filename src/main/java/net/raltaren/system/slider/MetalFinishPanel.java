/*
 * Builds a one-section panel of icon buttons for metal finish choices, laying the buttons out from
 * a colon-separated command string. A click below the header finds the spot under the pointer and
 * passes that spot's command to AppearanceFactory.setMetalFinish. A click on the header toggles
 * expansion, and whenever the panel ends up expanded the "MODE_MF" command is applied.
 * syncSelection reads the current product code back and marks the matching spot, and paint draws
 * the selected spot's localized label after the title.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.bi;
import net.raltaren.system.System180;

public class MetalFinishPanel extends BasePanel implements ImageObserver
{
	float iconWidth;
	float iconHeight;
	float spacing2;

	String selectedCommand;
	String keyPrefix;
	String keySuffix;
	public MetalFinishPanel(Point pt)
	{
		super( pt );
		prefix = "SLIDER.METALFINISH";
		// If the key is missing, the exception is swallowed and title keeps its previous value.
		try{title = strings.getString( prefix + ".TITLE" );}catch( MissingResourceException e){}
	}

	@Override
	protected Section createRow( String cmd ){
		return new Section( cmd );
	}

	/**
	 * setSections replaces the spots, so syncSelection has to run after it or it would mark spots
	 * that are about to be discarded.
	 */
	public void reload(){
		imageDirty = false;
		setSections( sectionKeys );
		syncSelection();
	}

	public void syncSelection(){
		imageDirty = false;
		for( int i = 0; i < sectionKeys.length; i++ ) {
			// Keys of length 0 or 1 are skipped. The product code is the same on every pass,
			// because it does not depend on i.
			if( sectionKeys[ i ].length() > 1 ){
				String code = System180.getProductCode( bi.getMetalMode());
				if( code != null ){
					// Codes are matched against the command of each laid out spot.
					// For example, in "VA:V1" the code V1 selects spot 1.
					int index = -1;
					for( int n = 0; n < ((Section) sections[ i ]).spots.length; n++ )
						if( code.equals( ((Section) sections[ i ]).spots[ n ].cmd ) ){
							index = n;
							break;
						}
					if( index != -1 ) {
						// If the code matches no spot, nothing is changed and the previous
						// selection stays.
						if( index != sections[ i ].selectedIndex )
							((Section) sections[ i ]).spots[ index ].setSelected( true );
					}
				}
			}
		}
	}

	@Override
	public boolean handleClick( int x, int y) {
		// Clicks at or below the panel height are reported as unhandled, so the caller can route
		// them elsewhere.
		if( y >= getBounds().height )
			return false;
		if( y < padding.top ) {
			animateExpanded( !expanded, true );
			return true;
		}


		// From here y is relative to the top of the current section.
		y -= padding.top;
		for( int i=0; i<sections.length;i++){
			int h = sections[i].getCurrentHeight();
			// The bounds are inclusive, so a click exactly on a boundary belongs to the earlier
			// section.
			if( y>=0 && y<=h ){

				StringBuilder sb = new StringBuilder();
				for( int n=0; n<((Section) sections[i]).spots.length;n++)
					if( ((Section) sections[i]).spots[n].hitTest(x,y) ){
						sb.append( ((Section) sections[i]).spots[n].cmd );
						break;
					}
				// An empty string means no spot was hit, and then setMetalFinish is not called.
				String cmd = sb.toString();
				if( cmd.length() > 0 )
					AppearanceFactory.setMetalFinish( cmd );

				return true;
			}
			// Once y goes negative, no later section can contain the click.
			y -= h;
			if( y < 0 )
				break;
		}
		// A click inside the panel but past every section is still consumed.
		return true;
	}

	@Override
	public boolean animateExpanded(boolean open, boolean animated){
		boolean changed = super.animateExpanded(open, animated);
		// The check reads the field after the call, so "MODE_MF" is also applied when the panel
		// was already expanded.
		if( expanded ){
			AppearanceFactory.applyCommand( "MODE_MF" );
		}
		return changed;
	}

	@Override
	public void paint( Graphics2D g, int x, int y )
	{
		super.paint( g,x,y );
		if( sections[0].selectedIndex != -1 ){
			// The width is measured with the font in effect before smallFont is set, so the label
			// starts just past the title as drawn.
			int width = g.getFontMetrics().stringWidth( title );
			g.setColor( textColor );
			g.setFont( smallFont );
			String s = ((Section) sections[0]).spots[ sections[0].selectedIndex ].cmd;
			// The label key is the command under the prefix, for example "SLIDER.METALFINISH.V1".
			// If the key is missing, the raw command is drawn.
			try{s = strings.getString( prefix + "." + s );}catch( MissingResourceException e){}
			g.drawString( s, x+22+width,y+16);
		}
	}

	class Section extends net.raltaren.system.slider.Section {
		Section(String cmd)
		{
			super( MetalFinishPanel.this );
			this.name = cmd;

			// Buttons are 34 pixels square and rows are 38 apart. With collapsedHeight 0 the
			// section has no header of its own.
			buttonWidth = 34;
			buttonHeight = 34;
			rowSpacing = 38;
			collapsedHeight = 0;

			// init is called last because it reads the sizes set above.
			init();
		}

		@Override
		protected void init() {
			String[] icons = name.split(":");
			spots = new IconSpot[ icons.length ];

			// This first estimate assumes seven buttons per row. For example, 3 icons give
			// (3/7+1)*38 = 38.
			contentHeight = (icons.length/7+1)*rowSpacing;
			expandedHeight = collapsedHeight + contentHeight;
			currentHeight = expandedHeight;

			int x = 12,y= collapsedHeight+4, n=0, lastY = y;
			boolean newRow = false;

			for( int i = 0; i < icons.length; i++ ) {
				newRow = false;
				// An entry starting with "X" produces no spot.
				if( icons[ i ].startsWith( "X" ) ) // no button
					continue;
				// A trailing "*" ends the row after this spot. The star is removed, so the spot's
				// command has no star.
				if( icons[ i ].endsWith( "*" ) ){
					newRow = true;
					icons[ i ] = icons[ i ].substring( 0, icons[ i ].length()-1 );
				}
				// Spots are packed without gaps, and each takes its position n in spots as
				// index, so skipped X entries do not count.
				spots[ n ] = new IconSpot(new Rectangle(x,y,buttonWidth,buttonHeight),
						icons[i], n );
				n++;
				lastY = y;

				// A new row starts at x=12, 46 pixels (34+12) lower. Otherwise the next button is
				// 40 pixels (34+6) to the right. Rows wrap only at "*", never after seven buttons.
				if( newRow ){
					x = 12;
					y += buttonHeight+12;
				}
				else
					x += buttonWidth + 6;
			}
			// The array is trimmed to the spots actually created, so it has no null tail.
			if( n < spots.length )
				spots = Arrays.copyOf( spots, n );
			// The height grows to cover the last row placed. For example, with lastY=50 the result
			// is max(38, 50-0-4+38) = 84. For "VA:V1" both spots sit at y=4, which gives 38.
			contentHeight = Math.max( contentHeight, lastY - collapsedHeight - 4 + rowSpacing );
			expandedHeight = collapsedHeight + contentHeight;
			currentHeight = expandedHeight;
		}

		@Override
		public void paint(Graphics2D g, int x, int y){
			for( int i = 0; i < spots.length; i++ ) {
				spots[ i ].paint( g, x,y );
			}
		}
	}

}
