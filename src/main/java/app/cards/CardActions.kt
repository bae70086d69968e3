/*
 * Exposes two content card callbacks as Java statics: one returns a Boolean for a card action, the
 * other receives card clicks.
 */
package app.cards

import android.content.Context
import com.braze.models.cards.Card
import com.braze.ui.actions.IAction
import com.braze.ui.contentcards.listeners.IContentCardsActionListener

object CardActions {
    @JvmStatic
    fun handleCardAction(
        cardListener: IContentCardsActionListener?,
        context: Context,
        card: Card,
        action: IAction?
    ): Boolean {
        // Returns false for every input, including a null listener or action, without reading any
        // argument.
        return false
    }

    @JvmStatic
    fun handleCardClick(
        cardListener: IContentCardsActionListener?,
        context: Context,
        card: Card,
    ) {
    }
}
