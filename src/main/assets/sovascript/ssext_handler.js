var sseHandlerFunctionsMap = {};
var sseHandlerCounter = 0;

function sseHandlerName(fn) {
    var name = "h" + (++sseHandlerCounter);
    sseHandlerFunctionsMap[name] = fn;
    return name;
}

function setTimeout(fn, ms) {
    var name = sseHandlerName(function () {
        delete sseHandlerFunctionsMap[name];
        fn();
    });
    SSEHandler.postDelayed(name, ms || 0);
    return name;
}

function setInterval(fn, ms) {
    var name = sseHandlerName(fn);
    SSEHandler.postRepeating(name, ms, ms);
    return name;
}

function clearTimeout(name) {
    SSEHandler.cancel(name);
    delete sseHandlerFunctionsMap[name];
}

var clearInterval = clearTimeout;
