var sseVkApiCallbacksMap = {};
var sseVkApiCounter = 0;

function sseVkApiResponse(ok, code, body) {
    this.ok = ok;
    this.code = code;
    this.body = body;
    this.json = function () { return JSON.parse(body); };
}

function sseVkApiMessage(id, peerId, fromId, incoming, text) {
    this.id = id;
    this.peerId = peerId;
    this.fromId = fromId;
    this.incoming = incoming;
    this.text = text;
}

function sseVkApiUserTyping(peerId, userId, isAudio) {
    this.peerId = peerId;
    this.userId = userId;
    this.isAudio = isAudio;
}

function sseVkApiCallback(callback) {
    var id = "v" + (++sseVkApiCounter);
    sseVkApiCallbacksMap[id] = function (response) {
        delete sseVkApiCallbacksMap[id];
        if (callback) callback(response);
    };
    return id;
}

var Vk = {
    call: function (method, params, callback) {
        SSEVkApi.callMethod(String(method), JSON.stringify(params || {}), sseVkApiCallback(callback));
    },
    upload: function (url, key, fileUri, params, callback) {
        SSEVkApi.uploadFile(String(url), String(key), String(fileUri), JSON.stringify(params || {}), sseVkApiCallback(callback));
    },
    getAccounts: function () {
        var accounts = SSEVkApi.getAccounts();
        var out = [];
        for (var i = 0; i < accounts.length; i++) out.push(JSON.parse(String(accounts[i])));
        return out;
    },
    setAccount: function (id) { SSEVkApi.setAccount(id); },
    currentId: function () { return SSEVkApi.currentId(); },
    onMessage: function (message) {},
    onMessageEdit: function (message) {},
    onMessageDelete: function (id) {},
    onTyping: function (typing) {},
    onStopTyping: function (typing) {},
    onReadIn: function (peerId, messageId) {},
    onReadOut: function (peerId, messageId) {},
    onUserOnline: function (userId, platform) {},
    onUserOffline: function (userId) {},
    onAdminAdded: function (peerId, userId) {},
    onAdminRemoved: function (peerId, userId) {}
};
