/*
 * newInstance stores the link in the arguments. onViewCreated disables the join button and
 * requests the preview, then fills the views and enables the button on the main thread. A click
 * opens the chat directly for a member. Otherwise it joins through the link first and then opens
 * it. openChat fetches the conversation by peer id and shows a ChatFragment in MainActivity2.
 * preview is set by the loading callback and read by the click listener.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

/**
 * Preview of a chat invite link: the chat's photo, title and member count, and a button that
 * joins it (or opens it when the account is already a member).
 */
public class ChatLinkSheet extends BottomSheetDialogFragment {
    /**
     * Set on the main thread once the preview loads. It is null until then.
     */
    private ChatLinkRequest.ChatPreview preview;

    public static ChatLinkSheet newInstance(String url) {
        ChatLinkSheet sheet = new ChatLinkSheet();
        Bundle args = new Bundle();
        args.putString("url", url);
        sheet.setArguments(args);
        return sheet;
    }

    public void showIn(FragmentManager fragmentManager) {
        show(fragmentManager, "chat_link");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_link_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.chat_link_title);
        TextView members = view.findViewById(R.id.chat_link_members);
        SimpleDraweeView photo = view.findViewById(R.id.chat_link_photo);
        TextView join = view.findViewById(R.id.chat_link_join);
        // Kept disabled until the preview arrives, so the click listener never runs while preview
        // is null.
        join.setEnabled(false);
        String link = getArguments().getString("url");
        new ChatLinkRequest(link).exec(new ApiCallback<ChatLinkRequest.ChatPreview>() {
            @Override
            public void onSuccess(ChatLinkRequest.ChatPreview result) {
                // Views are touched only on the main thread.
                UiHelper.mainHandler.post(() -> {
                    // Stored before the view check, so it is kept even if the view is gone.
                    preview = result;
                    // The view may already be destroyed when the answer arrives.
                    if (getView() == null)
                        return;
                    title.setText(result.title);
                    // The count is passed as text into the formatted string.
                    members.setText(getString(R.string.members_count, String.valueOf(result.membersCount)));
                    photo.setImageURI(result.photoUrl);
                    join.setText(result.joined ? R.string.chat_link_open : R.string.join_chat);
                    join.setEnabled(true);
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                UiHelper.mainHandler.post(() -> {
                    Toast.makeText(SVApp.instance, R.string.failed_to_resolve_conversation, Toast.LENGTH_SHORT).show();
                    // The sheet is closed, because join cannot work without a preview.
                    dismissAllowingStateLoss();
                });
            }
        });
        join.setOnClickListener(v -> {
            // Disabled so a second tap cannot start another join. It is re-enabled only when the
            // join fails.
            join.setEnabled(false);
            if (preview.joined) {
                // The peer id is 2000000000 plus the chat's local id, so local id 5 gives
                // 2000000005.
                openChat(2000000000 + preview.localId);
                return;
            }
            new JoinChatByInviteLink(link).exec(new ApiCallback<Object>() {
                @Override
                public void onSuccess(Object chatId) {
                    // The answer is cast to Integer. A chat id of 12 gives peer 2000000012.
                    openChat(2000000000 + (Integer) chatId);
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    UiHelper.mainHandler.post(() -> {
                        Toast.makeText(SVApp.instance, R.string.failed_to_resolve_conversation, Toast.LENGTH_SHORT).show();
                        join.setEnabled(true);
                    });
                }
            });
        });
    }

    private void openChat(int peerId) {
        // Captured before the asynchronous call, because getActivity returns null once the sheet
        // is detached.
        MainActivity2 activity = (MainActivity2) getActivity();
        new GetConversationsById(ImCache.dbSuffix, peerId).exec(new ApiCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                UiHelper.mainHandler.post(() -> {
                    // The sheet is dismissed first, then the first conversation of the answer is
                    // shown.
                    dismissAllowingStateLoss();
                    if (activity != null)
                        activity.showFragment(ChatFragment.newInstance(conversations.get(0)));
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // On failure only a toast is shown, and the sheet stays open.
                UiHelper.mainHandler.post(() -> Toast.makeText(SVApp.instance, R.string.failed_to_resolve_conversation, Toast.LENGTH_SHORT).show());
            }
        });
    }
}
