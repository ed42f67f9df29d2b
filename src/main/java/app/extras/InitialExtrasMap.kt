/*
 * Creates an extras map that starts with every entry of ExtrasHolder.initialExtras.
 */
package app.extras

class InitialExtrasMap : BaseExtras {

    constructor() : super() {
        val initialExtras = ExtrasHolder.initialExtras
        values.putAll(initialExtras.values)
    }
}
