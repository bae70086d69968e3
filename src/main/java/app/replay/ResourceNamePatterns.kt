/*
 * Holds only the patterns and the replacement. Applying each pattern with the replacement in the
 * stated order turns "android:id/title" into "_id_title".
 */
package app.replay

/**
 * Makes a resource name safe for an attribute value: package prefixes, then separators, then any
 * other character outside [A-Za-z0-9_] become "_".
 */
internal object ResourceNamePatterns {
    val firstPattern = Regex("^[\\w.]+:")
    val secondPattern = Regex("[/:.]")
    val thirdPattern = Regex("[^A-Za-z0-9_]")
    const val replacement = "_"
}
