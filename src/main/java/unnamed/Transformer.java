/*
 * Positions a view at a given transition progress. RESET clears translation and scale; SLIDE
 * brings the foreground in from the right edge while shifting the background left.
 */
package unnamed;

import android.view.View;

public interface Transformer {
	public static final Transformer RESET=(Sized container,View v,Transition parameters, Transition.Layer layer, float progress) -> {
		v.setTranslationX(0);
		v.setTranslationY(0);
		v.setScaleY(1);
		v.setScaleX(1);
	};
	public static final Transformer SLIDE = (Sized container,View v,Transition parameters, Transition.Layer layer, float progress) -> {
		float difference=1-progress;
		if(layer==Transition.Layer.FOREGROUND){
			v.setTranslationX(difference*container.getWidth());
		}else{
			float maxDiff=container.getWidth();
			// With width 1000 and progress 0.5, the background sits at -175 and the foreground at
			// 500; at progress 1 the background reaches -350, i.e. 35% of the width.
			v.setTranslationX(-(container.getWidth()-difference*maxDiff)*0.35f);
		}
	};
	void transform(Sized container,View v, Transition parameters, Transition.Layer layer, float progress);
}
