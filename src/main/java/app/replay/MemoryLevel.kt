/*
 * Three memory states; no order or threshold is attached to them here.
 */
package app.replay

enum class MemoryLevel { LOW, OK, UNKNOWN }
