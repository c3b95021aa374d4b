/*
 * Models a poll attachment and renders it as an interactive card. The JSON constructor fills the
 * fields. writeToParcel and the Parcel constructor carry the same fields in one fixed order.
 * bindView builds the card: question, vote count, answer rows and a background. It wires taps,
 * long presses and the vote button to PollsAddVote and PollsDeleteVote. Each successful call
 * copies the returned poll's variants, currentVariants and votes into this object, then posts
 * another bindView on the same view. That shared state is what every listener reads on the next
 * tap.
 */
package ru.quavorio.sovalite.attachments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.core.api.polls.PollsAddVote;
import ru.quavorio.sovalite.core.api.polls.PollsDeleteVote;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class PollAttachment extends Attachment implements RecyclableAttachment {
    public int id;
    public int ownerId;
    public int created;
    public String question;
    public int votes;
    /**
     * Answer options in the order received. After each bind, index i here matches child i of
     * ll_poll_variants, which the vote button and checkMulti rely on.
     */
    public List<AnswerVariant> variants = new ArrayList<>();
    public boolean isAnonymous;
    public boolean isMultiple;
    /**
     * Ids of the answers the current user has chosen. An empty list means the user has not voted
     * yet, which enables checkboxes and tap-to-vote in bindView.
     */
    public List<Integer> currentVariants = new ArrayList<>();
    public List<Integer> friends = new ArrayList<>();
    public int endTime;
    public boolean isClosed;
    public boolean isBoard;
    public boolean canEdit;
    public boolean canVote;
    public boolean canReport;
    public boolean canShare;
    public int authorId;
    public Photo photo;
    public boolean defaultBackground;
    public PollBackground background;

    /**
     * Missing keys fall back to the optX defaults (0, false, empty string). The answers,
     * answer_ids, photo and background objects are only read when their key is present.
     */
    public PollAttachment(JSONObject object) {
        id = object.optInt("id");
        ownerId = object.optInt("owner_id");
        created = object.optInt("created");
        question = object.optString("question");
        votes = object.optInt("votes");

        if(object.has("answers")) {
            JSONArray answers = object.optJSONArray("answers");
            for(int i = 0; i < answers.length(); i++) {
                variants.add(new AnswerVariant(answers.optJSONObject(i)));
            }
        }

        isAnonymous = object.optBoolean("anonymous");
        isMultiple = object.optBoolean("multiple");
        isBoard = object.optBoolean("is_board");

        if(object.has("answer_ids")) {
            JSONArray answers = object.optJSONArray("answer_ids");
            for(int i = 0; i < answers.length(); i++) {
                currentVariants.add(answers.optInt(i));
            }
        }

        endTime = object.optInt("end_date");
        isClosed = object.optBoolean("closed");
        canEdit = object.optBoolean("can_edit");
        canVote = object.optBoolean("can_vote");
        canReport = object.optBoolean("can_report");
        canShare = object.optBoolean("can_share");
        authorId = object.optInt("author_id");

        if(object.has("photo")) {
            photo = new Photo(object.optJSONObject("photo"));
        }

        // defaultBackground ends up true only when neither background nor photo exists. For
        // example, a poll with a photo but no background gets false through the check just below.
        if(object.has("background")) {
            background = new PollBackground(object.optJSONObject("background"));
            defaultBackground = false;
        } else {
            defaultBackground = true;
        }

        if(photo != null) defaultBackground = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeInt(created);
        dest.writeString(question);
        dest.writeInt(votes);
        dest.writeByte((byte) (isAnonymous ? 1 : 0));
        dest.writeByte((byte) (isMultiple ? 1 : 0));
        dest.writeInt(endTime);
        dest.writeByte((byte) (isClosed ? 1 : 0));
        dest.writeByte((byte) (isBoard ? 1 : 0));
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canVote ? 1 : 0));
        dest.writeByte((byte) (canReport ? 1 : 0));
        dest.writeByte((byte) (canShare ? 1 : 0));
        dest.writeInt(authorId);
        dest.writeParcelable(photo, flags);
        dest.writeByte((byte) (defaultBackground ? 1 : 0));
        // Variants are written as a count followed by four fields each, because AnswerVariant is
        // not itself Parcelable.
        dest.writeInt(variants.size());
        for (AnswerVariant answerVariant : variants) {
            dest.writeInt(answerVariant.id);
            dest.writeString(answerVariant.text);
            dest.writeInt(answerVariant.votes);
            dest.writeDouble(answerVariant.rate);
        }
        dest.writeList(currentVariants);
        // A one-byte flag records whether a background follows, so the reader knows whether to
        // consume its fields.
        dest.writeByte((byte) (background != null ? 1 : 0));
        if (background != null) {
            dest.writeInt(background.id);
            dest.writeString(background.type);
            dest.writeInt(background.angle);
            dest.writeInt(background.color);
            dest.writeInt(background.width);
            dest.writeInt(background.height);
            dest.writeList(background.points);
        }
    }

    /**
     * Reads in the same order writeToParcel wrote. Each AnswerVariant is rebuilt field by field,
     * and the background only when its flag byte is non-zero.
     */
    protected PollAttachment(Parcel in) {
        super(in);
        id = in.readInt();
        ownerId = in.readInt();
        created = in.readInt();
        question = in.readString();
        votes = in.readInt();
        isAnonymous = in.readByte() != 0;
        isMultiple = in.readByte() != 0;
        endTime = in.readInt();
        isClosed = in.readByte() != 0;
        isBoard = in.readByte() != 0;
        canEdit = in.readByte() != 0;
        canVote = in.readByte() != 0;
        canReport = in.readByte() != 0;
        canShare = in.readByte() != 0;
        authorId = in.readInt();
        photo = in.readParcelable(Photo.class.getClassLoader());
        defaultBackground = in.readByte() != 0;
        int variantCount = in.readInt();
        for (int i = 0; i < variantCount; i++) {
            AnswerVariant answerVariant = new AnswerVariant();
            answerVariant.id = in.readInt();
            answerVariant.text = in.readString();
            answerVariant.votes = in.readInt();
            answerVariant.rate = in.readDouble();
            variants.add(answerVariant);
        }
        // readList appends into the already-initialised currentVariants list rather than replacing
        // it.
        in.readList(currentVariants, Integer.class.getClassLoader());
        if (in.readByte() != 0) {
            background = new PollBackground();
            background.id = in.readInt();
            background.type = in.readString();
            background.angle = in.readInt();
            background.color = in.readInt();
            background.width = in.readInt();
            background.height = in.readInt();
            in.readList(background.points, Integer.class.getClassLoader());
        }
    }

    public View createView(ViewGroup parent, Owner user) {
        View v = LayoutInflater.from(SVApp.instance).inflate(R.layout.poll_attachment, parent, false);
        bindView(v, user);
        return v;
    }

    /**
     * Returns the variant with the strictly greatest width. On ties the first one wins, and an
     * empty list returns null. For widths 130, 604, 604 it returns the first 604.
     */
    public Photo.PhotoVariant getMaxVariantByWidth(List<Photo.PhotoVariant> variants) {
        int width = -1;
        Photo.PhotoVariant needVariant = null;
        for (Photo.PhotoVariant photoVariant : variants) {
            if (photoVariant.width>width){
                width = photoVariant.width;
                needVariant = photoVariant;
            }
        }
        return needVariant;
    }

    /**
     * Can run repeatedly on the same view: on first creation and again after each vote or unvote
     * succeeds. Everything, including listeners and answer rows, is reset from the current fields
     * each time. The user is only passed on to those rebinds.
     */
    @SuppressLint("SetTextI18n")
    final void bindView(View v, Owner user) {
        ((TextView) v.findViewById(R.id.tv_poll_name)).setText(question);
        ((TextView) v.findViewById(R.id.tv_poll_type)).setText(isAnonymous ? R.string.anon_poll : R.string.public_poll);
        TextView votedText = v.findViewById(R.id.tv_poll_voted);
        votedText.setText(votes == 0 ? SVApp.instance.getString(R.string.nobody_voted) : SVApp.instance.getString(R.string.voted_x, votes));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(R.dimen.poll_variant_radius));

        // With the default background, text uses the theme accent over a padderColor fill. With a
        // photo or gradient it uses a fixed dark-theme toolbar text colour for contrast.
        int color = defaultBackground ? SVApp.getThemeColor(R.attr.colorAccent) : ContextCompat.getColor(SVApp.instance, R.color.toolbar_text_color_dark);
        if (!defaultBackground) {
            ((TextView) v.findViewById(R.id.tv_poll_name)).setTextColor(color);
            ((TextView) v.findViewById(R.id.tv_poll_author)).setTextColor(color);
            ((TextView) v.findViewById(R.id.tv_poll_type)).setTextColor(color);
            votedText.setTextColor(color);
            ((ImageView) v.findViewById(R.id.iv_poll_menu)).setColorFilter(color);
            // A photo takes precedence over a gradient. The layout gets a darkening overlay colour
            // and the tallest photo variant is loaded behind it.
            if(photo != null) {
                ((RelativeLayout) v.findViewById(R.id.poll_layout)).setBackgroundColor(ThemeEngine.getColor(R.attr.blurDarkeningColor));
                SimpleDraweeView poll_bg = v.findViewById(R.id.poll_bg);
                Photo.PhotoVariant photoVariant = photo.getMaxVariantByHeight();
                poll_bg.setImageURI(photoVariant.url);
            } else if (background.type.equals("gradient")){
                gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gd.setGradientCenter(0, 0);

                GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BL_TR;
                // Maps the angle to one of eight orientations in 45° steps. For example 90 gives
                // BOTTOM_TOP, and any angle not listed keeps BL_TR.
                switch (background.angle) {
                    case 0: orientation = GradientDrawable.Orientation.LEFT_RIGHT; break;
                    case 45: orientation = GradientDrawable.Orientation.BL_TR; break;
                    case 90: orientation = GradientDrawable.Orientation.BOTTOM_TOP; break;
                    case 135: orientation = GradientDrawable.Orientation.BR_TL; break;
                    case 180: orientation = GradientDrawable.Orientation.RIGHT_LEFT; break;
                    case 225: orientation = GradientDrawable.Orientation.TR_BL; break;
                    case 270: orientation = GradientDrawable.Orientation.TOP_BOTTOM; break;
                    case 315: orientation = GradientDrawable.Orientation.TL_BR; break;
                }
                gd.setOrientation(orientation);
                // One gradient colour per point, in point order.
                int[] colors = new int[background.points.size()];
                for (int i = 0; i<background.points.size(); i++){
                    // points are RRGGBB, add opaque alpha
                    colors[i] = background.points.get(i)+0xFF000000;
                }
                gd.mutate();
                gd.setColors(colors);
            }
        } else {
            // The default background is a flat theme colour with the same rounded corners.
            gd.setColor(SVApp.getThemeColor(R.attr.padderColor));
        }

        LinearLayout ll = v.findViewById(R.id.ll_poll_variants);
        final TextView voteButton = v.findViewById(R.id.btn_vote);

        // Used only for multiple-choice polls. It sends every checked answer in one PollsAddVote
        // call.
        voteButton.setOnClickListener((vw) -> {
            // While the button is hidden or mid-fade its alpha is below 1, so taps then do
            // nothing.
            if (voteButton.getAlpha() != 1) return;
            List<Integer> id_answers = new ArrayList<>();
            // Reads checkboxes by child index, relying on the rows having been added in variants
            // order.
            for (int i = 0; i<variants.size(); i++){
                if (((CheckBox) ll.getChildAt(i).findViewById(R.id.cb_poll_multi)).isChecked()) {
                    id_answers.add(variants.get(i).id);
                }
            }
            int[] ida = new int[id_answers.size()];
            for (int i = 0; i<id_answers.size(); i++){
                ida[i] = id_answers.get(i);
            }
            new PollsAddVote(ownerId, id, isBoard, ida).exec(new ApiCallback<PollAttachment>() {
                @Override
                public void onSuccess(PollAttachment poll) {
                    // The server's copy of the poll replaces the local counts and choices.
                    // bindView is then posted through ViewUtils.uiHandler to redraw the same view
                    // with them.
                    variants = poll.variants;
                    currentVariants = poll.currentVariants;
                    votes = poll.votes;
                    ViewUtils.uiHandler.post(() -> bindView(v, user));
                }

                @Override
                public void onFailed(Exception exc) {
                    exc.printStackTrace();
                }
            });
        });


        // Single-choice polls never show the vote button. Multiple-choice polls start with it
        // transparent and the voted text fully visible; checkMulti fades between the two.
        if (!isMultiple){
            voteButton.setVisibility(View.GONE);
        } else {
            voteButton.setAlpha(0.0f);
            votedText.setAlpha(1.0f);
        }

        // Clears rows from any earlier bind so a rebind does not append duplicates.
        ll.removeAllViews();
        for (int i = 0; i<variants.size(); i++){
            // Each row shows the answer text, its rate truncated to an integer (66.7 becomes "66
            // %") and a check mark if the user chose it.
            final AnswerVariant answerVariant = variants.get(i);
            final View variant = LayoutInflater.from(v.getContext()).inflate(R.layout.poll_variant, ll, false);
            ((TextView) variant.findViewById(R.id.tv_poll_text)).setText(answerVariant.text);
            ((TextView) variant.findViewById(R.id.tv_poll_text)).setTextColor(color);
            ((TextView) variant.findViewById(R.id.tv_poll_percent)).setText(((int) answerVariant.rate) + " %");
            ((TextView) variant.findViewById(R.id.tv_poll_percent)).setTextColor(color);
            ((ImageView) variant.findViewById(R.id.iv_poll_checked)).setVisibility(currentVariants.contains(answerVariant.id) ? View.VISIBLE : View.GONE);
            ((ImageView) variant.findViewById(R.id.iv_poll_checked)).setColorFilter(color);
            AppCompatCheckBox cb = variant.findViewById(R.id.cb_poll_multi);
            cb.setButtonTintList(ColorStateList.valueOf(color));
            // The checkbox shows only when all three hold: multiple-choice, not closed, and the
            // user has not voted yet.
            if (!(currentVariants.isEmpty() && !isClosed && isMultiple)){
                cb.setVisibility(View.GONE);
            }
            ProgressBar progressBar = variant.findViewById(R.id.pb_poll);
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
            progressBar.setVisibility(View.GONE);

            variant.setOnClickListener((vw) -> {
                // Once the user has voted, tapping a row does nothing; long press is the way to
                // withdraw a vote.
                if (!currentVariants.isEmpty()) return;
                if (isMultiple){
                    cb.setChecked(!cb.isChecked());
                    variant.setSelected(cb.isChecked());
                    checkMulti(ll, voteButton, votedText);
                } else {
                    // Single choice votes immediately on tap, showing the row's progress bar until
                    // the rebind replaces the row.
                    progressBar.setVisibility(View.VISIBLE);
                    new PollsAddVote(ownerId, id, isBoard, answerVariant.id).exec(new ApiCallback<PollAttachment>() {
                        @Override
                        public void onSuccess(PollAttachment poll) {
                            variants = poll.variants;
                            currentVariants = poll.currentVariants;
                            votes = poll.votes;
                            ViewUtils.uiHandler.post(() -> bindView(v, user));
                        }

                        @Override
                        public void onFailed(Exception exc) {
                            exc.printStackTrace();
                        }
                    });
                }
            });

            // Long press on an answer the user chose sends PollsDeleteVote for that answer only.
            variant.setOnLongClickListener((vw) -> {
                if (currentVariants.contains(answerVariant.id)){
                    progressBar.setVisibility(View.VISIBLE);
                    new PollsDeleteVote(ownerId, id, answerVariant.id, isBoard).exec(new ApiCallback<PollAttachment>() {
                        @Override
                        public void onSuccess(PollAttachment poll) {
                            variants = poll.variants;
                            currentVariants = poll.currentVariants;
                            votes = poll.votes;
                            ViewUtils.uiHandler.post(() -> bindView(v, user));
                        }

                        @Override
                        public void onFailed(Exception exc) {
                            exc.printStackTrace();
                        }
                    });
                    // Returning true consumes the long press. Rows that were not chosen return
                    // false and let it pass through.
                    return true;
                }
                return false;
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Adds an 8dp gap above every row except the first.
            params.topMargin = i == 0 ? 0 : SVApp.dp(8);
            ll.addView(variant, params);
        }
        // All checkboxes are fresh and unchecked here, so this fades the vote button out if it is
        // not already at 0.
        checkMulti(ll, voteButton, votedText);
        v.setBackground(gd);
    }

    /**
     * Fades the vote button in and the voted count out over 100 ms when any row is checked, and
     * the reverse when none is. The alpha guards stop an already-finished fade from restarting on
     * every toggle.
     */
    private void checkMulti(LinearLayout ll, final TextView voteButton, final TextView votedText) {
        boolean isChecked = false;
        for (int i = 0; i<variants.size(); i++){
            if (((CheckBox) ll.getChildAt(i).findViewById(R.id.cb_poll_multi)).isChecked()) {
                isChecked = true;
                break;
            }
        }
        if (isChecked && voteButton.getAlpha() != 1.0f) {
            ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(100);
            va.addUpdateListener((val) -> {
                voteButton.setAlpha((float) val.getAnimatedValue());
                votedText.setAlpha(1.0f-(float) val.getAnimatedValue());
            });
            va.start();
        } else if (!isChecked && voteButton.getAlpha() != 0.0f){
            ValueAnimator va = ValueAnimator.ofFloat(1.0f, 0.0f).setDuration(100);
            va.addUpdateListener((val) -> {
                voteButton.setAlpha((float) val.getAnimatedValue());
                votedText.setAlpha(1.0f-(float) val.getAnimatedValue());
            });
            va.start();
        }
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.poll);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    @Override
    public String imSerialize() {
        // Builds the message reference from owner and poll id. For example ownerId -5 and id 12
        // give "poll-5_12".
        return "poll" + ownerId + "_" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate the poll from a Parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PollAttachment> CREATOR = new Parcelable.Creator<PollAttachment>() {
        @Override
        public PollAttachment createFromParcel(Parcel in) {
            return new PollAttachment(in);
        }

        @Override
        public PollAttachment[] newArray(int size) {
            return new PollAttachment[size];
        }
    };

    /**
     * The RecyclableAttachment entry points ignore the outgoing and chat flags and bind with no
     * user.
     */
    public View createView(ViewGroup parent, boolean isOutgoing, boolean isChat) {
        return createView(parent, null);
    }

    public void bind(View v, boolean isOutgoing) {
        bindView(v, null);
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing PollAttachment.
     */
    public class PollBackground {
        public int id;
        public String type;
        public int angle;
        public int color;
        public int width;
        public int height;
        public List<Photo.PhotoVariant> images = new ArrayList<>();
        public List<Integer> points = new ArrayList<>();

        public PollBackground(){}

        public PollBackground(JSONObject object) {
            id = object.optInt("id");
            type = object.optString("type");
            angle = object.optInt("angle");
            // The colour arrives as a hex string and is parsed base 16, then cast to int. For
            // example "ff0000" gives 0xFF0000, with no alpha byte.
            color = (int) Long.parseLong(object.optString("color"), 16);
            width = object.optInt("width");
            height = object.optInt("height");

            if(object.has("images")) {
                JSONArray imgs = object.optJSONArray("images");
                for(int i = 0; i < imgs.length(); i++) {
                    images.add(new Photo.PhotoVariant(imgs.optJSONObject(i)));
                }
            }
            if(object.has("points")) {
                JSONArray pnts = object.optJSONArray("points");
                for(int i = 0; i < pnts.length(); i++) {
                    // Each point is an object whose hex colour string is parsed the same way as
                    // color. bindView later adds the opaque alpha.
                    points.add((int) Long.parseLong(pnts.optJSONObject(i).optString("color"), 16));
                }
            }
        }
    }

    /**
     * The no-argument constructor exists for rebuilding from a Parcel.
     */
    public static class AnswerVariant {
        public int id;
        public String text;
        public int votes;
        public double rate;

        public AnswerVariant() {}

        public AnswerVariant(JSONObject object) {
            id = object.optInt("id");
            text = object.optString("text");
            votes = object.optInt("votes");
            // rate is a percentage that bindView truncates for display. optDouble yields NaN when
            // the key is missing.
            rate = object.optDouble("rate");
        }
    }
}
