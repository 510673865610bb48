package app.weather

/** Something that can be asked to load its data again. */
interface Refreshable {
    fun refresh()
}
