/*
 * Shares the loaded skeleton JSON, the parsed skeleton data and an offscreen frame buffer for each
 * source path, with a reference count deciding when an entry is dropped. retain must come first:
 * it opens the file, from assets or else from the file system, and creates the entry. getData and
 * getFrameBuffer then fill the entry's fields lazily, and they return null for a path that was
 * never retained. release lowers the count and, at the last reference, disposes the frame buffer
 * and removes the entry.
 */
package app.element

import app.mesh.SkeletonData
import app.mesh.SkeletonJson
import effects.FileUtil
import exceptions.SpineLoadException
import framebuffer.FrameBuffer
import graphics.PixelFormat
import lifecycle.Disposable
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader

object SpineCache : Disposable {
    private val entries: HashMap<String, SkeletonJsonData> = HashMap<String, SkeletonJsonData>()

    private val refCounts: HashMap<String, Int> = HashMap<String, Int>()

    data class SkeletonJsonData(
        val json: SkeletonJson,
        var data: SkeletonData?,
        var frameBuffer: FrameBuffer?,
    )


    private fun loadData(path: String): SkeletonJsonData {
        val stream = openStream(path)
        val json = SkeletonJson(
            InputStreamReader(
                stream,
                Charsets.UTF_8
            )
        )
        return SkeletonJsonData(json, null, null)
    }

    private fun openStream(path: String): InputStream {
        FileUtil.openAssetOrNull(path)?.let {
            return it
        }
        try {
            return FileInputStream(path)
        } catch (e: FileNotFoundException) {
            throw SpineLoadException("File $path not find e = $e")
        }
    }

    fun getFrameBuffer(srcPath: String, width: Int, height: Int): FrameBuffer? {
        // Width and height count only when the buffer is first made. Later calls return the
        // existing buffer whatever size they ask for.
        if (entries[srcPath]?.frameBuffer == null) {
            entries[srcPath]?.frameBuffer = FrameBuffer(
                PixelFormat.DEFAULT.pixelType, width,
                height,
                true
            )
        }
        return entries[srcPath]?.frameBuffer
    }

    fun getData(srcPath: String): SkeletonData? {
        if (entries[srcPath]?.data == null) {
            entries[srcPath]?.data = entries[srcPath]?.json?.readSkeletonData(srcPath)
        }
        return entries[srcPath]?.data
    }

    fun retain(srcPath: String): SkeletonJson? {
        // Two retain calls set the count to 2. One release leaves 1, and the next release disposes
        // the entry, after which a retain loads the file again.
        val refCount = if (entries.containsKey(srcPath)) {
            refCounts[srcPath]!! + 1
        } else {
            entries[srcPath] = loadData(srcPath)
            1
        }
        refCounts[srcPath] = refCount
        return entries[srcPath]?.json
    }


    fun release(srcPath: String) {
        if (entries[srcPath] != null) {
            val refCount: Int = refCounts[srcPath]!!
            if (refCount > 1) {
                refCounts[srcPath] = refCount - 1
            } else if (refCount == 1) {
                refCounts[srcPath] = 0
                entries[srcPath]?.frameBuffer?.dispose()
                entries.remove(srcPath)
            }
        }
    }

    fun setAnimationListener(
        srcPath: String,
        textureAtlas: TextureAtlas?,
    ) {
        // Stores the atlas on the path's JSON reader, and does nothing for a path that has no
        // entry.
        entries[srcPath]?.json?.setAtlas(textureAtlas)
    }

    /** Frees every frame buffer and forgets every skeleton, whatever its count. */
    override fun dispose() {
        for (entry in entries.values) entry.frameBuffer?.dispose()
        entries.clear()
        refCounts.clear()
    }
}
