/*
 * Holds two mutable integers, both defaulting to zero.
 */
package app.widget.editor

data class ImgInputConfig(
    var editMode: Int = 0,
    var addMoreVisibility: Int = 0
)
