/*
 * Builds a part whose width decides which OptionTX entries handleCommand adds, and which holds one
 * XKTX child for each kind-0 OptionTX. addOption creates and attaches that child, and removeOption
 * detaches every XKTX child whose master index matches. setOptionTX swaps an existing option for
 * one with a new command and records undo and redo through a reflective MethodInvocationEdit.
 * Option changes clear key and cachedLabel so the cached strings are rebuilt. The connector field
 * is saved and restored in the state map under key 165.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.vecmath.Point3f;

public class XKTW extends Component2 implements Externalizable, TX {

	private static final long serialVersionUID = 0;
  static final String DEFAULT_SUFFIX = "GS";
  OptionTA connector;

  public XKTW(){}

  public XKTW(float width, float depth) {

  	this.width = width;
    this.depth = depth;
    appearanceCode = 2561;
    suffix = DEFAULT_SUFFIX;

    initGroups(shapeCount);
    refreshAllGeometries();

  }

	// TX implementation

	public void handleCommand(String command, CompoundEdit edit){

		if(command == null) return;
		// Only commands containing "TL" have any effect. The null check comes first, so indexOf is
		// never called on null.
		if(command.indexOf("TL") == -1) return;

		boolean condition;

		condition =
		    (width == 270) ||
		    (width == 360) ||
		    (width == 450) ||
		    (width == 540);
		// Widths 270, 360, 450 and 540 add two options, and widths 630 to 990 in steps of 90 add
		// three. Any other width adds none.
		if(condition) addEdgeOptions(263, 0, true, edit);
		else {

			condition =
					(width == 630) ||
					(width == 720) ||
					(width == 810) ||
					(width == 900) ||
					(width == 990);

			if(condition) addEdgeOptions(263, 263, true, edit);

		}

	}

	public void addEdgeOptions(float distBase, float distEdge, boolean negate, CompoundEdit edit){

		String command;
		OptionTX option;

		// Traced for (263, 263): the first option sits at -131.5, the second at 131.5 and the
		// third at 0. With distEdge 0 the first sits at -0 and the second is skipped. Each one
		// goes through addOption, which drops duplicates.
		if(distBase != 0){
			float position;
			position = -distEdge / 2;
			command = OptionTX.build(0, 0, 4);
			option = new OptionTX(command, position);
			addOption(option, edit);
		}

		if(distEdge != 0){
			float position;
			position = distBase / 2;
			command = OptionTX.build(0, 1, 4);
			option = new OptionTX(command, position);
			addOption(option, edit);
		}

		command = OptionTX.build(2, 0, 3);
		option = new OptionTX(command, 0);
		addOption(option, edit);

	}

	// OptionTX methods

	public void setOptionTX(String command, CompoundEdit edit){

		Option[] options = getOptions();

		String undoCommand = null;

		// A match whose command already equals the new one is skipped and the search goes on. The
		// first match with a different command is replaced, and the loop stops there.
		for(int i=0; i<options.length; i++){

			if((options[i] instanceof OptionTX)){

				int type = ((OptionTX)options[i]).kind;
				int index = ((OptionTX)options[i]).index;

				if((type == OptionTX.kindOf(command)) &&
						(index == OptionTX.indexOf(command))){

							String oCommand = ((OptionTX)options[i]).getCommand();

							if(!command.equals(oCommand)){

								undoCommand = oCommand;
								removeOption(options[i], null);

								// A kind-0 replacement keeps the old option's value, and kinds 1
								// and 2 start again at 0. An option of any other kind is only
								// removed.
								if(type == 0){

									OptionTX option = new OptionTX(command, ((OptionTX)options[i]).value);
									addOption(option, null);

								} else {

									if((type == 1) | (type == 2)){
										OptionTX option = new OptionTX(command, 0);
										addOption(option, null);
									}

								}
								break;

							}

					}

			}

		}

		// When nothing was replaced, no command is sent and no edit is recorded.
		if(undoCommand == null) return;

		// without an enclosing edit, notify right away
		if(edit == null) AppearanceFactory.sendCommand(command);
		// with an enclosing edit, record an undoable edit
		if(edit != null){
			try {
				Class[] parameters = {String.class, CompoundEdit.class};
				// Undo and redo both call setOptionTX with a null edit, so replaying sends the
				// command at once and adds no further edits.
				Object[] undoParameters = {undoCommand, null};
				Object[] redoParameters = {command, null};
				Method method = getClass().getMethod("setOptionTX", parameters);
				edit.addEdit(new MethodInvocationEdit(this, method, undoParameters, redoParameters));
			} catch(NoSuchMethodException e){
				e.printStackTrace();
			} catch(SecurityException e){
				e.printStackTrace();
			}
		}

	}

	// overriden methods

	protected String adjustSuffix(String newValue){
		if(newValue != null && newValue.equals("GS")) return "GS";
		return newValue;
	}

	public void addOption(Option option, CompoundEdit edit) {
		if(option instanceof OptionTX){
			if(options == null) options = new ArrayList();
			if(!options.contains(option)){
				options.add(option);
				key = null;
				cachedLabel = null;
				super.addOption(option, edit);
			} else return;
			// This is reached only for a newly added option. A kind-0 option gets an XKTX child
			// whose width is the option's level and whose depth is this part's depth, translated
			// by -150 on y and by the option's value on z.
			if(((OptionTX)option).kind == 0){
				XKTX c = new XKTX((OptionTX)option, ((OptionTX)option).level, depth);
				c.setTranslation(0, -150, ((OptionTX)option).value);
				c.individual = false;
				addC(c, edit);
			}
		}
	}

	public void removeOption(Option option, CompoundEdit edit){
	  if(!(option instanceof OptionTX)) return;
		if(options == null) return;
		for(int i = 0; i < options.size(); i++){
			Option o = options.get(i);
			if(o.equals(option)){
				options.remove(o);
		  	resetAppearance();
				key = null;
				cachedLabel = null;
			}
		}
		super.removeOption(option, edit);
		// Children are matched through getMasterIndex, so XKTX parts restored without a master
		// object are found by their stored index too; each match is removed with a null edit.
		if(((OptionTX)option).kind == 0){
			Iterator i = childGroup.getAllChildren();
			while(i.hasNext()){
				Object c = i.next();
				if((c instanceof XKTX)){
					if(	((OptionTX)option).index == ((XKTX)c).getMasterIndex())
						removeC((Component2)c, null);
				}
			}
		}
	}

	public void resetAppearance() {
		// This ignores appearanceCode and the options: the first shape always gets the factory
		// default.
		shapes[0].setAppearance(AppearanceFactory.defaultAppearance);
	}

	public void setAppearance(int code, int flags, CompoundEdit edit) {
		// ignored when flag 1 is set, unless flag 4 and code bit 1 are set too
		if((flags & 1) == 1)
			if((flags & 4) == 0 || (code & 1) == 0) return;
		super.setAppearance(code, flags, edit);
	}

	public void applyCoordinateList(ArrayList list, int flags) {

		// Points move away from z = 0 by shift. Width 270 gives -1, width 450 gives 89, and width
		// 272 gives 0, which leaves them unchanged. A point at exactly z = 0 moves by -shift.
		float shift = (width - 270) * 0.5f - 1;
		Point3f point;

		for (int i = 0; i < list.size(); i++) {
			point = (Point3f) list.get(i);
			if(shift != 0)
				point.z += point.z > 0 ? shift : -shift;
		}

	}

	public int getGeometryFlags(int i)
	{
		return 3;
	}

  public void resize(float width, float height, float depth, CompoundEdit edit){}

	public String getLocalizedName(Locale locale){

		if(cachedLabel != null) return cachedLabel;

		ResourceBundle bundle = ResourceBundle.getBundle("AT", locale);
		StringBuilder label = new StringBuilder();
		int number;

    try {

    	// For width 450, depth 300 and suffix "GS", the label is the type text, a space,
    	// "450/300", a space, the "SUFFIX.XKTW_GS" text, "-" and the material text.
    	label.append(bundle.getString("TYPE.XKTW21"));
    	label.append(' ');

    	number = (int)width;
	    label.append(number);
	    if(width != number){
		    label.append('.');
				number = (int)(width * 10) - number * 10;
		    label.append(number);
	    }
	    label.append('/');
	    number = (int)depth;
	    label.append(number);
	    if(depth != number){
		    label.append('.');
				number = Math.abs((int)(depth * 10) - number * 10);
		    label.append(number);
	    }

	    if(suffix != null){
	    	label.append(' ');
		    String code = "SUFFIX.XKTW_"+suffix;
			  label.append(bundle.getString(code));
				}

	    label.append('-');
	    String code = "MATERIAL."+System180.getProductCode(appearanceCode);
	    label.append(bundle.getString(code));

    } catch(MissingResourceException e){}

    cachedLabel = label.toString();
    return cachedLabel;

	}

	public String getPrefix(){

		if(key != null) return key;

    // Unlike the XKTM key, this key carries the suffix but none of the options.
    StringBuilder string = new StringBuilder("XKTW21");
		string.append(padToFourDigits(width));
		string.append(padToFourDigits(depth));
		padUnderscores(string, 14);

		// material code
		string.append(System180.getProductCode(appearanceCode));

    if(suffix != null) string.append(suffix);

		key = string.toString();
		return key;

	}

	protected HashMap getStateMap(){
		HashMap map = super.getStateMap();
		map.put(165, connector);
		return map;
	}

	protected void restoreState(HashMap map, int minShapeCount){
		Object obj;
		obj = map.get(165);
		if(obj instanceof OptionTA) connector = (OptionTA)obj;
		// connector is restored before the superclass runs, and the shape count passed on is at
		// least this part's shapeCount.
		super.restoreState(map, Math.max(minShapeCount, shapeCount));
	}

}
