package app.editor.preview

/** The screen that hosts [PrimaryFragment]: how many images it takes and which one opens first. */
interface PhotoPreviewHost {
    val maxItems: Int

    val selectedPosition: Int
}
