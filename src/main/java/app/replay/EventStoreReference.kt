/*
 * Passes a single message to the manager's storeEvents as a one-element list.
 */
package app.replay

internal class EventStoreReference(
  private val receiver: WebViewManager
) : Function1<MessageData, Unit> {
  override fun invoke(messageData: MessageData) {
    receiver.storeEvents(listOf(messageData))
  }
}
