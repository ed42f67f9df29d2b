package app.capture

/** What is done with a cropped screenshot. */
enum class ShareAction { SAVE, COPY, SHARE }
