package app.datastore

/** How an input of a widget is presented in the editor (the manifest's `present` attribute). */
enum class PresentType {
    GOODSIMG, MULTIIMG, IMG, SELECTOR, TEXT, DATE, UNKNOW
}
