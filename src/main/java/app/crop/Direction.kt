package app.crop

/** A side of the capture to extend it towards. */
enum class Direction { ABOVE, BELOW, LEFT, RIGHT }
