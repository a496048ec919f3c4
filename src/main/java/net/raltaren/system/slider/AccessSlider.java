package net.raltaren.system.slider;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;
import net.raltaren.system.bi;
import net.raltaren.system.FurnitureModule;
import net.raltaren.system.OptionLockable;
import net.raltaren.system.SvgLoader;
import net.raltaren.system.System180;

/**
 * Direktzugriffs-Slider
 * ein Slider mit aufklappbaren Abschnitten aus Symbolen, Optionen und Schiebereglern.
 * 
 * @see BasePanel
 * @see Section
 *
 */
public class AccessSlider extends BasePanel implements ImageObserver {

	/** die relative Position des letzten Mausklicks/-beruehrung relativ zum Slider */
	int touchX=0, touchY=0, lastX=0;
	
	/** der Index des Abschnittes, in dem ein Schieberegler aktiv ist */
	int activeIndex=-1;

	/**
	 * Konstruktor
	 * 
	 * verfuegt ueber keine Steuerkommandos
	 * 
	 * @param loc Position
	 */
	public AccessSlider(Point loc) {
		super(loc);
		// If the key is missing, the title set by the superclass stays.
		try {
			title=strings.getString("SLIDER.ACC.TITLE");			
		} catch(MissingResourceException m) {}
	}
	
	@Override
	public void onExpandChanged() {
		// Only an expanded slider switches the mode. The command is sent before the mode is
		// applied locally.
		if(expanded) {
			AppearanceFactory.setCommandValue("FUNCTION","MODE_FU");
			AppearanceFactory.applyCommand("MODE_FU");
		}
	}

	/**
	 * Only "TX" is handled here, and only the first section whose command starts with it. Any
	 * other request, or a TX request without such a section, falls back to the superclass. The
	 * result is "TX0000:" followed by each selected check spot's command and each option spot's
	 * code, every entry ending in ":".
	 */
	@Override
	public String encodeState(String cmd) {
		// TX-Abschnitt als Steuerkommando kodieren
		if(sections!=null && cmd.equals("TX")) {			
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<sections.length;i++) {
				if(sections[i].name.startsWith(cmd)) {
					sb.append("TX0000:");
					for(int j=0;j<((Section) sections[i]).spots.length;j++) {
						// Zeile wurde angekreuzt								
						if(((Section) sections[i]).spots[j] instanceof Section.CheckSpot) {
							if(((Section) sections[i]).spots[j].selected) {
								sb.append(((Section) sections[i]).spots[j].cmd);
								sb.append(":");
							}
						// Option wurde eingestellt	
						} else if(((Section) sections[i]).spots[j] instanceof Section.OptionSpot)  {
							sb.append(((Section.OptionSpot)((Section) sections[i]).spots[j]).getCode());
							sb.append(":");
						}
					}
					return sb.toString();
				}
			}
		}
		return super.encodeState(cmd);
	}

	/**
	 * bestimmt die angezeigten Steckdosen, schaltbaren Geraete und Zusatzinformationen optional zusammen mit einem Modul
	 * 
	 * @param context Modul, das zum Slider assoziiert wird
	 * @param selectIndex assoziierte Position des Moduls
	 * @param sectionKeys Steuerinformationen im ACC-Format
	 * @see #refresh()
	 */
	@Override
	public void applyCommand(FurnitureModule context, int selectIndex, String[] sectionKeys) {
		// Forces the next paint to redraw the rebuilt sections.
		imageDirty=false;		
		
		// aktiven (akuellen) Abschnitt bestimmen (z.B. USB), um ihn spaeter zu oeffnen		
		String savedCode=null;
		// The sections are rebuilt below, so the expanded one is remembered by the first four
		// characters of its localized title. The title is looked up by the first two characters of
		// the section's command. Only the first expanded section counts, and a title shorter than
		// four characters is kept whole.
		if(this.sections!=null) {
			for(int i=0;i<this.sections.length;i++) {
				if(this.sections[i]!=null && this.sections[i].isExpanded()) {					
					try {
						// Prefix des Titels bestimmen (wird spaeter fuer Wiederherstellung benoetigt, da die Abschnitte waehrend des binden/refreshes neu erzeugt werden)
						String title=strings.getString("SLIDER.ACC."+this.sections[i].name.substring(0,2));
						savedCode=title.substring(0,Math.min(4,title.length()));						
						break;
					} catch(MissingResourceException m) {
					}
					break;
				}
			}
		}
		
		// Abschnitte, Symbole sowie die aktiven Optionen bestimmen
		this.context=context;
		// The module position is kept in modulePosition and passed with the commands sent for this
		// slider.
		modulePosition=selectIndex;
		this.sectionKeys=sectionKeys;
		// A command of at most one character leaves its section slot null. applyCommandState skips
		// the same entries by the same length check.
		sections=new Section[sectionKeys.length];
		for(int i=0;i<sectionKeys.length;i++) {				
			if(sectionKeys[i].length()>1) {
				sections[i]=new Section(sectionKeys[i]);				
				// Preselect
				if(sectionKeys[i].startsWith("KX")) {
					// Sections whose command starts with "KX" start expanded.
					sections[i].toggle();
				}				
			}
		}		
		// Selections are applied to the new sections before the expanded state is restored.
		this.applyCommandState();		
		
		// The restore compares title prefixes, not commands. A section whose command changed but
		// whose title begins the same is reopened. Only the first match counts, and a section that
		// is already expanded is not toggled.
		if(savedCode!=null) {
			// saved section expanded before. restore the active section now!
			for(int i=0;i<sections.length;i++) {
				if(sections[i]!=null && sections[i].name!=null) {					
					try {
						String sectionTitle=strings.getString("SLIDER.ACC."+sections[i].name.substring(0,2));			
						if(sectionTitle.startsWith(savedCode)) {
							if(!sections[i].isExpanded()) {
								sections[i].toggle();
							}
							break;
						}
					} catch(MissingResourceException m) {
					}						
				}
			}
		}		
	}	
	
	/**
	 * bestimmt die angezeigten Steckdosen und Zusatzinformationen.
	 * 
	 * @see #applyCommand(FurnitureModule, int, String[])
	 */
	public void refresh() {		
		// Without a module, the default commands are bound at position 0. Otherwise the module's
		// options for the stored position are fetched again.
		if(context==null) {
			this.applyCommand(null, 0,AppearanceFactory.getCommandTable());
		} else {
			this.applyCommand(context,modulePosition,context.getOptionNames(modulePosition));
		}
	}	
	
	/**
	 * aktualisiert den Zustand der Inhalte des Moduls
	 */
	@Deprecated
	public void applyCommandState() {
		imageDirty=false;	
		
		// TX entries and entries of at most one character are not evaluated here.
		for(int i=0;i<sectionKeys.length;i++) {
			if(sectionKeys[i].length()>1 && !sectionKeys[i].startsWith("TX")) {
				// bestimmt die zugehoerige Kombination an Steuerkommandos
				String rCMD=context!=null?context.matchCommand(sectionKeys[i]):bi.getGlobal(sectionKeys[i]); 
				// zugehoeriges Steuerkommando gefunden
				if(rCMD!=null) {
					int len=rCMD.length();
					// aktive Option bestimmen (inkl. Header)
					if(len>5) {
						// end is how many leading characters of the matched command identify the
						// chosen field. It is 6 for the listed prefixes and for any other T prefix
						// except TX, 8 for LX, and 2 otherwise.
						int end,idx;								
						// Kommando mit laengerem Prefix finden
						if(!rCMD.startsWith("TX") && (rCMD.startsWith("AS")|rCMD.startsWith("AT")|rCMD.startsWith("AC")|rCMD.startsWith("FR")|//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$			
							rCMD.startsWith("T")|rCMD.startsWith("JX")|rCMD.startsWith("UF")|rCMD.startsWith("LS")|rCMD.startsWith("VV"))) { //$NON-NLS-1$ //$NON-NLS-2$
							end=6;
						} else if(rCMD.startsWith("LX")) { //$NON-NLS-1$
							end=8;								
						} else {
							end=2;
						}
						// Default CMD sollte VOLLSTAENDIG enthalten sein. Vergleiche direkt mit Code!
						idx=sectionKeys[i].indexOf(rCMD.substring(0,end));
						if(idx!=-1) {
							// Fields are 7 characters apart (6 characters plus ':'), so a match
							// position divided by 7 gives the field number: 14 gives field 2. JX
							// sections have two fields per spot, so the number is halved again: 28
							// gives spot 2. JX clears the previous selection but leaves
							// selectedIndex unchanged.
							if(rCMD.startsWith("JX")) {  //$NON-NLS-1$
								idx/=7;
								idx/=2;
								if(sections[i].selectedIndex!=-1) {
									((Section) sections[i]).spots[sections[i].selectedIndex].selected=false;
								}
								((Section) sections[i]).spots[idx].selected=true;
							} else {
								idx/=7;
								sections[i].selectedIndex=idx;
								((Section) sections[i]).spots[idx].selected=true;							
							}
							// Helligkeitswerte in Slider uebernehmen
							if(rCMD.startsWith("LS")) { //$NON-NLS-1$
								// For LS, the six characters that start two characters after the
								// identifying part are the brightness values. The matched command
								// then needs at least end+8 = 14 characters.
								String brightness=rCMD.substring(end+2,end+8);
								((Section) sections[i]).applyCommands(brightness);								
							}
						}
						// Extended Commands auslesen
						if(len>12) {			
								
							// CMD und Option
							String options=sectionKeys[i].substring(sectionKeys[i].length()-6); // ohne Header
							// Both strings are cut to their last six characters. Positions 5 down
							// to 1 of the module's options are walked. Each character other than
							// '0' belongs to the next spot counted from the end. That spot is
							// selected when the same character occurs in the matched options after
							// their first position. Example: "X0A0B0" gives 'B' to the last spot
							// and 'A' to the one before it.
							String rOPT=rCMD.substring(rCMD.length()-6);
							
							// Auswerten: Von hinten rueckwaerts nach Steuerelementen suchen, um die Position in der Anzeige zu erhalten
							idx=((Section) sections[i]).spots.length-1;							
							for(int j=5;j>0;j--) { 
								String digit=options.substring(j,j+1);
								// Kommandocode erkannt
								if(!digit.equals("0")) { //$NON-NLS-1$
									((Section) sections[i]).spots[idx].selected=rOPT.lastIndexOf(digit)>0;
									idx--;
								}
							}
						}
					}
				// Kommando kodiert nicht Geraet, sondern nur die moeglichen Optionen an
				} else {
					// Without a matching command, the same walk marks spots whose upper-case
					// character occurs after the first position of the option string for the
					// command's first two characters. Spots are only selected here, never cleared.
					String sOpt=bi.getClassOption(sectionKeys[i].substring(0,2));
					String options=sectionKeys[i].substring(sectionKeys[i].length()-6); // ohne Header										
					int idx=((Section) sections[i]).spots.length-1;
					for(int j=5;j>0;j--) { 
						String digit=options.substring(j,j+1);
						// Kommandocode erkannt
						if(!digit.equals("0")) { //$NON-NLS-1$
							if(sOpt.lastIndexOf(digit.toUpperCase())>0) {
								((Section) sections[i]).spots[idx].selected=true;									
							}
							idx--;
						}
					}
				}
			}
		}
	}
	
	/**
	 * verarbeitet die Beruehrung mit der Maus. Geklickt wurde entweder auf ein:
	 * <ul>
	 * 	<li>Auswahlfeld innerhalb des Abschnittes (Bestaetigung)</li>
	 * 	<li>Symbol innerhalb des Abschnittes (CheckBox)</li>
	 * 	<li>Titel des Abschnittes (Ein-/Aus)</li>
	 * </ul>
	 * 
	 * @param x X-Position des Mausklicks
	 * @param y Y-Position des Mausklicks
	 * @return <code>true</code> wenn Ereignis verarbeitet wurde
	 */
	@Override
	public boolean handleClick(int x, int y) {
		// nicht mehr auf Slider!
		if(y>=getBounds().height) {
			// A click below the slider is not consumed.
			return false;
		}
		// A click in the top margin opens or closes the whole slider.
		if(y<padding.top) {
			// toggle bar			
			animateExpanded(!expanded,true);
			return true;
		}
		// compensate general offset
		y-=padding.top;
		// Sections are stacked. y is made relative to each section in turn by subtracting the
		// heights of the sections above it. A y equal to a section's height still belongs to that
		// section.
		for(int i=0;i<sections.length;i++) {			
			if(sections[i]==null) continue;
			int height = sections[i].getCurrentHeight();
			if(y>=0 && y<=height) {		
				// in spots
				if(y>sections[i].collapsedHeight) {					
					StringBuilder sb=new StringBuilder();
					int idx=0;
					while(idx<((Section) sections[i]).spots.length) {
						if(!((Section) sections[i]).spots[idx].hitTest(x, y)) {
							idx++;
							continue;
						}					
						// slider and option have special click and drag handlings
						if(((Section) sections[i]).spots[idx] instanceof Section.LevelSlider) {
							// A disabled level slider still consumes the click but arms no drag.
							if(((Section.LevelSlider)((Section) sections[i]).spots[idx]).enabled) {
								activeIndex=i;
								// selected index for drag handler
								((Section)sections[i]).dragIndex=idx;
								lastX=x;								
							}
							return true;
						} else if(((Section) sections[i]).spots[idx] instanceof Section.OptionSpot) {
							// only start drag operation when thumb is targeted
							if(((Section.OptionSpot)((Section) sections[i]).spots[idx]).hitThumb(x, y)) {
								activeIndex=i;
								// selected index for drag handler
								((Section)sections[i]).dragIndex=idx;
								lastX=x;								
							}
							return true;
						// abhaengige Optionen nachziehen
						} else if(((Section) sections[i]).spots[idx] instanceof Section.CheckSpot) {
							// A check spot "L" also selects the spot before it, and "H" deselects
							// the spot after it, in either letter case.
							if(((Section) sections[i]).spots[idx].cmd.toUpperCase().equals("L")) {
								// vorherige Option ebenfalls waehlen
								if(idx>0 && !((Section) sections[i]).spots[idx-1].selected) {
									((Section) sections[i]).spots[idx-1].select(true);									
								}
							} else if(((Section) sections[i]).spots[idx].cmd.toUpperCase().equals("H")) {
								// naechste Option abwaehlen
								if(((Section) sections[i]).spots.length>idx+1 && ((Section) sections[i]).spots[idx+1].selected) {
									((Section) sections[i]).spots[idx+1].select(false);
								}
							}
						}						
						// TX-Abschnitte senden kein gewaehltes Symbol
						if(sections[i].name.startsWith("TX")) {
							// A TX section's message starts with "TX0000:". Any other section's
							// message starts with the selected spot's command and ":X". With no
							// selection, nothing is written here.
							sb.append("TX"); //$NON-NLS-1$
							sb.append("0000"); //$NON-NLS-1$
							sb.append(":"); //$NON-NLS-1$
						} else {
							if(sections[i].selectedIndex!=-1) {			
								sb.append(((Section) sections[i]).spots[sections[i].selectedIndex].getCmd());
								sb.append(":X"); //$NON-NLS-1$								
							}
						}
						// selected options									
						int slotCount=1;
						// Selected comment spots add their command and ":X". Selected check spots
						// add their command directly and are counted.
						for(int j=0;j<((Section) sections[i]).spots.length;j++) {
							if(((Section) sections[i]).spots[j] instanceof Section.CommentSpot) {
								if(((Section) sections[i]).spots[j].selected) {
									sb.append(((Section) sections[i]).spots[j].getCmd());
									sb.append(":X"); //$NON-NLS-1$									
								}
							// Zeile wurde angekreuzt								
							} else if(((Section) sections[i]).spots[j] instanceof Section.CheckSpot && ((Section) sections[i]).spots[j].selected) {
								sb.append(((Section) sections[i]).spots[j].cmd);									
								slotCount++;
							}
						}
						// Outside TX, the check spot characters are padded with '0' to five: two
						// selected give slotCount 3 and three zeros. More than five are not
						// padded.
						if(!sections[i].name.startsWith("TX")) {
							// enable empty slots for all but TX
							for(int j=slotCount;j<6;j++) {
								sb.append("0"); //$NON-NLS-1$
							}
						}
						// Direktspezielle Aktionen durchfuehren
						if(sections[i].name.startsWith("LK")) {  //$NON-NLS-1$
							//Sliderwert freigeben und Startwert uebertragen
							((Section.LevelSlider)((Section) sections[i]).spots[2]).setEnabled(((Section) sections[i]).spots[1].selected);
							if(((Section) sections[i]).spots[2] instanceof Section.LevelSlider) {
								int value=((Section.LevelSlider)((Section) sections[i]).spots[2]).getValue();		
								String cmd=sb.toString();
								cmd=OptionLockable.formatNumber(cmd.indexOf("G")!=-1 ? value : 0); //$NON-NLS-1$
								if(cmd.length()>0) {
									bi.applyCommand(null,0,cmd);
								}
								return true;
							}									
						}
						//Standard-Event absenden
						String cmd=sb.toString();
						if(cmd.length()>0) {
						bi.applyCommand(context,modulePosition,cmd);
						}
						return true;
					}
					// send default command if nothing matched						
					String cmd=sb.toString();
					if(cmd.length()>0) {
						bi.applyCommand(context,modulePosition,cmd);
					}
				// header/section tab
				} else if(sections[i].name.startsWith("__")) {		//$NON-NLS-1$
					// Header sections send their own command.
					bi.applyCommand(context,modulePosition,sections[i].name);
				} else {				
					// tab with eventual reselection
					if(context!=null && sections[i].selectedIndex!=-1 && ((Section)sections[i]).isOnIndicator(x, y)) {
						// sendet die Gewaehlte Funktion (Aktion)	
						bi.applyCommand(context,0,((Section) sections[i]).spots[sections[i].selectedIndex].cmd);
						// Here a module is bound, a spot is selected and the indicator was hit.
						// The selected spot's command is re-sent at position 0, and no section is
						// toggled.
						return true;
					}
					// alle anderen Bereiche zuklappen
					for(int j=0;j<sections.length;j++) {
						// Only one section stays expanded: all others are closed before the
						// clicked one toggles.
						if(i != j && sections[j] != null && sections[j].isExpanded()) {
							sections[j].toggle();
						}
					}
					// angeklickten Bereich ein/ausklappen
					sections[i].toggle();
					// Modi bestimmen
					String str="FU"; //$NON-NLS-1$
					// Collapsing always sends "FU". Expanding S2 sends "S2" when the selected spot's
					// command starts with "S2", else "D_" (also with no spot selected).
					if(sections[i].isExpanded()) {
						// S2-Normal
						if(sections[i].name.startsWith("S2")) { //$NON-NLS-1$	
							if(sections[i].selectedIndex!=-1 && ((Section) sections[i]).spots[sections[i].selectedIndex].cmd.startsWith("S2")) { //$NON-NLS-1$
								str="S2"; //$NON-NLS-1$
							} else {
								str="D_"; //$NON-NLS-1$
							}
						} else if(sections[i].name.startsWith("CM")) { //$NON-NLS-1$
							str="CM"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("TX")) { //$NON-NLS-1$
							str="TX"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("JX")) { //$NON-NLS-1$
							str="JX"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("UF")) { //$NON-NLS-1$
							str="UF"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("LS")) { //$NON-NLS-1$
							str="LS"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("VV")) { //$NON-NLS-1$
							str="VV"; //$NON-NLS-1$
						} else if(sections[i].name.startsWith("LK")) { //$NON-NLS-1$
							str="LK"; //$NON-NLS-1$
						}					
					}
					// Modus senden
					bi.setMode(str);				
				}
				// done. no further iteration needed
				break;
			}
			// adjust position for next click
			y-=height;
			if(y<0) {
				break;
			}
		}		
		// Clicks inside the slider are always consumed, even when no section was hit.
		return true;
	}
	
	/**
	 * Ends an interaction armed by handleClick. A level slider in an LK section sends its value
	 * without a module at position 0. An option spot snaps to the slot at (x, y), and a TX section
	 * sends its full state at once. Clearing dragIndex and activeIndex means handleHover moves
	 * nothing until a click arms a spot again.
	 */
	@Override
	public boolean handleRelease(int x, int y) {		
		if(activeIndex!=-1 && ((Section) sections[activeIndex]).dragIndex!=-1) {
			if(((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex] instanceof Section.LevelSlider) {
				if(sections[activeIndex].name.startsWith("LK")) {  //$NON-NLS-1$
					int value=((Section.LevelSlider)((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex]).getValue();							
					String cmd=OptionLockable.formatNumber(value);
					bi.applyCommand(null,0,cmd);
				}
			} else if(((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex] instanceof Section.OptionSpot) {
				((Section.OptionSpot)((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex]).snapToSlot(x,y);
				// TX gleich senden
				if(sections[activeIndex].name.startsWith("TX")) { //$NON-NLS-1$
					String cmd=encodeState("TX"); //$NON-NLS-1$
					bi.applyCommand(null,15,cmd);
				}
			}				
			// needed for internal reset
			imageDirty=false;
			// for internal click handler
			((Section) sections[activeIndex]).dragIndex=-1;		
			activeIndex=-1;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Moves the armed spot by the x distance since the last call. lastX is reset each time,
	 * so each call applies only the new step. Positions outside the area below the margin are
	 * ignored.
	 */
	@Override
	public boolean handleHover(int x, int y) {
		if(activeIndex!=-1 && ((Section) sections[activeIndex]).dragIndex!=-1) {
			int delta=x-lastX;				
			if(delta!=0 && y>padding.top && y<getBounds().height) {		
				imageDirty=false;
				int min=12;
				int max=246;
				Section.Spot spot=null;
				
				spot=((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex];
				if(spot instanceof Section.LevelSlider) {
					int val=spot.bounds.x+delta;						
					// Level slider positions are clamped to 12..246: a slider at 240 moved by 20
					// stops at 246.
					val=Math.max(min,Math.min(max, val));
					((Section.LevelSlider)((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex]).setOffset(val);
				} else if(spot instanceof Section.OptionSpot) {
					((Section.OptionSpot)((Section) sections[activeIndex]).spots[((Section) sections[activeIndex]).dragIndex]).scrollBy(delta);	
				}					
				lastX=x;
				return true;
			}
		}
		return false;
	}

	@Override
	public void paint(Graphics2D g, int x, int y) {	
		getBounds();	
		super.paint(g, x, y);
	}

	/**
	 * Abschnitt eines Sliders fuer den AccessSlider.
	 * 
	 * ein Abschnitt besteht aus: Text/Ueberschrift, Schaltflaeche sowie optionalen Schieberegler und Einraststellen
	 * 
	 * @see BasePanel
	 * @see AccessSlider
	 */
	class Section extends net.raltaren.system.slider.Section {			
				
		/** vertikaler Abstand zwischen zwei Optionszeilen */
		int rowSpacing=20;
		
		/**
		 * Konstruktor
		 * 
		 * @param cmd Steuerkommando
		 */
		Section(String cmd) {			
			super(AccessSlider.this);
			this.name=cmd;
			// These are starting sizes. init() sets buttonWidth, buttonHeight and rowSpacing again for
			// every icon field.
			buttonWidth=cmd.startsWith("THE")?160:cmd.startsWith("LK")?80:80; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$			
			buttonHeight=cmd.startsWith("TS")|cmd.startsWith("JX")?160:cmd.startsWith("LK")?80:80; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			rowSpacing=buttonHeight+24;
			init();
		}
		
		@Override
		protected void init() {
			// Fields are separated by ':'. A field starting with X is an option row: each
			// character between its first and last one, other than '0', becomes a spot. Every
			// other field becomes one spot. Spots are counted first so the array has the exact
			// size.
			String[] icons=name.split(":"); //$NON-NLS-1$
			int iconCount=0;
			int optionCount=0;
			// count fields
			for(int i=0;i<icons.length;i++) {
				if(icons[i].startsWith("X")) {
					for(int j=1;j<icons[i].length()-1;j++) {
						if(icons[i].charAt(j)!='0') {
							optionCount++;
						}
					}
				} else {
					iconCount++;
				}					
			}
			spots=new Spot[iconCount+optionCount];
			currentHeight=collapsedHeight;
			int x=0,y=collapsedHeight+12;
			int idx=0;			
			for(int i=0;i<icons.length;i++) {
				// option rows 
				if(icons[i].startsWith("X")) { //$NON-NLS-1$
					// new row
					x=12;
					y+=rowSpacing;
					// iterate options
					for(int j=1;j<icons[i].length()-1;j++) {
						String code=icons[i].substring(j,j+1);
						if(!code.equals("0")) {							 //$NON-NLS-1$
							if(name.startsWith("LK") && code.equals("N")) { //lock //$NON-NLS-1$ //$NON-NLS-2$
								// In an LK section, an N option becomes a level slider whose start
								// value is characters 4 and 5 of the section command. "00" creates
								// it disabled at "0A".
								String startValue=name.substring(4,6);
								boolean enable=!startValue.equals("00"); //$NON-NLS-1$
								spots[idx]=new LevelSlider(new Rectangle(x,y,40,40),enable?startValue:"0A",i); //$NON-NLS-1$
								((LevelSlider)spots[idx]).setEnabled(enable);
								y+=48;
								idx++;						
							} else {							
								spots[idx]=new CheckSpot(new Rectangle(x,y,13,13),code,i,true,false);
								((CheckSpot)spots[idx]).showLabel=true;
								idx++;
								y+=rowSpacing;
							}
						}							
					}
					continue;
				}
				// new row
				if(icons[i].startsWith("*")) { //$NON-NLS-1$
					// A leading '*' forces a new row and is removed, so a later '*' in the field
					// splits name and icon.
					x=0;
					y+=rowSpacing;
					icons[i]=icons[i].substring(1);
				}				
				// change width and height
				if(icons[i].startsWith("TS")|icons[i].startsWith("JX")|icons[i].startsWith("LS0")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					buttonWidth=80;
					buttonHeight=160;
				} else if(icons[i].startsWith("LSH")) { //$NON-NLS-1$
					buttonWidth=40;
					buttonHeight=80;
				} else if(icons[i].startsWith("THE")) { //$NON-NLS-1$
					buttonWidth=160;
					buttonHeight=80;
				} else if(icons[i].startsWith("TXP")|icons[i].startsWith("TXA")) { //$NON-NLS-1$ //$NON-NLS-2$
					buttonWidth=40;
					buttonHeight=40;
				} else {
					buttonWidth=80;
					buttonHeight=80;
				}				
				rowSpacing=buttonHeight+24;				
				// The first cell of a row gets a 12 pixel left margin. A further cell wraps to a
				// new row when its right edge plus 12 would pass fullWidth.
				if(x==0) { // left padding
					x=12;				
				} else if(x+buttonWidth+12+buttonWidth+12>currentWidth) { // next row and spot
					x=12;
					y+=rowSpacing;
				} else {
					x+=buttonWidth+12;
				}				
				// A '*' inside the field makes a comment spot and takes priority over the prefix
				// checks below.
				int index=icons[i].indexOf("*"); //$NON-NLS-1$
				if(index!=-1) {
					// split name and icon
					spots[idx]=new CommentSpot(new Rectangle(x, y, buttonWidth, buttonHeight),icons[i].substring(0,index),icons[i].substring(index+1),i);
					idx++;
				} else if(icons[i].startsWith("LSH")) { //$NON-NLS-1$
					spots[idx]=new CheckSpot(new Rectangle(x,y,buttonWidth,buttonHeight),icons[i],i,false, true);
					idx++;
				} else if(icons[i].startsWith("TX0")) { //$NON-NLS-1$
					spots[idx]=new CheckSpot(new Rectangle(x,y,buttonWidth,buttonHeight),icons[i],i,true, true);
					idx++;
				} else if(icons[i].startsWith("TL")) { //$NON-NLS-1$
					spots[idx]=new CheckSpot(new Rectangle(x,y,buttonWidth,buttonHeight),icons[i],i,true, true);
					idx++;
				} else if(icons[i].startsWith("TM")) { //$NON-NLS-1$
					spots[idx]=new CheckSpot(new Rectangle(x,y,buttonWidth,buttonHeight),icons[i],i,true, false);
					idx++;
				} else if(icons[i].startsWith("TXB")) { //$NON-NLS-1$
					spots[idx]=new OptionSpot(new Rectangle(x, y, 276, 80), icons[i], i);
					spots[idx].setTitle("Ausschnittbreite"); //$NON-NLS-1$
					idx++;
				} else {
					spots[idx]=new IconSpot(new Rectangle(x,y,buttonWidth,buttonHeight),icons[i],i);					
					idx++;
				}			
			}			
			// Hoehe berechnen (fuer Abstand)
			expandedHeight=y;
			contentHeight=expandedHeight-collapsedHeight;
		}
		
		/**
		 * prueft, ob das Mausklick im Aktivierungsbereich innerhalb des Fensters liegt
		 * 
		 * @param x X-Position des Mausklicks
		 * @param y Y-Position des Mausklicks
		 * @return <code>true</code> wenn der Klick im Aktivierungsbereich liegt
		 */		
		public boolean isOnIndicator(int x, int y) {
			// The box from 9 to 24 surrounds the activity dot painted at 12..20.
			if(x>8 && x<=24 && y>8 && y<=24) {
				return true;
			}
			return false;
		}
		
		@Override
		public void paint(Graphics2D g, int offsetX, int offsetY) {			
			// frame
			if(this.expanded) {
				g.setColor(lightColor);
				g.fillRoundRect(offsetX+1,offsetY+4,fullWidth-2,collapsedHeight+contentHeight,12,12);
			}
			// activity indicator
			if(AccessSlider.this.context!=null && selectedIndex!=-1) {
				g.setColor(Color.white);
				g.fillOval(offsetX+12,offsetY+12,8,8);
			}
			// grid
			if(expanded) {
				g.setFont(smallFont);			
				for(int i=0;i<spots.length;i++) {
					// paint icons
					spots[i].paint(g,offsetX,offsetY);
				}			
				// set back
				g.setFont(boldFont);
			} else {
				g.setFont(mediumFont);
			}
			// Text
			String label=name.substring(0,2);
			// Without a bundle entry, the two-character prefix is shown as the label.
			try {
				label=strings.getString("SLIDER.ACC."+label); //$NON-NLS-1$			
			} catch(MissingResourceException m) {}
			g.setColor(textColor);			
			g.drawString(label, offsetX+30, offsetY+20);
		}
		
		/**
		 * Kaestchen im Icon-Bereich.
		 */
		class IconSpot extends net.raltaren.system.slider.Section.IconSpot {
			
			/**
			 * Konstruktor
			 *
			 * @param bnds Position und Groesse
			 * @param cmd Steuerungskommando
			 * @param pos assoziierte Position
			 */
			public IconSpot(Rectangle bnds, String cmd, int pos) {
				super(bnds, cmd, pos);
			}
			
			@Override
			public void paint(Graphics2D g, int offsetX, int offsetY) {
				// SVG-Symbole in Geraeteaufloesung zeichnen				
				if(cmd.startsWith("LS")) { //$NON-NLS-1$					
					// LS symbols are rasterized at device resolution. The scale is removed, and
					// the SVG is loaded at 80 by 160 times the scale (160 by 320 pixels at scale
					// 2). It is centered in device pixels, then the scale is restored.
					AffineTransform at=g.getTransform();
					double sx=at.getScaleX();
					double sy=at.getScaleY();
					g.scale(1/sx,1/sy);
					URL url=getClass().getResource("/svg/"+cmd+".svg"); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						SvgLoader buf=SvgLoader.load(url,(int)(80*sx),(int)(160*sy),4);								
						if(buf!=null) {
							g.drawImage(buf, (int)((offsetX+bounds.x+(bounds.width-80)/2)*sx), (int)((offsetY+bounds.y+(bounds.height-160)/2)*sy), null);							
						}										
						
					} catch (IOException e) {
						System.out.println(e);
					}
					g.scale(sx,sy);
				} else {
				
					// For LK, only the first four characters name the image, so later characters
					// do not change the file name.
					String str=cmd.startsWith("LK")?cmd.substring(0,4)+".png":cmd+".png"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Image png=System180.loadImage(str,true);
					if(png!=null) {
						g.drawImage(png,offsetX+bounds.x+(bounds.width-png.getWidth(null))/2,offsetY+bounds.y+(bounds.height-png.getHeight(null))/2,null);
					}										
				}
				paintFrame(g, offsetX, offsetY, true);				
			} 
		}
		
		/**
		 * Schieberegler.
		 */
		class LevelSlider extends KnobSpot {
			
			/** der Wert des Sliders als Text */
			String valueText;
			
		   /**
		    * Konstruktor
		     * 
		     * Wertebereich: 0-255
		     * 
		     * @param bnds Position und Groesse
		     * @param cmd Steuerungskommando
		     * @param pos assoziierte Position
		    */
			public LevelSlider(Rectangle bnds, String cmd,int pos) {
				super(bnds,cmd,pos);
				setCmd(cmd);
			}
			
			@Override
			public int getValue() {
				return value;
			}

			@Override
			public void setOffset(int offset) {
				bounds.x=offset;		
				float factor=0.3803419f;
				// Maps offsets 12..246 onto values from 10 up to about 99, truncated: 12 gives 10
				// and 129 gives 54. The command becomes the value as two upper-case hex digits, so
				// 54 gives "36".
				value=(int)((offset-12)*factor)+10;
				valueText=String.valueOf(this.value);
				cmd=String.format("%02X",value&0xFF); //$NON-NLS-1$
			}

			@Override
			public void setCmd(String cmd) { 
				this.cmd=cmd;	
				// The command must be hexadecimal. "0A" gives 10, the start value of a disabled
				// lock.
				value=Integer.parseInt(cmd,16);
				valueText=String.valueOf(this.value);
			}
			
			@Override
			public void paint(Graphics2D g, int offsetX, int offsetY) {
				g.setColor(enabled?textColor:dimColor);
				g.setFont(new Font(null, Font.BOLD, 16));
				// Endstrich
				g.drawLine(offsetX+20, offsetY+bounds.y+20, offsetX+280, offsetY+bounds.y+20);
				// Slide
				g.setColor(lightColor);
				g.fillRoundRect(offsetX+bounds.x, offsetY+bounds.y, bounds.width-2,bounds.height-2, 6, 6);
				// value
				g.setColor(enabled?textColor:dimColor);
				// center in the middle
				FontMetrics met= g.getFontMetrics();
				int w=met.stringWidth(valueText);					
				g.drawString(valueText, offsetX+bounds.x+(bounds.width-w)*0.50f,offsetY+bounds.y+(bounds.height+8)*0.5f);
				// Rand
				g.setColor(enabled?selectColor:dimColor);
				g.drawRoundRect(offsetX+bounds.x, offsetY+bounds.y, bounds.width-2,bounds.height-2, 6, 6);
			}	
		}		
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		// Returning false tells the image producer that no further updates are needed.
		return false;
	}

}
