/*
 * Sealed Parcelable base for the ImageInput and UnknownInput types, giving each an id, optional
 * alias, type, name, value and presentation.
 */
package app.datastore

import android.os.Parcelable

sealed class BaseInput : Parcelable {
    abstract val id: Int
    abstract val alias: String?
    abstract val type: String
    abstract val name: String
    abstract val value: Any
    abstract val present: PresentType
}
