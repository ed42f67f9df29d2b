/*
 * The license types that the licenses screen groups its components by.
 */
package app.ui

enum class LicenseType { APACHE_2, BSD, MIT, MPL_2, OTHER }
