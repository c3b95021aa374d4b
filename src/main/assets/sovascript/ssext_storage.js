var Storage = {
    set: function (key, value) { SSEStorage.set(String(key), String(value)); },
    get: function (key) {
        var value = SSEStorage.get(String(key));
        return value == null ? null : String(value);
    },
    remove: function (key) { SSEStorage.remove(String(key)); },
    clear: function () { SSEStorage.clear(); }
};
