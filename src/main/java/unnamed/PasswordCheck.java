/*
 * Fetches the settings security page to scrape the history hash that other settings requests send.
 * When the server instead redirects to the root path, it runs a confirmation chain: settings
 * token, then activation hash, then a password dialog on the main thread, then a password login.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class PasswordCheck extends SettingsRequest {
    /**
     * Only lowercase letters and digits are accepted in the hash, so a hash with other characters
     * yields null.
     */
    private static final Pattern hashPattern = Pattern.compile("\"history_hash\":\"([a-z0-9]*)\"");

    @Override
    public Object parseResponse(Object response) {
        return parseHash(response);
    }

    /**
     * needsHash keeps its default false, so SettingsRequest.onRequestSync never starts another
     * PasswordCheck from inside this one.
     */
    public PasswordCheck() {
        super("security");
        // Takes out the "al" parameter that the SettingsRequest constructor adds, so the security
        // page is requested without it.
        getParams().remove("al");
    }

    public String parseHash(Object response) {
        String html = (String) response;
        Matcher matcher = hashPattern.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onRedirect(String path) {
        // Returns true only after the login request completes; other redirects, a cancelled dialog
        // or any failure along the chain, which is only printed, give false.
        if (path.equals("/")) {
            try {
                // Order matters: the token feeds ActivationHashRequest, whose hash is later needed
                // by LoginWithPassword.
                String cryptedId = (String) new SettingsTokenRequest().execSync();
                String hash = (String) new ActivationHashRequest(cryptedId).execSync();
                AtomicBoolean finished = new AtomicBoolean(false);
                AtomicReference<String> password = new AtomicReference<>();
                // The dialog must be built on the main thread, while this method blocks its
                // caller, polling every 100 ms. Running it on the main thread would stop the
                // posted dialog from ever showing, and the loop would never end.
                UiHelper.mainHandler.post(() -> showPasswordDialog(finished, password));
                // Wait until the dialog on the main thread is dismissed
                while (!finished.get()) {
                    Thread.sleep(100);
                }
                // The OK listener stores the text before the dialog dismisses, so a null here
                // means the dialog was closed without OK.
                if (password.get() != null) {
                    new LoginWithPassword(hash, password.get()).execSync();
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return false;
    }

    private static void showPasswordDialog(AtomicBoolean finished, AtomicReference<String> password) {
        EditText passwordInput = new EditText(MainActivity.activeInstance);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Padding is 12 dp on the sides and half of that above and below the input.
        int padding = SVApp.dpToPx(12);
        new AlertDialog.Builder(MainActivity.activeInstance)
                .setTitle(R.string.action_confirmation)
                .setMessage(R.string.confirm_password)
                .setView(passwordInput, padding, padding / 2, padding, padding / 2)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(di -> {
                    // Fires on every way the dialog closes, including after OK, so it alone ends
                    // the waiting loop.
                    finished.set(true);
                })
                .setPositiveButton(android.R.string.ok, (di, which) -> {
                    password.set(passwordInput.getText().toString());
                })
                .create()
                .show();
    }
}
