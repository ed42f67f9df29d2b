/*
 * Keeps reusable objects in a fixed array used as a stack: recycle and tryRecycle store at index
 * count, and acquire takes the top slot and clears it. The one-argument constructor rejects sizes
 * below 1; the no-argument one creates 256 slots.
 */
package app.pool

/**
 * Fixed-size pool: the first [count] slots of [items] hold the instances available for reuse.
 */
open class ObjectPool private constructor(val mode: Int, val items: Array<Any?>) {
    var count: Int = 0

    constructor(maxSize: Int) : this(
        0,
        arrayOfNulls<Any?>(if (maxSize > 0) maxSize else throw IllegalArgumentException("The max pool size must be > 0"))
    )

    constructor() : this(1, arrayOfNulls<Any?>(256))

    open fun acquire(): Any? =
        if (count > 0) {
            val i = count - 1
            val v = items[i]
            // Clearing the slot leaves the pool holding no reference to the object it hands out.
            items[i] = null
            count = i
            v
        } else null

    /**
     * There is no duplicate check here, and when all slots are full the instance is not stored.
     */
    open fun recycle(instance: t.c_2) {
        if (count < items.size) {
            items[count] = instance
            count = count + 1
        }
    }

    /**
     * Returns false when full and throws if this very instance is already among the first count
     * slots.
     */
    open fun tryRecycle(instance: Any): Boolean {
        for (i in 0 until count) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (count < items.size) {
            items[count] = instance
            count = count + 1
            return true
        }
        return false
    }
}
