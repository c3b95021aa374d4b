var sseDialogsCallbacksMap = {};
var sseDialogsCounter = 0;

function sseDialogsCallback(callback) {
    var id = "d" + (++sseDialogsCounter);
    sseDialogsCallbacksMap[id] = function (result) {
        delete sseDialogsCallbacksMap[id];
        if (callback) callback(result);
    };
    return id;
}

var Dialogs = {
    alert: function (message) { SSEDialogs.alert(String(message)); },
    confirm: function (message, callback) { SSEDialogs.confirm(String(message), sseDialogsCallback(callback)); },
    prompt: function (message, callback) { SSEDialogs.prompt(String(message), sseDialogsCallback(callback)); },
    pickFile: function (message, callback) { SSEDialogs.pickFile(String(message), sseDialogsCallback(callback)); },
    pickFromList: function (message, list, callback) {
        SSEDialogs.pickFromList(String(message), list.map(String), sseDialogsCallback(callback));
    }
};
