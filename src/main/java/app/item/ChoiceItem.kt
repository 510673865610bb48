/*
 * Adds mutable lists of integer ids and string names to the base item.
 */
package app.item

class ChoiceItem(title: CharSequence = "", summary: CharSequence = "") : BaseItem(title, summary) {
    val ids: MutableList<Int> = ArrayList()
    val names: MutableList<String> = ArrayList()
}
