/*
 * Applies real-time events to the in-memory conversation lists and to their stored copies. Events
 * whose sourceId differs from ImCache.dbSuffix are ignored. Each event is applied to both
 * ImCache.conversations and ImCache.favoriteConversations. The read, new-message and edit handlers
 * stop at the first entry with the matching peer and save it through ImCache. A new message then
 * passes through loadDialog and loadProfile. These fill in a missing conversation or sender from
 * storage or the API, and each one runs the next callback only once its data is present; only then
 * is DialogsHelper asked to refresh the list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;

public class DialogsEventHandler {
    public static List<DialogsHelper> uiUpdaters = new ArrayList<>();
    public static List<DialogsFragment2> dialogFragments = new ArrayList<>();


    @MethodAnnotation
    public void onMessageReadIn(ReadMarkEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        applyIncomingRead(event.peerId, event.messageId, ImCache.conversations);
        applyIncomingRead(event.peerId, event.messageId, ImCache.favoriteConversations);
    }

    @MethodAnnotation
    public void onMessageReadOut(ChatPairEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        applyOutgoingRead(event.peerId, event.messageId, ImCache.conversations);
        applyOutgoingRead(event.peerId, event.messageId, ImCache.favoriteConversations);
    }

    /**
     * Moves the incoming read mark and lowers unreadCount by the distance the mark advanced,
     * clamped at zero. Example: inReadId 100, messageId 103 and unreadCount 5 give 2. The explicit
     * iterator lets the entry be removed mid-loop without ConcurrentModificationException when the
     * unread-only filter is on and nothing is left unread.
     */
    private void applyIncomingRead(int peerId, int messageId, List<Conversation> list) {
        for (Iterator<Conversation> iterator = list.iterator(); iterator.hasNext(); ) {
            Conversation c = iterator.next();
            if (c.peerId != peerId) continue;
            int diff = c.inReadId;
            c.inReadId = messageId;
            diff = messageId - diff;
            c.unreadCount -= diff;
            c.unreadCount = Math.max(0, c.unreadCount);
            ImCache.saveConversation(c);
            if (c.unreadCount == 0 && AppSettings.isUnreadDialogs()) iterator.remove();
            break;
        }
    }

    /**
     * When the new outgoing read mark equals the shown last message, that message is also flagged
     * read and saved, so the stored copy agrees.
     */
    private void applyOutgoingRead(int peerId, int messageId, List<Conversation> list) {
        for (Conversation c : list) {
            if (c.peerId != peerId) continue;
            c.outReadId = messageId;
            if (c.lastMessage != null && c.lastMessage.id == messageId) {
                c.lastMessage.unread = false;
                ImCache.saveMessage(c.lastMessage);
            }
            ImCache.saveConversation(c);
            break;
        }
    }

    @MethodAnnotation
    public void onConversationNotificationSettingsChanged(PeerSoundEvent event) {
        Conversation c = ImCache.loadConversation(event.peerId);

        if (c == null) return;
        // A peer with no stored conversation is ignored. Sound turned off becomes
        // pushDisabledForever.
        c.pushDisabledForever = !event.sound;
        c.pushDisabledUntil = event.disabledUntil;
        ImCache.saveConversation(c);
    }

    @MethodAnnotation
    public void onNewMessage(ForwardedMessageEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        Message2 msg = event.message;
        // The message is stored before the silent and hidden checks, so silent and hidden messages
        // still reach the cache; only the list updates are skipped.
        ImCache.saveMessage(msg);

        if (event.silent || msg.hidden) return;

        for (Conversation c : ImCache.conversations) {
            if (c.peerId != msg.peerId) continue;
            c.lastMessage = msg;
            // An incoming unread message is counted only when it is newer than the read mark. Any
            // outgoing message resets the count to zero, and an incoming message already read
            // leaves it unchanged.
            if (!msg.out && msg.unread && c.inReadId < msg.id) c.unreadCount++;
            else if (msg.out) c.unreadCount = 0;
            c.lastMessageId = msg.id;
            // A message without a keyboard keeps the conversation's current keyboard.
            if (msg.keyboard != null)
                c.keyboard = msg.keyboard;
            ImCache.saveConversation(c);
            break;
        }

        for (Conversation c : ImCache.favoriteConversations) {
            if (c.peerId != msg.peerId) continue;
            c.lastMessage = msg;
            if (!msg.out && msg.unread && c.outReadId < msg.id) c.unreadCount++;
            else if (msg.out) c.unreadCount = 0;
            c.lastMessageId = msg.id;
            if (msg.keyboard != null)
                c.keyboard = msg.keyboard;
            ImCache.saveConversation(c);
            break;
        }

        // This runs even when no in-memory entry matched, which is how an unknown conversation
        // gets fetched and added.
        loadMessageDialog(msg, event.silent);
    }

    /**
     * Searches memory first, where a favorites match wins over a regular one, then storage, and
     * asks the API only if both miss. onProfiles runs at once when a conversation is found, or
     * after the fetched ones are added. If the request fails it never runs, so the chain stops
     * there.
     */
    private static void loadDialog(int peerId, Runnable onProfiles) {
        Conversation convo = null;
        for (Conversation c : ImCache.conversations) {
            if (c.peerId == peerId) {
                convo = c;
                break;
            }
        }
        for (Conversation c : ImCache.favoriteConversations) {
            if (c.peerId == peerId) {
                convo = c;
                break;
            }
        }

        if (convo == null) convo = ImCache.loadConversation(peerId);
        if (convo == null) {
            new GetConversationsById(ImCache.dbSuffix, peerId).exec(new ApiCallback<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> conversations) {
                    applyConversations(conversations);
                }

                public void applyConversations(List<Conversation> conversations) {
                    // Pinned peers come from a comma-separated id string and are compared as text.
                    // Example: with "5,2000000001", peer 5 goes to favorites and peer 7 goes to
                    // the regular list.
                    List<String> pinnedIds = Arrays.asList(AppSettings.getPinnedPost().split(","));
                    for (Conversation c : conversations) {
                        if (pinnedIds.contains(String.valueOf(c.peerId)))
                            ImCache.favoriteConversations.add(c);
                        else ImCache.conversations.add(c);
                        ImCache.saveConversation(c);
                    }
                    DialogsHelper.refreshDialogs();
                    onProfiles.run();
                }

                @Override
                public void onFailed(Exception ex) {
                    ex.printStackTrace();
                }
            });
        } else {
            onProfiles.run();
        }
    }

    private void loadMessageDialog(Message2 msg, boolean silent) {
        loadDialog(msg.peerId, () -> loadSenderProfile(msg, silent));
    }

    /**
     * The list refresh waits until the sender profile is available, and silent messages skip the
     * refresh entirely.
     */
    private static void loadSenderProfile(Message2 msg, boolean silent) {
        loadProfile(msg.fromId, () -> refreshIfNotSilent(silent));
    }

    private static void refreshIfNotSilent(boolean silent) {
        if (!silent) DialogsHelper.refreshDialogs();
    }

    /**
     * Looks in the user cache by fromId, then the group cache by -fromId, then storage, then the
     * API. A positive id requests a user, a negative id requests the group -fromId, and 0 throws
     * before any request. Only the first profile of the response is cached and saved. A failed
     * request only logs, and onProfiles does not run.
     */
    public static void loadProfile(int fromId, Runnable onProfiles) {
        UserProfile up = ImCache.userCache.get(fromId);
        if (up == null) up = ImCache.groupCache.get(-fromId);
        if (up == null) {
            UserProfile profile = ImCache.loadUser(fromId);
            if (profile == null) {
                ApiRequest<List<UserProfile>> r;
                if (fromId > 0) r = new GetUsersRequest(fromId, new String[]{"screen_name,photo_200,photo_100,verified,online,online_app,online_mobile,first_name_acc,last_name_acc"});
                else if (fromId < 0)
                    r = new GetGroupsById(-fromId, "screen_name,photo_200,photo_100,verified");
                else throw new RuntimeException("User profile id = 0");
                r.exec(new ApiCallback<List<UserProfile>>() {
                    @Override
                    public void onSuccess(List<UserProfile> response) {
                        applyProfiles(response);
                    }

                    public void applyProfiles(List<UserProfile> response) {
                        if (fromId > 0)
                            ImCache.userCache.put(response.get(0).id, response.get(0));
                        else ImCache.groupCache.put(-response.get(0).id, response.get(0));
                        ImCache.saveUser(response.get(0));
                        onProfiles.run();
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } else {
                if (fromId > 0)
                    ImCache.userCache.put(fromId, profile);
                else ImCache.groupCache.put(fromId, profile);
                onProfiles.run();
            }
        } else {
            onProfiles.run();
        }
    }

    @MethodAnnotation
    public void onMessageEdited(NewMessageEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        // The stored message is the base, so an edit to a message not in storage is dropped. Only
        // the edited fields are copied over it, and isFromDb is cleared.
        Message2 msg = ImCache.loadMessage(event.message.id);

        if (msg == null) return;
        msg.isFromDb = false;
        msg.updateTime = event.message.updateTime;
        msg.text = event.message.text;
        msg.forwardedMessages = event.message.forwardedMessages;
        msg.attachments = event.message.attachments;
        ImCache.saveMessage(msg);
        for (Conversation c : ImCache.conversations) {
            if (c.peerId != event.message.peerId) continue;
            // The conversation changes only if the edited message is its last message. Either way
            // the loop stops at the first peer match.
            if (c.lastMessage != null && c.lastMessage.id == event.message.id) {
                c.lastMessage = msg;
                ImCache.saveConversation(c);
            }
            break;
        }
        for (Conversation c : ImCache.favoriteConversations) {
            if (c.peerId != event.message.peerId) continue;
            if (c.lastMessage != null && c.lastMessage.id == event.message.id) {
                c.lastMessage = msg;
                ImCache.saveConversation(c);
            }
            break;
        }
    }

    /**
     * Adds the user to the typing list, or to the voice-recording list when recording is true, of
     * every conversation with this peer. A user already listed is not added twice.
     */
    private void addTypingUser(int peerId, int userId, List<Conversation> list, boolean recording) {
        for (Conversation c : list) {
            List<Integer> activeUserIds = recording ? c.recordingUserIds : c.typingUserIds;
            if (c.peerId != peerId) continue;
            if (!activeUserIds.contains(userId)) activeUserIds.add(userId);
        }
    }

    private void removeTypingUser(int peerId, int userId, List<Conversation> list,
                                  boolean recording) {
        try {
            for (Conversation c : list) {
                if (c.peerId != peerId) continue;
                List<Integer> activeUserIds = recording ? c.recordingUserIds : c.typingUserIds;
                // The Integer cast selects remove(Object) rather than remove(int index). A
                // ConcurrentModificationException caught below ends the loop silently, and later
                // entries are not visited.
                activeUserIds.remove((Integer) userId);
            }
        } catch (ConcurrentModificationException ignored) {
        }
    }

    @MethodAnnotation
    public void onUserTyping(TypingUpdateEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        for (int userId : event.userIds) {
            addTypingUser(event.peerId, userId, ImCache.conversations, false);
            addTypingUser(event.peerId, userId, ImCache.favoriteConversations, false);
        }
    }

    @MethodAnnotation
    public void onUserStopTyping(TypingUpdateEvent.TypingEntry event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        removeTypingUser(event.peerId, event.userId, ImCache.conversations, false);
        removeTypingUser(event.peerId, event.userId, ImCache.favoriteConversations, false);
    }

    @MethodAnnotation
    public void onUserAudioTyping(ReadUpdateEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        for (int userId : event.userIds) {
            addTypingUser(event.peerId, userId, ImCache.conversations, true);
            addTypingUser(event.peerId, userId, ImCache.favoriteConversations, true);
        }
    }

    @MethodAnnotation
    public void onUserStopAudioTyping(ReadUpdateEvent.ReadEntry event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        removeTypingUser(event.peerId, event.userId, ImCache.conversations, true);
        removeTypingUser(event.peerId, event.userId, ImCache.favoriteConversations, true);
    }

    @MethodAnnotation
    public void onMessageDeleted(PendingIdEvent event) {
        if (event.sourceId != ImCache.dbSuffix) return;
        // The message is read before it is deleted because its peer, direction and id are needed
        // afterwards. A message unknown to storage is still deleted but changes no conversation.
        Message2 message = ImCache.loadMessage(event.itemId);

        ImCache.deleteMessage(event.itemId);
        if (message == null) return;
        Conversation c = null;
        for (Conversation dialog : ImCache.conversations) {
            if (dialog.peerId == message.peerId) {
                c = dialog;
                break;
            }
        }
        for (Conversation dialog : ImCache.favoriteConversations) {
            if (dialog.peerId == message.peerId) {
                c = dialog;
                break;
            }
        }
        if (c != null) {
            // An incoming message above the outgoing read mark counts as unread, so deleting it
            // lowers the count, never below zero.
            if (c.outReadId < message.id && !message.out)
                c.unreadCount = Math.max(0, c.unreadCount - 1);

            // The new last message comes from storage. If none is stored, one message at offset 0
            // is fetched asynchronously. In that case the conversation is saved first with its old
            // last message, then saved again with the fetched one if the request succeeds.
            Message2 lastMessage = ImCache.loadLastMessage(message.peerId);
            if (lastMessage != null) {
                c.lastMessage = lastMessage;
                c.lastMessageId = lastMessage.id;
            } else {
                Conversation target = c;
                new GetHistory(0, 1, message.peerId, ImCache.dbSuffix).exec(new ApiCallback<GetHistory.HistoryResult>() {
                    @Override
                    public void onSuccess(GetHistory.HistoryResult response) {
                        Message2 lastMsg = response.messages.get(0);
                        target.lastMessage = lastMsg;
                        target.lastMessageId = lastMsg.id;
                        ImCache.saveConversation(target);
                        UiHelper.mainHandler.post(DialogsHelper::refreshDialogs);
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }

            ImCache.saveConversation(c);
        }
        // The list refresh goes through the main-thread handler, even when the deleted message was
        // not in storage.
        UiHelper.mainHandler.post(DialogsHelper::refreshDialogs);
    }
}
