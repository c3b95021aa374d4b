/*
 * Builds the messages.searchConversations request for a search text and a page window, and turns
 * its JSON reply into a MessagesGetConversations.Result. Parsing first wraps every item in a
 * Conversation. When the reply carries profiles or groups, it stores them in the result and copies
 * a display title, photo and online state from the matching entry onto each conversation. Users
 * are matched by equal ids and groups by the negated peer id, and the conversation list is placed
 * into the result only after both passes.
 */
package ru.quavorio.sovalite.im.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.search.SearchRequest;

public class MessagesSearchConversations extends SearchRequest<MessagesGetConversations.Result> {

    public MessagesSearchConversations(String request, int offset, int count){
        super("messages.searchConversations", request, offset, count);
        // Asking for extended data with this field list makes the server return the profiles and
        // groups whose names, photos and online flags parseResponse copies onto conversations.
        param("extended", true);
        param("fields", "photo_200,verified,screen_name,sex,online,online_app,online_mobile");
    }

    @Override
    public MessagesGetConversations.Result parseResponse(Object response) throws JSONException {
        MessagesGetConversations.Result result = new MessagesGetConversations.Result();
        List<Conversation> conversations = new ArrayList<>();
        JSONArray items = ((JSONObject)response).getJSONArray("items");
        for (int i = 0; i < items.length(); i++){
            conversations.add(new Conversation(items.getJSONObject(i)));
        }
        if(((JSONObject)response).has("profiles")) {
            JSONArray profilesArray = ((JSONObject) response).getJSONArray("profiles");
            for (int i = 0; i < profilesArray.length(); i++) {
                result.profiles.add(new UserProfile(profilesArray.getJSONObject(i)));
            }
            for (Conversation chat : conversations) {
                // Peer ids above 2000000000 skip the profile lookup, so for example 2000000005
                // keeps whatever title and photo Conversation parsed itself.
                if(chat.peerId > 2000000000) continue;
                for (UserProfile profile : result.profiles) {
                    // The first profile with the same id wins, and the scan then stops for this
                    // conversation.
                    if (profile.userId == chat.peerId) {
                        chat.title = profile.firstName + " " + profile.lastName;
                        chat.photo200 = profile.photo200;
                        chat.online = profile.online;
                        break;
                    }
                }
            }
        }
        if(((JSONObject)response).has("groups")){
            JSONArray groupsArray = ((JSONObject)response).getJSONArray("groups");
            for(int i = 0; i < groupsArray.length(); i++){
                result.groups.add(new UserProfile(groupsArray.getJSONObject(i)));
            }
            for (Conversation chat : conversations) {
                // Only negative peer ids name groups; a peer of -42 is matched with the group
                // whose userId is 42.
                if(chat.peerId >= 0) continue;
                for (UserProfile profile : result.groups) {
                    if (profile.userId == -chat.peerId) {
                        chat.title = profile.name;
                        chat.photo200 = profile.photo200;
                        chat.groupOnline = profile.groupOnline;
                        break;
                    }
                }
            }
        }
        result.conversations = conversations;
        return result;
    }
}
