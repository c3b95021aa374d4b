/*
 * Shows a modal loading dialog: a card holding a white spinner, optionally over a live blur of a
 * target view group, which springs in from small and transparent to full size when shown. onCreate
 * builds the content once and decides on blur from the device year class; show then drives a
 * single spring whose value, from 0 to 1, sets the blur radius, card scale and card alpha. onStop
 * destroys any springs still running. setDarkBackground must be called before the first show,
 * since it is read only while the content is built.
 */
package unnamed;

import com.facebook.device.yearclass.YearClass;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;
import androidx.cardview.widget.CardView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import app.dinus.com.loadingdrawable.LoadingView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

import ru.quavorio.cupertinolib.utils.DisplayCutoutHelper;
import ru.quavorio.sovalite.R;

public class LoaderDialog extends AppCompatDialog {
    /**
     * Owns every spring this dialog creates, so onStop can find and destroy them through it.
     */
    private SpringSystem springSystem = SpringSystem.create();
    /**
     * Tension 60 and friction 7 give an underdamped spring, so the value can pass 1 before
     * settling.
     */
    private SpringConfig springConfig = SpringConfig.fromOrigamiTensionAndFriction(60.0, 7.0);
    private CardView cardView;
    private BlurView blurView;
    public boolean darkBackground;
    private ViewGroup blurTarget;

    public LoaderDialog(Context context, ViewGroup blurTarget) {
        super(context, R.style.AppTheme_Dialog_Transparent);
        this.blurTarget = blurTarget;
    }

    public void setDarkBackground(boolean dark) {
        darkBackground = dark;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decided once per creation, so a single dialog never switches between blurred and plain.
        boolean useBlur = shouldUseBlur(getContext());
        setContentView(createContentView(useBlur));
        if (getWindow() != null && useBlur)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (getWindow() != null)
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * super.show() runs onCreate on the first show, so blurView and cardView exist before any
     * spring update touches them.
     */
    @Override
    public void show() {
        super.show();
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(springConfig);
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double value = spring.getCurrentValue();
                // The factor is clamped to 0.01..1, so the radius stays between 0.05 and 5 even if
                // the spring overshoots.
                blurView.setBlurRadius((float) (5 * Math.max(0.01f, Math.min(1, value))));
                blurView.requestLayout();
                // Value 0 gives scale 0.15 and value 1 gives scale 1, so the card grows to exactly
                // full size.
                cardView.setScaleX((float) (0.15f + 0.85f * value));
                cardView.setScaleY(cardView.getScaleX());
                cardView.setAlpha((float) value);
                // Destroying the spring the first time it reaches 1 ends the animation at full
                // size, so the overshoot never shows.
                if (value >= 1)
                    spring.destroy();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
            }

            @Override
            public void onSpringActivate(Spring spring) {
                // Blur is switched on only once motion starts, having been set up disabled in
                // createContentView.
                blurView.setBlurEnabled(true);
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {
            }
        });
        // Resetting to 0 at rest before setting the end value makes every show start the animation
        // from the smallest, invisible state.
        spring.setCurrentValue(0, true);
        spring.setEndValue(1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Iterates a copy because destroy deregisters the spring from the system, which would
        // change the collection being walked.
        for (Spring spring : new ArrayList<>(springSystem.getAllSprings())) {
            spring.destroy();
        }
    }

    @SuppressLint("InflateParams")
    private View createContentView(boolean useBlur) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.loader_blur, null, false);
        blurView = view.findViewById(R.id.loader_blur);
        // Without blur the view stays disabled, though show still sets its radius each frame.
        if (useBlur) {
            blurView.setupWith(blurTarget)
                    .setBlurAlgorithm(new RenderScriptBlur(getContext()))
                    .setBlurEnabled(false)
                    .setBlurRadius(1f);
        } else {
            blurView.setBlurEnabled(false);
        }
        cardView = view.findViewById(R.id.loader_card);
        LoadingView loadingView = view.findViewById(R.id.loader_loading_view);
        loadingView.setLoadingRenderer(new LoadingSpinner.LoadingRendererBuilder(getContext())
                .setColor(Color.WHITE)
                .setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics()))
                .setSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getContext().getResources().getDisplayMetrics()))
                .build());
        // Read here, so setDarkBackground has an effect only if called before onCreate.
        cardView.setCardBackgroundColor(darkBackground ? 0x70B0B0B0 : 0x40000000);
        // Starting invisible keeps the card hidden until the spring's first update.
        cardView.setAlpha(0);
        cardView.setScaleY(0.5f);
        cardView.setScaleX(0.5f);
        DisplayCutoutHelper.applyCutoutMode(view, getWindow());
        return view;
    }

    // Blur is only used on devices rated 2013 or newer
    private static boolean shouldUseBlur(Context context) {
        return YearClass.get(context) >= 2013;
    }
}
