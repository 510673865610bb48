package collection

/**
 * A map that keeps its entries in insertion order.
 */
class KeyValueMap<K, V> : LinkedHashMap<K, V>()
