/*
 * Integer addition as a two-argument function with one shared instance, PLUS; b adds the int
 * values of both Numbers, for example 2 and 3 give 5, wrapping on overflow.
 */
package app.card;

public final class PlusFunction extends h1.e_2 implements g1.p_2 {
    public PlusFunction(int i, Object obj, Class clazz, String str, String str2) {
        super(i, obj, clazz, str, str2);
    }

    public static final PlusFunction PLUS = new PlusFunction(2, h1.a_2.f, Integer.TYPE, "plus", "plus(I)I");

    @Override
    public final Object b(Object obj, Object obj2) {
        int intValue = ((Number) obj).intValue();
        return ((Number) obj2).intValue() + intValue;
    }
}
