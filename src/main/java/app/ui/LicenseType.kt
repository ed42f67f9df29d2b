/*
 * The license types that the licenses screen groups its components by. Each gives its header's
 * title and icon, an optional note (a string resource), and at most one trailing row: the full
 * license text (textRes, a raw resource) or else a link to it (urlRes, a string resource).
 */
package app.ui

import eu.belnevik.circletoshare.R

enum class LicenseType(val title: String, val icon: Int, val note: Int?, val textRes: Int?, val urlRes: Int?) {
    APACHE_2("Apache License 2.0", R.drawable.ic_license_group, null, R.raw.license_apache, null),
    BSD("BSD 3-Clause License", R.drawable.ic_license_group, null, null, null),
    MIT("MIT License", R.drawable.ic_license_group, null, null, null),
    MPL_2("Mozilla Public License 2.0", R.drawable.ic_license_group, null, null, R.string.licenses_url_mpl),
    OTHER("Other licenses", R.drawable.ic_license_group, null, null, null)
}
