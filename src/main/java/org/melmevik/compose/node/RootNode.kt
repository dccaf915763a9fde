package org.melmevik.compose.node

/** The root of a runtime's node tree; the layout gives it the whole parent size. */
class RootNode : PolyNode()
