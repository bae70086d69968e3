package app.replay

import androidx.compose.ui.layout.LayoutInfo

// Compose layout root captured from an AndroidComposeView, with the id of the view it belongs to
internal class LayoutNodeData(val layoutNode: LayoutInfo, val owner: SnapshotNode?, val viewId: Int, val offset: Long) : HierarchyNode
