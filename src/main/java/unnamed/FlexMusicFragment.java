/*
 * Settings screen for a FlexMusic server address. When the fmUrl preference changes, the listener
 * queries the server's getInfo endpoint and then fetches an ad from the returned ads_url. Only
 * when both steps succeed does it store the URL, donate link and ad fields in AppSettings; any
 * failure clears the stored URL and shows an error toast. Network callbacks run off the main
 * thread, so all UI work is posted to UiHelper.mainHandler. updateDonateLink shows the donate
 * entry only while a URL is stored, and it runs at creation, on resume and after a successful
 * check.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.preference.Preference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;

public class FlexMusicFragment extends ToolbarFragment {

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.flexmusic_settings);

        // Returning false stops the preference framework from saving the value itself, so the URL
        // reaches AppSettings only through onResponse. An empty value is accepted at once with no
        // request, and a missing activity rejects the change.
        Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, newValue) -> {
            if (getActivity() == null) return false;
            // The flag lets exactly one call through untouched: it is cleared and the value
            // accepted without a request.
            if (suppressNextChange) {
                suppressNextChange = false;
                return true;
            }
            if (newValue.toString().isEmpty()) return true;
            // newValue is used as given, with ?method=getInfo appended.
            String url = String.format("%s?method=getInfo", newValue);
            Logger.debug("sova", "FlexMusic url: " + url);
            APIExecutor.getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Any failure clears the stored URL, so updateDonateLink sees it as empty.
                    AppSettings.setFmUrl("");
                    UiHelper.mainHandler.post(this::showLoadError);
                }

                private void showLoadError() {
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The URL is stored before parsing; if parsing or the ad request fails,
                    // onFailure clears it again.
                    AppSettings.setFmUrl((String) newValue);
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        String url = object.getString("donate_url");
                        String adsUrl = object.getString("ads_url");
                        // This request runs synchronously on the callback's thread. "%%" keeps a
                        // literal percent sign through String.format. An IOException thrown here
                        // is caught below.
                        response = APIExecutor.getClient().newCall(new Request.Builder()
                                .url(String.format("%s?action=R2VuZXJhdGVBZA%%3D%%3D", adsUrl)).build()
                        ).execute();
                        // The ad response body is Base64 text that decodes to UTF-8 JSON whose
                        // generated object holds image_link and target_url.
                        object = new JSONObject(new String(Base64.decode(response.body().string(), Base64.DEFAULT), StandardCharsets.UTF_8));
                        object = object.getJSONObject("generated");
                        AppSettings.setFmAdImage(object.getString("image_link"));
                        AppSettings.setFmAdUrl(object.getString("target_url"));
                        // The donate link is stored only after every key has been read, so a
                        // missing key leaves the previous donate link in place.
                        AppSettings.setFmDonate(url);
                        UiHelper.mainHandler.post(this::showDonateHint);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException("JSON error"));
                    }
                }

                private void showDonateHint(){
                    updateDonateLink();
                    // The flag is raised only for the duration of this call and lowered right
                    // after, so a listener that checks it skips the request for this one value.
                    suppressNextChange = true;
                    findPreference("fmDonate").callChangeListener(newValue);
                    suppressNextChange = false;
                    Toast.makeText(getActivity(), R.string.fm_get_donate, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        };
        Preference flexUrl = findPreference("fmUrl");
        flexUrl.setOnPreferenceChangeListener(preferenceChangeListener);
        Preference fastConnect = findPreference("fmFastConnect");
        // Fast connect passes the fixed address shown in its summary straight into the same
        // listener, without going through the preference's own change dispatch.
        fastConnect.setOnPreferenceClickListener(preference -> {
            preferenceChangeListener.onPreferenceChange(flexUrl, "https://fm-server.example/connect.php");
            return false;
        });
        fastConnect.setSummary("https://fm-server.example/connect.php");

        updateDonateLink();
    }

    private boolean suppressNextChange = false;

    @Override
    public void onResume() {
        super.onResume();
        updateDonateLink();
    }

    private void updateDonateLink() {
        Preference donateLink = findPreference("fmDonate");
        // An empty stored URL, which is what any failure leaves behind, hides the donate entry.
        donateLink.setVisible(!AppSettings.getFmUrl().isEmpty());
        donateLink.setOnPreferenceClickListener(this::openDonateLink);
    }

    private boolean openDonateLink(Preference p) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getFmDonate())));
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.flexmusic_settings;
    }
}
