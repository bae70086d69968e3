/*
 * Makes Braze hold back each in-app message at the moment it would be shown, instead of displaying
 * it straight away.
 */
package com.galvetia.bizmob.burgerking

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.DefaultInAppMessageManagerListener

class InAppMessageListener : DefaultInAppMessageManagerListener() {
    /**
     * DISPLAY_LATER is returned for every message without checking its contents, so no in-app
     * message is ever displayed at this point.
     */
    override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
        return InAppMessageOperation.DISPLAY_LATER
    }
}
