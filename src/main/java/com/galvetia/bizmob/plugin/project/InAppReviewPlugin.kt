/*
 * Shows the Google Play in-app review dialog when the hybrid layer calls this plugin. handleCall
 * creates a ReviewManager and requests a ReviewInfo asynchronously. The request's completion
 * listener hands the task to onReviewFlowRequested, which either launches the review flow on the
 * stored activity or logs the error. mActivity must be set in handleCall before the request,
 * because the launch uses it.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import app.log.AppLog
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2

class InAppReviewPlugin : BMCPlugin() {

    private val TAG = InAppReviewPlugin::class.java.simpleName
    private lateinit var mActivity: Activity

    override fun handleCall(call: JsonObject2?) {
        try {
            mActivity = activity!!
            val param = call!!.getJsonObject("param")

            if (param.containsKey("callback")) {
                callback = param.getString("callback")
            }

            val manager = ReviewManagerFactory.create(mActivity)
            // requestReviewFlow returns at once. The ReviewInfo arrives later, in the completion
            // listener.
            val request = manager.requestReviewFlow()
            AppLog.debug(TAG, "Request review...")
            request.addOnCompleteListener { task ->
                onReviewFlowRequested(
                    plugin = this,
                    reviewManager = manager,
                    task = task
                )
            }
        } catch (e: Exception) {
            // Failures here are only printed, and the caller gets no reply.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * This method lives in the companion object, so the plugin is passed in to reach its TAG
         * and mActivity.
         */
        private fun onReviewFlowRequested(plugin: InAppReviewPlugin, reviewManager: ReviewManager, task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                val reviewInfo = task.result
                AppLog.debug(plugin.TAG, "ReviewInfo: $reviewInfo")
                // launchReviewFlow needs the ReviewInfo from this request and the activity that
                // the dialog is shown over.
                val flow = reviewManager.launchReviewFlow(plugin.mActivity, reviewInfo)
                flow.addOnCompleteListener { onReviewFlowLaunched(it) }
            } else {
                // A failure that is not a ReviewException is logged as it is.
                val reviewError = (task.exception as? ReviewException)?.errorCode ?: task.exception
                AppLog.error(plugin.TAG, "ReViewError: $reviewError")
            }
        }

        private fun onReviewFlowLaunched(task: Task<*>) {
            // Nothing to do once the review flow has finished.
        }
    }

}
