/*
 * Decodes a binary container: a magic prefix, an endianness marker, a header length, a version, a
 * run of tagged 12-byte header records, a trailer value, and a table of fixed 16-byte entries.
 * parse reads the header through one ByteBuffer whose byte order is set from the marker. It
 * collects the tags, takes the row count and table size from them, skips forward to the table and
 * hands each entry slice to readEntry. A missing magic yields null, while a buffer that runs short
 * throws out of parse.
 */
package app.parser

import encoding.TextEncodings
import hexcodes.ByteUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList

object BinaryParser {

    /**
     * Arrays shorter than the four magic bytes are rejected up front so the copy below cannot
     * overrun.
     */
    fun hasMagic(data: ByteArray): Boolean {
        if (data.size < 4) {
            return false
        }
        val magic = ByteArray(4)
        System.arraycopy(data, 0, magic, 0, 4)
        if (magic.contentEquals(MarkerConstants.magic())) {
            return true
        }
        return false
    }

    /**
     * 解析二进制格式数据
     */
    fun parse(byteArray: ByteArray): ParsedData? {
        if (!hasMagic(byteArray)) {
            return null
        }
        val parsedData = ParsedData()
        // The magic is sliced off, so buffer positions count from byte 4 of the input.
        var byteBuffer = ByteBuffer.wrap(byteArray.sliceArray(4 until byteArray.size))
        val endianness = ByteArray(4) { 0x00 }
        byteBuffer[endianness]
        // If neither marker matches, the buffer keeps ByteBuffer's default big-endian order.
        if (endianness.contentEquals(MarkerConstants.littleEndianMarker())) {
            byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        } else if (endianness.contentEquals(MarkerConstants.bigEndianMarker())) {
            byteBuffer = byteBuffer.order(ByteOrder.BIG_ENDIAN)
        }
        val headerLengthData = ByteArray(4) { 0x00 }
        byteBuffer[headerLengthData]
        val headerLength =
            ByteUtil.toInt(headerLengthData, byteBuffer.order() == ByteOrder.LITTLE_ENDIAN)
        parsedData.setHeader(parsedData.Header(byteBuffer.order(), headerLength))
        val tags = app.parser.Tags()
        tags.version = byteBuffer.short
        // Tracks header bytes consumed: the declared header length plus the 2-byte version, and
        // each tag record below adds 12.
        var headerPos = headerLength + 2
        var tableSize = 0
        var tableRows = 0
        while (true) {
            var tagId = ByteArray(2) { 0x00 }
            byteBuffer[tagId]
            // Tag ids are reversed under little-endian order so they can be compared against the
            // marker constants in one byte order.
            if (byteBuffer.order() == ByteOrder.LITTLE_ENDIAN) {
                tagId = ByteUtil.reverse(tagId)
            }
            if (tagId.contentEquals(MarkerConstants.stringTag())) {
                val stringData = ByteArray(10) { 0x00 }
                byteBuffer[stringData]
                headerPos += 12
                // Only four bytes starting at offset 6 of the tag's ten-byte body are decoded as
                // text.
                tags.setStringTag(ByteUtil.toStringAt(stringData, 6, 4, TextEncodings.TAG_CHARSET))
                continue
            }
            if (tagId.contentEquals(MarkerConstants.offsetTag())) {
                val offsetData = ByteArray(10) { 0x00 }
                byteBuffer[offsetData]
                headerPos += 12
                // Bytes 6–9 of the body give the number of table rows read later; without this tag
                // the count stays 0 and no entries are read.
                tableRows = ByteUtil.toInt(
                    offsetData.sliceArray(6 until 10), byteBuffer.order() == ByteOrder.LITTLE_ENDIAN
                )
                tags.setOffsetTag(tableRows)
                continue
            }
            if (tagId.contentEquals(MarkerConstants.sizeTag())) {
                val sizeData = ByteArray(10) { 0x00 }
                byteBuffer[sizeData]
                headerPos += 12
                tableSize = ByteUtil.toInt(
                    sizeData.sliceArray(6 until 10), byteBuffer.order() == ByteOrder.LITTLE_ENDIAN
                )
                tags.setSizeTag(tableSize)
                continue
            }
            if (tagId.contentEquals(MarkerConstants.rawTag())) {
                val rawData = ByteArray(10) { 0x00 }
                byteBuffer[rawData]
                headerPos += 12
                tags.setRawTag(rawData)
                continue
            }
            // Trailer-tag records repeat the loop; the first unrecognized id ends it.
            if (!tagId.contentEquals(MarkerConstants.trailerTag())) {
                break
            }
            val trailerData = ByteArray(10) { 0x00 }
            byteBuffer[trailerData]
            headerPos += 12
            tags.setTrailerTag(trailerData)
        }
        // step back over the unrecognized tag id and read it as the trailer value
        byteBuffer.position(byteBuffer.position() - 2)
        // Four bytes are read from the rewound position, so the trailer value spans the two id
        // bytes plus the next two, in buffer order.
        val trailerId = ByteArray(4) { 0x00 }
        byteBuffer[trailerId]
        tags.setTrailer(ByteUtil.toInt(trailerId, byteBuffer.order() == ByteOrder.LITTLE_ENDIAN))
        parsedData.setTags(tags)
        val table = app.parser.Table()
        val entries: MutableList<ParsedData.Entry> = ArrayList()
        // Skips from the current position to the table. For example, headerLength 8 with two tag
        // records gives headerPos 34, and tableSize 100 moves 100 − (34 + 4) = 62 bytes ahead.
        byteBuffer.position(byteBuffer.position() + (tableSize - (headerPos + 4)))
        // Each row consumes exactly 16 bytes; fewer remaining bytes raise
        // BufferUnderflowException.
        for (i in 0 until tableRows) {
            val entryData = ByteArray(16) { 0x00 }
            byteBuffer[entryData]
            entries.add(readEntry(parsedData, entryData, byteBuffer.order()))
        }
        table.setEntries(entries)
        parsedData.setTable(table)
        return parsedData
    }

    /**
     * The slice is wrapped in a fresh big-endian buffer, so multi-byte fields are decoded by
     * ByteUtil using the byteOrder passed in rather than by buffer reads.
     */
    private fun readEntry(parsedData: ParsedData, byteArray: ByteArray, byteOrder: ByteOrder): ParsedData.Entry {
        val entry = app.parser.Entry()
        val byteBuffer = ByteBuffer.wrap(byteArray)
        val prefix = ByteArray(4) { 0x00 }
        byteBuffer[prefix]
        // Four bytes are consumed to keep the field alignment, but only the last three are stored
        // as the prefix.
        entry.setPrefix(prefix.sliceArray(1 until 4))
        val offset = ByteArray(4) { 0x00 }
        byteBuffer[offset]
        // Layout after the prefix: 4-byte offset, 4-byte length, 2-byte flags, 2-byte size,
        // filling the 16 bytes exactly.
        entry.setOffset(ByteUtil.toInt(offset, byteOrder == ByteOrder.LITTLE_ENDIAN))
        val length = ByteArray(4) { 0x00 }
        byteBuffer[length]
        entry.setLength(ByteUtil.toInt(length, byteOrder == ByteOrder.LITTLE_ENDIAN))
        val flags = ByteArray(2) { 0x00 }
        byteBuffer[flags]
        entry.setFlags(ByteUtil.toShort(flags, byteOrder == ByteOrder.LITTLE_ENDIAN))
        val size = ByteArray(2) { 0x00 }
        byteBuffer[size]
        entry.setSize(ByteUtil.toShort(size, byteOrder == ByteOrder.LITTLE_ENDIAN))
        return entry
    }
}
