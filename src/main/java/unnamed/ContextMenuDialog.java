/*
 * Shows a context menu over a RecyclerView row: the tapped row is rebuilt as a second holder from
 * the same adapter, floated over a blurred backdrop, and a sheet of menu items springs in next to
 * it. The color and item setters throw once the dialog is created, and gravity and margins are
 * read while the views are built, so configure first, then call createAndShow. onCreate builds the
 * views and watches the host activity; show makes the copy and waits for window insets;
 * onApplyInsets runs a spring from 0 to 1, and dismiss runs the same geometry from 1 to 0. Both
 * springs write anchorTop, dismissProgress and the sheet's translation. After dismissal the real
 * row is shown again, and the chosen item's callback runs once the list stops animating.
 */
package unnamed;

import com.facebook.device.yearclass.YearClass;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.PressHighlightDrawable;
import ru.quavorio.cupertinolib.utils.DisplayCutoutHelper;
import ru.quavorio.sovalite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ContextMenuDialog extends Dialog {
    /**
     * One spring tuning (Origami tension 80, friction 9) for both entry and dismissal, so the two
     * animations move at the same pace.
     */
    private static final SpringConfig SPRING_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(80, 9);
    /**
     * Owns every spring made here, including the press highlights of the menu rows; onStop
     * destroys all of them.
     */
    private SpringSystem springs = SpringSystem.create();
    private RecyclerView recyclerView;
    /**
     * anchorHolder is the real row in recyclerView; selectedHolder is the copy shown inside the
     * dialog, created in show.
     */
    private RecyclerView.ViewHolder anchorHolder, selectedHolder;
    private View anchorView;
    private List<MenuItem2> items = Collections.emptyList();
    private FrameLayout container;
    private ViewGroup blurTarget;
    private BlurView blurView;
    private int accentColor, windowBackgroundColor, destructiveColor, dividerColor, itemBackgroundColor, blurOverlayColor;
    private ItemClickListener itemClickListener;
    private ShowListener showListener;
    private TouchBlockingFrameLayout contentView;
    private LinearLayout sheetContainer;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private Activity activity;
    /**
     * Window Y where the floating copy starts; both spring listeners translate contentView
     * relative to this value.
     */
    private float anchorTop;
    /**
     * anchorHeight is cached so dismiss can still place the copy after the real row has been
     * detached from the window.
     */
    private int anchorHeight, gravity = Gravity.START, marginStart, marginEnd;
    private Runnable dismissAction;
    /**
     * Latest spring value, 0 hidden and 1 shown; the outline provider reads it to move the copy's
     * top clip.
     */
    private double dismissProgress;
    private float cornerRadius;
    /**
     * dismissing blocks repeated dismiss calls and item clicks. attached is true from the end of
     * onCreate until restoreAnchor runs. wasRecyclable holds the row's recyclable flag from before
     * show.
     */
    private boolean dismissing = false, attached, wasRecyclable;

    public ContextMenuDialog(Context context, RecyclerView recyclerView, ViewGroup blurTarget, RecyclerView.ViewHolder anchorHolder) {
        super(context, R.style.AppTheme_Dialog_Transparent);
        this.recyclerView = recyclerView;
        this.blurTarget = blurTarget;
        this.anchorHolder = anchorHolder;
        anchorView = anchorHolder.itemView;
        // Falls back to opaque red for the accent and white for the background when the theme does
        // not define them.
        int[] attrs = {android.R.attr.colorAccent, android.R.attr.windowBackground};
        TypedArray a = context.obtainStyledAttributes(attrs);
        accentColor = a.getColor(0, 0xFFFF0000);
        windowBackgroundColor = a.getColor(1, Color.WHITE);
        // Backdrop tint is the window background at alpha 160 of 255.
        blurOverlayColor = ActionSheetDialog.withAlpha(windowBackgroundColor, 160);
        destructiveColor = 0xFFFF0000;
        a.recycle();
        // Both margins start from the same dimension resource until setMarginStart or setMarginEnd
        // change them.
        marginStart = marginEnd = getContext().getResources().getDimensionPixelSize(R.dimen.context_menu_default_margin);
        updateColors();
    }

    public int getWindowBackgroundColor() {
        return windowBackgroundColor;
    }

    public int getDestructiveColor() {
        return destructiveColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public ContextMenuDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ContextMenuDialog setMarginStart(int marginStart) {
        this.marginStart = marginStart;
        return this;
    }

    public ContextMenuDialog setMarginEnd(int marginEnd) {
        this.marginEnd = marginEnd;
        return this;
    }

    @Override
    protected void onStop() {
        // restoreAnchor runs here only when the dialog stops without going through dismiss(); on
        // that path it already ran when the spring came to rest, and a second call returns early.
        if (dismissing) {
            super.onStop();
        } else {
            restoreAnchor(false);
            super.onStop();
        }
        // Walks a copy of the collection, so destroying springs cannot change the collection being
        // iterated.
        for (Spring spring : new ArrayList<>(springs.getAllSprings())) {
            spring.destroy();
        }
        ((Application) getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Puts back the row's recyclable flag here too, because restoreAnchor returns early when
        // attached is already false.
        anchorHolder.setIsRecyclable(wasRecyclable);
    }

    @Override
    public void dismiss() {
        // Only the first call animates; later calls, and item clicks during the animation, are
        // ignored.
        if (dismissing) return;
        dismissing = true;
        Spring spring = springs.createSpring();
        spring.setSpringConfig(SPRING_CONFIG);
        View view = sheetContainer;
        int measuredHeight = view.getMeasuredHeight();
        // If the sheet has not been laid out yet, it is measured unconstrained so sheetHeight is
        // not zero.
        if (measuredHeight==0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            measuredHeight = view.getMeasuredHeight();
        }
        int sheetHeight = measuredHeight + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
        // Negative 12dp, so maxBottom ends up 12dp lower than the sheet height alone would put it.
        float anchorPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12, getContext().getResources().getDisplayMetrics());
        int[] location = new int[2];
        // Uses the row's current window position when it is still attached; otherwise the position
        // comes from the cached anchorHeight.
        if (this.anchorView.isAttachedToWindow()) {
            this.anchorView.getLocationInWindow(location);
            anchorHeight = this.anchorView.getMeasuredHeight();
        } else {
            location[1] = (int) -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -anchorHeight, getContext().getResources().getDisplayMetrics());
        }
        anchorTop = location[1];
        float anchorBottom = anchorTop + anchorHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // maxBottom is the lowest Y the copy's bottom may reach and still leave room for the sheet
        // below it. Example: a 2000px screen, a 600px sheet and 12dp = 36px at 3x density give
        // 2000 - (600 - 36) = 1436.
        float maxBottom = metrics.heightPixels - (sheetHeight + anchorPadding), dismissDistance;
        // Copy's bottom after the move: the row's bottom, clamped to maxBottom.
        float targetTop = Math.min(maxBottom, anchorBottom);
        // The row fits above the sheet, so the sheet moves up to sit under it. Example:
        // anchorBottom 1000 and maxBottom 1436 with 8dp = 24px give a sheet translationY of 1000 -
        // 1436 + 24 = -412.
        if (anchorBottom < maxBottom) {
            int[] recyclerPos = new int[2];
            recyclerView.getLocationInWindow(recyclerPos);
            // The row's top is above the list's top edge, so it is partly scrolled off. If the gap
            // d fits and the row is below the window top, the copy moves down by d and the sheet
            // follows it; otherwise the copy moves to maxBottom and the sheet stays at the bottom.
            if (anchorTop < recyclerPos[1]) {
                float d = recyclerPos[1] - anchorTop;
                if (d < maxBottom && anchorTop > 0) {
                    targetTop = targetTop - anchorBottom + d;
                    sheetContainer.setTranslationY(anchorBottom - maxBottom + d + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
                } else {
                    targetTop = maxBottom - anchorBottom;
                }
                dismissDistance = targetTop;
            } else {
                sheetContainer.setTranslationY(anchorBottom - maxBottom + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
                // targetTop equals anchorBottom here, so the copy does not move and only the sheet
                // shifts.
                dismissDistance = targetTop - anchorBottom;
            }
        } else {
            // The row is too low: the distance is zero or negative, and the copy rises until its
            // bottom meets maxBottom.
            dismissDistance = targetTop - anchorBottom;
        }
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double value = spring.getCurrentValue();
                // The sheet fades and scales only over the upper half of the spring. Value 0.75
                // gives s 0.5, scale 0.875 and alpha 0.5; below 0.5 the sheet is fully
                // transparent.
                if (value >= .5f) {
                    float s = (float) Math.max(0, value - .5f) * 2f;
                    sheetContainer.setScaleX(.75f + (s * .25f));
                    sheetContainer.setScaleY(.75f + (s * .25f));
                    sheetContainer.setAlpha(s);
                } else {
                    sheetContainer.setAlpha(0);
                }
                // The backdrop fades linearly over the whole spring, unlike the sheet.
                blurView.setAlpha((float) value);
                if (showListener != null) {
                    showListener.onProgress(selectedHolder, value);
                }
                // At value 1 the copy sits at its menu position; at 0 it is back at the row's
                // current window Y, lined up with the real row.
                contentView.setTranslationY((float) (anchorTop + dismissDistance * value));
                dismissProgress = value;
                contentView.invalidateOutline();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                // The real row is shown before the window closes, then the real Dialog.dismiss
                // follows 150 ms later.
                restoreAnchor(false);
                container.postDelayed(this::finishDismiss, 150);
            }

            @Override
            public void onSpringActivate(Spring spring) {
            }

            private void finishDismiss() {
                ContextMenuDialog.super.dismiss();
                // dismissAction runs only once recyclerView.isAnimating() is false, re-checked every 100 ms.
                // It is null after a background tap, so nothing runs then.
                if (recyclerView.isAnimating() && dismissAction != null) recyclerView.postDelayed(new Runnable() {
                    public void run() {
                        if (recyclerView.isAnimating()) recyclerView.postDelayed(this, 100);
                        else dismissAction.run();
                    }
                }, 100);
                else if (dismissAction != null) dismissAction.run();
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {

            }
        });
        // Jumps to 1 at rest, then aims at 0, so the animation starts from the fully shown state.
        spring.setCurrentValue(1, true);
        spring.setEndValue(0);
    }

    private void checkNotCreated() {
        // attached is set at the end of onCreate and cleared by restoreAnchor, so the guarded
        // setters only work before the dialog is created.
        if (attached)
            throw new RuntimeException("View is already created!");
    }

    public ContextMenuDialog setAccentColor(int accentColor) {
        checkNotCreated();
        this.accentColor = accentColor;
        return this;
    }

    public ContextMenuDialog setWindowBackgroundColor(int windowBackgroundColor) {
        checkNotCreated();
        this.windowBackgroundColor = windowBackgroundColor;
        // The overlay and the divider and item colors all derive from the background, so they are
        // recomputed together.
        this.blurOverlayColor = ActionSheetDialog.withAlpha(windowBackgroundColor, 160);
        updateColors();
        return this;
    }

    public ContextMenuDialog setDestructiveColor(int destructiveColor) {
        checkNotCreated();
        this.destructiveColor = destructiveColor;
        return this;
    }

    public ContextMenuDialog setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public ContextMenuDialog setShowListener(ShowListener showListener) {
        this.showListener = showListener;
        return this;
    }

    // Dark translucent dividers on light backgrounds, light ones on dark backgrounds
    private void updateColors() {
        // itemBackgroundColor feeds each menu row's press highlight and dividerColor the 1dp
        // lines; both share one value.
        if (ColorUtils.luminance(windowBackgroundColor) >= 0.7D) {
            itemBackgroundColor = dividerColor = 0x15000000;
        } else {
            dividerColor = itemBackgroundColor = 0x15FFFFFF;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Unwraps theme wrappers until an Activity is reached; the activity supplies screen
        // metrics and lifecycle callbacks, and any other context throws.
        while (context instanceof ContextThemeWrapper && !(context instanceof Activity))
            context = ((ContextThemeWrapper) context).getBaseContext();
        if (!(context instanceof Activity))
            throw new RuntimeException("ContextMenu should use Activity context!");
        Activity hostActivity = (Activity) context;
        activity = hostActivity;
        Application application = hostActivity.getApplication();
        // Only onActivityDestroyed acts. If the host activity dies while the menu is attached, the
        // callback unregisters itself and restores the row with force, which skips syncing state
        // back from the copy.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!ContextMenuDialog.this.attached) return;
                if (Objects.equals(hostActivity, activity)) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    restoreAnchor(true);
                }
            }
        });

        // requestFeature has to come before setContentView, or Android rejects it.
        if (getWindow() != null)
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(container = (FrameLayout) createContentView());
        if (getWindow() != null) {
            // Clearing translucency and dimming and laying out under the system bars lets the blur
            // cover the whole screen; the bottom inset is handled in onApplyInsets.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().getAttributes().windowAnimations = 0; // Disable window animations
            container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        // Set last; the guarded setters and restoreAnchor depend on this flag.
        attached = true;
    }

    /**
     * force skips copying the state of an expandable row back from the copy. Clearing attached at
     * the end makes later calls return early; exceptions are printed, and attached is still
     * cleared.
     */
    private void restoreAnchor(boolean force) {
        if (!attached) return;
        try {
            anchorHolder.setIsRecyclable(wasRecyclable);
            if (!force && anchorHolder instanceof ExpandableViewHolder) {
                ((ExpandableViewHolder) anchorHolder).syncWith((ExpandableViewHolder) selectedHolder);
                ((ExpandableViewHolder) anchorHolder).setActive(false);
            }
            anchorView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        attached = false;
    }

    public ContextMenuDialog setItems(List<MenuItem2> items) {
        checkNotCreated();
        this.items = items;
        return this;
    }

    public List<MenuItem2> getItems() {
        return items;
    }

    @SuppressLint("InflateParams")
    private View createContentView() {
        // The layout holds the blur backdrop, the item list and the sheet container that the
        // animations move.
        ViewGroup sheet = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.context_menu_layout, null, false);
        blurView = sheet.findViewById(R.id.flexible_popup_blur);
        blurView.setOnClickListener(this::onBackgroundClick);
        RecyclerView list = sheet.findViewById(R.id.flexible_popup_recycler);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ItemAdapter());
        // Draws a 1dp divider along the bottom of every child but the last, following each child's
        // translationY so the lines move with animated rows.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            Rect r = new Rect();
            Paint p = new Paint();
            int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, list.getResources().getDisplayMetrics());

            {
                // The color is captured once, when the decoration is built, so later changes to
                // dividerColor do not reach it.
                p.setColor(dividerColor);
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                canvas.save();
                int vertStart;
                int size;
                // With clipToPadding, lines span only the padded width and drawing is clipped to
                // the padded area.
                if (parent.getClipToPadding()) {
                    vertStart = parent.getPaddingLeft();
                    size = parent.getWidth() - parent.getPaddingRight();
                    canvas.clipRect(vertStart, parent.getPaddingTop(), size,
                            parent.getHeight() - parent.getPaddingBottom());
                } else {
                    vertStart = 0;
                    size = parent.getWidth();
                }
                int childCount = parent.getChildCount();
                for (int j = 0; j < childCount - 1; j++) {
                    View child = parent.getChildAt(j);
                    parent.getDecoratedBoundsWithMargins(child, r);
                    int bottom = r.bottom + Math.round(child.getTranslationY());
                    canvas.drawRect(vertStart, bottom - h, size, bottom, p);
                }
                canvas.restore();
            }
        });
        // Blur is used only on devices of year class 2014 or later; it starts at radius 0.01 and
        // grows in the entry spring.
        if (shouldUseBlur(getContext())) {
            blurView.setupWith(blurTarget).setBlurRadius(0.01f).setOverlayColor(blurOverlayColor).setBlurAlgorithm(new RenderScriptBlur(getContext())).setHasFixedTransformationMatrix(true);
        } else {
            blurView.setBlurEnabled(false).setBlurAutoUpdate(false);
        }
        // The list background is the window color at alpha 249 of 255.
        list.setBackgroundColor(ActionSheetDialog.withAlpha(windowBackgroundColor, 249));
        // Margins and gravity go on the list's grandparent; whatever gravity is set, BOTTOM is
        // added to it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) list.getParent().getParent()).getLayoutParams();
        params.setMarginStart(marginStart);
        params.setMarginEnd(marginEnd);
        params.gravity = gravity | Gravity.BOTTOM;
        sheetContainer = (LinearLayout) sheet.findViewById(R.id.flex_sheet_container);
        if (cornerRadius > 0) {
            CardView cardView = sheet.findViewById(R.id.flexible_popup_actions_card);
            cardView.setRadius(cornerRadius);
        }
        return sheet;
    }

    private void onBackgroundClick(View v) {
        dismiss();
    }

    public void createAndShow() {
        // create() runs onCreate, which has to come before show because show uses sheetContainer,
        // blurView and container.
        create();
        show();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void show() {
        // Keeps the row from being recycled while the copy stands in for it; restoreAnchor and
        // onStop put the old flag back.
        wasRecyclable = anchorHolder.isRecyclable();
        anchorHolder.setIsRecyclable(false);
        // Starting state matches spring value 0: sheet at 0.75 scale and invisible, blur nearly
        // off.
        sheetContainer.setScaleX(0.75f);
        sheetContainer.setScaleY(0.75f);
        sheetContainer.setAlpha(0f);
        blurView.setBlurRadius(0.01f);
        blurView.setBlurAutoUpdate(false);
        blurView.requestLayout();
        super.show();
        anchorHeight = anchorView.getMeasuredHeight();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
            throw new NullPointerException("The list adapter is null!");
        // A new holder of the row's view type is created and bound to the row's position, so the
        // dialog shows a separate copy instead of moving the real view.
        selectedHolder = adapter.createViewHolder(container, adapter.getItemViewType(anchorHolder.getAdapterPosition()));
        adapter.bindViewHolder(selectedHolder, anchorHolder.getAdapterPosition());
        if (showListener != null) showListener.onShow(selectedHolder);
        contentView = new TouchBlockingFrameLayout(getContext());
        contentView.addView(selectedHolder.itemView);
        // Clips the copy to the list's window bounds, shifted by the copy's translation. Example:
        // list top 200 and translation 150 give a top clip of 50 at progress 0, so the copy is cut
        // at the list's edge, and max(0, -150) = 0 at progress 1, which reaches the window top.
        contentView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int[] anchorPos = new int[2];
                recyclerView.getLocationInWindow(anchorPos);
                int y = (int) -contentView.getTranslationY();
                outline.setRect(anchorPos[0], (int) Math.max(0, (anchorPos[1] + y) - (anchorPos[1] * dismissProgress)),
                        recyclerView.getMeasuredWidth(), anchorPos[1] + recyclerView.getMeasuredHeight() + y);
            }
        });
        contentView.setClipToOutline(true);
        int[] anchorPos = new int[2];
        // If the row is detached, the copy starts at Y 0.
        if (this.anchorView.isAttachedToWindow()) {
            this.anchorView.getLocationInWindow(anchorPos);
            anchorHeight = this.anchorView.getMeasuredHeight();
        }
        contentView.setTranslationY(anchorPos[1]);
        contentView.invalidateOutline();
        // Index 1 puts the copy directly after the container's first child, behind any later
        // children.
        container.addView(contentView, 1);
        // Expandable rows are marked active and the copy takes their state; restoreAnchor later
        // syncs the row from the copy.
        if (anchorHolder instanceof ExpandableViewHolder) {
            ((ExpandableViewHolder) anchorHolder).setActive(true);
            ((ExpandableViewHolder) selectedHolder).syncWith((ExpandableViewHolder) anchorHolder);
        }
        // The entry animation waits for insets so the sheet's bottom margin can include the
        // navigation bar first.
        container.setOnApplyWindowInsetsListener(this::onApplyInsets);
        container.requestApplyInsets();
    }

    private WindowInsets onApplyInsets(View view, WindowInsets windowInsets) {
        int bottomInset = windowInsets.getSystemWindowInsetBottom();
        // Removed at once so the bottom inset is added to the margin only once.
        container.setOnApplyWindowInsetsListener(null);
        ((ViewGroup.MarginLayoutParams) sheetContainer.getLayoutParams()).bottomMargin += bottomInset;
        sheetContainer.requestLayout();
        Spring spring = springs.createSpring();
        spring.setSpringConfig(SPRING_CONFIG);
        View sheetView = sheetContainer;
        int measuredHeight = sheetView.getMeasuredHeight();
        if (measuredHeight==0) {
            sheetView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            measuredHeight = sheetView.getMeasuredHeight();
        }
        int sheetHeight = measuredHeight + ((ViewGroup.MarginLayoutParams) sheetView.getLayoutParams()).bottomMargin;
        float anchorPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12, getContext().getResources().getDisplayMetrics());
        // Unlike dismiss, the start is the translation set in show rather than a fresh window
        // position.
        anchorTop = contentView.getTranslationY();
        float anchorBottom = anchorTop + anchorHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float maxBottom = metrics.heightPixels - (sheetHeight + anchorPadding), dismissDistance;
        float targetTop = Math.min(maxBottom, anchorBottom);
        if (anchorBottom < maxBottom) {
            int[] recyclerPos = new int[2];
            recyclerView.getLocationInWindow(recyclerPos);
            if (anchorTop < recyclerPos[1]) {
                float d = recyclerPos[1] - anchorTop;
                if (d < maxBottom && anchorTop > 0) {
                    targetTop = targetTop - anchorBottom + d;
                    sheetContainer.setTranslationY(anchorBottom - maxBottom + d + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
                } else {
                    targetTop = maxBottom - anchorBottom;
                }
                dismissDistance = targetTop;
            } else {
                sheetContainer.setTranslationY(anchorBottom - maxBottom + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
                dismissDistance = targetTop - anchorBottom;
            }
        } else {
            dismissDistance = targetTop - anchorBottom;
        }
        // The blur radius grows with device year class: 6 at 2016, 8 at 2018, 4 at 2014.
        float blurRadius = 6f + (YearClass.get(getContext()) - 2016);
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double value = spring.getCurrentValue();
                if (value >= .5f) {
                    float s = (float) Math.max(0, value - .5f) * 2f;
                    sheetContainer.setScaleX(.75f + (s * .25f));
                    sheetContainer.setScaleY(.75f + (s * .25f));
                    sheetContainer.setAlpha(s);
                }
                // The 0.01 floor keeps a nonzero radius even at spring value 0.
                blurView.setBlurRadius((float) (Math.max(0.01f, value) * blurRadius));
                blurView.requestLayout();
                if (showListener != null) {
                    showListener.onProgress(selectedHolder, value);
                }
                contentView.setTranslationY((float) (anchorTop + dismissDistance * value));
                dismissProgress = value;
                contentView.invalidateOutline();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                // Live blur updates resume only after the entry settles, so the backdrop is not
                // re-rendered on every frame of the entry.
                blurView.setBlurAutoUpdate(true);
            }

            @Override
            public void onSpringActivate(Spring spring) {
            }

            @Override
            public void onSpringEndStateChange(Spring spring) {

            }
        });
        // Starts at rest at 0 and animates toward 1.
        spring.setCurrentValue(0, true);
        spring.setEndValue(1);
        // The real row is hidden only after the copy and the spring are set up; restoreAnchor
        // makes it visible again.
        anchorView.setVisibility(View.INVISIBLE);
        DisplayCutoutHelper.applyCutoutMode(container, getWindow());
        return windowInsets.consumeSystemWindowInsets();
    }

    private static boolean shouldUseBlur(Context context) {
        return YearClass.get(context) >= 2014;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView = itemView.findViewById(R.id.flexible_popup_item_title);
        private ImageView iconView = itemView.findViewById(R.id.flexible_popup_item_icon);

        private ItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.context_menu_item, parent, false));
            // Each row's press highlight runs on the dialog's spring system, so onStop destroys
            // those springs as well.
            itemView.setBackground(new PressHighlightDrawable(itemBackgroundColor, springs));
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(parent);
        }

        public void bindHolder(ItemViewHolder vh, int position) {
            MenuItem2 item = items.get(position);
            // A nonzero titleResId wins over the title text.
            if (item.titleResId != 0) vh.titleView.setText(item.titleResId);
            else vh.titleView.setText(item.title);
            int color;
            // One color tints both the text and the icon: destructive items use destructiveColor,
            // all others the accent.
            if (item.destructive) color = destructiveColor;
            else color = accentColor;
            vh.titleView.setTextColor(color);
            vh.iconView.setImageResource(item.iconResId);
            vh.iconView.setImageTintList(ColorStateList.valueOf(color));
            vh.itemView.setOnClickListener((v) -> onItemClicked(item, v));
        }

        private void onItemClicked(MenuItem2 item, View v) {
            // Without a listener a click does nothing and the menu stays open. dismiss() only
            // starts the spring, so dismissAction is set in time for finishDismiss to read it
            // after the spring settles.
            if (dismissing) return;
            if (itemClickListener != null) {
                dismiss();
                dismissAction = () -> notifyItemSelected(item);
            }
        }

        private void notifyItemSelected(MenuItem2 item) {
            itemClickListener.onClick(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public interface ItemClickListener {
        /**
         * The dialog never reads the returned boolean.
         */
        boolean onClick(MenuItem2 item);
    }

    /**
     * onShow receives the copied holder before it is added to the dialog; onProgress receives each
     * spring value as it moves toward 1 on entry and toward 0 on dismissal.
     */
    public interface ShowListener<T extends RecyclerView.ViewHolder> {
        void onShow(T holder);

        void onProgress(T holder, double progress);
    }

    /**
     * A menu entry; a titleResId of 0 means the title text is shown. itemId and tag are carried
     * for the click listener.
     */
    public static final class MenuItem2 {
        public int itemId;
        public int titleResId;
        public int iconResId;
        public boolean destructive;
        public CharSequence title;
        public Object tag;

        public MenuItem2(int itemId, CharSequence title, int iconResId) {
            this.itemId = itemId;
            this.title = title;
            this.iconResId = iconResId;
        }

        public MenuItem2(int itemId, int titleResId, int iconResId, boolean destructive) {
            this.itemId = itemId;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.destructive = destructive;
        }

        public MenuItem2(int itemId, int titleResId, int iconResId) {
            this.itemId = itemId;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }

        public MenuItem2 setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Unchecked cast: the caller picks T, and a mismatch fails where the result is used.
         */
        public <T> T getTag() {
            return (T) tag;
        }
    }
}
