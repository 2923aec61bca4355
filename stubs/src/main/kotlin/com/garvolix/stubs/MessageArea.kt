// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the message inbox. Areas post into it with StubState.postMessage.
package com.garvolix.stubs

fun Router.messageArea(state: StubState) {
    // MessageList, newest first; ?unreadOnly=true keeps the unread ones, ?limit caps the items.
    get("/api/v1/messages") { call ->
        val account = call.account()
        val unreadOnly = call.query["unreadOnly"] == "true"
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val items = account.messages.asReversed().filter { !unreadOnly || !it.isRead }.take(limit)
        obj("items" to items.map { it.toJson() }, "unreadCount" to account.messages.count { !it.isRead })
    }

    post("/api/v1/messages/{id}/read") { call ->
        val message = call.account().messages.firstOrNull { it.id == call.params["id"] }
            ?: throw HttpError(404, "message_not_found", "no such message")
        message.isRead = true
        obj("ok" to true)
    }

    post("/api/v1/messages/read-all") { call ->
        call.account().messages.forEach { it.isRead = true }
        obj("ok" to true, "unreadCount" to 0)
    }

    // The stub's own control, for tests: puts a message in a phone's inbox, as another area's
    // event would (kind and targetType pick the screen the app opens for it).
    post("/_stub/message") { call ->
        state.postMessage(
            call.required("phone"), call.required("kind"), call.required("title"), call.string("summary").orEmpty(),
            targetType = call.string("targetType"), targetId = call.string("targetId"),
        ).toJson()
    }
}
