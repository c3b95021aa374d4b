/*
 * Loads the account's device activity history and lists it, one row per device. onLoad calls
 * SecurityGetDeviceHistory, and on success posts the list into the ViewModel's LiveData. The
 * observer set up in onCreate then replaces mDevices and refreshes the adapter. Because the list
 * lives in a ViewModel, it outlasts configuration changes of the fragment. Pull-to-refresh is
 * enabled, content stays visible while loading, and tapping a row copies its details to the
 * clipboard.
 */
package ru.quavorio.sovalite.fragments.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.extended.settings.SecurityGetDeviceHistory;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.utils.general.TextUtils;

public class DeviceHistoryFragment extends RecyclerLoaderFragment {
    private DeviceHistoryViewModel viewModel;
    /**
     * Empty until the first load, so getItemCount returns 0. The observer replaces it wholesale
     * and never appends.
     */
    private List<SecurityGetDeviceHistory.Device> mDevices = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(DeviceHistoryViewModel.class);
        // The observer is tied to the fragment's lifecycle, so updates are delivered only while it
        // is active.
        viewModel.devices.observe(this, list -> {
            mDevices = list;
            getAdapter().notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<DeviceHolder>() {
            @NonNull
            @Override
            public DeviceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new DeviceHolder(viewGroup);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onBindViewHolder(@NonNull DeviceHolder deviceHolder, int i) {
                SecurityGetDeviceHistory.Device device = mDevices.get(i);
                deviceHolder.name.setText(device.name);
                deviceHolder.app.setText(device.app);
                deviceHolder.lastAction.setText(device.lastAction);
                // IP and city share one line, joined by " - ".
                deviceHolder.ip.setText(device.ip + " - " + device.city);
                // Copies name, app, IP with city, and last action as four newline-separated lines.
                deviceHolder.itemView.setOnClickListener(v -> TextUtils.copyTextToClipboard(device.name
                        + '\n' + device.app + '\n' + device.ip + " - " + device.city + '\n' + device.lastAction));
            }

            @Override
            public int getItemCount() {
                return mDevices.size();
            }
        };
    }

    @Override
    protected void onLoad() {
        new SecurityGetDeviceHistory().exec(new ApiCallback<List<SecurityGetDeviceHistory.Device>>() {
            @Override
            public void onSuccess(List<SecurityGetDeviceHistory.Device> response) {
                getHandler().post(() -> {
                    // postValue hands the list to the observer on the main thread, while onLoaded
                    // is called right away.
                    viewModel.devices.postValue(response);
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                dispatchOnError();
            }
        });
    }

    @Override
    public int getTitleResId() {
        return R.string.activity_history;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    public static class DeviceHistoryViewModel extends ViewModel {
        /**
         * Private, but reachable from the outer class because it is nested; only onCreate and
         * onLoad use it.
         */
        private MutableLiveData<List<SecurityGetDeviceHistory.Device>> devices = new MutableLiveData<>();
    }

    /**
     * Field initializers run after the super constructor has set itemView, so the findViewById
     * calls see the inflated row.
     */
    private class DeviceHolder extends RecyclerView.ViewHolder {
        TextView name = itemView.findViewById(R.id.history_name);
        TextView app = itemView.findViewById(R.id.history_app);
        TextView lastAction = itemView.findViewById(R.id.history_last_action);
        TextView ip = itemView.findViewById(R.id.history_ip);

        DeviceHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_history_element, parent, false));
        }
    }
}
