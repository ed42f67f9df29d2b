/*
 * Plain value holder pairing a key with three view ids and an action object, all set once in the
 * constructor.
 */
package app.ui;

/** A settings section: its preference key prefix, header, chevron and body ids and an action to run. */
public final class ActionEntry {
    public final String key;
    public final int headerId;
    public final int chevronId;
    public final int bodyId;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> action;

    public ActionEntry(String key, int headerId, int chevronId, int bodyId, kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        this.key = key;
        this.headerId = headerId;
        this.chevronId = chevronId;
        this.bodyId = bodyId;
        this.action = action;
    }
}
