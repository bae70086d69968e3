package app.replay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo

// Compose layout root captured from an AndroidComposeView, with the id of the view it belongs to
internal class LayoutNodeData(val layoutInfo: LayoutInfo, val parent: SnapshotNode?, val rootId: Int, val offset: Offset) : HierarchyNode
