package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;

/**
 * Keeps the current theme, the loaded themes and the activities to re-theme when the current theme
 * changes.
 */
public class ThemeManager {
	private static List<Activity> activities=new ArrayList<>();
	public static List<Theme> themes=new ArrayList<>();
	private static File themesDir;
	private static Theme curTheme=Theme.DEFAULT;
	public static List<ThemeHandler> themeHandlers=new ArrayList<>();
	/**
	 * Light status bar of the current theme (its isOverlay flag) and light navigation bar (the
	 * bottom bar color is light); kept up to date by refresh().
	 */
	public static boolean lightStatusBar, useLightNavBar;
	/**
	 * The theme editor's table, index by index: attribute name, description and editor page
	 * (0 main, 1 bars, 2 elements, 3 text, 4 messages and posts). colorKeys holds the attribute
	 * ids of colorNames, filled by init.
	 */
	public static final String[] colorNames={
		"colorPrimary","colorCardBg","colorCardElevated","winds_background","colorDivider","colorStroke","selectedBackground",
		"colorBottombar","colorNavBackground","bottomNavigationColor","bottomNavigationFadeColor","colorTabIconActive","colorTabIcon","tabIndicatorColor","toolbarIconTint",
		"colorAccent","accentColor","colorActionAccent","colorAccentBold","iconAccent","colorBtnBackground","colorBtnText","notificationColor","unreadCounterBackground","unreadCounterText","onlineBackgroundColor","onlineForegroundColor","colorRed","colorGreen",
		"color6","textColorPrimary","colorSecondary","textColorGray","mainTextColor","appbarTextColor",
		"bubbleBackground","textColorIn","textColorOut","postColor","onPostColor","postSecondaryColor","onPostSecondaryColor"
	};
	public static final String[] colorDescriptions={
		"Background","Cards","Raised cards","Panels","Dividers","Strokes","Selection",
		"Bottom bar","Navigation bar","Active tab","Inactive tab","Active tab icon","Tab icon","Tab indicator","Toolbar icons",
		"Accent","Secondary accent","Action buttons","Bold accent","Icons","Buttons","Button text","Notifications","Unread counter","Unread counter text","Online badge","Online badge text","Red","Green",
		"Titles","Primary text","Secondary text","Gray text","Main text","Toolbar text",
		"Bubbles","Incoming text","Outgoing text","Posts","Post text","Secondary posts","Secondary post text"
	};
	public static final int[] colorCategories={
		0,0,0,0,0,0,0,
		1,1,1,1,1,1,1,1,
		2,2,2,2,2,2,2,2,2,2,2,2,2,2,
		3,3,3,3,3,3,
		4,4,4,4,4,4,4
	};
	public static int[] colorKeys=new int[0];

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

	public static Theme currentTheme(){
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
	
	public static int getThemeColor(int attr){
		if(curTheme==null){
			ThemeManager.curTheme=Theme.DEFAULT;
		}
		// -2 marks an attribute the theme does not override, so a stored color of exactly -2
		// (0xFFFFFFFE) also falls back.
		int c=curTheme.colors.get(attr,-2);
		if(c!=-2){
			return c;
		}
		// Not overridden by the theme: fall back to the context's own theme
		TypedValue tv = new TypedValue();
		Context context = ThemeInflater.getContext();
		// A fresh TypedValue has data 0, so attr is resolved against the context's own theme with no
		// extra style.
		TypedArray style = context.obtainStyledAttributes(tv.data, new int[] { attr });
		int ret=style.getColor(0, 0);
		style.recycle();
		return ret;
	}

	/**
	 * Loads the saved themes and the editor's attribute ids once, then gives ctx the app style.
	 */
	public static void init(Context ctx){
		if(themesDir==null){
			themesDir=ctx.getDir("themes",Context.MODE_PRIVATE);
			themesDir.mkdirs();
			loadThemes();
			colorKeys=new int[colorNames.length];
			for(int i=0;i<colorNames.length;i++)
				colorKeys[i]=ctx.getResources().getIdentifier(colorNames[i],"attr",ctx.getPackageName());
		}
		applyTheme(ctx);
	}

	/**
	 * Gives the context the app style, against which the colors the current theme doesn't
	 * override resolve, and brings the bar flags up to date.
	 */
	public static void applyTheme(Context ctx){
		ctx.setTheme(R.style.Theme_SovaLite);
		refresh();
	}

	public static void refresh(){
		lightStatusBar=curTheme.isOverlay;
		useLightNavBar=ColorUtils.calculateLuminance(getThemeColor(R.attr.colorBottombar))>=0.8;
	}

	/**
	 * Makes t current, re-themes the open activities and their window bars.
	 */
	public static void applyTheme(Activity activity,Theme t){
		setCurrentTheme(t);
		refresh();
		for(Activity act:activities){
			applyWindowColors(act);
		}
		if(!activities.contains(activity))
			applyWindowColors(activity);
	}

	public static void applyWindowColors(Activity activity){
		refresh();
		activity.getWindow().setNavigationBarColor(getThemeColor(R.attr.colorBottombar));
		View decor=activity.getWindow().getDecorView();
		int flags=decor.getSystemUiVisibility();
		if(Build.VERSION.SDK_INT>=23)
			flags=lightStatusBar ? flags|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		if(Build.VERSION.SDK_INT>=26)
			flags=useLightNavBar ? flags|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags&~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * Scheduled auto-night (mode 1): from the "from" time to the "to" time the last dark theme is
	 * used, the rest of the day the last light one. Does nothing when the current theme already
	 * matches.
	 */
	public static void applyAutoNight(Activity activity){
		if(AppSettings.getAutoNight()!=1)return;
		Timepoint from=AppSettings.getAutoNightFrom();
		Timepoint to=AppSettings.getAutoNightTo();
		Calendar c=Calendar.getInstance();
		int now=c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
		int start=from.getHour()*60+from.getMinute();
		int end=to.getHour()*60+to.getMinute();
		boolean night=start<=end ? now>=start&&now<end : now>=start||now<end;
		if(night==curTheme.isDark)return;
		Theme t=night ? AppSettings.getLastDarkTheme() : AppSettings.getLastLightTheme();
		if(t!=null){
			AppSettings.setTheme(t.themeName);
			applyTheme(activity,t);
		}
	}

	/**
	 * Applies the auto-night schedule now and rebuilds the open activities with it.
	 */
	public static void activitiesRecreate(Activity activity){
		applyAutoNight(activity);
		for(Activity act:new ArrayList<>(activities)){
			act.recreate();
		}
		if(!activities.contains(activity))
			activity.recreate();
	}

	/**
	 * Re-checks the auto-night schedule every minute and on clock changes.
	 */
	public static void attachApplication(Application app){
		IntentFilter filter=new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		app.registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context,Intent intent){
				if(!activities.isEmpty())
					applyAutoNight(activities.get(activities.size()-1));
			}
		},filter,Context.RECEIVER_NOT_EXPORTED);
	}

	public static File getThemesDir(){
		return themesDir;
	}

	public static File getThemeFile(String name){
		return new File(themesDir,name+".slq");
	}

	public static File themeFile(String name){
		return getThemeFile(name);
	}

	/**
	 * A built-in theme or a loaded one by name, or null.
	 */
	public static Theme findTheme(String name){
		for(Theme t:new Theme[]{BuiltInTheme.LIGHT_THEME,BuiltInTheme.DARK_THEME,BuiltInTheme.AMOLED_THEME}){
			if(t.themeName.equals(name))return t;
		}
		for(Theme t:themes){
			if(name!=null&&name.equals(t.themeName))return t;
		}
		return null;
	}

	/**
	 * The theme saved under this name; the built-in light one when there is none.
	 */
	public static Theme loadTheme(String name){
		Theme t=findTheme(name);
		return t!=null ? t : BuiltInTheme.LIGHT_THEME;
	}

	/**
	 * Reads the theme file of this name again (for the editor); null when it can't be read.
	 */
	public static Theme readTheme(String name){
		try{
			return new Theme(new FileInputStream(getThemeFile(name)));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A .slq theme: gzip-compressed ThemeData.
	 */
	public static Theme readTheme(InputStream is)throws IOException,Theme.ThemeException{
		return new Theme(is);
	}

	public static Theme parseTheme(InputStream is)throws IOException,Theme.ThemeException{
		return readTheme(is);
	}

	/**
	 * A legacy .sltheme theme: JSON with id, name, author, dark, light_status_bar and items
	 * (attribute name to hex color).
	 */
	public static Theme readLegacyTheme(InputStream is)throws IOException,JSONException{
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		byte[] data=new byte[4096];
		int n;
		while((n=is.read(data))!=-1){
			buffer.write(data,0,n);
		}
		is.close();
		return new ColorTheme(new JSONObject(new String(buffer.toByteArray(),StandardCharsets.UTF_8)));
	}

	public static Theme parseThemeFile(InputStream is)throws IOException,JSONException{
		return readLegacyTheme(is);
	}

	/**
	 * The color of attr as theme t shows it: its own value, else the app style's.
	 */
	public static int getColor(Theme t,int attr){
		int c=t.colors.get(attr,-2);
		if(c!=-2)return c;
		TypedArray style=ThemeInflater.getContext().obtainStyledAttributes(new int[]{attr});
		int ret=style.getColor(0,0);
		style.recycle();
		return ret;
	}

	public static int getColor(int attr){
		return getThemeColor(attr);
	}

	public static int getAttrColor(int attr){
		return getThemeColor(attr);
	}

	public static int resolveColor(int attr){
		return getThemeColor(attr);
	}

	public static int resolveAttrColor(int attr){
		return getThemeColor(attr);
	}

	public static int resolveThemeColor(int attr){
		return getThemeColor(attr);
	}

	/**
	 * Default for a color the theme doesn't set: the current theme's value.
	 */
	public static int mapColorKey(int attr){
		return getThemeColor(attr);
	}

	/**
	 * init must have set themesDir first. Files that fail to read or are rejected are skipped, so themes
	 * holds only parsed themes.
	 */
	public static void loadThemes(){
		themes.clear();
		for(File file:themesDir.listFiles()){
			try{
				FileInputStream fis=new FileInputStream(file);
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
