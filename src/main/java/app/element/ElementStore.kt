/*
 * Holds sprites keyed by id in a hash map, alongside a doubly linked list kept in ascending
 * translate-Z order, which is the order iteration yields them. putElement and removeById update
 * the map and the list together under the queue's lock, and the list's own methods also lock on
 * its head node. Sprites passed to enqueue wait in a queue until flushPending swaps them in for
 * stored sprites with the same id.
 */
package app.element

import fenlanex.Sprite
import java.util.LinkedList

class ElementStore : Iterable<Sprite?> {

    private var pending = false

    class Node(var key: String?, var element: Sprite?) {
        var prev: Node? = null
        var next: Node? = null
    }

    class LruList {
        val head: Node = Node(null, null)
        val tail: Node = Node(null, null)
        var size = 0

        /**
         * Head and tail are sentinels with no element, so inserts and removals need no special
         * case at the ends. An empty list is the head linked straight to the tail.
         */
        init {
            head.next = tail
            tail.prev = head
        }

        fun insertSorted(n: Node) {
            synchronized(head) {
                // 遍历链表找到合适的插入位置
                var c = head
                // The walk stops at the first node with a larger Z, so a new node goes after all
                // nodes of equal Z. For example, inserting Z 2 into 1, 2, 3 places it between the
                // old 2 and the 3.
                while (c.next != tail && c.next!!.element!!.getTranslateZ() <= n.element!!.getTranslateZ()) {
                    c = c.next!!
                }
                n.next = c.next
                n.next!!.prev = n
                c.next = n
                n.prev = c
                size++
            }
        }

        fun clear() {
            synchronized(head) {
                val c = head.next
                if (c != tail) {
                    head.next = tail
                    tail.prev = head
                    var p = c
                    while (p != tail) {
                        val n = p!!.next
                        p.key = null
                        p.element = null
                        p.next = null
                        p.prev = null
                        p = n
                    }
                    size = 0
                }
            }
        }

        fun remove(n: Node) {
            synchronized(head) {
                n.prev?.next = n.next
                n.next?.prev = n.prev
                n.key = null
                n.element = null
                n.next = null
                n.prev = null
                size--
            }
        }
    }

    private val map: HashMap<String, Node> = HashMap()
    private val lru: LruList = LruList()
    private val queue: LinkedList<Sprite> = LinkedList()

    fun putElement(id: String, sprite: Sprite) {
        synchronized(queue) {
            val node = Node(id, sprite)
            // Any existing node for the id is unlinked first, so each id appears in the list only
            // once.
            if (map.containsKey(id)) lru.remove(map[id]!!)
            this.map[id] = node
            lru.insertSorted(map[id]!!)
        }
    }

    fun clear() {
        map.clear()
        lru.clear()
    }

    fun enqueue(sprite: Sprite) {
        synchronized(queue) {
            queue.push(sprite)
            pending = true
        }
    }

    override fun iterator(): Iterator<Sprite?> {
        return ElementIterator()
    }

    inner class ElementIterator : Iterator<Sprite?> {
        private var current: Node? = lru.head

        /**
         * Returns the element of the node that the last hasNext call moved to. Each hasNext call
         * advances, so calls must alternate with next.
         */
        override fun next(): Sprite? {
            return current!!.element
        }

        override fun hasNext(): Boolean {
            current = current?.next
            return current != null && current != lru.head && current != lru.tail
        }

    }

    fun removeById(id: String): Sprite? {
        synchronized(queue) {
            var removed: Sprite? = null
            if (!map.containsKey(id)) return removed
            val node = map[id] ?: return removed
            removed = node.element
            lru.remove(node)
            this.map.remove(id)
            if (removed != null) {
                if (queue.contains(removed)) queue.remove(removed)
            }
            return removed
        }
    }

    /**
     * 刷新等待准备添加的元素
     */
    fun flushPending() {
        synchronized(queue) {
            var sprite: Sprite
            // push adds at the front, and peek and pop read from the front, so the last enqueued
            // sprite is handled first. Sprites whose id is not in the map are dropped without
            // being stored.
            while (queue.isNotEmpty()){
                sprite = queue.peek()
                val id = sprite.spriteId
                if (this.map.containsKey(id)) {
                    val n = map[id]
                    lru.remove(n!!)
                    map[id] = Node(id, sprite)
                    lru.insertSorted(map[id]!!)
                }
                queue.pop()
            }
            pending = false
        }
    }
}
