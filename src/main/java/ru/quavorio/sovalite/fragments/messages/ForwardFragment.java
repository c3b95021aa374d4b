/*
 * Lets the user pick a conversation as the target for forwarding messages or sharing attachments,
 * and hands the choice back to the calling activity as a result. onCreate reads either a list of
 * message ids or a list of attachments from the arguments and refuses to start without one of
 * them. A click on a conversation returns RESULT_OK with the conversation's peerId plus whichever
 * payload was given. The close button added to the toolbar menu returns RESULT_CANCELED instead.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.utils.debugging.Logger;

public class ForwardFragment extends DialogsFragment {
    public static final int REQUEST_CODE_FORWARD = 3673;
    public static final int REQUEST_CODE_SHARE = 3674;

    /**
     * The two list keys are read from the fragment arguments in onCreate and written back into the
     * result intent, while the conversation id key appears only in the result.
     */
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_MESSAGE_LIST = "message_list";
    public static final String EXTRA_ATTACHMENTS = "attachments";

    private ArrayList<Integer> forwards;
    private ArrayList<Attachment> attachments;

    @Override
    protected void processClick(Conversation conversation) {
        if (getActivity() == null) return;
        // Message ids take precedence: when the arguments carried both lists, only the ids are
        // returned and the attachments are left out of the result.
        if (forwards != null) {
            Intent intent = new Intent().putExtra(EXTRA_CONVERSATION_ID, conversation.peerId).putExtra(EXTRA_MESSAGE_LIST, forwards);
            Logger.d("sova", "Forward click " + conversation.peerId);
            getActivity().setResult(Activity.RESULT_OK, intent);
            ((ContainerActivity) getActivity()).safeFinish();
        } else {
            Intent intent = new Intent().putExtra(EXTRA_CONVERSATION_ID, conversation.peerId).putExtra(EXTRA_ATTACHMENTS, attachments);
            Logger.d("sova", "Forward attachments click " + conversation.peerId);
            getActivity().setResult(Activity.RESULT_OK, intent);
            ((ContainerActivity) getActivity()).safeFinish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null)
            throw new RuntimeException("Can't start forward fragment without arguments!");
        forwards = getArguments().getIntegerArrayList(EXTRA_MESSAGE_LIST);
        attachments = getArguments().getParcelableArrayList(EXTRA_ATTACHMENTS);
        // Either list alone is enough, and a present but empty list also passes this check.
        if (forwards == null && attachments == null)
            throw new RuntimeException("Can't start forward fragment without any forward ids or attachments!");
    }

    @Override
    protected void createMenu(LinearLayout menu) {
        if (getActivity() == null) return;
        // The borderless selectable background comes from the activity theme, and the TypedArray
        // is recycled right after the drawable is read from it.
        TypedArray ta = getActivity().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackgroundBorderless});
        Drawable drawable = ta.getDrawable(0);
        ta.recycle();
        AppCompatImageView close = new AppCompatImageView(getActivity());
        close.setImageDrawable(getActivity().getDrawable(R.drawable.close));
        close.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        close.setBackgroundDrawable(drawable);
        close.setOnClickListener((v) -> {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        });
        int closeSize = SVApp.dp(26);
        LinearLayout.LayoutParams creds = new LinearLayout.LayoutParams(closeSize, closeSize);
        creds.gravity = Gravity.CENTER_VERTICAL;
        creds.setMarginEnd(SVApp.dp(12));
        close.setId(R.id.toolbar_menu_item);
        menu.addView(close, creds);
    }
}
