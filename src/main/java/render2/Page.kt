package render2

import graphics.Format

/** One image of a texture atlas, as its header in the atlas file describes it. */
open class Page {
    var width = 0f
    var height = 0f
    var format = Format.RGBA8888
    var premultiplied = false
}
