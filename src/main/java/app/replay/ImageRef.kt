/*
 * Pairs hashed image data with the string id used to refer to it.
 */
package app.replay

class ImageRef(
    val image: HashedData,
    val id: String
)
