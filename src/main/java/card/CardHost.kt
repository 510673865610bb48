package card

import android.view.View
import org.json.JSONObject

/**
 * The launcher card being edited: the input values last bound to each card id and the preview view
 * attached for it. Each binding is handed to onBind, which redraws the card.
 */
class CardHost(private val onBind: (Int, JSONObject) -> Unit) {
    private val values = mutableMapOf<Int, JSONObject>()
    private var preview: View? = null

    fun bind(masterId: Int, inputValues: JSONObject) {
        values[masterId] = inputValues
        onBind(masterId, inputValues)
    }

    fun attachPreview(view: View) {
        preview = view
    }
}
