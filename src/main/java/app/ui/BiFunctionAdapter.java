/*
 * Exposes IntPlusFunction.INSTANCE through the standard BiFunction interface, casting its result
 * to Integer.
 */
package app.ui;

/** Adapts [IntPlusFunction.INSTANCE] to a [java.util.function.BiFunction]. */
public final class BiFunctionAdapter implements java.util.function.BiFunction {

    @Override
    public final Object apply(Object obj, Object obj2) {
        return (Integer) IntPlusFunction.INSTANCE.a(obj, obj2);
    }
}
