/*
 * Pairs a project key with a segment key as one value.
 */
package app.model

data class Work(
    val projectKey: String,
    val segmentKey: String
)
