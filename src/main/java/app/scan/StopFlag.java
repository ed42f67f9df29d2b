/*
 * A cancellation flag, made volatile so that a write on one thread is seen by readers on other
 * threads.
 */
package app.scan;

public final class StopFlag {
    public volatile boolean cancelled;
}
