/*
 * Shows a bottom sheet of report reasons for an attachment and sends the chosen one.
 * showForAttachment parses the attachment key, maps its type to a method and an id parameter, and
 * stores the method, parameter name, owner and id in the fragment arguments. onCreateView lists
 * the reasons, and send builds the request from those arguments, so they survive the sheet being
 * recreated.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * The report item of AttachmentMenuSheet: a list of reasons; the chosen one is sent with the
 * report method of the attachment's type (photos.report, video.report, wall.reportPost); type,
 * owner and id come from the attachment's key ("photo1_42_k" gives photo, owner 1, id 42).
 */
public class ReportSheet extends BottomSheetDialogFragment {
    /**
     * The type is the lazy run of lowercase letters and underscores before the first number, and
     * the owner may be negative. Anything after the id is ignored because find() needs only a
     * prefix match. For "wall-5_7" the groups are wall, -5 and 7.
     */
    private static final Pattern KEY = Pattern.compile("^([a-z_]+?)(-?\\d+)_(\\d+)");

    public static void showForAttachment(FragmentManager fragmentManager, Attachment attachment) {
        Matcher key = KEY.matcher(attachment.getKey());
        // An unmatched key and an unknown type both end here as null, so group() is only read
        // after a successful find.
        String[] method = key.find() ? methodOf(key.group(1)) : null;
        if (method == null) {
            Toast.makeText(SVApp.instance, R.string.report_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        ReportSheet sheet = new ReportSheet();
        Bundle args = new Bundle();
        args.putString("method", method[0]);
        args.putString("id_param", method[1]);
        args.putInt("owner_id", Integer.parseInt(key.group(2)));
        args.putInt("id", Integer.parseInt(key.group(3)));
        sheet.setArguments(args);
        sheet.show(fragmentManager, "report");
    }

    /**
     * The method and the name of its id parameter, or null for a type that can't be reported.
     */
    private static String[] methodOf(String type) {
        switch (type) {
            case "photo":
                return new String[]{"photos.report", "photo_id"};
            case "video":
                return new String[]{"video.report", "video_id"};
            case "wall":
                return new String[]{"wall.reportPost", "post_id"};
            default:
                return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] reasons = getResources().getStringArray(R.array.report_reasons);
        // The reason's index is the code the report methods take.
        for (int i = 0; i < reasons.length; i++) {
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, layout, false);
            row.setText(reasons[i]);
            // A per-iteration copy of i, since the lambda can only capture an effectively final
            // variable.
            int reason = i;
            row.setOnClickListener(v -> send(reason));
            layout.addView(row);
        }
        return layout;
    }

    private void send(int reason) {
        Bundle args = requireArguments();
        // The application context and a main-looper handler are taken before the request starts,
        // because dismiss() runs at once and the callbacks may fire after the sheet is gone. The
        // toasts are posted to the main thread whatever thread the callback uses.
        Context context = requireContext().getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        new ApiRequest<Object>(args.getString("method"))
                .param("owner_id", args.getInt("owner_id"))
                .param(args.getString("id_param"), args.getInt("id"))
                .param("reason", reason)
                .exec(new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        handler.post(() -> Toast.makeText(context, R.string.report_done, Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        handler.post(() -> Toast.makeText(context, R.string.error_exec_request, Toast.LENGTH_SHORT).show());
                    }
                });
        // The sheet closes without waiting for the result; the outcome is shown only as a toast.
        dismiss();
    }
}
