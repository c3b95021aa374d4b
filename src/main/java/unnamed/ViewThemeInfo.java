/*
 * Records, for one view id, which of its layout attributes point at theme attributes, and defines
 * appliers that write a resolved color into a view for a given attribute. ThemeInflater fills
 * attributes while parsing layouts. When recoloring, it matches each AttrBinding's attrId against
 * APPLIERS and then against registry, calling apply with refId's color from the current theme.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ViewThemeInfo {
	/**
	 * For a view from an included layout, this is the included layout's id, not the including
	 * one's.
	 */
	public int layoutId;
	public int viewId;
	/**
	 * Kept in layout attribute order; one binding per theme-reference attribute whose color could
	 * be read.
	 */
	public List<AttrBinding> attributes=new ArrayList<>();
	
	/**
	 * Each applier handles one attribute id and must accept any View. Most built-in ones skip
	 * views of the wrong type; the background and both backgroundTint appliers act on every view.
	 * ColorStateList.valueOf gives the same color for every state, so pressed or disabled looks
	 * are lost.
	 */
	public static abstract class AttrApplier{
		public static final AttrApplier[] APPLIERS={
			new AttrApplier(android.R.attr.textColor){
				@Override
				public void apply(View v,int color){
					if(v instanceof TextView){
						((TextView)v).setTextColor(color);
					}
				}
			},
			new AttrApplier(android.R.attr.background){
				@Override
				public void apply(View v,int color){
					// Unless the current background is already a plain color, setBackgroundColor
					// replaces it with a color drawable, dropping shapes and ripples from the
					// layout.
					v.setBackgroundColor(color);
				}
			},
			new AttrApplier(android.R.attr.backgroundTint){
				@Override
				public void apply(View v,int color){
					v.setBackgroundTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(android.R.attr.tint){
				@Override
				public void apply(View v,int color){
					// Tints the image, not the background.
					if(v instanceof FloatingActionButton)
						((FloatingActionButton)v).setImageTintList(ColorStateList.valueOf(color));
					else if(v instanceof ImageView)
						((ImageView)v).setImageTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.backgroundTint){
				@Override
				public void apply(View v,int color){
					// Same effect as the framework backgroundTint applier, for the ThemeAttrs
					// attribute of the same name.
					v.setBackgroundTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(android.R.attr.indeterminateTint){
				@Override
				public void apply(View v,int color){
					// Views that are not ProgressBars are left as they are, here and in the next
					// two appliers.
					if(v instanceof ProgressBar)
						((ProgressBar)v).setIndeterminateTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(android.R.attr.progressTint){
				@Override
				public void apply(View v,int color){
					if(v instanceof ProgressBar)
						((ProgressBar)v).setProgressTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(android.R.attr.progressBackgroundTint){
				@Override
				public void apply(View v,int color){
					if(v instanceof ProgressBar)
						((ProgressBar)v).setProgressBackgroundTintList(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.titleTextColor){
				@Override
				public void apply(View v,int color){
					// Only the androidx Toolbar matches; an android.widget.Toolbar is left
					// unchanged, as is the subtitle case below.
					if(v instanceof Toolbar)
						((Toolbar)v).setTitleTextColor(color);
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.subtitleTextColor){
				@Override
				public void apply(View v,int color){
					if(v instanceof Toolbar)
						((Toolbar)v).setSubtitleTextColor(color);
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.trackTint){
				@Override
				public void apply(View v,int color){
					// Only SwitchCompat matches, so an android.widget.Switch keeps its colors, for
					// track and thumb alike.
					if(v instanceof SwitchCompat)
						((SwitchCompat)v).setTrackTintList(ColorStateList.valueOf(color));
				}
			},		
			new AttrApplier(ThemeResources.ThemeAttrs.thumbTint){
				@Override
				public void apply(View v,int color){
					if(v instanceof SwitchCompat)
						((SwitchCompat)v).setThumbTintList(ColorStateList.valueOf(color));
				}
			},			
			new AttrApplier(ThemeResources.ThemeAttrs.strokeColor){
				@Override
				public void apply(View v,int color){
					// Chip and card appliers below likewise touch only their own view types.
					if(v instanceof MaterialCardView)
						((MaterialCardView)v).setStrokeColor(color);
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.cardBackgroundColor){
				@Override
				public void apply(View v,int color){
					if(v instanceof MaterialCardView)
						((MaterialCardView)v).setCardBackgroundColor(color);
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.chipBackgroundColor){
				@Override
				public void apply(View v,int color){
					if(v instanceof ThemedChip)
						((ThemedChip)v).setChipBackgroundColor(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(ThemeResources.ThemeAttrs.closeIconTint){
				@Override
				public void apply(View v,int color){
					if(v instanceof ThemedChip)
						((ThemedChip)v).setCloseIconTint(ColorStateList.valueOf(color));
				}
			},
			new AttrApplier(android.R.attr.textColorHint){
				@Override
				public void apply(View v,int color){
					// Hint and link colors apply to any TextView, including subclasses such as
					// EditText and Button.
					if(v instanceof TextView)
						((TextView)v).setHintTextColor(color);
				}
			},
			new AttrApplier(android.R.attr.textColorLink){
				@Override
				public void apply(View v,int color){
					if(v instanceof TextView)
						((TextView)v).setLinkTextColor(color);
				}
			},
		};
		/**
		 * Extra appliers added at run time, consulted after APPLIERS for every binding; one for an
		 * attribute already in APPLIERS runs in addition to it, not instead.
		 */
		public static List<AttrApplier> registry=new ArrayList<>();
		public int attrId;
		
		public AttrApplier(int attrId) {
			this.attrId=attrId;
		}
		
		public abstract void apply(View v,int color);
	}
	
	/**
	 * attrId is the attribute set on the view in the layout, such as android:textColor; refId is
	 * the theme attribute its "?" value referred to, resolved each time colors are applied.
	 */
	public static class AttrBinding{
		public int attrId;
		public int refId;
		
		public AttrBinding(int attrId,int refId){
			this.attrId=attrId;
			this.refId=refId;
		}
	}
}
