package net.raltaren.system.slider;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;

/**
 * Informations-Slider.
 * 
 * ein Slider fuer Zusatzinformationen.
 * 
 * @see BasePanel
 *
 */
public class InfoSlider extends BasePanel implements ImageObserver{

	/** Masse */
	float width,height,depth;
	
	/** Gewicht */
	String weight;
	
	/** Endsumme, Mehrwertsteuer und Prozentsatz */
	String total,vat,vatPercent;

	int labelWidth=0;
	
	/**
	 * Konstruktor
	 * 
	 * verfuegt ueber keine Steuerkommandos sowie auch keine optionale feste Position
	 * 
	 * @param loc Position
	 */
	public InfoSlider(Point loc) {
		super(loc);
		try {
			title=strings.getString("SLIDER.INFO.TITLE");
		} catch(MissingResourceException m) {}
	}
	
	@Override
	protected net.raltaren.system.slider.Section createRow(String cmd) {
		// Sections of this slider are always the info section below. createInfoSection can be
		// overridden.
		return createInfoSection(cmd);
	}
	
	protected Section createInfoSection(String cmd) {
		return new Section(cmd);
	}
		
	/**
	 * bestimmt die Werte, die im Slider angezeigt werden sollen
	 * @param width Breite
	 * @param height Hoehe
	 * @param depth Tiefe
	 * @param weight Gewicht
	 * @param total Summe
	 * @param vat Mehrwertsteuer
	 * @param vatPercent Mehrwertsteuer-Prozentsatz
	 */
	public void setInfo(float width, float height, float depth,String weight, String total,String vat,String vatPercent) {
		this.width=width;
		this.height=height;
		this.depth=depth;
		this.weight=weight;		
		this.total=total;
		this.vat=vat;
		this.vatPercent=vatPercent;		
		// Forces the next paint to show the new values.
		imageDirty=false;
		AppearanceFactory.applyModeFlags(1);
	}	

	/**
	 * Abschnitt eines Sliders fuer den InfoSlider.
	 * 
	 * die Abschnitte besitzen Platz fuer die vier Angaben (Masse, Gewicht, Endsumme, Mehrwertsteuer)
	 * 
	 * @see BasePanel
	 * @see InfoSlider
	 */
	class Section extends net.raltaren.system.slider.Section {	
		
		String dimensionsLabel="DIMENSIONS";
		String weightLabel="WEIGHT";
		String vatLabel="VAT";
		String priceLabel="PRICE";
		
		/**
		 * Konstruktor
		 * 
		 * @param cmd Steuerkommado
		 */
		Section(String cmd) {			
			super(InfoSlider.this);
			this.name=cmd;
			init();
		}
		
		@Override
		protected void init() {			
			// The section has no collapsed header and a fixed height of 92, enough for the last
			// text baseline at 90.
			collapsedHeight=0;
			expandedHeight=92;
			currentHeight=expandedHeight;
			dimensionsLabel=translateLabel(dimensionsLabel);
			weightLabel=translateLabel(weightLabel);
			vatLabel=translateLabel(vatLabel);
			priceLabel=translateLabel(priceLabel);			
		}
		
		private String translateLabel(String label) {
			try {
				// A found label gets a trailing colon. A missing key leaves the raw key without
				// one.
				label=InfoSlider.this.strings.getString("SLIDER.INFO."+label)+":"; //$NON-NLS-1$ //$NON-NLS-2$
			} catch(MissingResourceException m) {
			}
			return label;
		}
		
		@Override
		public void paint(Graphics2D g, int offsetX, int offsetY) {			
			FontMetrics met= g.getFontMetrics();
			// align labels
			if(labelWidth==0) {
				labelWidth=Math.max(met.stringWidth(dimensionsLabel),labelWidth);
				labelWidth=Math.max(met.stringWidth(weightLabel),labelWidth);
				labelWidth=Math.max(met.stringWidth(vatLabel),labelWidth);
				labelWidth=Math.max(met.stringWidth(priceLabel),labelWidth);
				labelWidth+=16;
			}							
			// Prozentsatz in die Beschriftung einsetzen
			String vatString=vatLabel.replaceAll("%@", vatPercent!=null?vatPercent:""); //$NON-NLS-1$ //$NON-NLS-2$
			// left column - labels
			g.drawString(dimensionsLabel, offsetX+12, offsetY+16);
			g.drawString(weightLabel, offsetX+12, offsetY+36);			
			g.drawString(vatString, offsetX+12, offsetY+70);
			g.drawString(priceLabel, offsetX+12, offsetY+90);
			// right column - values
			int xR=260;
			// Values are right-aligned at x 260. Dimensions are rounded: 600.4, 720.6 and 350 give
			// "600/721/350 mm".
			String dims=Math.round(InfoSlider.this.width)+"/"+Math.round(InfoSlider.this.height)+"/"+Math.round(InfoSlider.this.depth)+" mm"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			g.drawString(dims,xR-met.stringWidth(dims),offsetY+16);
			if(weight!=null) {		
				g.drawString(weight, xR-met.stringWidth(weight), offsetY+36);
			}					
			// VAT and total are drawn only together. Weight is drawn on its own.
			if(vat!=null && total!=null) {
				g.drawString(vat,xR-met.stringWidth(vat), offsetY+70);
				g.drawString(total,xR-met.stringWidth(total), offsetY+90);
			}
		}
	}
}
