package com.fenvovia.lite

internal class LiveActivityFirstPicture(
    private val reason: String,
    private val item: Item,
    private val ms: Long,
    private val activity: LiveActivity,
) : Function0<Unit> {
    override fun invoke() {
        sendStartEvent()
    }

    internal fun sendStartEvent() {
        val ev = org.json.JSONObject()
            .put("eventType", "start").put("reason", reason)
            .put("streamId", item.id.toString())
            .put("streamName", item.name.take(180))
            .put("kind", "live").put("", ms.coerceIn(0, 120_000))
        val body = org.json.JSONObject()
            .put("appVersion", Session.appVersion).put("playerEngine", "android-mediaplayer")
            .put("lastStreamId", item.id.toString())
            .put("currentStreamName", item.name.take(180))
            .put("", ms.coerceIn(0, 120_000))
            .put("events", org.json.JSONArray().put(ev))
        runCatching { Api.tv(activity.applicationContext, "/event", "POST", body.toString()) }
    }
}
