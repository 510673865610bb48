/*
 * Loads a text atlas description and turns it into regions over page textures. Construction reads
 * the file, first as an asset and then from the file system. parseAtlas then walks the lines with
 * the shared lineIndex cursor: a non-blank line after a blank one starts a page via parsePage, and
 * later lines up to the next blank line become regions via parseRegion. After all lines are read,
 * each region becomes an AtlasRegion on its page's texture. Page textures come from the
 * TextureCache and are given back by name in dispose.
 */
package app.element

import effects.FileUtil
import exceptions.AtlasException
import graphics.Format
import lifecycle.Disposable
import render2.RegionData
import render.Texture2
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader

class TextureAtlas(private val atlasPath: String, private val inPremultiplied: Boolean, private val textureModel: TextureCache) : Disposable {
    /**
     * This cursor is shared by parseAtlas, parsePage and parseRegion. Each parser leaves it on the
     * first line it did not consume.
     */
    private var lineIndex: Int = 0
    /**
     * readLines clears this when the atlas is not an asset, so page textures are then loaded as
     * files instead.
     */
    private var classpathLoad:Boolean = true
    private val pages = mutableListOf<Page>()
    private val regions = mutableListOf<RegionData>()
    /**
     * Built from regions in addRegion; findRegion and getSprites read this list.
     */
    private val sprites = ArrayList<AtlasRegion>()
    init {
        parseAtlas()
    }

    private fun parsePage(lines: List<String>): Page {
        val page = Page()
        // The page line names an image relative to the atlas file's folder.
        page.name = resolvePath(lines[lineIndex].trim())
        page.pageTexture = if (classpathLoad){
            textureModel.getAssetTexture(page.name, inPremultiplied)
        } else {
            textureModel.getFileTexture(page.name, inPremultiplied)
        }
        // Reads key: value lines after the page name. It stops at the first line without a colon,
        // which is the first region name or a blank line.
        while (true) {
            val line: String = lines[++lineIndex]
            if (lineIndex == lines.size || line.indexOf(':') == -1) break
            val tuple: ArrayList<String> = splitEntry(line)
            when (tuple[0]) {
                "size" -> {
                    // For example, size: 1024, 512 gives width 1024f and height 512f.
                    page.width = parseFloatOr(tuple[1], 0.0f)
                    page.height = parseFloatOr(tuple[2], 0.0f)
                }
                "format" -> {
                    // valueOf throws on a name that is not a Format constant.
                    page.format = Format.valueOf(tuple[1])
                }
                "filter" -> {
                    page.minFilter = Texture2.TextureFilter.valueOf(tuple[1])
                    page.magFilter = Texture2.TextureFilter.valueOf(tuple[2])
                }
                "repeat" -> {
                    // repeat: xy sets both wraps to Repeat, while repeat: x sets only U. Any other
                    // value leaves ClampToEdge.
                    if (tuple[1].indexOf('x') != -1) page.wrapU = Texture2.TextureWrap.Repeat
                    if (tuple[1].indexOf('y') != -1) page.wrapV = Texture2.TextureWrap.Repeat
                }
                "pma" -> {
                    page.premultiplied = parseBoolean(tuple[1])
                }
                else -> {}
            }
        }

        // Wrap and filter are applied only after all keys are read, so their order in the file
        // does not matter.
        page.pageTexture.setWrap(page.wrapU, page.wrapV)
        page.pageTexture.setFilter(page.minFilter, page.magFilter)
        return page
    }

    /**
     * Uses the same loop shape as parsePage: the region name line, then key/value lines. Unknown
     * keys are skipped.
     */
    private fun parseRegion(lines: List<String>): RegionData {
        val region = RegionData()
        region.name = lines[lineIndex].trim()

        while (true) {
            val line = lines[++lineIndex]
            if (lineIndex == lines.size || line.indexOf(':') == -1) break
            val tuple : ArrayList<String> = splitEntry(line)
            when (tuple[0]) {
                "xy" -> {
                    region.x = parseIntOr(tuple[1], 0)
                    region.y = parseIntOr(tuple[2], 0)
                }
                "size" -> {
                    region.width = parseIntOr(tuple[1], 0)
                    region.height = parseIntOr(tuple[2], 0)
                }
                "orig" -> {
                    region.originalWidth = parseIntOr(tuple[1], 0)
                    region.originalHeight = parseIntOr(tuple[2], 0)
                }
                "offset" -> {
                    region.offsetX = parseFloatOr(tuple[1], 0.0f)
                    region.offsetY = parseFloatOr(tuple[2], 0.0f)
                }
                "index" -> {
                    region.index = parseIntOr(tuple[1], -1)
                }
                "rotate" -> {
                    // true means 90 degrees and false means 0. Any other value is taken as a
                    // degree count, and rotated keeps its previous value.
                    when (tuple[1]) {
                        "true" -> {
                            region.rotated = true
                            region.rotate = 90
                        }
                        "false" -> {
                            region.rotated = false
                            region.rotate = 0
                        }
                        else -> {
                            region.rotate = parseIntOr(tuple[1], 0)
                        }
                    }
                }
                "bounds" -> {
                    // A single entry sets position and size; bounds: 2, 4, 30, 40 gives x 2, y 4,
                    // width 30, height 40.
                    region.x = parseIntOr( tuple[1], 0)
                    region.y = parseIntOr( tuple[2], 0)
                    region.width = parseIntOr( tuple[3], 0)
                    region.height = parseIntOr( tuple[4], 0)
                }
                "offsets" -> {
                    // The order is offsetX, offsetY, then original width and height.
                    region.offsetX = parseFloatOr( tuple[1], 0.0f)
                    region.offsetY = parseFloatOr( tuple[2], 0.0f)
                    region.originalWidth = parseIntOr( tuple[3], 0)
                    region.originalHeight = parseIntOr( tuple[4], 0)
                }
            }
        }

        return region
    }

    /**
     * For rotated regions, packed size and original size are swapped. A rotated entry of width 30
     * and height 40 becomes a 40 by 30 AtlasRegion on its page texture.
     */
    private fun addRegion(regionData: RegionData) {
        val page = regionData.page as Page
        val texture = page.pageTexture
        val x = regionData.x
        val y = regionData.y
        val width = if (regionData.rotated) regionData.height else regionData.width
        val height = if (regionData.rotated) regionData.width else regionData.height
        val region = AtlasRegion(texture, x, y, width, height)
        region.originalWidth=if (regionData.rotated) regionData.originalHeight else regionData.originalWidth
        region.originalHeight=if (regionData.rotated) regionData.originalWidth else regionData.originalHeight
        region.rotated=regionData.rotated
        region.name=regionData.name
        region.rotate=regionData.rotate
        region.index=regionData.index
        region.offsetX=regionData.offsetX
        region.offsetY=regionData.offsetY
        sprites.add(region)
    }

    /**
     * A file is opened only when the asset loader returns null. A missing file becomes an
     * AtlasException.
     */
    private fun readLines(): List<String>{
        var stream: InputStream? = FileUtil.openAssetOrNull(atlasPath)
        if (stream == null) {
            try {
                stream =  FileInputStream(atlasPath)
                classpathLoad =false
            } catch (e: FileNotFoundException) {
                throw AtlasException("File $atlasPath not find "+" e = $e")
            }
        }
        return InputStreamReader(stream, Charsets.UTF_8).readLines()
    }

    private fun resolvePath(subPath: String): String {
        // Replaces everything after the last slash. ui/skin.atlas with page skin.png gives
        // ui/skin.png, and a path with no slash gives the page name unchanged.
        return atlasPath.replaceAfterLast('/', subPath, subPath)
    }
    private fun parseAtlas() {
        val lines = readLines() as MutableList<String>
        // Trailing blank line ends the last entry
        lines.add("\n")

        var page: Page? = null
        // Every branch moves lineIndex forward: a blank line by one, and a parser to the first
        // line it did not use.
        while (lineIndex != lines.size) {
            val line = lines[lineIndex].trim()

            when {
                line.isEmpty() -> {
                     // A blank line closes the current page
                     page = null
                     lineIndex++
                }
                page == null -> {
                    page = parsePage(lines)
                    pages.add(page)
                }
                else -> {
                    val region = parseRegion(lines)
                    // A region with no orig or offsets entry takes its packed size as its original
                    // size.
                    if (region.originalWidth == 0 && region.originalHeight == 0) {
                        region.originalWidth = region.width
                        region.originalHeight = region.height
                    }
                    region.page = page
                    regions.add(region)
                }
            }
        }
        // AtlasRegions are built only after the whole file is parsed, in file order.
        for (r in regions){
            addRegion(r)
        }
    }

    private fun parseBoolean(value: String): Boolean {
        // An empty value gives false. Otherwise toBoolean gives true only for "true", ignoring
        // case.
        return if (value.isEmpty()) false else value.toBoolean()
    }
    private fun parseFloatOr(value: String, defaultValue: Float): Float {
        // An empty value gives the default. Any other text that is not a number throws
        // NumberFormatException.
        return if (value.isEmpty()) defaultValue else value.toFloat()
    }

    private fun parseIntOr(value: String, defaultValue: Int): Int {
        return if (value.isEmpty()) defaultValue else value.toInt()
    }

    /**
     * Splits "xy: 2, 4" into [xy, 2, 4]. The key keeps any spaces before the colon, and each value
     * piece is trimmed only at its start until the last, which is trimmed fully.
     */
    private fun splitEntry(entry: String): ArrayList<String> {
        val tuple = arrayListOf<String>()
        val trimmed = entry.trim()
        val colon = trimmed.indexOf(':')
        var value = trimmed.substring(0, colon)
        tuple.add(value)
        value = trimmed.substring(colon + 1).trim()
        var comma: Int

        while ((value.indexOf(',').also { comma = it }) != -1) {
            tuple.add(value.substring(0, comma)); value = value.substring(comma + 1).trim()
        }
        tuple.add(value.trim()); return tuple
    }

    /**
     * Hands each page texture back to the cache by the resolved name it was loaded under.
     */
    override fun dispose() {
        for (page in pages) {
            textureModel.releaseTexture(page.name)
        }
    }

    /**
     * Linear search in file order, so the first region with a given name is returned.
     */
    fun findRegion(name: String): AtlasRegion? {
        for (r in sprites) {
            if (r.name.equals(name)) return r
        }
        return null
    }

    /**
     * Returns the live list, so changes by callers show up in findRegion.
     */
    fun getSprites(): ArrayList<AtlasRegion> {
        return sprites
    }
    /**
     * The defaults, Nearest and ClampToEdge, stay in effect when a page has no filter or repeat
     * entry.
     */
    inner class Page : render2.Page() {
        lateinit var pageTexture : Texture2
        var magFilter = Texture2.TextureFilter.Nearest
        var minFilter = Texture2.TextureFilter.Nearest
        var wrapU = Texture2.TextureWrap.ClampToEdge
        var wrapV = Texture2.TextureWrap.ClampToEdge
        var name = ""
    }
    inner class AtlasRegion (t: Texture2, x: Int, y: Int, w: Int, h: Int) : TextureRegion(t,x,y,w,h) {
        var name: String? = null
        var offsetX: Float = 0f
        var offsetY: Float = 0f

        var rotated = false

        var rotate: Int = 0

        var index = -1

        /**
         * These start as the packed size, and addRegion overwrites them.
         */
        var originalWidth=w
        var originalHeight=h
        val width=w
        val height=h
    }
}
