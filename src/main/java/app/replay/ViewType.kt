package app.replay

/** The kind of view a screenshot was taken of; ViewMaskCache decides by it how long the screenshot stays fresh. */
enum class ViewType { OTHER, VIEW_GROUP, BASIC_VIEW, TEXTURE_VIEW, SURFACE_VIEW }
