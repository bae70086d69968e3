/*
 * A listener contract: success takes an untyped, nullable result, and error and failure each take
 * an int code and a non-null message.
 */
package callback

/**
 * Answer of an asynchronous request: its result, or an error or failure code with a message.
 */
interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onError(code: Int, message: String)
    fun onFailure(code: Int, message: String)
}
