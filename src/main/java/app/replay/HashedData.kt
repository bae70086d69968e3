/*
 * Holds two read-only strings side by side: a hash and data.
 */
package app.replay

class HashedData(val hash: String, val data: String)
