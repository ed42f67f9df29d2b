/*
 * License texts bundled as an asset, and the notices that each list a title and the indices of
 * the texts that apply to it.
 */
package app.licenses

class LicenseGroup(val licenses: List<String>, val notices: List<Pair<String, List<Int>>>)
