package webview

import app.replay.MessageData

/** One rrweb event recorded by the page and handed to the native side. */
class WebViewEvent(type: Int, timestamp: Long, data: Any?) : MessageData(type, timestamp, data)
