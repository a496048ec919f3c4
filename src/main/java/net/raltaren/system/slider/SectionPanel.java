/*
 * Stacks several child panels vertically, each wrapped in an inner Section that holds a BasePanel
 * and reports that child's bounds height as its own. Sections come either from setSliders, which
 * wraps ready-made panels, or from setSections, where init turns a key such as "DIM" or "ACC" into
 * a new child panel. The setter methods find a child by its key and forward data to it only when
 * it has the expected type. paintPanel and renderImage draw the children with a shared scroll
 * offset and clip each child, and click, hover and release events are shifted by the header
 * padding and the scroll offset before being forwarded to the children in order. imageDirty is set
 * to true after drawing, and most state changes reset it to false so that the next render draws
 * again.
 */
package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.FurnitureModule;
import net.raltaren.system.Component2;

// base for multiple sliders
public class SectionPanel extends BasePanel implements ImageObserver
{
	int scrollY=0;
	int maxHeight=800;
	boolean closed = false;

	BufferedImage image;
	Graphics2D graphics;
	private Insets basePadding;

	public SectionPanel(Point pt){
		super(pt);

	}
	@Override
	public void setScale( int s )
	{
		scale = s;
		// Font sizes are base point sizes times the scale; for example, at scale 2 the small font
		// is 22 points.
		smallFont = new Font( null, Font.PLAIN, 11*scale );
		mediumFont = new Font( null, Font.PLAIN, 12*scale );
		boldFont = new Font( null, Font.BOLD, 13*scale );
		labelFont = new Font( null, Font.PLAIN, 13*scale );

		// Multiplies the margin captured on the first call, so repeated calls do not compound.
		if( basePadding == null )
			basePadding = padding;
		padding = new Insets( basePadding.top*s, basePadding.left*s, basePadding.bottom*s, basePadding.right*s );

		// Every section must be an inner Section with a bound slider, because the scale is passed
		// on to each child.
		for( int i=0;i<sections.length;i++) {
			((Section)sections[i]).slider.setScale( s );
		}

	}

	public void setClosed( boolean c ) { closed = c; }

	public void setSliders( BasePanel[] list ){
		imageDirty = false;
		int n = list.length;
		sectionKeys = new String[n];
		sections = new Section[n];
		for( int i=0; i<n;i++){
			// Each panel's own key becomes its section name. bindSlider keeps the panel as it is
			// and does not call init.
			String cmd = list[i].key;
			sectionKeys[i] = cmd;
			Section section = new Section(cmd);
			section.bindSlider( list[i] );
			sections[i] = section;
		}
	}

	@Override
	public void setSections(String[] commands) {
		// The INFO child's expanded state is read before the sections are replaced, and it
		// defaults to true when there is no INFO child. The rebuilt INFO child is then expanded
		// again, with false as the second argument.
		boolean infoExpanded = true;
		BasePanel s = findSlider("INFO");
		if( s != null )
			infoExpanded = s.expanded;
		s = findSlider("OPTION_D");
		imageDirty = false;
		sectionKeys = commands;

		sections = new Section[ commands.length ];
		for( int i=0; i<commands.length;i++){
			sections[i] = createRow( commands[i] );
		}

		if( infoExpanded )
			expandSlider("INFO", true, false);
	}

	@Override
	protected Section createRow( String cmd ){
		Section section = new Section(cmd);
		// A key that matches no branch in init leaves slider null, and the bounds read at the end
		// of init then throws a NullPointerException.
		section.init();
		return section;
	}

	public void setMaxHeight( int h ) { // external height
		// Turns an outer bottom coordinate into the height available below the panel's top. For
		// example, h=900 with location.y=100 gives 800.
		maxHeight = h - location.y;
	}

	/**
	 * Returns the child of the first section whose name equals cmd, or null when there are no
	 * sections or no match.
	 */
	public BasePanel findSlider( String cmd ){
		if( sections != null )
			for( int i=0;i<sections.length;i++)
				if( cmd.equals( sections[i].name ))
					return ((Section)sections[i]).slider;
		return null;
	}

	public void replaceSection( String oldID, String newID ) {
		if( sections != null )
			for( int i=0;i<sections.length;i++)
				if( oldID.equals( sections[i].name )){
					// Only the first matching section is replaced, and it gets a freshly built
					// child. If oldID is not found, nothing happens.
					sections[i] = createRow( newID );
					return;
				}
	}

	public boolean applyCommand(String sliderId, String command ) {
		boolean update = false;
		BasePanel s = findSlider( sliderId );
		if( s != null ) {
			update = s.setSpotState("", command, true );
		}
		// Stays false when no child has the given key.
		return update;
	}

	public void setSliderCommand(String sliderId, String part, String command ){
		BasePanel s = findSlider( sliderId );
		if( s != null ) {
			s.setSelected( part, command );
		}
	}
	public void expandSlider( String cmd, boolean exp, boolean apply ){
		BasePanel s = findSlider( cmd );
		if( s != null ) {
			s.animateExpanded( exp, apply );
		}
	}

	public void setFunction( String f ){
		imageDirty = false;
		BasePanel s = findSlider("FUNCTION");
		// The child gets this single string as its only section and is resized to its computed
		// height. setFinish and setAccessory follow the same pattern.
		if( s instanceof FunctionSlider ) {
			((FunctionSlider)s).setSections( new String[] {f} );
			((FunctionSlider)s).setPanelHeight( ((FunctionSlider)s).computeHeight() );
		}

	}


	public void setDimensionLabels(String[] cmds, String[] keys, String[] titles ){
		// If any array is null, the call is ignored and the existing labels stay.
		if( cmds == null || keys == null || titles == null )
			return;
		BasePanel s = findSlider("DIM");
		if( s instanceof DimensionSlider ) {
			((DimensionSlider)s).setSectionsWithValues(cmds, keys, titles);
		}

	}

	public void setDimensions( float width, float height, float thickness){
		BasePanel s = findSlider("DIM");
		if( s instanceof DimensionSlider ) {
			((DimensionSlider)s).selectDimensions3( width, height, thickness );
		}
	}

	public void setDimensionsFull( float width, float height, float thickness, float dx, float dy, float dz ){
		imageDirty = false;
		BasePanel s = findSlider("DIM");
		if( s instanceof DimensionSlider ) {
			((DimensionSlider)s).selectDimensions6( width, height, thickness, dx,dy,dz);
		}
	}

	public void setFinish( String finish ){
		imageDirty = false;
		BasePanel s = findSlider("FINISH");
		if( s instanceof FinishSlider ) {
			((FinishSlider)s).setSections( new String[]{ finish } );
			((FinishSlider)s).setPanelHeight( ((FinishSlider)s).computeHeight() );
		}
	}

	public void setAccessory( FurnitureModule model, int num, String[] accessories ){
		imageDirty = false;
		BasePanel s = findSlider("ACC");
		if( s instanceof AccessSlider ) {
			((AccessSlider)s).applyCommand( model, num, accessories );
			((AccessSlider)s).setPanelHeight( ((AccessSlider)s).computeHeight() );
		}
	}

	public void reloadAccessory( boolean reload) {

		BasePanel s = findSlider("ACC");
		if( s instanceof AccessSlider) {
			// A collapsed accessory child is left unchanged. When expanded, reload rebuilds it
			// through refresh, and otherwise its command state is applied again.
			if( !s.expanded ) {
				return;
			}
			if( reload )
				((AccessSlider)s).refresh();
			else
				((AccessSlider)s).applyCommandState();
		}

	}

	public void setOption( String option ){
		BasePanel s = findSlider("OPTION");
		if( s instanceof OptionSlider ) {
			((OptionSlider)s).setSections( option );
		}
	}

	public void invalidateFirstSection() {
		// Requires at least one section, and marks only the first child for redraw.
		BasePanel s = ((Section)sections[0]).slider;
		s.imageDirty = false;
	}

	public boolean hasCommand( String command ) {
		boolean result = false;
		for( int i = 0; i < sections.length; i++ ) {
			PanelRow section = sections[ i ];
			// The loop does not stop at the first match, so handleCommand runs on every child.
			if( ((Section)section).slider.handleCommand( command ) ) {
				result = true;
			}
		}
		return result;
	}

	public void refreshOption( boolean reload) {

		BasePanel s = findSlider("OPTION");
		if( s instanceof OptionSlider) {
		}
	}

	public void selectMetalFinish( int position ){
		imageDirty = false;
		BasePanel s = findSlider("METALFINISH");
		// position must be a valid index into the first section's spots.
		if( s instanceof MetalFinishPanel ) {
			((net.raltaren.system.slider.Section) s.sections[0]).spots[ position ].setSelected( true );
		}
	}

	public void selectDisplay( int position ){
		imageDirty = false;
		BasePanel s = findSlider("DISPLAY");
		if( s instanceof DisplayPanel ) {
			s.sections[0].buttons[ position ].setSelected( true );
		}
	}

	public void setInfo(float w, float h, float d, String weight, String total, String vat, String vatPercent ){
		BasePanel s = findSlider("INFO");
		if( s instanceof InfoSlider ) {
			((InfoSlider)s).setInfo( w,h,d,weight,total,vat,vatPercent);
		}
	}

	@Override
	protected int computeHeight(){
		// Adds the header and bottom padding to each section's current height, which here is the
		// child's bounds height. Null entries are skipped.
		int h = padding.top + padding.bottom;
		for( int i=0; i<sections.length;i++) {
			if( sections[i] != null )
				h += sections[i].getCurrentHeight();
		}
		return  h;
	}

	public void scrollBy( int value ){
		int vh = getPanelHeight();
		// When content is exactly as tall as maxHeight, the range is 0..0 and scrollY stays at 0.
		if( maxHeight > vh  )	// no scroll needed
			return;


		// scrollY is the scroll offset. It always stays between maxHeight-vh and 0. For example,
		// with vh=1000 and maxHeight=700 the range is -300..0, so scrolling by -500 clamps to
		// -300.
		int start = scrollY;

		scrollY += value;

		if( scrollY > 0 )
			scrollY = 0;
		else if( scrollY < (maxHeight-vh) )
			scrollY = maxHeight-vh;

		// Only a real change of offset marks the panel for redraw and calls applyModeFlags(0).
		if( start != scrollY ) {
			imageDirty = false;
			AppearanceFactory.applyModeFlags(0);
		}

	}

	public synchronized void paintPanel( Graphics2D g, int scale ){
		boolean redraw = !imageDirty;

		boolean sectionRedraw = false;
		// An expanded panel with any non-null section recomputes its height and redraws on every
		// call, whatever imageDirty says.
		if( expanded )
		{
			for( int i=0; i<sections.length; i++){
				if( sections[ i ] != null){
					sectionRedraw = true;
					setPanelHeight( computeHeight() );
					break;
				}
			}
		}

		if( sectionRedraw && maxHeight > getPanelHeight() )
			scrollY = 0;

		if( redraw || sectionRedraw)
		{
			// Coordinates below are also multiplied by the scale field, so the total factor is the
			// argument times the field. The inverse scale at the end gives back the caller's
			// transform.
			g.scale(scale,scale);

			int	min = Math.min(maxHeight, getPanelHeight());

			// clear
	        g.setColor( panelColor );
	        g.fillRoundRect( 0, 0, width*this.scale, min*this.scale, 12*this.scale, 12*this.scale );

	        // The first section starts below the header, shifted up by the (zero or negative)
	        // scroll offset.
	        int y = padding.top +scrollY;
			int h=0;
			for( int i=0; i<sections.length;i++){
				if( sections[i] != null ){
					h = sections[ i ].getCurrentHeight();
					// The clip top never rises above the header, so scrolled content cannot cover
					// it. The height is cut to what remains above the bottom padding: with
					// min=700, y=650 and bottom padding 10, it is 40.
					g.setClip(0, Math.max(y, padding.top)*this.scale, width*this.scale, Math.min(h, min-y-padding.bottom)* this.scale );
					sections[i].paint( g, sections[i].scrollOffset,y );
					y += h;
				}
			}
			g.setClip(null);

			g.setColor( Color.lightGray );
			g.fillOval( closeArea.x*this.scale, closeArea.y*this.scale, (closeArea.width-1)*this.scale, (closeArea.height-1)*this.scale);

			imageDirty = true;

			g.scale(1.0/scale, 1.0/scale);
		}

	}


	public synchronized BufferedImage renderImage( float scale ){
		boolean redraw = !imageDirty;

		boolean sectionRedraw = false;
		if( expanded )
		{
			for( int i=0; i<sections.length; i++){
				if( sections[ i ] != null){
					sectionRedraw = true;
					setPanelHeight( computeHeight() );
					break;
				}
			}
		}

		if( sectionRedraw && maxHeight > getPanelHeight() )
			scrollY = 0;

		if( redraw || sectionRedraw)
		{
			int	min = Math.min(maxHeight, getPanelHeight());
			// The image is square, with a side equal to the larger of width and visible height,
			// times scale. For example, width 300, visible height 700 and scale 2 give 1400 by
			// 1400.
			int	max = Math.max( width, min); // square
			max = (int)( max*scale ); // scaled
			image = new BufferedImage(max, max, BufferedImage.TYPE_INT_ARGB);
			// The previous Graphics2D is disposed before a new one is made for the new image.
			if (graphics != null) graphics.dispose();
			graphics = image.createGraphics();
			graphics.scale( scale,scale );

	        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

	        graphics.setBackground( new Color( 0,0,0,0) );
	        graphics.setColor( panelColor );
	        graphics.fillRoundRect( 0,0,width,min,12,12);

	        int y = padding.top +scrollY;
			int h=0;
			for( int i=0; i<sections.length;i++){
				if( sections[i] != null ){
					h = sections[ i ].getCurrentHeight();
					graphics.setClip(0, Math.max(y, padding.top), width, Math.min(h, min-y-padding.bottom));
					sections[i].paint( graphics, sections[i].scrollOffset, y);
					y += h;
				}
			}
			graphics.setClip(null);

			graphics.setColor( Color.lightGray );
			graphics.fillOval( closeArea.x, closeArea.y, closeArea.width-1, closeArea.height-1);

			imageDirty = true;
		}

		// When nothing needs redrawing, the image cached from the last render is returned.
		return image;
	}

	// interaction
	@Override
	public boolean handleClick( int x, int y) {
		if( y >= getBounds().height )
			return false;

		if( y < padding.top ){ // header
			// Header clicks do something only inside closeArea: a closed panel calls showSlider
			// with null, and an open one toggles expansion. Any header click is consumed.
			if( closeArea != null ){
				if( closeArea.contains(x,y) ){
					if( closed )
						AppearanceFactory.showSlider( (Component2)null );
					else {
						animateExpanded(!expanded, true);
					}
				}
			}

			return true;
		}

		y -= padding.top;
		boolean contains = false;
		for( int i=0; i<sections.length;i++){
			// Subtracting the non-positive scrollY moves y back into unscrolled child coordinates.
			// The first child that claims the click ends the loop.
			contains = ((Section)sections[i]).slider.handleClick( x, y-scrollY );
			if( contains )
				break;
			int h = sections[i].getCurrentHeight();
			y -= h;
		}
		// Every click above the panel's bottom edge is reported as handled, even one no child
		// claimed.
		return true;

	}

	@Override
	public boolean handleHover( int x, int y ){
		boolean contains = false;

		// There is no header check here, so a header position reaches the children with a negative
		// y.
		y -= padding.top;
		for( int i=0; i<sections.length;i++){
			int h = sections[i].getCurrentHeight();

			contains = ((Section)sections[i]).slider.handleHover( x, y-scrollY );
			if( contains ) break;
			y -= h;
		}
		// Reports whether any child claimed the hover. handleRelease below works the same way.
		return contains;
	}

	@Override
	public boolean handleRelease( int x, int y) {
		boolean contains = false;

		y -= padding.top;
		for( int i=0; i<sections.length;i++){
			int h = sections[i].getCurrentHeight();
			contains = ((Section)sections[i]).slider.handleRelease( x, y-scrollY );
			if( contains )
				break;

			y -= h;

		}
		return contains;
	}

	class Section extends net.raltaren.system.slider.Section
	{
		BasePanel slider;
		Section(String cmd)
		{
			super(SectionPanel.this);
			this.name = cmd ;
			// The collapsed height is the parent's header padding at the time the section is
			// constructed.
			collapsedHeight = SectionPanel.this.padding.top;
		}

		public void bindSlider( BasePanel s ){
			slider = s;
			contentHeight = s.getBounds().height;
			expandedHeight = collapsedHeight+contentHeight;
		}


		@Override
		public void init()
		{
			if( name.equals("DISPLAY")){
				slider = new DisplayPanel( new Point(0,0) );
				slider.key = name;
				// The display child starts with "DA:D0:D1" and its first button selected. The
				// metal finish child below starts with "VA:V1" and its first spot selected.
				slider.setSections( new String[]{"DA:D0:D1"} );
				slider.sections[0].buttons[0].setSelected( true );
			}
			else if( name.equals("METALFINISH")){
				slider = new MetalFinishPanel( new Point(0,0) );
				slider.key = name;
				slider.setSections( new String[]{"VA:V1"} );
				((net.raltaren.system.slider.Section) slider.sections[0]).spots[0].select( true );
			} else if( name.equals("FUNCTION")){
				slider = new FunctionSlider( new Point(0,0) );
				slider.key = name;
			}
			else if( name.equals("DIM")){
				slider = new DimensionSlider( new Point(0,0) );
				slider.key = name;
			} else if( name.equals("ACC")){
				slider = new AccessSlider( new Point(0,0) );
				slider.key = name;
				((AccessSlider)slider).applyCommand( null,0, AppearanceFactory.getCommandTable());
			} else if( name.startsWith("OPTION") ){
				slider = new OptionSlider( new Point(0,0) );
				slider.key = name;
				((OptionSlider)slider).applyCommand(null, 0, AppearanceFactory.getCommandTable() );
			} else if( name.equals("FINISH")){
				slider = new FinishSlider( new Point(0,0) );
				slider.key = name;
			} else if( name.equals("INFO")){
				slider = new InfoSlider( new Point(0,0) );
				slider.key = name;
				slider.setSections( new String[] {name} );
			}
			contentHeight = slider.getBounds().height;
			expandedHeight = collapsedHeight+contentHeight;
		}

		@Override
		protected int getCurrentHeight() {
			// Uses the child's live bounds rather than expandedHeight, so the row follows the
			// child as it collapses, expands or resizes.
			return slider.getBounds().height;
		}

		@Override
		public void paint(Graphics2D g, int x, int y){
			slider.paint( g, x,y );

		}
	}
}
