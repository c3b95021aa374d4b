/*
 * Shows an action sheet for selected messages with a display item and, when every message passes
 * canDeleteForAll, a remove item. Either click collects the message ids in list order. In copy
 * mode it then posts one PendingIdEvent per id; otherwise it sends one DeleteMessagesRequest whose
 * for-all flag is set only by the remove item.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.cupertinolib.actionsheet.HeaderTextFactory;
import ru.quavorio.sovalite.R;

public class ForwardActionSheet {
    private List<Message2> messages;
    private int peerId;
    private boolean asCopy;
    private List<Integer> allowedIds;

    public ForwardActionSheet(int peerId, boolean asCopy, List<Integer> allowedIds, Message2... message) {
        this(peerId, asCopy, allowedIds, Arrays.asList(message));
    }

    public ForwardActionSheet(int peerId, boolean asCopy, List<Integer> allowedIds, List<Message2> messages) {
        this.messages = messages;
        this.peerId = peerId;
        this.asCopy = asCopy;
        this.allowedIds = allowedIds;
    }

    /**
     * Stops at the first failing message; an empty list returns true. A message fails if another
     * account sent it, unless the checked id is in allowedIds and the sender is not. It also fails
     * if it is 86400 seconds or older, if it sits in the current account's own peer while peerId
     * is 0 and interlocutor is false, or if it is deleted.
     */
    public static boolean canDeleteForAll(List<Message2> messages, List<Integer> allowedIds, int peerId, boolean interlocutor) {
        // A dbSuffix of 0 means the current account id is the one checked.
        final int suffix = ImCache.dbSuffix == 0 ? AccountManager.getCurrentId() : ImCache.dbSuffix;
        for (Message2 message : messages) {
            // Sender check with suffix 5: allowedIds [5] with fromId 7 passes, but allowedIds [5,
            // 7] with fromId 7 fails, since 7 is listed and differs from 5.
            if (((!allowedIds.contains(suffix) || allowedIds.contains(message.fromId)) && suffix != message.fromId)
                    || System.currentTimeMillis() / 1000 - message.date >= 86400 || (AccountManager.getCurrentId() == message.peerId && peerId == 0 && !interlocutor)
                    || message.deleted)
                return false;
        }
        return true;
    }

    public void showSheet(final Activity activity) {
        // The remove item appears only when every message passes canDeleteForAll.
        final boolean canRemove = canDeleteForAll(messages, allowedIds, peerId, false);
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
        items.add(new ActionSheetDialog.ActionSheetItem(R.id.menu_forward_more, R.string.display, true));
        if (canRemove) {
            items.add(new ActionSheetDialog.ActionSheetItem(R.id.menu_forward_remove, R.string.remove_message, true));
        }
        UiHelper.createActionSheet(activity)
                .setItems(items)
                .setHeaderFactory(HeaderTextFactory.ofText(activity.getString(R.string.messages_count, messages.size())))
                .setClickListener(this::handleSheetItem)
                .present();
    }

    private boolean handleSheetItem(ActionSheetDialog.ActionSheetItem item) {
        switch (item.value) {
            case R.id.menu_forward_more:
            case R.id.menu_forward_remove:
                // Both items share this path. forAll is true only for the remove item.
                boolean forAll = item.value == R.id.menu_forward_remove;
                Integer[] ids = new Integer[messages.size()];
                for (int i = 0; i < messages.size(); i++)
                    ids[i] = messages.get(i).id;
                // In copy mode forAll is unused, so both items post the same events.
                if (asCopy) {
                    for (int itemId : ids)
                        EventDispatcher.postEvent(new PendingIdEvent(itemId).setSourceId(peerId));
                } else
                    new DeleteMessagesRequest(forAll, peerId, ids)
                            .exec();
                return true;
        }
        return false;
    }
}
