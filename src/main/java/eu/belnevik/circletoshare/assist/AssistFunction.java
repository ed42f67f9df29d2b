/*
 * Callback that routes its argument to an AssistSession handler by kind: 0 casts it to Integer for
 * handleIndex, any other kind casts it to Direction for handleDirection.
 */
package eu.belnevik.circletoshare.assist;

import app.crop.Direction;

import functions.Callback;

public final class AssistFunction implements Callback {
  public final int kind;
  public final AssistSession session;

  public AssistFunction(int kind, AssistSession session) {
    super();
    this.kind = kind;
    this.session = session;
  }

  @Override
  public final Object invoke(Object value) {
    int kind = this.kind;
    AssistSession session = this.session;
    switch (kind) {
      case 0:
        return AssistSession.handleIndex(session, (Integer) value);
      default:
        return AssistSession.handleDirection(session, (Direction) value);
    }
  }
}
