/*
 * Shows a centred text view as the attach tab's page, fills it in onReset with the newest
 * last-known position among the enabled providers, and on a tap hands that position to the
 * callback as a GeoAttachment and closes the dialog. createView has to run before onReset, because
 * onReset writes into the view it creates. The location field is kept across resets and is only
 * replaced by a fix with a later time.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * Attach tab that attaches the device's last known position.
 */
public class LocationsTab extends PickerTab {
    private TextView view;
    private Location location;

    @Override
    public int getTitleRes() {
        return R.string.location;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_location;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public View createView(ViewGroup container, AttachmentCallback callback, DialogFragment dialog) {
        view = new TextView(container.getContext());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(SVApp.dpToPx(96));
        view.setText(R.string.location_unknown);
        view.setOnClickListener(v -> {
            // A tap before any position is known does nothing and leaves the dialog open.
            if (location == null)
                return;
            callback.onAttachmentAdded(new GeoAttachment(location.getLatitude(), location.getLongitude()));
            dialog.dismissAllowingStateLoss();
        });
        return view;
    }

    /**
     * Runs once the location permission is granted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onReset() {
        LocationManager manager = (LocationManager) SVApp.instance.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            // Keeps the fix with the greatest time across providers; location is not cleared
            // first, so a fix from an earlier reset stays unless a newer one turns up.
            if (last != null && (location == null || last.getTime() > location.getTime()))
                location = last;
        }
        // With no fix from any provider the text stays location_unknown; Locale.US keeps a dot as
        // the decimal separator, so 55.7558, 37.6173 shows as "55.75580, 37.61730".
        if (location != null)
            view.setText(SVApp.instance.getString(R.string.send_location,
                    String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude())));
    }
}
