package app.replay

/** The order matters: ViewMaskCache reads the ordinals. */
enum class ViewType { OTHER, VIEW_GROUP, BASIC_VIEW, TEXTURE_VIEW, SURFACE_VIEW }
