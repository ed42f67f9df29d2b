/*
 * One third-party component on the licenses screen: its name, its holders, its license type and,
 * for licenses shown in full, the raw resource of the license text.
 */
package app.ui

class LicenseEntry(val name: String, val holders: String, val group: LicenseType, val textRes: Int?)
