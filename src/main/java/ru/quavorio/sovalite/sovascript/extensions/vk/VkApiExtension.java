/*
 * Exposes VK API calls, file uploads and account selection to SovaScript as the "SSEVkApi"
 * interface, and forwards app events to the script's Vk.* handlers. Each asynchronous result is
 * returned by evaluating sseVkApiCallbacksMap[tag](response) on the script thread. Here response
 * is a JavaScript sseVkApiResponse expression from createResponse: success carries 200 and the raw
 * VK body, and failure carries -1 and one fixed JSON body. An account chosen with setAccount adds
 * its token to later callMethod requests but not to uploads. Event handlers are registered with
 * EventDispatcher in onBind and removed in onUnbind.
 */
package ru.quavorio.sovalite.sovascript.extensions.vk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galvevan.sovascript.core.SSExtension;
import com.galvevan.sovascript.util.SSUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.sovascript.bridge.SSEVkApi;

import unnamed.AccountInfo;
import unnamed.AccountManager;
import unnamed.MethodAnnotation;
import unnamed.EventDispatcher;
import unnamed.FlagEvent;
import unnamed.NewMessageEvent;
import unnamed.PendingIdEvent;
import unnamed.ReadMarkEvent;
import unnamed.ChatPairEvent;
import unnamed.ForwardedMessageEvent;
import unnamed.ReadUpdateEvent;
import unnamed.NotificationFlagEvent;
import unnamed.ProfileEvent;
import unnamed.TypingUpdateEvent;

@SuppressLint("DefaultLocale")
public class VkApiExtension extends SSExtension implements SSEVkApi {

    private static final String TAG = "SSEVkApi";

    /**
     * null means callMethod adds no access_token parameter.
     */
    private AccountInfo mAccountOverride = null;

    @Override
    public void onBind() {
        // Registration for events comes last, after the asset script is evaluated, so no event
        // handler evaluates Vk.* calls before that script has run.
        provideInterface("SSEVkApi", SSEVkApi.class, this);
        evaluate(SSUtils.readAsset(getContext(), "sovascript/ssext_vkapi.js"));

        EventDispatcher.register(this);
    }

    @Override
    public void onUnbind() {
        // Unregistering stops further events from evaluating script code after the extension is
        // unbound.
        super.onUnbind();
        EventDispatcher.unregister(this);
    }

    @Override
    public void callMethod(String methodName, String params, final String callbackMethodTag) {
        Log.d(TAG, String.format("Calling method %s with args %s", methodName, params));
        // The raw response is passed through as text so the script receives it unchanged inside
        // sseVkApiResponse.
        ApiRequest<String> apiRequest = new ApiRequest<String>(methodName) {
            @Override
            public String parseResponse(Object response) {
                return response.toString(); //Raw response is passed through as is
            }
        };

        try {
            // The JSON fields are converted in the same way as in SSEVkApiUploader, with true and
            // false becoming 1 and 0. On malformed params the failure callback is delivered at
            // once and no request is executed.
            JSONObject jsonParams = new JSONObject(params);
            Iterator<String> keys = jsonParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonParams.get(key);
                if (value instanceof Boolean)
                    value = ((boolean) value) ? 1 : 0; //Booleans are sent as numbers

                apiRequest.param(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            Log.w(TAG, e);

            // This fixed failure body is the same one used by the onFailed path and by failed
            // uploads.
            deliverResponse(callbackMethodTag, createResponse(false, -1, "{\"ok\":false,\"result\":\"oof1\"}"));
            return;
        }

        // The token is set only when setAccount found a matching id. Otherwise the request goes
        // out without this parameter.
        if (mAccountOverride != null)
            apiRequest.param("access_token", mAccountOverride.token);

        apiRequest.exec(new ApiCallback<String>() {
            @Override
            public void onSuccess(String vkResponse) {
                deliverResponse(callbackMethodTag, createResponse(true, 200, vkResponse));
            }

            @Override
            public void onFailed(Exception e) {
                deliverResponse(callbackMethodTag, createResponse(false, -1, "{\"ok\":false,\"result\":\"oof1\"}"));
            }
        });
    }

    private void deliverResponse(final String callbackTag, final String response) {
        // Only the tag is escaped, because it is placed inside a JS string literal. The response
        // is inserted raw, since createResponse already produced a valid expression. For example,
        // tag "a1" on success evaluates sseVkApiCallbacksMap["a1"](new sseVkApiResponse(true, 200,
        // "<escaped body>"));
        runOnScriptThread(() -> evaluate("sseVkApiCallbacksMap[\"" + SSUtils.escapeStringForJs(callbackTag) + "\"](" + response + ");"));
    }

    @Override
    public String callMethodSync(String methodName, String params) {
        return "not implemented";
    }

    @Override
    public int currentId() {
        return AccountManager.getCurrentId();
    }

    @Override
    public void uploadFile(String uploadUrl, String key, String fileUriString, String params, final String callbackTag) {
        // No access_token is added here even when an account override is set. The result reaches
        // the script through the same callback map as callMethod.
        SSEVkApiUploader.upload(getContext(), uploadUrl, key, fileUriString, params, new SSEVkApiUploader.UploadListener() {
            @Override
            public void onUploadCompleted(String vkResponse) {
                deliverResponse(callbackTag, createResponse(true, 200, vkResponse));
            }

            @Override
            public void onUploadFailed(Exception e) {
                deliverResponse(callbackTag, createResponse(false, -1, "{\"ok\":false,\"result\":\"oof1\"}"));
            }
        });
    }

    @Override
    public String[] getAccounts() throws JSONException {
        List<AccountInfo> accounts = AccountManager.getAccounts();
        String[] output = new String[accounts.size()];

        for (int i = 0; i < accounts.size(); i++) {
            AccountInfo account = accounts.get(i);

            JSONObject fmt = new JSONObject();
            fmt.put("id", account.id);
            fmt.put("name", account.name);

            output[i] = fmt.toString();
        }

        return output;
    }

    @Override
    public void setAccount(int id) {
        mAccountOverride = null;
        for (AccountInfo vkAccount : AccountManager.getAccounts()) {
            if (vkAccount.id == id) {
                mAccountOverride = vkAccount;
                break;
            }
        }
    }

    @MethodAnnotation
    public void onNewMessage(ForwardedMessageEvent event) {
        // The arguments are id, peerId, fromId, an incoming flag that is the inverse of
        // message.out, and the escaped text in quotes. An outgoing message therefore gets false.
        runOnScriptThread(() -> evaluate(String.format("Vk.onMessage(new sseVkApiMessage(%d, %d, %d, %b, \"%s\"));",
                event.message.id,
                event.message.peerId,
                event.message.fromId,
                !event.message.out,
                SSUtils.escapeStringForJs(event.message.text))));
    }

    @MethodAnnotation
    public void onMessageEdited(NewMessageEvent event) {
        runOnScriptThread(() -> evaluate(String.format("Vk.onMessageEdit(new sseVkApiMessage(%d, %d, %d, %b, \"%s\"));",
                event.message.id,
                event.message.peerId,
                event.message.fromId,
                !event.message.out,
                SSUtils.escapeStringForJs(event.message.text))));
    }

    @MethodAnnotation
    public void onMessageDeleted(PendingIdEvent event) {
        runOnScriptThread(() -> evaluate(String.format("Vk.onMessageDelete(%d);",
                event.itemId)));
    }

    @MethodAnnotation
    public void onUserTyping(TypingUpdateEvent event) {
        // Vk.onTyping is called once per user id, each on its own script-thread task, with false
        // in the third argument. An empty userIds list sends nothing.
        for (int userId : event.userIds) {
            runOnScriptThread(() -> evaluate(String.format("Vk.onTyping(new sseVkApiUserTyping(%d, %d, %s));",
                    event.peerId,
                    userId,
                    false
            )));
        }
    }

    @MethodAnnotation
    public void onUserStopTyping(TypingUpdateEvent.TypingEntry event) {
        runOnScriptThread(() -> evaluate(String.format("Vk.onStopTyping(new sseVkApiUserTyping(%d, %d, %s));",
                event.peerId,
                event.userId,
                false
        )));
    }

    @MethodAnnotation
    public void onUserAudioTyping(ReadUpdateEvent event) {
        // This handler has the same shape as onUserTyping, but the third argument is true, which
        // marks audio typing.
        for (int userId : event.userIds) {
            runOnScriptThread(() -> evaluate(String.format("Vk.onTyping(new sseVkApiUserTyping(%d, %d, %s));",
                    event.peerId,
                    userId,
                    true
            )));
        }
    }

    @MethodAnnotation
    public void onUserStopAudioTyping(ReadUpdateEvent.ReadEntry event) {
        // This is the stop counterpart of onUserAudioTyping and passes true for the audio flag.
        runOnScriptThread(() -> evaluate(String.format("Vk.onStopTyping(new sseVkApiUserTyping(%d, %d, %s));",
                event.peerId,
                event.userId,
                true
        )));
    }

    @MethodAnnotation
    public void onMessageReadIn(ReadMarkEvent event) {
        // The arguments are the peer id and the message id.
        runOnScriptThread(() -> evaluate(String.format("Vk.onReadIn(%d, %d);",
                event.peerId,
                event.messageId
        )));
    }

    @MethodAnnotation
    public void onMessageReadOut(ChatPairEvent event) {
        // Vk.onReadOut receives the same peer and message pair as onReadIn, taken from a
        // ChatPairEvent.
        runOnScriptThread(() -> evaluate(String.format("Vk.onReadOut(%d, %d);",
                event.peerId,
                event.messageId
        )));
    }

    @MethodAnnotation
    public void onUserOnline(ProfileEvent event) {
        // The event's groupId and flags are passed as the two arguments.
        runOnScriptThread(() -> evaluate(String.format("Vk.onUserOnline(%d, %d);",
                event.groupId,
                event.flags
        )));
    }

    @MethodAnnotation
    public void onUserOffline(NotificationFlagEvent event) {
        // Only the peer id is passed.
        runOnScriptThread(() -> evaluate(String.format("Vk.onUserOffline(%d);",
                event.peerId
        )));
    }

    @MethodAnnotation
    public void onAdminAssigned(FlagEvent.MaskedFlagEvent.FlagRemoveEvent event) {
        // The event's flags and messageId are passed in that order.
        runOnScriptThread(() -> evaluate(String.format("Vk.onAdminAdded(%d, %d);",
                event.flags,
                event.messageId
        )));
    }

    @MethodAnnotation
    public void onAdminDismissed(FlagEvent.MaskedFlagEvent.FlagMaskEvent event) {
        // The arguments are the same as in onAdminAssigned, but they go to Vk.onAdminRemoved.
        runOnScriptThread(() -> evaluate(String.format("Vk.onAdminRemoved(%d, %d);",
                event.flags,
                event.messageId
        )));
    }

    private String createResponse(boolean ok, int error_code, String body) {
        // %b prints true or false, and the body is escaped and quoted as a JS string. For example,
        // createResponse(false, -1, X) gives new sseVkApiResponse(false, -1, "<escaped X>").
        return String.format("new sseVkApiResponse(%b, %d, \"%s\")", ok, error_code, SSUtils.escapeStringForJs(body));
    }
}
