/*
 * Plain value holder pairing a label with three integers and an action object, all set once in the
 * constructor.
 */
package app.ui;

/** Immutable entry: a label, three int values and an action to run. */
public final class ActionEntry {
    public final String label;
    public final int order;
    public final int priority;
    public final int level;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> action;

    public ActionEntry(String label, int order, int priority, int level, kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        this.label = label;
        this.order = order;
        this.priority = priority;
        this.level = level;
        this.action = action;
    }
}
