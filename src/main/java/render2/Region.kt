package render2

/** Base of an area of a texture (see app.element.TextureRegion). */
open class Region
