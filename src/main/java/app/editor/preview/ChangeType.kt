package app.editor.preview

/** What the last change to the preview's image list was, so the lists redraw only what moved. */
enum class ChangeType {
    TYPE_INIT,
    TYPE_ADD,
    TYPE_REMOVE,
    TYPE_CHANGE,
    TYPE_MOVE,
}
