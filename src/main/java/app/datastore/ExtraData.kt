/*
 * Holds keyed extras in two maps, numbers as doubles and text as strings; each put overwrites any
 * earlier value under the same key.
 */
package app.datastore

class ExtraData(val doubleData: HashMap<String, Double> = HashMap(), val stringData: HashMap<String, String> = HashMap()) {
    fun putString(key: String, value: String) {
        stringData[key] = value;
    }

    fun
            /**
             * Widens the Int to Double so it shares the numeric map; putInt("n", 3) stores 3.0.
             */
            putInt(key: String, value: Int) {
        doubleData[key] = value.toDouble()
    }

    fun putDouble(key: String, value: Double) {
        doubleData[key] = value
    }

    /**
     * True only when neither map has an entry.
     */
    fun isEmpty(): Boolean {
        return stringData.isEmpty() && doubleData.isEmpty()
    }
}
