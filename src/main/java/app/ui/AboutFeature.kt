/*
 * The features whose notice AboutDialogFragment may be opened for, named in its "feature" argument.
 */
package app.ui

enum class AboutFeature { COPY_TEXT, SCROLLSHOT }
