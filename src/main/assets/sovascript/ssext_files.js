var Files = {
    getFileExtension: function (uri) {
        var ext = SSEFiles.getFileExtension(String(uri));
        return ext == null ? null : String(ext);
    }
};
