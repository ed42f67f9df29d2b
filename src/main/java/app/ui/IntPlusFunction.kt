/*
 * Two-argument callback that adds its arguments as Ints and returns the sum. INSTANCE is a shared
 * instance.
 */
package app.ui

import app.callback.BiCallback

/**
 * Function reference to `Int.plus`: adds two numbers as ints.
 */
class IntPlusFunction(arity: Int, owner: Class<*>, name: String, signature: String) :
    kotlin.jvm.internal.g(arity, owner, name, signature), BiCallback {

    override fun invoke(first: Any?, second: Any?): Any {
        // toInt truncates fractions, so 2.9 becomes 2.
        val firstValue = (first as Number).toInt()
        // Int addition wraps on overflow, so Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
        return (second as Number).toInt() + firstValue
    }

    companion object {
        @JvmField
        val INSTANCE = IntPlusFunction(2, Int::class.java, "plus", "plus(I)I")
    }
}
