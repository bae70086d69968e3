package app.replay

/** A node waiting in the capture queue: a View or a Compose layout node. */
sealed interface HierarchyNode
