/*
 * Gesture states of CropView: what the current touch does (touchMode) and which tap it may turn
 * into on release (tapAction).
 */
package app.crop

enum class TouchMode { NONE, RESIZING, MOVING, DRAWING }

enum class HitArea { NONE, INSIDE, EMPTY }
