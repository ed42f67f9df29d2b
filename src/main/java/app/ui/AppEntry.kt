/*
 * Holds a package name and its display label for one app row.
 */
package app.ui

class AppEntry(@JvmField val packageName: String, @JvmField val label: String)
