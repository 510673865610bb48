package fenlanex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElementBuilder2Test {
    /** withSize gives the text element the size of the bitmap it draws into. */
    @Test
    fun textWithSizeSetsElementSize() {
        val text = ElementBuilder2.TextElementBuilder().withSize(300, 200).withMaxWidth(100).build()
        assertEquals(300f, text.getElementWidth(), 0f)
        assertEquals(200f, text.getElementHeight(), 0f)
    }
}
