/*
 * Immutable pair of an app's package name and display label, used as one row of the app list.
 */
package app.card;

public final class AppEntry {
    public final String packageName;
    public final String label;

    public AppEntry(String pkg, String label) {
        h1.f.e(pkg, "packageName");
        h1.f.e(label, "label");

        this.packageName = pkg;
        this.label = label;
    }


}
