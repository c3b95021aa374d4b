/*
 * Poll attachment, built from a JSON object or a parcel, that draws itself as a card of answers
 * and sends votes. fillView is the one rendering path: it sets the card background from a photo, a
 * gradient or a flat color, rebuilds one row per answer and wires the taps. Single-choice polls
 * vote on a tap, while multiple-choice polls toggle checkboxes and vote through a fading button.
 * Each request's result replaces answers, answerIds and votes, and fillView then runs again on the
 * main thread so the card shows the new state.
 */
package unnamed;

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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class PollAttachment extends Attachment implements AttachmentRenderer {

    public int pollId, ownerId, createdTime, votes, endDate;
    public String question;
    public List<PollAnswer> answers = new ArrayList<>();
    /**
     * useDefaultColor picks theme colors for the card; when false, the text is white over a custom
     * photo or background.
     */
    public boolean anonymous, multiple, closed, isBoard, canEdit, canVote, canReport, canShare, useDefaultColor;
    /**
     * answerIds holds the ids of the answers the current user chose; an empty list means the user
     * has not voted, and fillView and onAnswerClick rely on that to decide whether taps still
     * count.
     */
    public List<Integer> answerIds = new ArrayList<>(), pendingIds = new ArrayList<>();
    public int authorId;
    public Photo photo;
    public PollBackground background;

    /**
     * Reads must follow writeToParcel field for field, in the same order. pendingIds is not in
     * the parcel, so a restored copy has it empty.
     */
    protected PollAttachment(Parcel in) {
        super(in);
        pollId = in.readInt();
        ownerId = in.readInt();
        createdTime = in.readInt();
        question = in.readString();
        votes = in.readInt();
        anonymous = in.readByte() != 0;
        multiple = in.readByte() != 0;
        endDate = in.readInt();
        closed = in.readByte() != 0;
        isBoard = in.readByte() != 0;
        canEdit = in.readByte() != 0;
        canVote = in.readByte() != 0;
        canReport = in.readByte() != 0;
        canShare = in.readByte() != 0;
        authorId = in.readInt();
        photo = in.readParcelable(Photo.class.getClassLoader());
        useDefaultColor = in.readByte() != 0;
        // Answers come as a count followed by four fields each, so the loop rebuilds them in the
        // order writeToParcel wrote them.
        int answerCount = in.readInt();
        for (int i = 0; i < answerCount; i++) {
            PollAnswer answer = new PollAnswer();
            answer.answerId = in.readInt();
            answer.text = in.readString();
            answer.votes = in.readInt();
            answer.rate = in.readDouble();
            answers.add(answer);
        }
        in.readList(answerIds, Integer.class.getClassLoader());
        // A flag byte says whether a background follows; if so, its id, type, angle, color, size
        // and color list are read in order.
        if (in.readByte() != 0) {
            background = new PollBackground();
            background.id = in.readInt();
            background.type = in.readString();
            background.angle = in.readInt();
            background.color = in.readInt();
            background.width = in.readInt();
            background.height = in.readInt();
            in.readList(background.colors, Integer.class.getClassLoader());
        }
    }

    /**
     * Lets the Android parcel machinery rebuild instances through the Parcel constructor.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first, so Attachment's Parcel constructor reads them before
        // these fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(pollId);
        dest.writeInt(ownerId);
        dest.writeInt(createdTime);
        dest.writeString(question);
        dest.writeInt(votes);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeByte((byte) (multiple ? 1 : 0));
        dest.writeInt(endDate);
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeByte((byte) (isBoard ? 1 : 0));
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canVote ? 1 : 0));
        dest.writeByte((byte) (canReport ? 1 : 0));
        dest.writeByte((byte) (canShare ? 1 : 0));
        dest.writeInt(authorId);
        dest.writeParcelable(photo, flags);
        dest.writeByte((byte) (useDefaultColor ? 1 : 0));
        // The count is written first so the reading side knows how many answer records follow.
        dest.writeInt(answers.size());
        for (PollAnswer answer : answers) {
            dest.writeInt(answer.answerId);
            dest.writeString(answer.text);
            dest.writeInt(answer.votes);
            dest.writeDouble(answer.rate);
        }
        dest.writeList(answerIds);
        // The presence byte lets a null background round-trip as null.
        dest.writeByte((byte) (background != null ? 1 : 0));
        if (background != null) {
            dest.writeInt(background.id);
            dest.writeString(background.type);
            dest.writeInt(background.angle);
            dest.writeInt(background.color);
            dest.writeInt(background.width);
            dest.writeInt(background.height);
            dest.writeList(background.colors);
        }
    }

    /**
     * Missing keys fall back to the opt defaults of 0, false or an empty string; answers,
     * answer_ids, photo and background are read only when the key exists.
     */
    public PollAttachment(String d, JSONObject o) {
        super(d, o);
        this.pollId = o.optInt("id");
        this.ownerId = o.optInt("owner_id");
        this.createdTime = o.optInt("created");
        this.question = o.optString("question");
        this.votes = o.optInt("votes");
        if(o.has("answers")) {
            JSONArray answers = o.optJSONArray("answers");
            for(int i = 0; i < answers.length(); i++) {
                this.answers.add(new PollAnswer(answers.optJSONObject(i)));
            }
        }
        this.anonymous = o.optBoolean("anonymous");
        this.multiple = o.optBoolean("multiple");
        this.isBoard = o.optBoolean("is_board");
        if(o.has("answer_ids")) {
            JSONArray answers = o.optJSONArray("answer_ids");
            for(int i = 0; i < answers.length(); i++) {
                this.answerIds.add(answers.optInt(i));
            }
        }
        this.endDate = o.optInt("end_date");
        this.closed = o.optBoolean("closed");
        this.canEdit = o.optBoolean("can_edit");
        this.canVote = o.optBoolean("can_vote");
        this.canReport = o.optBoolean("can_report");
        this.canShare = o.optBoolean("can_share");
        this.authorId = o.optInt("author_id");
        if(o.has("photo")) {
            photo = new Photo(o.optJSONObject("photo"));
        }
        // useDefaultColor ends true only when the object has neither a background nor a photo; a
        // photo alone also turns it off.
        if(o.has("background")) {
            background = new PollBackground(o.optJSONObject("background"));
            useDefaultColor = false;
        } else {
            useDefaultColor = true;
        }
        if(photo != null) useDefaultColor = false;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.poll);
    }

    @Override
    public String getKey() {
        // The key joins owner and poll ids; for example, owner -5 and poll 12 give "poll-5_12".
        return "poll" + ownerId + "_" + pollId;
    }

    /**
     * Card backdrop; for the gradient type, colors holds one 0xRRGGBB value per point, and for
     * other types fillView fills with the single color.
     */
    public class PollBackground {
        public int id, angle, width, height, color;
        public String type;
        public List<Photo.PhotoSize> images = new ArrayList<>();
        public List<Integer> colors = new ArrayList<>();

        public PollBackground() {
        }

        public PollBackground(JSONObject o) {
            this.id = o.optInt("id");
            this.type = o.optString("type");
            this.angle = o.optInt("angle");
            // The color string is parsed as hex through a long and narrowed to int; for example,
            // "4bb34b" gives 0x004BB34B with an empty alpha byte, which fillView fills in later. A
            // non-hex string makes parseLong throw.
            this.color = (int) Long.parseLong(o.optString("color"), 16);
            this.width = o.optInt("width");
            this.height = o.optInt("height");
            if(o.has("images")) {
                JSONArray images = o.optJSONArray("images");
                for(int i = 0; i < images.length(); i++) {
                    this.images.add(new Photo.PhotoSize(images.optJSONObject(i)));
                }
            }
            if(o.has("points")) {
                JSONArray colors = o.optJSONArray("points");
                for(int i = 0; i < colors.length(); i++) {
                    // Each point is an object whose color is parsed the same way as the single
                    // color.
                    this.colors.add((int) Long.parseLong(colors.optJSONObject(i).optString("color"), 16));
                }
            }
        }
    }

    /**
     * One answer; rate is shown as a percentage truncated to an int, so 66.7 displays as "66 %".
     */
    public static class PollAnswer {
        public int answerId, votes;
        public double rate;
        public String text;

        public PollAnswer() {

        }

        public PollAnswer(JSONObject o) {
            this.answerId = o.optInt("id");
            this.text = o.optString("text");
            this.votes = o.optInt("votes");
            this.rate = o.optDouble("rate");
        }
    }

    /**
     * Inflates the poll card against the application context and fills it once.
     */
    public View inflateView(ViewGroup parent) {
        View v = LayoutInflater.from(SVApp.instance).inflate(R.layout.poll, parent, false);
        fillView(v);
        return v;
    }

    @SuppressLint("SetTextI18n")
    private void fillView(View v) {
        ((TextView) v.findViewById(R.id.pollTitle)).setText(question);
        ((TextView) v.findViewById(R.id.pollSubtitle)).setText(anonymous ? R.string.poll_attach_anonymous : R.string.poll_attach_public);
        TextView votesView = v.findViewById(R.id.pollVotes);
        // Zero votes shows a dedicated string instead of a count.
        votesView.setText(votes == 0 ? SVApp.instance.getString(R.string.no_votes_yet) : SVApp.instance.getString(R.string.votes, votes));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(R.dimen.border_radius));
        // Answer texts, check marks, checkboxes and progress bars all use this color: white over a
        // custom backdrop, the theme border color otherwise.
        int color = useDefaultColor ? SVApp.resolveColor(R.attr.borderColor) : ColorUtils.getColor(SVApp.instance, R.color.white);
        if(!useDefaultColor) {
            ((TextView) v.findViewById(R.id.pollTitle)).setTextColor(color);
            ((TextView) v.findViewById(R.id.pollSubtitle)).setTextColor(color);
            votesView.setTextColor(color);
            // A photo takes precedence over the background and is shown at its tallest size under
            // a themed overlay. Without a photo, useDefaultColor being false means a background
            // was present, so background is set in the branches below.
            if (photo != null) {
                v.findViewById(R.id.pollPhotoOverlay).setBackgroundColor(ColorUtils2.getAttrColor(R.attr.attachmentOverlay));
                ((SimpleDraweeView) v.findViewById(R.id.pollPhoto)).setImageURI(photo.getTallest().url);
            } else if(background.type.equals("gradient")) {
                bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                bg.setGradientCenter(0f, 0f);
                GradientDrawable.Orientation orientation;
                // Angles map to the eight orientations in 45-degree steps, running
                // counterclockwise from left-to-right at 0. Any other angle, such as 30, falls to
                // the 45 case and gives bottom-left to top-right.
                switch (background.angle) {
                    case 0:
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                        break;
                    default:
                    case 45:
                        orientation = GradientDrawable.Orientation.BL_TR;
                        break;
                    case 90:
                        orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                        break;
                    case 135:
                        orientation = GradientDrawable.Orientation.BR_TL;
                        break;
                    case 180:
                        orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                        break;
                    case 225:
                        orientation = GradientDrawable.Orientation.TR_BL;
                        break;
                    case 270:
                        orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                        break;
                    case 315:
                        orientation = GradientDrawable.Orientation.TL_BR;
                        break;
                }
                bg.setOrientation(orientation);
                // For example, a point of 0x00123456 minus 0x01000000 wraps in 32-bit ints to
                // 0xFF123456, the same color fully opaque.
                int[] colors = new int[background.colors.size()];
                for (int i = 0; i < background.colors.size(); i++) {
                    // adds the opaque alpha channel to the 0xRRGGBB value
                    colors[i] = background.colors.get(i) - 0x1000000;
                }
                bg.mutate();
                bg.setColors(colors);
            } else {
                // The OR sets the alpha byte, so 0x004BB34B becomes 0xFF4BB34B.
                bg.setColor(background.color | 0xFF000000);
            }
        } else {
            // Cards with no custom backdrop use the theme's post card color.
            bg.setColor(SVApp.resolveColor(R.attr.postCardColor));
        }
        LinearLayout pollAnswers = v.findViewById(R.id.pollAnswers);
        TextView pollButton = v.findViewById(R.id.pollButton);
        pollButton.setOnClickListener((clickedView) -> vote(pollButton, pollAnswers, v, clickedView));
        // Single-choice polls have no vote button. Multiple-choice polls start with the button
        // invisible and the vote count shown, and updateButtons fades between the two as
        // checkboxes change.
        if(!multiple) {
            pollButton.setVisibility(View.GONE);
        } else {
            pollButton.setAlpha(0f);
            votesView.setAlpha(1f);
        }
        // Rows are rebuilt on every fill, so child i always matches answers.get(i), which vote and
        // updateButtons rely on; the rebuild also leaves every checkbox unchecked.
        pollAnswers.removeAllViews();
        for(int i = 0; i < answers.size(); i++) {
            PollAnswer answer = answers.get(i);
            View av = LayoutInflater.from(v.getContext()).inflate(R.layout.poll_answer, pollAnswers, false);
            ((TextView) av.findViewById(R.id.pollAnswerName)).setText(answer.text);
            ((TextView) av.findViewById(R.id.pollAnswerName)).setTextColor(color);
            ((TextView) av.findViewById(R.id.pollAnswerValue)).setText(((int) answer.rate) + " %");
            ((TextView) av.findViewById(R.id.pollAnswerValue)).setTextColor(color);
            // The check mark appears on the answers the user chose.
            av.findViewById(R.id.voted).setVisibility(answerIds.contains(answer.answerId) ? View.VISIBLE : View.GONE);
            ((ImageView) av.findViewById(R.id.voted)).setColorFilter(color);
            AppCompatCheckBox cb = av.findViewById(R.id.checkBox);
            cb.setButtonTintList(ColorStateList.valueOf(color));
            // Checkboxes stay visible only for an open multiple-choice poll that the user has not
            // answered.
            if (!answerIds.isEmpty() || closed) {
                cb.setVisibility(View.GONE);
            } else if (!multiple) {
                cb.setVisibility(View.GONE);
            }
            ProgressBar pb = av.findViewById(R.id.pollAnswerRate);
            pb.setProgressTintList(ColorStateList.valueOf(color));
            // The progress bar starts hidden and is shown while a vote or results request runs;
            // the refill after a successful response hides it again.
            pb.setVisibility(View.GONE);
            av.setOnClickListener((clickedView) -> onAnswerClick(cb, av, pollAnswers, pollButton, votesView, pb, answer, v, clickedView));
            av.setOnLongClickListener((clickedView) -> onAnswerLongClick(answer, pb, v, clickedView));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows after the first are spaced 8 dp apart.
            params.topMargin = i == 0 ? 0 : SVApp.dpToPx(8);
            pollAnswers.addView(av, params);
        }
        // Since every checkbox was just recreated unchecked, this can only fade the button out,
        // and only if its alpha is not already 0.
        updateButtons(pollAnswers, pollButton, votesView);
        v.setBackground(bg);
    }

    /**
     * Sends the checked answers of a multiple-choice poll. Taps while the button is still fading
     * in, with alpha below 1, are ignored. Checked rows are matched to answers by index; for
     * example, rows 0 and 2 checked send the ids of answers 0 and 2.
     */
    private void vote(TextView pollButton, LinearLayout pollAnswers, View v, View clickedView) {
        if(pollButton.getAlpha() != 1) return;
        List<Integer> votedAnswers = new ArrayList<>();
        for(int i = 0; i < answers.size(); i++) {
            if(((CheckBox) pollAnswers.getChildAt(i).findViewById(R.id.checkBox)).isChecked()) {
                votedAnswers.add(answers.get(i).answerId);
            }
        }
        int[] votedAnswersInt = new int[votedAnswers.size()];
        for(int i = 0; i < votedAnswersInt.length; i++) {
            votedAnswersInt[i] = votedAnswers.get(i);
        }
        // On success the server's poll replaces answers, answerIds and votes, and the refill is
        // posted to the main handler because it touches views. Failures are only logged and leave
        // the card as it was.
        new VotePollRequest(ownerId, pollId, isBoard, votedAnswersInt).exec(new ApiCallback<PollAttachment>() {
            @Override
            public void onSuccess(PollAttachment result) {
                applyResult(result);
            }

            public void applyResult(PollAttachment result) {
                answers = result.answers;
                answerIds = result.answerIds;
                votes = result.votes;
                UiHelper.mainHandler.post(() -> refreshView(v));
            }

            private void refreshView(View v) {
                fillView(v);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * In a multiple-choice poll a tap toggles the row's checkbox and selected state, and
     * updateButtons then adjusts the vote button. In a single-choice poll the tap sends that one
     * answer at once.
     */
    private void onAnswerClick(AppCompatCheckBox cb, View av, LinearLayout pollAnswers, TextView pollButton, TextView votesView, ProgressBar pb, PollAnswer answer, View v, View clickedView) {
        // Once the user has answered or the poll is closed, taps do nothing.
        if(!answerIds.isEmpty() || closed) return;
        if (multiple) {
            cb.setChecked(!cb.isChecked());
            av.setSelected(cb.isChecked());
            updateButtons(pollAnswers, pollButton, votesView);
        } else {
            pb.setVisibility(View.VISIBLE);
            // The result handling matches vote: replace the poll state, then refill on the main
            // thread.
            new VotePollRequest(ownerId, pollId, isBoard, answer.answerId).exec(new ApiCallback<PollAttachment>() {
                @Override
                public void onSuccess(PollAttachment result) {
                    applyResult(result);
                }

                public void applyResult(PollAttachment result) {
                    answers = result.answers;
                    answerIds = result.answerIds;
                    votes = result.votes;
                    UiHelper.mainHandler.post(() -> refreshView(v));
                }

                private void refreshView(View v) {
                    fillView(v);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Long-pressing an answer the user voted for fetches results for that answer and consumes the
     * press. Other answers return false, so the press passes on to default handling.
     */
    private boolean onAnswerLongClick(PollAnswer answer, ProgressBar pb, View v, View clickedView) {
        if(answerIds.contains(answer.answerId)) {
            pb.setVisibility(View.VISIBLE);
            new PollResultsRequest(ownerId, pollId, answer.answerId, isBoard).exec(new ApiCallback<PollAttachment>() {
                @Override
                public void onSuccess(PollAttachment result) {
                    applyResult(result);
                }

                public void applyResult(PollAttachment result) {
                    answers = result.answers;
                    answerIds = result.answerIds;
                    votes = result.votes;
                    UiHelper.mainHandler.post(() -> refreshView(v));
                }

                private void refreshView(View v) {
                    fillView(v);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Crossfades over 100 ms. When any box becomes checked, the button goes from 0 to 1 and the
     * vote count from 1 to 0; when none are checked, the fade runs back. The alpha checks skip the
     * animation once the button is already headed for the matching state, so further toggles do
     * not restart it.
     */
    private void updateButtons(LinearLayout pollAnswers, TextView pollButton, TextView votesView) {
        boolean anyChecked = false;
        for(int i = 0; i < answers.size(); i++) {
            if(((CheckBox) pollAnswers.getChildAt(i).findViewById(R.id.checkBox)).isChecked()) {
                anyChecked = true;
                break;
            }
        }
        if(anyChecked && pollButton.getAlpha() != 1) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(100);
            animator.addUpdateListener(va -> alphaForward(pollButton, votesView, va));
            animator.start();
        } else if (!anyChecked && pollButton.getAlpha() != 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0).setDuration(100);
            animator.addUpdateListener(va -> alphaReverse(pollButton, votesView, va));
            animator.start();
        }
    }

    /**
     * The button's alpha follows the animated value and the vote count takes its complement; for
     * example, 0.25 gives 0.25 and 0.75.
     */
    private static void alphaForward(TextView pollButton, TextView votesView, ValueAnimator va) {
        pollButton.setAlpha((Float) va.getAnimatedValue());
        votesView.setAlpha(1 - (float) va.getAnimatedValue());
    }

    /**
     * Uses the same mapping for the fade-out, where the animator's values run from 1 down to 0.
     */
    private static void alphaReverse(TextView pollButton, TextView votesView, ValueAnimator va) {
        pollButton.setAlpha((Float) va.getAnimatedValue());
        votesView.setAlpha(1 - (float) va.getAnimatedValue());
    }

    /**
     * Ignores the size and single-attachment flags; the card is inflated and filled here.
     */
    @Override
    public View createView(ViewGroup parent, boolean big, boolean singleAttachment) {
        return inflateView(parent);
    }

    /**
     * Refills the view from the current state; the card looks the same for the user's own messages
     * and for others'.
     */
    @Override
    public void bindView(AttachmentHolder holder, boolean self, View view) {
        fillView(view);
    }
}
