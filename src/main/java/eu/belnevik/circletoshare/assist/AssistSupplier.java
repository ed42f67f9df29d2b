/*
 * AliveCheck whose kind picks the AssistSession check run on the stored session: 0 calls
 * checkSessionAlive, 1 checkOverlayAlive, and any other value checkViewAlive, returning its
 * result.
 */
package eu.belnevik.circletoshare.assist;

import functions.AliveCheck;

public final class AssistSupplier implements AliveCheck {
  public final int kind;
  public final AssistSession session;

  public AssistSupplier(int kind, AssistSession session) {
    super();
    this.kind = kind;
    this.session = session;
  }

  @Override
  public final Object invoke() {
    int kind = this.kind;
    AssistSession session = this.session;
    switch (kind) {
      case 0:
        return AssistSession.checkSessionAlive(session);
      case 1:
        return AssistSession.checkOverlayAlive(session);
      default:
        return AssistSession.checkViewAlive(session);
    }
  }
}
