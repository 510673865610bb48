package collection

/** A map that keeps its entries in the order they were put. */
class OrderedMap<K, V> : LinkedHashMap<K, V>()
