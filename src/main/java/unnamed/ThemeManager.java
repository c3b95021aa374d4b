package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current theme, the loaded themes and the activities to re-theme when the current theme
 * changes.
 */
public class ThemeManager {
	private static List<Activity> activities=new ArrayList<>();
	public static List<Theme> themes=new ArrayList<>();
	private static File f;
	private static Theme curTheme=Theme.DEFAULT;
	public static List<ThemeHandler> themeHandlers=new ArrayList<>();

	public ThemeManager() {
	}
	
	public static void addActivity(Activity act){
		activities.add(act);
	}
	
	public static void removeActivity(Activity act){
		activities.remove(act);
	}

	public static Theme getCurrentTheme(){
		return curTheme;
	}
	
	/**
	 * Re-themes every registered activity, so an activity stays referenced here until
	 * removeActivity is called for it.
	 */
	public static void setCurrentTheme(Theme t){
		curTheme=t;
		for(Activity act:activities){
			ThemeInflater.applyThemeToView(act.getWindow().getDecorView());
		}
	}
	
	public static int getThemeColor(int r){
		if(curTheme==null){
			ThemeManager.curTheme=Theme.DEFAULT;
		}
		// -2 marks an attribute the theme does not override, so a stored color of exactly -2
		// (0xFFFFFFFE) also falls back.
		int c=curTheme.colors.get(r,-2);
		if(c!=-2){
			return c;
		}
		// Not overridden by the theme: fall back to the context's own theme
		TypedValue tv = new TypedValue();
		Context theme = ThemeInflater.getContext();
		// A fresh TypedValue has data 0, so r is resolved against the context's own theme with no
		// extra style.
		TypedArray style = theme.obtainStyledAttributes(tv.data, new int[] { r });
		int ret=style.getColor(0, 0);
		style.recycle();
		return ret;
	}

	public static void init(Context ctx){
		f=ctx.getDir("themes",Context.MODE_PRIVATE);
		f.mkdirs();
		loadThemes();
	}

	public static File getThemesDir(){
		return f;
	}

	/**
	 * init must have set f first. Files that fail to read or are rejected are skipped, so themes
	 * holds only parsed themes.
	 */
	public static void loadThemes(){
		themes.clear();
		for(File f1:f.listFiles()){
			try{
				FileInputStream fis=new FileInputStream(f1);
				themes.add(new Theme(fis));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static interface ThemeHandler{
		public boolean canHandle(String pkg);
		public void applyTheme(ThemeProto.ThemeData data);
	}

	public static int getEngineVersion(){
		return 1;
	}
	
}
