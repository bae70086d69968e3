/*
 * Kinds of queued message: WRITE stores events, and FLUSH signals the upload loop.
 */
package app.replay

enum class MessageType { WRITE, FLUSH }
