/*
 * Keeps pools of created attachment views, keyed by a string tag, so callers can obtain a view,
 * show it, and hand it back for reuse. Each obtain or create method pops a view from the stack for
 * its tag, or builds a new view and tags it. recycleRemovableView and releaseView push views back
 * onto the stack named by their tag, then trim the total pooled count to maxSize. attach registers
 * a receiver for SVApp.trimMemoryAction that passes the memory level to trimMemory, which shrinks
 * or empties the pools. attach and detach must alternate, or they throw.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Stack;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.DraweeImageView;
import ru.quavorio.sovalite.view.UploadDraweeView;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

public class AttachmentHolder {
    /**
     * Maps a tag to the stack of idle views carrying that tag. The tag set when a view is created
     * decides which stack it returns to.
     */
    private HashMap<String, Stack<View>> createdViews = new HashMap<>();
    /**
     * Cap on the total number of pooled views across all stacks. It starts at 16 and drops to 8
     * for good after a critical trim.
     */
    private int maxSize = 16;
    private BroadcastReceiver receiver;

    public void attach(Activity activity) {
        if (receiver != null)
            throw new RuntimeException("Receiver already attached!");

        activity.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the level extra is treated as RUNNING_LOW, which trims the
                // pool to 6.
                trimMemory(intent.getIntExtra(SVApp.memoryLevelKey, TRIM_MEMORY_RUNNING_LOW));
            }
        }, new IntentFilter(SVApp.trimMemoryAction));
    }

    public void detach(Activity activity) {
        if (receiver == null)
            throw new RuntimeException("Receiver is not attached!");

        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    public void trimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                maxSize = 8;
                // falls through
            case TRIM_MEMORY_RUNNING_LOW:
                // Worked examples: RUNNING_LOW gives min(6, 16) = 6. RUNNING_CRITICAL first sets
                // maxSize to 8, then gives min(2, 8) = 2. Levels not listed here leave the pool
                // untouched.
                checkTrim(Math.min(level == TRIM_MEMORY_RUNNING_LOW ? 6 : 2, maxSize));
                break;
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_COMPLETE:
                createdViews.clear();
                break;
        }
    }

    /**
     * Removes views in rounds, taking one view from each non-empty stack per round, until the
     * total equals limit. Example: stacks of 5 and 4 with limit 6 start at 9, drop to 8 and 7 in
     * the first round, and stop at 6 in the second.
     */
    private void checkTrim(int limit) {
        int totalViewsCount = 0;

        for (Stack<View> viewList : createdViews.values()) {
            totalViewsCount += viewList.size();
        }

        while (limit < totalViewsCount) {
            for (Stack<View> viewList : createdViews.values()) {
                if (!viewList.isEmpty()) {
                    // Index 0 is the bottom of the stack, the view pushed earliest, while obtain
                    // methods pop from the top.
                    viewList.remove(0);
                    totalViewsCount--;
                    // The break only leaves the inner loop, so a round can stop exactly at the
                    // limit; the while check then ends the trimming.
                    if (totalViewsCount == limit)
                        break;
                }
            }
        }
    }

    public void releaseViews() {
        createdViews.clear();
    }

    @SuppressLint("InflateParams")
    public View obtainPhotoRemovableView(Context context) {
        Stack<View> createdViews = getRecycledViewsStackForType("attach_wrapper_photo");
        View result;

        if (createdViews.isEmpty()) {
            result = LayoutInflater.from(context).inflate(R.layout.attach_post_create_photo_wrapper, null, false);
            result.setTag("attach_wrapper_photo");
        } else {
            // A reused wrapper is emptied so content from its previous attachment does not show.
            result = createdViews.pop();
            FrameLayout attachContainer = result.findViewById(R.id.container);
            attachContainer.removeAllViews();
        }

        return result;
    }

    @SuppressLint("InflateParams")
    public View obtainRemovableView(Context context) {
        Stack<View> createdViews = getRecycledViewsStackForType("attach_wrapper");
        View result;

        if (createdViews.isEmpty()) {
            result = LayoutInflater.from(context).inflate(R.layout.attach_post_create_wrapper, null, false);
            result.setTag("attach_wrapper");
        } else {
            result = createdViews.pop();
            FrameLayout attachContainer = result.findViewById(R.id.container);
            attachContainer.removeAllViews();
        }

        return result;
    }

    public DraweeImageView createImageView(Context context) {
        Stack<View> createdViews = getRecycledViewsStackForType("photo_fixed");
        DraweeImageView result;

        if (createdViews.isEmpty()) {
            result = new DraweeImageView(context);
            result.setTag("photo_fixed");
        } else {
            // The cast depends on every view pooled under "photo_fixed" being one this method
            // created and tagged.
            result = (DraweeImageView) createdViews.pop();
        }

        return result;
    }

    public UploadDraweeView createDrawee(Context context) {
        Stack<View> createdViews = getRecycledViewsStackForType("drawee");
        UploadDraweeView result;

        if (createdViews.isEmpty()) {
            result = new UploadDraweeView(context);
            result.setTag("drawee");
        } else {
            result = (UploadDraweeView) createdViews.pop();
        }

        return result;
    }

    public SimpleDraweeView obtainImageView(Context context) {
        Stack<View> createdViews = getRecycledViewsStackForType("photo");
        SimpleDraweeView result;

        if (createdViews.isEmpty()) {
            result = new SimpleDraweeView(context);
            result.setTag("photo");
        } else {
            result = (SimpleDraweeView) createdViews.pop();
        }

        return result;
    }

    /**
     * The key joins the renderer's class name with isThumb, so thumbnail and full views of the
     * same class are pooled apart. If createView returns null, nothing is tagged or bound and null
     * is returned. Reused views lose their old click listener before bindView runs.
     */
    public View createAttachmentView(AttachmentRenderer attachment, ViewGroup parent, boolean isThumb) {
        // The key depends on the attachment class and isThumb.
        String typeName = attachment.getClass().getName() + "_" + isThumb;
        Stack<View> createdViews = getRecycledViewsStackForType(typeName);
        View result;

        if (createdViews.isEmpty()) {
            result = attachment.createView(parent, isThumb, false);
            if (result != null) {
                result.setTag(typeName);
            }
        } else {
            result = createdViews.pop();
        }

        if (result != null) {
            result.setOnClickListener(null);
            attachment.bindView(this, isThumb, result);
        }

        return result;
    }

    public View obtainView(AttachmentRenderer attachment, ViewGroup parent) {
        return createAttachmentView(attachment, parent, false);
    }

    public void recycleRemovableView(View view) {
        // Untagged views are not pooled and are not counted against maxSize.
        if (view.getTag() == null)
            return;

        view.setOnClickListener(null);
        getRecycledViewsStackForType((String) view.getTag()).push(view);
        // Trimming after every push keeps the pooled total at or below maxSize.
        checkTrim(maxSize);
    }

    private Stack<View> getRecycledViewsStackForType(String type) {
        // Creates an empty stack the first time a tag is seen.
        Stack<View> createdViews = this.createdViews.get(type);

        if (createdViews == null) {
            createdViews = new Stack<>();
            this.createdViews.put(type, createdViews);
        }

        return createdViews;
    }

    public void releaseView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            recycleRemovableView(parent.getChildAt(i));
        }
        // Children are pooled first and detached afterwards. Removing them matters because Android
        // refuses to add a view that still has a parent.
        parent.removeAllViews();
    }
}
