/*
 * Installs a one-element widget manifest for widget id 7 and builds its root through RootRegistry.
 * It checks that a SourceImage whose from and to are the expressions #second and #minute raises
 * the root's second and minute time flags.
 */
package widget.element

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.WidgetZips
import expression.BaseExpression
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceImageElementTest {
    /** A from or to given as an expression passes its time features up to the root. */
    @Test
    fun indexExpressionsAddTheirFlags() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val manifest = """<Widget screenWidth="1080">
  <SourceImage name="frames" x="0" y="0" w="100" h="100" sourceName="f" format=".png" from="#second" to="#minute"/>
</Widget>"""
        val data = WidgetZips.install(context, 7, WidgetZips.write(context, manifest))
        val root = ScreenElementRoot.RootRegistry.create(RenderContext(context, context), data)!!
        val time = BaseExpression.FEATURE_TIME_SECOND or BaseExpression.FEATURE_TIME_MINUTE
        // Masking with time ignores any other flags set on the root, so only these two bits are
        // checked.
        assertEquals(time, root.getRoot()!!.getFlags() and time)
        root.destroy()
    }
}
