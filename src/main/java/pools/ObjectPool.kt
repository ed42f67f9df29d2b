/*
 * Keeps a fixed-capacity stack of reusable instances. release pushes onto the end of the array and
 * acquire pops from it, so the instance released last is handed out first. One public constructor
 * makes kind 0 with a caller-given capacity that must be positive. The no-argument constructor
 * makes kind 1 with 256 slots, and both kinds acquire the same way.
 */
package pools

import t.c_2

open class ObjectPool private constructor(private val kind: Int, maxPoolSize: Int) {
    private val pool: Array<Any?>
    private var size: Int = 0

    init {
        // Only kind 0 is checked, since kind 1 always receives 256.
        if (kind == 0 && maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls<Any>(maxPoolSize)
    }

    constructor(maxPoolSize: Int) : this(0, maxPoolSize) {}
    constructor() : this(1, 256) {}

    open fun acquire(): Any? {
        if (kind == 0) {
            return if (size > 0) {
                val lastIndex = size - 1
                val instance = pool[lastIndex]
                // Clearing the popped slot means the pool no longer refers to an instance it has
                // handed out.
                pool[lastIndex] = null
                this.size--
                instance
            } else {
                null
            }
        } else {
            if (size > 0) {
                val lastIndex = size - 1
                val instance = pool[lastIndex]
                pool[lastIndex] = null
                this.size--
                return instance
            } else {
                return null
            }
        }
    }

    open fun release(instance: c_2) {
        // When the pool is full, the instance is dropped without any signal.
        if (size < pool.size) {
            pool[this.size] = instance
            this.size++
        }
    }

    /**
     * Scans the occupied slots by identity first, so releasing the same object twice throws
     * instead of letting it be handed out twice later. Returns false when the pool is full.
     */
    open fun releaseSafe(instance: Any): Boolean {
        var i = 0
        while (i < size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
            i++
        }
        if (size < pool.size) {
            pool[this.size] = instance
            this.size++
            return true
        }
        return false
    }
}
