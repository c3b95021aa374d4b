/*
 * Inflates layouts while tagging their views with the theme bindings found in the compiled layout
 * XML, then recolors them from the current theme. parseLayout scans each layout once and caches a
 * map from view id to ViewThemeInfo, merging the maps of included layouts. inflateThemed inflates
 * with the base inflater, stores each matching info under THEMETAG and calls applyThemeToView,
 * which ThemeManager also calls to recolor whole windows later. init must run first, since
 * parseLayout reads the Resources it stores and getThemeColor resolves against its context.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ThemeInflater {
	private static Resources r;
	/**
	 * Layout ids already parsed into cache; checked before parsing so each layout is scanned at
	 * most once after a successful parse.
	 */
	private static List<Integer> inflated=new ArrayList<>();
	@SuppressLint("StaticFieldLeak")
	private static Context ctx;
	private static final int THEMETAG=ThemeResources.ThemeIds.theme_tag;
	private static LayoutInflater defaultCompatInflater;
	private static List<Integer> ignoredViews=new ArrayList<>();
	private static List<Integer> ignoredLayouts=new ArrayList<>();

	/**
	 * A skipped layout is cached with an empty map, so none of its views receive bindings.
	 */
	public static void skipLayout(int id){ignoredLayouts.add(id);}
	/**
	 * A skipped view is neither tagged nor recolored; applyThemeToView returns before reaching its
	 * children, so its whole subtree keeps its colors on a theme change.
	 */
	public static void skipView(int id){ignoredViews.add(id);}
	
	static Context getContext(){return ctx;}
	
	public static void init(Context ctx1){
		ctx=ctx1;
		r=ctx.getResources();
		LayoutInflater.from(ctx1);
		defaultCompatInflater=LayoutInflater.from(ctx);
		// Loads the saved themes on the first call and gives this context the app style against
		// which unset colors resolve.
		ThemeManager.init(ctx1);
	}
	
	/**
	 * Layout id to a map of view id to ViewThemeInfo.
	 */
	private static SparseArray<SparseArray<ViewThemeInfo>> cache=new SparseArray<>();
	
	/**
	 * Parses on first use so the cached info exists before tagging. With attachToRoot true and a
	 * root given, inflate returns root, so tagging and recoloring cover root's whole tree, not
	 * just the new views.
	 */
	private static <T extends View> T inflateThemed(LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot)throws Resources.NotFoundException,ClassCastException,InflateException{
		if(!inflated.contains(resource))
			ThemeInflater.parseLayout(resource);
		T t=(T)inflater.inflate(resource,root,attachToRoot);
		SparseArray<ViewThemeInfo> info=cache.get(resource);
		applyViewTags(t,info);
		applyThemeToView(t);
		return t;
	}

	/**
	 * Walks the whole tree against one merged map, so views from included layouts match too;
	 * several views sharing an id all get the same info object.
	 */
	private static void applyViewTags(View v,SparseArray<ViewThemeInfo> info){
		if(info==null)return;
		// Views without an id cannot be matched to cached info.
		if(v.getId()!=View.NO_ID&&!ignoredViews.contains(v.getId())){
			ViewThemeInfo i=info.get(v.getId());
			if(i!=null){
				v.setTag(THEMETAG,i);
			}
		}
		if(v instanceof ViewGroup){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++){
				applyViewTags(vg.getChildAt(i),info);
			}
		}
	}

	/**
	 * For each binding, the first built-in applier with the same attribute id runs, then the first
	 * registered one, each with refId's color from the current theme. This runs again on every
	 * theme change, since bindings hold references rather than colors.
	 */
	static void applyThemeToView(View v){
		if(v.getId()!=View.NO_ID){
			if(ignoredViews.contains(v.getId())){
				return;
			}
			Object tag=v.getTag(THEMETAG);
			if(tag instanceof ViewThemeInfo){
				ViewThemeInfo info=(ViewThemeInfo)tag;
				for(ViewThemeInfo.AttrBinding attr:info.attributes){
					int attrId=attr.attrId;
					for(ViewThemeInfo.AttrApplier declared:ViewThemeInfo.AttrApplier.APPLIERS){
						if(declared.attrId==attrId){
							declared.apply(v,ThemeManager.getThemeColor(attr.refId));
							break;
						}
					}
					for(ViewThemeInfo.AttrApplier declared:ViewThemeInfo.AttrApplier.registry){
						if(declared.attrId==attrId){
							declared.apply(v,ThemeManager.getThemeColor(attr.refId));
							break;
						}
					}
				}
			}
		}
		if(v instanceof RecyclerView){
			// Drop pooled views so they are recreated with the new colors
			((RecyclerView) v).getRecycledViewPool().clear();
		}
		// Views a ThemeAwareHost reports from getDestroyedViews are recolored as well as its
		// children.
		if(v instanceof ThemeAwareHost){
			for(View v1:((ThemeAwareHost)v).getDestroyedViews()){
				applyThemeToView(v1);
			}
		}
		if(v instanceof ViewGroup){
			ViewGroup vg=(ViewGroup)v;
			for(int i=0;i<vg.getChildCount();i++){
				applyThemeToView(vg.getChildAt(i));
			}
		}
	}
	
	/**
	 * Builds the view id to ViewThemeInfo map for one layout by walking its compiled XML from the
	 * root start tag to the root's end tag. Any exception is printed and leaves the layout out of
	 * inflated and cache, so it is tried again on the next inflation.
	 */
	private static void parseLayout(int l){
		try{
			if(ignoredLayouts.contains(l)){
				SparseArray<ViewThemeInfo> map=new SparseArray<>();
				cache.put(l,map);
				inflated.add(l);
				return;
			}
			XmlPullParser root = r.getLayout(l);
			int type = root.next();
			while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
				type = root.next();
			}
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(root.getPositionDescription() + ": No start tag found!");
			}
			SparseArray<ViewThemeInfo> map=new SparseArray<>();
			// Depth of the root element; an end tag at this depth or shallower ends the walk.
			int depth = root.getDepth();
			while(true){
				String name = root.getName();
				AttributeSet atts=Xml.asAttributeSet(root);
				if(name.equals("include")){
					// Resource id of the included layout, 0 when the attribute is absent.
					int layout=atts.getAttributeResourceValue(null,"layout",0);
					if(layout!=0&&!inflated.contains(layout)){
						parseLayout(layout);
					}
					if(layout!=0){
						// The included layout's bindings are copied in, so lookups by view id need
						// only this layout's map.
						SparseArray<ViewThemeInfo> lmap=cache.get(layout);
						for(int i=0;i<lmap.size();i++){
							map.put(lmap.keyAt(i),lmap.valueAt(i));
						}
					}
				}else{
					String idString = null;
					for(int i=0;i<atts.getAttributeCount();i++){
						if(atts.getAttributeName(i).equals("id")){
							idString=atts.getAttributeValue(i);
							break;
						}
					}
					// Compiled layouts report references as "@" followed by the decimal resource
					// id, e.g. "@2131230821" gives 2131230821.
					int id = idString==null ? View.NO_ID : Integer.parseInt(idString.substring(1));
					if(id!=View.NO_ID){
						ViewThemeInfo info=new ViewThemeInfo();
						info.layoutId=l;
						info.viewId=id;
						for(int i=0;i<atts.getAttributeCount();i++){
							int attrId=atts.getAttributeNameResource(i);
							String reference=atts.getAttributeValue(i);
							// Compiled layouts store theme attribute references as "?<id>"
							if(reference.startsWith("?")){
								int refId=Integer.parseInt(reference.substring(1));
								// Only references for which getThemeColor does not throw are kept,
								// leaving out attributes whose theme value can't be read as a
								// color.
								try{
									ThemeManager.getThemeColor(refId);
								}catch(Exception e){
									continue;
								}
								info.attributes.add(new ViewThemeInfo.AttrBinding(attrId,refId));
							}
						}
						map.put(info.viewId,info);
					}
				}
				type = root.next();
				// Stops at the root's end tag or at the end of the document.
				if (type == XmlPullParser.END_TAG&&root.getDepth() <= depth){
					break;
				}else if(type == XmlPullParser.END_DOCUMENT){
					break;
				}
			}
			if(!inflated.contains(l)){
				inflated.add(l);
			}
			cache.put(l,map);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps a base inflater: inflation by resource id goes through the themed path using
	 * baseInflater, and factories and filters set here are passed on to the base so it builds
	 * views the same way.
	 */
	public static class ThemeLayoutInflater extends LayoutInflater {
		public final LayoutInflater baseInflater;
		
		public ThemeLayoutInflater(Context ctx, LayoutInflater base){
			super(base,ctx);
			this.baseInflater=base;
		}

		@Override
		public LayoutInflater cloneInContext(Context ctx){
			// Clones keep the wrapping, so inflaters derived for another context still theme their
			// views.
			return new ThemeLayoutInflater(ctx,baseInflater.cloneInContext(ctx));
		}

		@Override
		public void setFactory(Factory f){
			super.setFactory(f);
			this.baseInflater.setFactory(f);
		}

		@Override
		public void setFactory2(Factory2 f){
			super.setFactory2(f);
			// The base gets a Factory2 only when it has none, as LayoutInflater refuses a second
			// factory.
			if(baseInflater.getFactory2()==null){
				this.baseInflater.setFactory2(f);
			}
		}

		@Override
		public void setFilter(Filter f){
			super.setFilter(f);
			if(baseInflater!=null)
				baseInflater.setFilter(f);
		}
		
		@Override
		public View inflate(int resource,ViewGroup root,boolean attachToRoot){
			// Inflates with baseInflater rather than this wrapper, so the base's factories create
			// the views before tagging.
			return inflateThemed(baseInflater, resource, root, attachToRoot);
		}
		
		@Override
		protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
			int type=-1;
			switch (name){
				case "View":
					type=0;
					break;
				case "ViewStub":
					type=1;
					break;
				case "SurfaceView":
					type=2;
					break;
				case "TextureView":
					type=3;
					break;
				case "WebView":
					type=4;
					break;
			}
			switch (type){
				case 0:
				case 1:
				case 2:
				case 3:
					return super.createView(name,"android.view.",attrs);
				case 4:
					return super.createView(name,"android.webkit.",attrs);
				default:
					return super.onCreateView(name,attrs);
			}
		}
		
	}
}
