/*
 * Immutable name and value pair for a URL query; no encoding happens here.
 */
package app.replay

internal class QueryParam(val name: String, val value: String)
