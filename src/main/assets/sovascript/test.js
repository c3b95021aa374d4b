// Sample script: greets, then answers "ping" in any chat with "pong".
console.log("Test script started");
Toast.toast("SovaScript test script is running", false);

Vk.call("users.get", {}, function (response) {
    if (response.ok) {
        var json = response.json();
        var user = (json.response || json)[0];
        Toast.toast("Hello, " + user.first_name, false);
    }
});

Vk.onMessage = function (message) {
    if (message.incoming && message.text == "ping")
        Vk.call("messages.send", {peer_id: message.peerId, message: "pong", random_id: message.id}, null);
};
