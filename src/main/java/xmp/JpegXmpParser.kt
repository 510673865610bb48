/*
 * Pulls the XMP packet out of a JPEG section and turns it into the parsed XMPMeta paired with a
 * ContainerInfo. parseJpegSection drives the flow: parseXmp checks the section header, trims the
 * packet and parses it, then the metadata takes one of three paths, micro video (yields null),
 * motion photo (camera properties plus directory items) or plain container (directory items only).
 * The init block registers the namespace prefixes when the object is first used, before any of its
 * property paths are read.
 */
package xmp

import app.container.ContainerInfo
import app.container.ContainerInfo.ContainerItem
import app.container.ContainerPathBuilder
import com.adobe.internal.xmp.XMPException
import com.adobe.internal.xmp.XMPMeta
import com.adobe.internal.xmp.XMPMetaFactory
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.logging.Logger

object JpegXmpParser {
    private val logger =
        Logger.getLogger(xmp.JpegXmpParser::class.java.simpleName)

    /**
     * Namespace URIs that init binds to the prefixes GCamera, OpCamera, Container, Item and hdrgm,
     * which the property names below carry.
     */
    private const val CAMERA_NS = "http://ns.oplus.com/photos/1.0/camera/"
    private const val CAMERA_NS_GOOGLE = "http://ns.google.com/photos/1.0/camera/"
    private const val HDRGAINMAP_NS = "http://ns.adobe.com/hdr-gain-map/1.0/"
    private const val CONTAINER_NS = "http://ns.google.com/photos/1.0/container/"
    private const val CONTAINER_ITEM_NS = "http://ns.google.com/photos/1.0/container/item/"
    private const val MOTIONPHOTO_OWNER_PROP = "OpCamera:MotionPhotoOwner"
    private const val EDITOR_FLAG_PROP = "OpCamera:MotionPhotoEditorFlag"
    private const val OLIVEPHOTO_VERSION_PROP = "OpCamera:OLivePhotoVersion"
    private const val VIDEO_LENGTH_PROP = "OpCamera:VideoLength"
    private const val CAMERA_MOTIONPHOTO_PRESENTATIONTIMESTAMP_PROP =
        "OpCamera:MotionPhotoPrimaryPresentationTimestampUs"
    private const val CAMERA_MOTIONPHOTO_VIDEO_ENABLE = "OpCamera:MotionPhotoEnable"
    private const val CAMERA_MOTIONPHOTO_VIDEO_SOUND_ENABLE = "OpCamera:MotionPhotoSoundEnable"
    private const val CAMERA_MOTIONPHOTO_VIDEO_START = "OpCamera:MotionPhotoVideoStart"
    private const val CAMERA_MOTIONPHOTO_VIDEO_END = "OpCamera:MotionPhotoVideoEnd"

    /* register the namespace prefixes used by the property paths below */
    init {
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS_GOOGLE, "GCamera")
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS, "OpCamera")
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CONTAINER_NS, "Container")
            XMPMetaFactory.getSchemaRegistry().registerNamespace(CONTAINER_ITEM_NS, "Item")
            XMPMetaFactory.getSchemaRegistry().registerNamespace(HDRGAINMAP_NS, "hdrgm")
        } catch (e: XMPException) {
            // A failed registration is only logged; the object still initialises and parsing
            // proceeds.
            logger.warning("JpegXmpParser, [init] failed xmp registerNamespace")
        }
    }


    /**
     * Reads Mime, Semantic, Length and Padding of the directory entry that
     * ContainerPathBuilder.getItemPath(index) addresses. An absent text field becomes an empty
     * string and an absent number 0, but a Length or Padding that is not an integer makes toInt
     * throw NumberFormatException, which no caller in this object catches.
     */
    private fun readContainerItem(xmp: XMPMeta, index: Int): ContainerItem {
        val item = ContainerItem()
        var property = xmp.getStructField(
            CONTAINER_NS,
            ContainerPathBuilder.getItemPath(index), CONTAINER_ITEM_NS,
            "Item:Mime"
        )
        item.mime = property?.value ?: ""
        property = xmp.getStructField(
            CONTAINER_NS,
            ContainerPathBuilder.getItemPath(index), CONTAINER_ITEM_NS,
            "Item:Semantic"
        )
        item.semantic = property?.value ?: ""
        property = xmp.getStructField(
            CONTAINER_NS,
            ContainerPathBuilder.getItemPath(index), CONTAINER_ITEM_NS,
            "Item:Length"
        )
        item.length = property?.value?.toInt() ?: 0
        property = xmp.getStructField(
            CONTAINER_NS,
            ContainerPathBuilder.getItemPath(index), CONTAINER_ITEM_NS,
            "Item:Padding"
        )
        item.padding = property?.value?.toInt() ?: 0
        return item
    }

    /**
     * Scans backwards for the last '>' whose previous byte is not '?' and returns the index just
     * past it. Example: a packet ending in </x:xmpmeta>, padding and <?xpacket end="w"?> skips
     * that final ?> and ends right after </x:xmpmeta>. Index 0 is never tested, and with no match
     * the full length comes back.
     */
    private fun findXmpEnd(bs: ByteArray): Int {
        for (i in bs.size - 1 downTo 1) {
            if (bs[i].toInt() == 0x3e && bs[i - 1].toInt() != 0x3f) {
                return i + 1
            }
        }
        return bs.size
    }

    private fun parseXmp(jpegSection: JpegSection): XMPMeta? {
        if (!isXmpSection(jpegSection.data)) {
            return null
        }
        // Any exception, including a parse failure in parseFromBuffer, is logged and turns into null.
        return kotlin.runCatching {
            // the XMP packet follows the 29-byte "http://ns.adobe.com/xap/1.0/\0" header
            val xmpLen = findXmpEnd(jpegSection.data) - 29
            val xmpStartIndex = 29
            val bs = ByteArray(xmpLen)
            System.arraycopy(jpegSection.data, xmpStartIndex, bs, 0, xmpLen)
            XMPMetaFactory.parseFromBuffer(bs)
        }.getOrElse { e ->
            logger.warning("JpegXmpParser, [getXmpMeta] failed:${e.message}")
            null
        }
    }

    /**
     * Only the presence of GCamera:MicroVideoVersion counts; its value is never read.
     */
    private fun isMicroVideo(xmp: XMPMeta): Boolean {
        val property =
            xmp.getProperty(CAMERA_NS_GOOGLE, "GCamera:MicroVideoVersion")
        return property != null
    }

    /**
     * Presence alone decides, so a GCamera:MotionPhoto value of 0 still selects the motion photo
     * path.
     */
    private fun isMotionPhoto(xmp: XMPMeta): Boolean {
        val property = xmp.getProperty(CAMERA_NS_GOOGLE, "GCamera:MotionPhoto")
        return property != null
    }

    private fun parseMicroVideo(xmp: XMPMeta): Pair<XMPMeta, ContainerInfo>? {
        //do nothing
        return null
    }

    /**
     * Builds a ContainerInfo with type 2 from the Google camera, OpCamera and hdrgm properties
     * plus the directory items. Absent flag, version, Google timestamp, OLive version and video
     * length fall back to 0, "" or 0L, the OpCamera primary timestamp to -1L, and the remaining
     * values stay null; a present non-numeric value for a number field throws
     * NumberFormatException out through parseJpegSection.
     */
    private fun parseMotionPhoto(xmp: XMPMeta): Pair<XMPMeta, ContainerInfo> {
        val info = ContainerInfo()
        info.type = 2

        val motionPhotoFlag =
            xmp.getProperty(CAMERA_NS_GOOGLE, "GCamera:MotionPhoto")?.value?.toInt() ?: 0
        val motionPhotoVersion = xmp.getProperty(CAMERA_NS_GOOGLE, "GCamera:MotionPhotoVersion")?.value ?: ""
        val motionPhotoPresentationTimestamp = xmp.getProperty(
            CAMERA_NS_GOOGLE,
            "GCamera:MotionPhotoPresentationTimestampUs"
        )?.value?.toLong() ?: 0L
        val mainThumbTimestamps = xmp.getProperty(
            CAMERA_NS,
            CAMERA_MOTIONPHOTO_PRESENTATIONTIMESTAMP_PROP
        )?.value?.toLong() ?: -1L
        val hdrgmVersion: String? = xmp.getProperty(HDRGAINMAP_NS, "hdrgm:Version")?.value
        val motionPhotoOwner: String? = xmp.getProperty(CAMERA_NS, MOTIONPHOTO_OWNER_PROP)?.value
        val oLivePhotoVersion: Int = xmp.getProperty(CAMERA_NS, OLIVEPHOTO_VERSION_PROP)?.value?.toInt() ?: 0
        val videoLength: Long = xmp.getProperty(CAMERA_NS, VIDEO_LENGTH_PROP)?.value?.toLong() ?: 0L
        // String.toBoolean yields true only for "true" in any letter case; any other text gives
        // false rather than an error.
        val motionPhotoEnable = xmp.getProperty(CAMERA_NS, CAMERA_MOTIONPHOTO_VIDEO_ENABLE)?.value?.toBoolean()
        val motionPhotoSoundEnable = xmp.getProperty(CAMERA_NS, CAMERA_MOTIONPHOTO_VIDEO_SOUND_ENABLE)?.value?.toBoolean()
        val motionPhotoVideoStart = xmp.getProperty(CAMERA_NS, CAMERA_MOTIONPHOTO_VIDEO_START)?.value?.toLong()
        val motionPhotoVideoEnd = xmp.getProperty(CAMERA_NS, CAMERA_MOTIONPHOTO_VIDEO_END)?.value?.toLong()
        val motionPhotoEditorFlag = xmp.getProperty(CAMERA_NS, EDITOR_FLAG_PROP)?.value?.toInt()

        info.motionPhotoOwner = motionPhotoOwner
        info.motionPhotoEnable = motionPhotoEnable
        info.motionPhotoSoundEnable = motionPhotoSoundEnable
        info.motionPhotoEditorFlag = motionPhotoEditorFlag
        info.motionPhotoVideoStart = motionPhotoVideoStart
        info.motionPhotoVideoEnd = motionPhotoVideoEnd
        info.motionPhotoFlag = motionPhotoFlag
        info.motionPhotoVersion = motionPhotoVersion
        info.motionPhotoPresentationTimestampUs = motionPhotoPresentationTimestamp
        info.motionPhotoPrimaryPresentationTimestampUs = mainThumbTimestamps
        info.hdrgmVersion = hdrgmVersion
        info.oLivePhotoVersion = oLivePhotoVersion
        info.videoLength = videoLength

        // Items are added in directory order; with no entries, info.items is left unassigned
        // instead of set to an empty list.
        val count = xmp.countArrayItems(CONTAINER_NS, "Container:Directory")
        if (count > 0) {
            info.items = ArrayList()
            for (index in 0 until count) {
                info.items?.add(readContainerItem(xmp, index))
            }
        }
        return Pair(xmp, info)
    }

    /**
     * Decodes the first 29 bytes as UTF-8 and requires an exact match with the header, trailing
     * NUL included; data shorter than 29 bytes is rejected before any copy.
     */
    fun isXmpSection(data: ByteArray): Boolean {
        // an XMP section starts with the 29-byte "http://ns.adobe.com/xap/1.0/\0" header
        if (data.size < 29) {
            return false
        }
        try {
            val bs = ByteArray(29)
            System.arraycopy(data, 0, bs, 0, 29)
            val forName: Charset = Charset.forName("UTF-8")
            return String(
                bs,
                forName
            ) == "http://ns.adobe.com/xap/1.0/\u0000"
        } catch (e: UnsupportedEncodingException) {
            logger.warning("isXmpSection error, $e")
            return false
        }
    }

    /**
     * Returns null if the section is not XMP or fails to parse, and for micro video. The
     * micro-video check runs first, so a packet marked both ways never reaches parseMotionPhoto;
     * errors from the motion photo or directory reads are not caught here.
     */
    fun parseJpegSection(jpegSection: JpegSection): Pair<XMPMeta, ContainerInfo>? {
        val xmp = parseXmp(jpegSection) ?: return null
        if (isMicroVideo(xmp)) {
            return parseMicroVideo(xmp)
        } else if (isMotionPhoto(xmp)) {
            return parseMotionPhoto(xmp)
        }

        // Plain container path: only the directory items are filled, with no type or camera fields
        // assigned.
        val info = ContainerInfo()
        val count = xmp.countArrayItems(CONTAINER_NS, "Container:Directory")
        if (count > 0) {
            info.items = ArrayList()
            for (index in 0 until count) {
                info.items?.add(readContainerItem(xmp, index))
            }
        }
        return Pair(xmp, info)
    }

}
