/*
 * Two-shape part whose geometry and appearances are loaded through Appearances and which keeps its
 * size once built. Options are accepted only when their code is PB0301, and the presence of such
 * an option switches the first shape's appearance id to 2577. The display name and base key are
 * built lazily and cached in cachedHash and cachedKey, and adding or removing an option clears
 * both caches.
 */
package net.raltaren.system;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.undo.CompoundEdit;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/*
 * PB0301 オプションに対応する F2 部材。
 */
public class F2 extends C implements Externalizable{
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Passed to initGraph, and shapes 0 and 1 are addressed directly in later methods.
	 */
	protected int pieceCount = 2;
	
	public F2(){

	}

	public F2(float w, float h, float d, AxisAngle4f r, Vector3f vector){
		width = w;
		height = h;
		depth = d;

		rotation = r;
		translation = vector;
		
		// The appearance id is fixed at 2561 whatever arguments are given.
		appearanceId = 2561;
		
		initGraph(pieceCount);
		
		// A null rotation or translation leaves that part of transform unchanged, but the
		// transform is still applied.
		if(r != null){
			transform.setRotation(r);
		}
		if(vector != null){
			transform.setTranslation(vector);
		}
		transformGroup.setTransform(transform);

		rebuildGeometry();
	}


	/**
	 * PB0301 オプションのみ受け付ける。
	 */
	@Override
	public void addOption(Option o, CompoundEdit undoSource){
		// Any other code is ignored. A duplicate by equals returns before the super call, and the
		// appearance and caches are refreshed before super.addOption runs.
		if(o.getCode().equals("PB0301")){
			if(options == null){
				options = new ArrayList<>();
			}
			if(!options.contains(o)){
				options.add(o);
			}else{
				return;
			}
			
			refreshAppearance();
			
			cachedKey = null;
			cachedHash = null;
			
			super.addOption(o, undoSource);
		}
	}
	
	@Override
	public void removeOption(Option o, CompoundEdit undoSource){
		if(o.getCode().equals("PB0301")){
			// With no option list, the method returns without calling the super method.
			if(options == null) return;
			for(int i = 0; i < options.size(); i++){
				Option match = (Option) options.get(i);
				if(match.equals(o)){
					options.remove(match);
					refreshAppearance();
					cachedKey = null;
					cachedHash = null;
				}
			}
			super.removeOption(o, undoSource);
		}
	}
	
	/*
	 * PB0301 オプションがあるときは 2577 の外観を使う。
	 */
	@Override
	public void refreshAppearance(){
		int ap = appearanceId;
		if(options != null){
			for(int i = 0; i < options.size(); i++){
				if(((Option) options.get(i)).getCode().equals("PB0301")){
					ap = 2577;
				}
			}
		}
		Appearance app = Appearances.loadAppearance(getShapeName(0), ap);
		shapes[0].setAppearance(app);
		// The second shape always uses the shared secondary appearance.
		shapes[1].setAppearance(Appearances.secondaryAppearance);
	}

	
	@Override
	public void setAppearance(int topology, int layer, CompoundEdit undoSource){
		if((layer & 1) == 1){
			// When layer bit 1 is set, the call goes ahead only if layer bit 4 and topology bit 1
			// are both set: layer 5 with topology 1 passes, while layer 1 is ignored.
			if(((layer & 4) == 0) | ((topology & 1) == 0)) return;
		}
		super.setAppearance(topology, layer, undoSource);
	}
	
	@Override
	public int getGeometryFlags(int index) {

		return 0;
	}
	
	@Override
	public void rebuildGeometry() {
		
		shapes[0].setGeometry(Appearances.loadGeometry(getShapeName(0), 0, this));
		shapes[1].setGeometry(Appearances.loadGeometry(getShapeName(1), 0, this));
		
		refreshAppearance();
		
		// Each call adds a floor outline at y = -55 spanning x from -6 to 22 and z from -14 to 14.
		shapeGroup.addChild(new FloorShape(
				new Point3f[]{new Point3f(-6.0f, -55.0f, 14.0f), new Point3f(-6.0f, -55.0f, -14.0f), 
				new Point3f(22.0f, -55.0f, -14.0f), new Point3f(22.0f, -55.0f, 14.0f)}));
	}
	
	@Override
	public void resize(float w, float h, float d, CompoundEdit undoSource) {
		
	}

	
	/**
	 * 表示用の名称を組み立てる。
	 */
	@Override
	public String getLocalizedName(Locale locale){
		// cachedHash holds the display name. If a resource key is missing, appending stops there
		// and the partial text is still cached.
		if(cachedHash == null){
			ResourceBundle AT = ResourceBundle.getBundle("AT", locale);

			StringBuilder builder = new StringBuilder();
			try{
				builder.append(AT.getString("TYPE.F2_" + (int) height));
				builder.append('-');
				// A height of exactly 60 gives SFV and any other height gives SF.
				builder.append(height == 60 ? "SFV" : "SF");
				builder.append('-');
				builder.append("H:" + (int) height);
				builder.append('-');
				builder.append(System180.appearanceCode(appearanceId));
				if(options != null) for(int i = 0; i < options.size(); i++){
					//サブオプションの翻訳も
					builder.append(" " + AT.getString("OPTION." + ((Option) options.get(i)).getCode()));
				}

			}catch(MissingResourceException e){}

			cachedHash = builder.toString();
		}
		return cachedHash;
	}
	
	@Override
	public String getBaseKey() {

		if(cachedKey == null){
			StringBuilder builder = new StringBuilder();
			builder.append("F2");
			// The key is "F2", then the padded height, eight underscores and the appearance code,
			// then "|" and the code of each option.
			builder.append(padToFourDigits(height));
			builder.append("________");
			builder.append(System180.appearanceCode(appearanceId));
			if(options != null) for(int i = 0; i < options.size(); i++){
				builder.append("|" + ((Option) options.get(i)).getCode());
			}
			cachedKey = builder.toString();
		}
		return cachedKey;
	}

	@Override
	protected void restoreState(HashMap map, int pixieCount){
		super.restoreState(map, pieceCount);
	}


}
