/*
 * Holds an item's title and summary, selection counters only this class can set, and mutable
 * choice lists.
 */
package app.item

open class BaseItem(val title: CharSequence, val summary: CharSequence) {
    var selectedIndex = 0
        private set
    var count = 0
        private set
    var limit = 0
        private set
    val choices: MutableList<String> = ArrayList()
    val selectedChoices: MutableList<String> =
        ArrayList()
}
