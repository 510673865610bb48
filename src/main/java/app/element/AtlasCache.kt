/*
 * Shares one TextureAtlas per atlas path and premultiplied flag, counting how many callers hold
 * it. acquire builds the atlas on the first request and otherwise raises the count. release lowers
 * the count, and when it falls from one it disposes the atlas and drops the key. dispose frees
 * every remaining atlas at once.
 */
package app.element

import lifecycle.Disposable

object AtlasCache: Disposable {
    private val atlasMap = HashMap<AtlasData, TextureAtlas>()
    /**
     * Holds the same keys as atlasMap, which is why the non-null assertions on it hold for any key
     * found there.
     */
    private val refCounts = HashMap<AtlasData, Int>()
    private fun createAtlas(atlasPath: String, inPremultiplied: Boolean, textureModel: TextureCache): TextureAtlas{
        return TextureAtlas(atlasPath, inPremultiplied, textureModel)
    }

    fun acquire(srcPath: String, premultiplied: Boolean, textureModel: TextureCache): TextureAtlas?{
        // Data class equality makes the key. The same path with the other premultiplied flag gets
        // its own atlas.
        val key = AtlasData(srcPath, premultiplied)
        if (atlasMap.containsKey(key)) {
            refCounts[key] = refCounts[key]!! + 1
        } else {
            atlasMap[key] = createAtlas(srcPath, premultiplied, textureModel)
            refCounts[key] = 1
        }
        return atlasMap[key]
    }

    /**
     * A key that was never acquired, or is already freed, is ignored.
     */
    fun release(srcPath: String, premultiplied: Boolean){
        val key = AtlasData(srcPath, premultiplied)
        val atlas = atlasMap[key]
        if (atlas!=null) {
            if (refCounts[key]!! > 1) {
                refCounts[key] = refCounts[key]!! - 1
            }else if (refCounts[key]!! == 1){
                refCounts[key]=0
                atlas.dispose()
                atlasMap.remove(key)
            }
        }
    }

    /** Frees every atlas still held, whatever its count. */
    override fun dispose() {
        for (atlas in atlasMap.values) atlas.dispose()
        atlasMap.clear()
        refCounts.clear()
    }

    data class AtlasData(val atlasPath: String, val inPremultiplied: Boolean)
}
