/*
 * Stores Runnables in sets under an integer key and a string tag. An invalid key or tag makes each
 * method do nothing or return an empty set, and removals prune emptied sets and maps.
 */
package com.heytap.widgetengine.util

import android.util.SparseArray

class RunnableRegistry {

    private val tagRunnables = SparseArray<MutableMap<String, MutableSet<Runnable>>>()

    /**
     * Valid keys are positive or exactly -1, so 0 and -2 are rejected, as is a blank tag.
     */
    private fun isInvalidKey(key: Int, tag: String): Boolean {
        return (key <= 0 && key != -1) || tag.isBlank()
    }

    fun removeTag(key: Int, tag: String) {
        if (isInvalidKey(key, tag)) return
        // Only an emptied tag set is dropped, and a tag still holding Runnables is kept.
        if (tagRunnables[key]?.get(tag)?.isEmpty() == true) {
            tagRunnables[key]?.remove(tag)
        }
        if (tagRunnables[key]?.isEmpty() == true) {
            tagRunnables.remove(key)
        }
    }

    fun getRunnables(key: Int, tag: String): Set<Runnable> {
        if (isInvalidKey(key, tag)) return emptySet()
        // Returns the stored set itself, not a copy, so later adds and removes show through it.
        return tagRunnables[key]?.get(tag) ?: emptySet()
    }

    fun addRunnable(key: Int, tag: String, runnable: Runnable) {
        if (isInvalidKey(key, tag)) return

        val tagMap = tagRunnables[key]
        if (tagMap != null) {
            tagMap[tag]?.add(runnable) ?: run {
                tagMap[tag] = mutableSetOf(runnable)
            }
        } else {
            tagRunnables.put(key, mutableMapOf(tag to mutableSetOf(runnable)))
        }
    }

    fun removeRunnable(key: Int, tag: String, runnable: Runnable) {
        if (isInvalidKey(key, tag)) return
        tagRunnables[key]?.get(tag)?.remove(runnable)
        removeTag(key, tag)
    }

    companion object {

    }
}
