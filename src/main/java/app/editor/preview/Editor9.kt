package app.editor.preview

/** The screen that hosts [PrimaryFragment]: how many images it takes and which one opens first. */
interface Editor9 {
    val maxItems: Int

    val selectedPosition: Int
}
