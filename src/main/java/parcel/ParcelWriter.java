/*
 * Writes typed fields into an Android Parcel, each preceded by an int header that holds the field
 * id in the low 16 bits and the byte length in the high 16 bits. If the length is 65535 or more,
 * the high bits are 0xFFFF and the length follows as a separate int. Variable-size values go
 * through beginNestedHeader, which writes that long form with a placeholder length and returns the
 * position after it. Once the value is written, finishHeader seeks back and patches the
 * placeholder with the real byte count. Null values are omitted, or written as a zero-length
 * header when parcelNulls is set.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Writes fields with an id/length header into a {@link Parcel}.
 */
public final class ParcelWriter {

    /**
     * The offset must be the position returned by beginNestedHeader or beginHeader, directly after
     * the length int, so offset - 4 is the placeholder. For example, offset 8 with the cursor at
     * 28 writes length 20 there and then puts the cursor back at 28, so later writes append.
     */
    public static void finishHeader(Parcel parcel, int offset) {
        final int pos = parcel.dataPosition();
        parcel.setDataPosition(offset - 4);
        parcel.writeInt(pos - offset);
        parcel.setDataPosition(pos);
    }

    /**
     * The value writes itself between the nested header and its patched length. A null value with
     * parcelNulls set yields a header of size 0, so a reader can tell present-but-null from
     * absent; otherwise the field is left out.
     */
    public static void writeParcelable(
            Parcel parcel,
            int fieldId,
            @Nullable Parcelable value,
            int parcelableFlags,
            boolean parcelNulls) {
        if (value != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            value.writeToParcel(parcel, parcelableFlags);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    /**
     * Stored as an int 1 or 0 in a 4-byte field. Null always omits the field, since there is no
     * parcelNulls option here.
     */
    public static void writeBoolean(Parcel parcel, int fieldId, @Nullable Boolean value) {
        if (value != null) {
            writeHeader(parcel, fieldId, 4);
            parcel.writeInt(value ? 1 : 0);
        }
    }

    public static void writeFloatObject(
            Parcel parcel,
            int fieldId,
            @Nullable Float value) {
        if (value != null) {
            writeHeader(parcel, fieldId, 4);
            parcel.writeFloat(value.floatValue());
        }
    }

    public static void writeIntegerObject(
            Parcel parcel,
            int fieldId,
            @Nullable Integer value) {
        if (value != null) {
            writeHeader(parcel, fieldId, 4);
            parcel.writeInt(value);
        }
    }

    /**
     * Declares 8 bytes, the size of the long that follows.
     */
    public static void writeLongObject(Parcel parcel, int fieldId, @Nullable Long value) {
        if (value != null) {
            writeHeader(parcel, fieldId, 8);
            parcel.writeLong(value);
        }
    }

    public static void writeString(
            Parcel parcel,
            int fieldId,
            @Nullable String string,
            boolean parcelNulls) {
        if (string != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            parcel.writeString(string);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    /**
     * Layout inside the nested field: the element count, then for each element either its own
     * length-prefixed body or a lone int 0 when the element is null.
     */
    public static <T extends Parcelable> void writeParcelableList(
            Parcel parcel,
            int fieldId,
            List<T> list,
            int parcelableFlags,
            boolean parcelNulls) {
        if (list != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            final int count = list.size();
            parcel.writeInt(count);
            for (T t : list) {
                if (t != null) {
                    writeNestedParcelable(parcel, t, parcelableFlags);
                } else {
                    parcel.writeInt(0);
                }
            }
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    /**
     * The whole map goes through Parcel.writeMap, and its byte size is measured afterwards by
     * finishHeader.
     */
    public static void writeMap(
            Parcel parcel, int fieldId, Map map, boolean parcelNulls) {
        if (map != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            parcel.writeMap(map);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    public static void writeByteArray(
            Parcel parcel, int fieldId, @Nullable byte[] data, boolean parcelNulls) {
        if (data != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            parcel.writeByteArray(data);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    public static void writeFloatArray(
            Parcel parcel, int fieldId, @Nullable float[] values, boolean parcelNulls) {
        if (values != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            parcel.writeFloatArray(values);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    public static void writeIntArray(
            Parcel parcel, int fieldId, @Nullable int[] values, boolean parcelNulls) {
        if (values != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            parcel.writeIntArray(values);
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    /**
     * Uses the same count-then-elements layout as writeParcelableList, so a reader can decode both
     * with one routine.
     */
    public static <T extends Parcelable> void writeParcelableArray(
            Parcel parcel,
            int fieldId,
            @Nullable T[] values,
            int parcelableFlags,
            boolean parcelNulls) {
        if (values != null) {
            final int offset = beginNestedHeader(parcel, fieldId);
            final int count = values.length;
            parcel.writeInt(count);
            for (T t : values) {
                if (t != null) {
                    writeNestedParcelable(parcel, t, parcelableFlags);
                } else {
                    parcel.writeInt(0);
                }
            }
            finishHeader(parcel, offset);
        } else if (parcelNulls) {
            writeHeader(parcel, fieldId, 0);
        }
    }

    /**
     * Writes a placeholder int, lets the object write itself, then overwrites the placeholder with
     * the byte count and moves back to the end. For example, a placeholder at 100 with the body
     * running from 104 to 140 stores 36.
     */
    private static <T extends Parcelable> void writeNestedParcelable(
            Parcel parcel, T t, int parcelableFlags) {
        final int sizePosition = parcel.dataPosition();
        parcel.writeInt(1);
        final int startPosition = parcel.dataPosition();
        t.writeToParcel(parcel, parcelableFlags);
        final int stopPosition = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(stopPosition - startPosition);
        parcel.setDataPosition(stopPosition);
    }

    /**
     * Sizes from this value on are written as a separate int after the field id.
     */
    private static final int DEFAULT_SIZE_LIMIT = 65535;
    /**
     * Value to write in a field length to represent the length not being written
     * in the field header
     */
    private static final int SIZE_SELF = 65535;

    /**
     * Short form example: field id 3 with size 4 gives 0x00040003. Any size of 65535 or more
     * switches to the 0xFFFF marker followed by a separate length int. Field ids above 0xFFFF
     * would overlap the size bits.
     */
    private static void writeHeader(Parcel parcel, int fieldId, int fieldSize) {
        if (fieldSize >= DEFAULT_SIZE_LIMIT) {
            parcel.writeInt(fieldId | 0xFFFF0000);
            parcel.writeInt(fieldSize);
        } else {
            parcel.writeInt(fieldId | (fieldSize << 16));
        }
    }

    /**
     * SIZE_SELF equals the limit, which forces the long form, so there is a separate length int
     * for finishHeader to patch at returned position minus 4.
     */
    private static int beginNestedHeader(Parcel parcel, int fieldId) {
        writeHeader(parcel, fieldId, SIZE_SELF);
        return parcel.dataPosition();
    }

    /**
     * Writes the object header and returns the position after it.
     */
    public static int beginHeader(Parcel parcel) {
        // The caller must pass the returned position to finishHeader after writing every field, or
        // the object length keeps its placeholder value.
        writeHeader(parcel, 20293, SIZE_SELF);
        return parcel.dataPosition();
    }
}
