/*
 * Supplies one value from an AssistSession on demand: kind 0 returns supplyState, 1 returns
 * supplyResult, and any other kind returns supplyDefault.
 */
package eu.belnevik.circletoshare.assist;

import g1.a_2;

public final class AssistStateSupplier implements a_2 {
    public final int kind;
    public final AssistSession session;

    public AssistStateSupplier(int kind, AssistSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                return AssistSession.supplyState(this.session);
            case 1:
                return AssistSession.supplyResult(this.session);
            default:
                return AssistSession.supplyDefault(this.session);
        }
    }
}
