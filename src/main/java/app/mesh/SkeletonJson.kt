package app.mesh

import app.element.TextureAtlas
import graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import render.mesh.ClippingAttachment
import render.mesh.MeshAttachment
import render.mesh.MeshBase
import render.mesh.MeshRenderer
import render.mesh.RegionAttachment
import java.io.Reader

/**
 * Reads a skeleton json file: bones, slots, the default skin's region, mesh and clipping
 * attachments (their images come from the atlas set with setAtlas) and the bone rotate, translate
 * and scale and slot attachment and colour timelines of the animations.
 */
class SkeletonJson(reader: Reader) {
    private val text: String = reader.use { it.readText() }
    private var atlas: TextureAtlas? = null

    fun setAtlas(atlas: TextureAtlas?) {
        this.atlas = atlas
    }

    /** [path] names the file in errors only. */
    fun readSkeletonData(path: String): SkeletonData {
        val root = try {
            JSONObject(text)
        } catch (e: org.json.JSONException) {
            throw exceptions.SpineLoadException("Bad skeleton file $path: ${e.message}")
        }
        val info = root.optJSONObject("skeleton") ?: JSONObject()
        val data = SkeletonData(info.optDouble("width", 0.0).toFloat(), info.optDouble("height", 0.0).toFloat())
        root.optJSONArray("bones")?.forEachObject { bone ->
            val parent = bone.optString("parent", "").let { if (it.isEmpty()) null else data.findBone(it) }
            data.bones.add(SkeletonData.BoneData(data.bones.size, bone.getString("name"), parent).apply {
                x = bone.float("x", 0f)
                y = bone.float("y", 0f)
                rotation = bone.float("rotation", 0f)
                scaleX = bone.float("scaleX", 1f)
                scaleY = bone.float("scaleY", 1f)
                shearX = bone.float("shearX", 0f)
                shearY = bone.float("shearY", 0f)
            })
        }
        root.optJSONArray("slots")?.forEachObject { slot ->
            val bone = data.findBone(slot.getString("bone")) ?: return@forEachObject
            data.slots.add(SkeletonData.SlotData(data.slots.size, slot.getString("name"), bone).apply {
                slot.optString("color", "").let { if (it.isNotEmpty()) color.set(Color.valueOf(it)) }
                attachmentName = slot.optString("attachment", "").ifEmpty { null }
            })
        }
        readSkin(root, data)
        root.optJSONObject("animations")?.let { animations ->
            for (name in animations.keys()) data.animations.add(readAnimation(name, animations.getJSONObject(name), data))
        }
        return data
    }

    /** The default skin: an array of named skins in newer files, an object of skins in older ones. */
    private fun readSkin(root: JSONObject, data: SkeletonData) {
        val skins = root.opt("skins")
        val skin = when (skins) {
            is JSONArray -> (0 until skins.length()).map { skins.getJSONObject(it) }
                .firstOrNull { it.optString("name") == "default" }?.optJSONObject("attachments")
            is JSONObject -> skins.optJSONObject("default")
            else -> null
        } ?: return
        for (slotName in skin.keys()) {
            val slot = data.findSlot(slotName) ?: continue
            val entries = skin.getJSONObject(slotName)
            for (name in entries.keys()) {
                readAttachment(name, entries.getJSONObject(name), data)?.let { data.addAttachment(slot.index, name, it) }
            }
        }
    }

    private fun readAttachment(name: String, map: JSONObject, data: SkeletonData): MeshBase? {
        val color = map.optString("color", "").let { if (it.isEmpty()) Color() else Color.valueOf(it) }
        when (map.optString("type", "region")) {
            "region" -> {
                val region = atlas?.findRegion(map.optString("path", name)) ?: return null
                return RegionAttachment(
                    name, region, map.float("x", 0f), map.float("y", 0f), map.float("rotation", 0f),
                    map.float("scaleX", 1f), map.float("scaleY", 1f), map.float("width", 32f), map.float("height", 32f), color
                )
            }
            "mesh" -> {
                val region = atlas?.findRegion(map.optString("path", name)) ?: return null
                val uvs = map.getJSONArray("uvs").toFloats()
                val triangles = map.getJSONArray("triangles").let { t -> ShortArray(t.length()) { t.getInt(it).toShort() } }
                return MeshAttachment(name, region, uvs, triangles, color).also { readVertices(it, map, uvs.size) }
            }
            "clipping" -> {
                val end = map.optString("end", "").ifEmpty { null }
                return ClippingAttachment(name, end).also { readVertices(it, map, map.getInt("vertexCount") shl 1) }
            }
            else -> return null
        }
    }

    /**
     * Plain x, y pairs when there are as many values as the vertices need; otherwise per vertex a
     * bone count, then bone index, x, y and weight for each bone.
     */
    private fun readVertices(attachment: MeshRenderer, map: JSONObject, length: Int) {
        val values = map.getJSONArray("vertices").toFloats()
        attachment.vertexCount = length
        if (values.size == length) {
            attachment.vertices = values
            return
        }
        val bones = ArrayList<Int>()
        val weights = ArrayList<Float>()
        var i = 0
        while (i < values.size) {
            val count = values[i++].toInt()
            bones.add(count)
            repeat(count) {
                bones.add(values[i].toInt())
                weights.add(values[i + 1])
                weights.add(values[i + 2])
                weights.add(values[i + 3])
                i += 4
            }
        }
        attachment.indices = bones.toIntArray()
        attachment.vertices = weights.toFloatArray()
    }

    private fun readAnimation(name: String, map: JSONObject, data: SkeletonData): Animation {
        val timelines = ArrayList<Animation.Timeline>()
        map.optJSONObject("bones")?.let { bones ->
            for (boneName in bones.keys()) {
                val bone = data.findBone(boneName) ?: continue
                val types = bones.getJSONObject(boneName)
                for (type in types.keys()) {
                    val frames = types.getJSONArray(type)
                    when (type) {
                        "rotate" -> timelines.add(Animation.RotateTimeline(bone.index, keys(frames) {
                            floatArrayOf(it.float("value", it.float("angle", 0f)))
                        }))
                        "translate" -> timelines.add(Animation.TranslateTimeline(bone.index, keys(frames) {
                            floatArrayOf(it.float("x", 0f), it.float("y", 0f))
                        }))
                        "scale" -> timelines.add(Animation.ScaleTimeline(bone.index, keys(frames) {
                            floatArrayOf(it.float("x", 1f), it.float("y", 1f))
                        }))
                    }
                }
            }
        }
        map.optJSONObject("slots")?.let { slots ->
            for (slotName in slots.keys()) {
                val slot = data.findSlot(slotName) ?: continue
                val types = slots.getJSONObject(slotName)
                for (type in types.keys()) {
                    val frames = types.getJSONArray(type)
                    when (type) {
                        "attachment" -> timelines.add(Animation.AttachmentTimeline(slot.index, (0 until frames.length()).map {
                            val frame = frames.getJSONObject(it)
                            Animation.Key(frame.float("time", 0f), FloatArray(0), true, frame.optString("name", "").ifEmpty { null })
                        }))
                        "color", "rgba" -> timelines.add(Animation.ColorTimeline(slot.index, keys(frames) {
                            Color.valueOf(it.optString("color", "ffffffff")).let { c -> floatArrayOf(c.r, c.g, c.b, c.a) }
                        }))
                    }
                }
            }
        }
        val duration = timelines.maxOfOrNull { t -> t.keys.maxOfOrNull { it.time } ?: 0f } ?: 0f
        return Animation(name, timelines, duration)
    }

    /** Curves other than "stepped" are read as straight lines between keys. */
    private fun keys(frames: JSONArray, values: (JSONObject) -> FloatArray): List<Animation.Key> =
        (0 until frames.length()).map {
            val frame = frames.getJSONObject(it)
            Animation.Key(frame.float("time", 0f), values(frame), frame.optString("curve") == "stepped")
        }

    private fun JSONObject.float(key: String, default: Float): Float = optDouble(key, default.toDouble()).toFloat()

    private fun JSONArray.toFloats(): FloatArray = FloatArray(length()) { getDouble(it).toFloat() }

    private inline fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
        for (i in 0 until length()) action(getJSONObject(i))
    }
}
