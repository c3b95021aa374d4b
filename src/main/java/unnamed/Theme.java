/*
 * Holds a color theme as a map from attribute resource id to ARGB color, along with name, author,
 * dark, overlay, engine version and parent metadata. It converts to and from the gzip-compressed
 * ThemeProto.ThemeData format. The stream constructor passes data meant for another package to the
 * first ThemeManager.themeHandlers entry that accepts it, and rejects newer engine versions. It
 * then resolves each entry name to an attr id in the app's package, and toProto turns those ids
 * back into names.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

public class Theme {
	public static final Theme DEFAULT=new Theme();
	public String themeName;
	public boolean isDark;
	public SparseIntArray colors=new SparseIntArray();
	public String author;
	public boolean isOverlay;
	public int engineVersion=ThemeManager.getEngineVersion();
	public String parentTheme;

	public Theme() {
	}

	/**
	 * Closes is after parsing. Data for another package that no handler accepts throws
	 * ThemeException; when a handler accepts it, the fields below are still filled from the same
	 * data.
	 */
	public Theme(InputStream is)throws IOException,ThemeException{
		GZIPInputStream gis=new GZIPInputStream(is);
		ThemeProto.ThemeData data=ThemeProto.ThemeData.parseFrom(gis);
		gis.close();
		is.close();
		boolean otherThemeFound = false;
		Context ctx=ThemeAwareHost.getAppContext();
		if(!Objects.equals(data.getPackageName(),ctx.getPackageName())){
			for(ThemeManager.ThemeHandler handler:ThemeManager.themeHandlers){
				if(handler.canHandle(data.getPackageName())){
					handler.applyTheme(data);
					otherThemeFound=true;
					break;
				}
			}
			if(!otherThemeFound)throw new ThemeException("Unsupported Theme! This theme is for "+data.getPackageName()+"!");
		}
		if(data.getEngineVersion()>ThemeManager.getEngineVersion())throw new ThemeException("Unsupported theme engine version: "+data.getEngineVersion());
		this.themeName=data.getThemeName();
		this.isDark=data.getIsDark();
		this.author=data.getAuthor();
		this.isOverlay=data.getIsOverlay();
		this.engineVersion=data.getEngineVersion();
		this.parentTheme=data.getParentTheme();
		Resources r=ctx.getResources();
		for(ThemeProto.ThemeEntry e:data.getEntriesList()){
			int id=r.getIdentifier(e.getName(),"attr",ctx.getPackageName());
			if(id!=-1){
				// Values are hex ARGB without a sign, so parsing as long and narrowing keeps all
				// 32 bits: "ff000000" gives 4278190080L, which becomes -16777216 (opaque black), a
				// value Integer.parseInt would reject as out of range.
				colors.put(id,(int)Long.parseLong(e.getValue(),16));
			}
		}
	}
	
	public ThemeProto.ThemeData toProto(){
		ThemeProto.ThemeData.ThemeDataBuilder b=ThemeProto.ThemeData.newBuilder();
		Resources r=ThemeAwareHost.getAppContext().getResources();
		for(int i=0;i<colors.size();i++){
			// Key 0 is no resource id, so getResourceEntryName could not name it.
			if(colors.keyAt(i)==0)continue;
			// toHexString drops leading zeros, e.g. 0x00ff0000 is written as "ff0000", which the
			// stream constructor parses back to the same int.
			b.addEntries(ThemeProto.ThemeEntry.newBuilder().setName(r.getResourceEntryName(colors.keyAt(i))).setValue(Integer.toHexString(colors.valueAt(i))).build());
		}
		b
		.setThemeName(themeName)
		.setParentTheme(parentTheme)
		.setPackageName(ThemeAwareHost.getAppContext().getPackageName())
		.setEngineVersion(engineVersion)
		.setAuthor(author)
		.setIsOverlay(isOverlay)
		.setIsDark(isDark);
		return b.build();
	}
	
	/**
	 * Thrown by the stream constructor for data of an unhandled package or a newer engine version.
	 */
	public static class ThemeException extends Exception{

		public ThemeException() {
			super();
		}

		public  ThemeException(String message) {
			super(message);
		}
		
	}

}
