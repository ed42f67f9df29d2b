/*
 * Runnable that holds an id and an AssistSession and, when run, passes both to a static
 * AssistSession step: kind 0 calls runPendingStep, any other kind calls runQueuedStep.
 */
package eu.belnevik.circletoshare.assist;

public final class AssistRunnable implements Runnable {
  public final int kind;
  public final int id;
  public final AssistSession session;

  public AssistRunnable(int id, AssistSession session, int kind) {
    super();
    this.kind = kind;
    this.id = id;
    this.session = session;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        AssistSession session = this.session;
        AssistSession.runPendingStep(id, session);
        return;
      }
      default: {
        AssistSession session = this.session;
        AssistSession.runQueuedStep(id, session);
      }
    }
  }
}
