package binder

import app.datastore.parseXmlInputs
import app.res2.ResourceManager
import com.heytap.widgetengine.ScreenElementRoot
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

/**
 * The `<InputGroup>` of a widget manifest: the inputs a user can edit. A widget that has no
 * edited inputs yet shows the manifest's own values, so those become its variables.
 */
class InputGroup(private val element: Element, private val root: ScreenElementRoot) {
    fun load(resources: ResourceManager, target: ScreenElementRoot) {
        if (root.widgetData.inputs.isNotEmpty()) return
        val inputs = element.ownerDocument.documentElement.parseXmlInputs()
        if (inputs.isNotEmpty()) {
            runBlocking { target.dataStore.updateInputs(inputs) }
        }
    }
}
