/*
 * Runs one step on an AssistSession with the stored value: mode 0 calls runStep, and any other
 * mode calls applyStep.
 */
package eu.belnevik.circletoshare.assist;

public final class AssistSessionRunnable implements Runnable {
    public final int mode;
    public final int value;
    public final AssistSession session;

    public AssistSessionRunnable(int value, AssistSession session, int mode) {
        this.mode = mode;
        this.value = value;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AssistSession session = this.session;
                AssistSession.runStep(this.value, session);
                return;
            default:
                AssistSession session2 = this.session;
                AssistSession.applyStep(this.value, session2);
                return;
        }
    }
}
