/*
 * A call record shown as a tappable attachment: its direction, status text and duration come from
 * the call JSON, and a tap calls the other party back through CallManager. Whether the call was
 * outgoing is decided once, when the JSON is parsed, and is then parcelled as a stored flag.
 */
package unnamed;

import android.os.Parcel;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.voip.CallManager;

public class Call2 extends ActionAttachment {
    public static final Creator<Call2> CREATOR = new Creator<Call2>() {
        @Override
        public Call2 createFromParcel(Parcel parcel) {
            return new Call2(parcel);
        }

        @Override
        public Call2[] newArray(int i) {
            return new Call2[i];
        }
    };
    public int initiatorId, receiverId, duration;
    public String state;
    public long time;
    /**
     * True when the signed-in account started the call. It sets the title, the subtitle wording
     * and which id a tap dials.
     */
    public boolean outgoing;

    public Call2(String type, JSONObject json) {
        super(type, json);
        initiatorId = json.optInt("initiator_id");
        receiverId = json.optInt("receiver_id");
        state = json.optString("state");
        time = json.optLong("time");
        duration = json.optInt("duration");
        // Compared against the account id current at parse time; a later account switch does not
        // change it.
        outgoing = AccountManager.getCurrentId() == initiatorId;
    }

    /**
     * Reads the same six fields in writeToParcel's order. outgoing is restored from the parcel,
     * not recomputed.
     */
    protected Call2(Parcel parcel) {
        initiatorId = parcel.readInt();
        receiverId = parcel.readInt();
        state = parcel.readString();
        time = parcel.readLong();
        duration = parcel.readInt();
        outgoing = parcel.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(initiatorId);
        parcel.writeInt(receiverId);
        parcel.writeString(state);
        parcel.writeLong(time);
        parcel.writeInt(duration);
        parcel.writeByte((byte) (outgoing ? 1 : 0));
    }

    public String getStatusText() {
        return SVApp.instance.getResources().getString(outgoing ? R.string.outcoming_call : R.string.incoming_call);
    }

    @Override
    public CharSequence getTitleText() {
        return getStatusText();
    }

    @Override
    public CharSequence getSubtitleText() {
        // Only "reached" calls show a duration, as minutes:seconds with two-digit seconds: 125
        // gives "2:05" and 59 gives "0:59".
        if (state.equals("reached")) {
            return String.format(Locale.getDefault(), "%d:%02d", duration / 60, duration % 60);
        }
        // Any other state shows a colored label spanning the whole text: accent-colored "not
        // answered" for outgoing calls, primary-colored "missed" for incoming ones.
        SpannableString spannableString = new SpannableString(SVApp.instance.getResources().getString(outgoing ? R.string.not_answered : R.string.missed_call));
        spannableString.setSpan(new ForegroundColorSpan(SVApp.resolveColor(outgoing ? R.attr.colorAccent : R.attr.colorPrimary)), 0, spannableString.length(), 0);
        return spannableString;
    }

    @Override
    public void onClick(View view) {
        if (CallManager.getInstance().canCall()) {
            // Dials the other party: the receiver for an outgoing call, the initiator for an
            // incoming one. Nothing happens when canCall is false.
            CallManager.getInstance().call(outgoing ? receiverId : initiatorId);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_phone_white_24dp;
    }

    @Override
    public String getKey() {
        // Every call gets the same key regardless of its ids.
        return "call";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getType() {
        // Fixed, so the type survives parcelling even though the base type field does not.
        return "call";
    }
}
