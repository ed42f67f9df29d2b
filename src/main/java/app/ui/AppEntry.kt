/*
 * Holds a package name and its display label for one app row.
 */
package app.ui

class AppEntry(val packageName: String, val label: String)
