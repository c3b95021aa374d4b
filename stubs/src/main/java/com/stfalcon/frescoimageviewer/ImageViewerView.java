/*
 * Part of the stand-in for the stfalcon FrescoImageViewer library (see ImageViewer): the dialog's
 * content, a black background under a container that holds the pager of Fresco image pages and
 * the overlay view that the app adds.
 */
package com.stfalcon.frescoimageviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ru.quavorio.sovalite.R;

class ImageViewerView extends FrameLayout {
    final View backgroundView;
    final ViewGroup dismissContainer;
    final ViewPager pager;
    View overlayView;
    private final List<String> urls;
    private Runnable onDismissListener;

    ImageViewerView(Context context, List<String> urls, int startPosition, ImageViewer.OnImageChangeListener listener) {
        super(context);
        this.urls = urls;
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(Color.BLACK);
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // In this stub dismissContainer only holds the pager and the overlay and does not react to
        // touch, unlike the library, where a vertical swipe on it dismisses the viewer.
        dismissContainer = new FrameLayout(context);
        addView(dismissContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a plain SimpleDraweeView, so images cannot be zoomed, unlike the
                // library, whose pages support pinch zoom.
                SimpleDraweeView image = new SimpleDraweeView(container.getContext());
                image.setId(R.id.image);
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                image.setImageURI(urls.get(position));
                container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(startPosition);
        if (listener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    listener.onImageChange(position);
                }
            });
        }
        dismissContainer.addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    String getUrl() {
        return urls.get(pager.getCurrentItem());
    }

    void setOnDismissListener(Runnable listener) {
        onDismissListener = listener;
    }

    void dismiss() {
        if (onDismissListener != null) onDismissListener.run();
    }
}
