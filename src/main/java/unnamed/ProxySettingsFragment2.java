/*
 * A proxy settings screen that fills host, port, username and password fields from AppSettings,
 * writes them back when the save button is tapped, and then leaves via the activity's back
 * handling. A checkbox decides whether credentials are used and also shows or hides the username
 * and password fields. The padding overrides move the host field and save button clear of the
 * toolbar and screen insets, and can be called before or after the views exist.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public class ProxySettingsFragment2 extends ToolbarTextFragment {
    private TextView host;
    private TextView port;
    private TextView username;
    private TextView password;
    private CheckBox checkBox;
    private FloatingActionButton saveButton;

    /**
     * Padding may arrive before onCreateView has set host, so the margin is only applied once the
     * view exists; onCreateView then re-applies the stored padding itself.
     */
    @Override
    public void setTopPadding(int padding) {
        super.setTopPadding(padding);
        if (host != null) {
            ((ViewGroup.MarginLayoutParams) host.getLayoutParams()).topMargin = SVApp.dpToPx(16.0F) + getActionBarHeight() + padding;
            host.requestLayout();
        }
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        if (saveButton != null) {
            ((ViewGroup.MarginLayoutParams) saveButton.getLayoutParams()).bottomMargin = SVApp.dpToPx(16.0F) + padding;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.proxy_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent view supplies the toolbar and a content_container into which the proxy layout
        // is added below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View proxyView = inflater.inflate(R.layout.tg_proxy_settings, container, false);
        host = proxyView.findViewById(R.id.tgproxy_host);
        port = proxyView.findViewById(R.id.tgproxy_port);
        username = proxyView.findViewById(R.id.tgproxy_username);
        password = proxyView.findViewById(R.id.tgproxy_password);

        host.setText(AppSettings.getTgProxyIp());
        // A stored port of 0 is shown as an empty field instead of "0".
        port.setText(AppSettings.getTgProxyPortValue() == 0 ? "" : String.valueOf(AppSettings.getTgProxyPortValue()));
        username.setText(AppSettings.getTgProxyUser());
        password.setText(AppSettings.getTgProxyPass());
        checkBox = proxyView.findViewById(R.id.tgproxy_password_checkbox);
        saveButton = proxyView.findViewById(R.id.tgproxy_save);
        saveButton.setOnClickListener(this::saveSettings);
        checkBox.setOnCheckedChangeListener(this::onCheckChanged);
        // The listener is attached before setChecked, so restoring the saved state also runs
        // updateVisibility.
        checkBox.setChecked(AppSettings.isTgUseProxyPass());
        updateVisibility();
        ((ViewGroup) view.findViewById(R.id.content_container)).addView(proxyView);
        // Re-applies any padding that came in while host was still null.
        setTopPadding(getTopPadding());
        return view;
    }

    private void saveSettings(View view) {
        AppSettings.setTgProxyIp(host.getText().toString());
        try {
            // Empty or non-numeric text, or a value above 65535 such as "70000", ends in the
            // invalid-port toast and leaves the stored port as it was; "8080" is saved as 8080.
            int newPort = Integer.parseInt(port.getText().toString());
            if (newPort > 65535) {
                throw new NumberFormatException("Value is bigger than port limit!");
            }
            AppSettings.setTgProxyPort(newPort);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.invalid_port, Toast.LENGTH_SHORT).show();
        }

        if (checkBox.isChecked()) {
            AppSettings.setTgUseProxyPass(true);
            AppSettings.setTgProxyCredentials(username.getText().toString(), password.getText().toString());
        } else {
            // Unchecking only clears the flag; stored credentials are left as they were.
            AppSettings.setTgUseProxyPass(false);
        }

        // Runs even after an invalid port, so the screen closes with the other fields saved.
        Objects.requireNonNull(getActivity()).onBackPressed();
    }

    private void onCheckChanged(CompoundButton button, boolean checked) {
        updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
    }

    private void updateVisibility() {
        // Guards against onResume or the checkbox listener running before the views are bound.
        if (checkBox == null)
            return;

        if (!checkBox.isChecked()) {
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
        } else {
            username.setVisibility(View.VISIBLE);
            password.setVisibility(View.VISIBLE);
        }
    }
}
