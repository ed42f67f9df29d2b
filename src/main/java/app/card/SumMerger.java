/*
 * Merge function that sums two counts through PlusFunction.PLUS, for example an existing 1 plus 1
 * gives 2.
 */
package app.card;

import java.util.function.BiFunction;

public final class SumMerger implements BiFunction {


    @Override
    public final Object apply(Object obj, Object obj2) {
            return (Integer) PlusFunction.PLUS.b(obj, obj2);
    }


}
