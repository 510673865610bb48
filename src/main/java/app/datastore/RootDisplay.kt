package app.datastore

/** What a rendered root knows of the screen it is drawn for. */
interface RootDisplay {
    /** Pixels per unit of the widget's layout. */
    val scale: Float
    val rawWidth: Int
    val rawHeight: Int
    val density: Float
    /** Night bits of the configuration's uiMode. */
    val uiMode: Int
}
