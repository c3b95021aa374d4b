/*
 * Static entry points for a strip shown over the status bar. Builder collects settings, and its
 * show() builds a new StatusBarAlertView, attaches it to the activity's decor view and starts it.
 * hide() finds the strip again only by its view id and animates it away. The two sides share the
 * view's slideIn, autoHideRunnable and detached fields.
 */
package ru.quavorio.sovalite.view.statusbaralert;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ru.quavorio.sovalite.R;

public class StatusBarAlert {
    /**
     * Slides the activity's alert out, removes it from the window and then runs onHidden, if
     * given. Does nothing but run onHidden when no alert is shown.
     */
    public static void hide(Activity activity, Runnable onHidden) {
        View view = activity.getWindow().getDecorView().findViewById(R.id.status_bar_alert);
        // The instanceof test also covers findViewById returning null.
        if (!(view instanceof StatusBarAlertView)) {
            if (onHidden != null) {
                onHidden.run();
            }
            return;
        }
        StatusBarAlertView alert = (StatusBarAlertView) view;
        // Both pending runnables are removed before the slide-out. This keeps a queued slide-in
        // from running after it and a pending auto hide from starting a second hide.
        alert.removeCallbacks(alert.slideIn);
        alert.removeCallbacks(alert.autoHideRunnable);
        // Moves the strip up by its own height over 200 ms; removal and onHidden wait for the
        // animation's end.
        alert.animate().translationY(-alert.getHeight()).setDuration(200).withEndAction(() -> {
            // The end action runs later, so the parent is checked again rather than assumed.
            if (alert.getParent() != null) {
                ((ViewGroup) alert.getParent()).removeView(alert);
            }
            alert.setVisibility(View.GONE);
            alert.detached = true;
            if (onHidden != null) {
                onHidden.run();
            }
        }).start();
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Delay in milliseconds before the auto hide; it has no effect when autoHide is false.
         */
        private long duration = 2000;
        private boolean autoHide = true;
        private boolean showProgress;
        /**
         * Stays 0 unless setText is called, and is passed to the view as is.
         */
        private int textRes;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
            return this;
        }

        public Builder setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }

        public Builder setText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public StatusBarAlertView show() {
            StatusBarAlertView view = new StatusBarAlertView(activity);
            view.duration = duration;
            view.autoHide = autoHide;
            view.setText(textRes);
            if (showProgress) {
                view.showProgress();
            } else {
                view.hideProgress();
            }
            // attachTo adds the view INVISIBLE and clears detached, so the show that follows
            // doesn't attach it a second time and only makes it visible.
            view.attachTo(activity);
            view.show(activity);
            return view;
        }
    }
}
