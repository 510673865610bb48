package render2

/** One named region of a texture atlas, as the atlas file describes it. */
class RegionData {
    var page: Page? = null
    var name = ""
    var x = 0
    var y = 0
    var width = 0
    var height = 0
    var originalWidth = 0
    var originalHeight = 0
    var offsetX = 0f
    var offsetY = 0f
    var index = -1
    var rotated = false
    var rotate = 0
}
