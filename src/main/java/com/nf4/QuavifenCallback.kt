/*
 * onComplete carries success and key-return results; onTimeout carries the bypass code after a
 * failed reply.
 */
package com.nf4

/** What the library's caller hears back: a code and a message (app.keys.ActionCode, KeyReturnStatus). */
interface QuavifenCallback {
    fun onComplete(statusCode: Int, message: String)

    fun onTimeout(statusCode: Int, message: String)
}
