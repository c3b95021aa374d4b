var console = {
    log: function () {
        SSELog.log(Array.prototype.slice.call(arguments).join(" "));
    }
};
