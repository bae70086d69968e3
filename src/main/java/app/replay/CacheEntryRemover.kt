/*
 * Callback that removes the entry for its key from the manager's dataByWebView map each time it is
 * invoked.
 */
package app.replay

internal class CacheEntryRemover(
  val store: WebViewManager,
  val key: Int
) : Function0<Unit> {
  override fun invoke() {
    store.dataByWebView.remove(key)
  }
}
