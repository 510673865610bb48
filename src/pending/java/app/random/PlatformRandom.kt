package app.random

import java.util.Random

/**
 * Gives each thread its own java.util.Random, created on that thread's first access through
 * initialValue.
 */
internal class PlatformRandom : PlatformRandomBase() {
    private val randomStorage = ThreadLocalRandomStorage()

    override val random: Random
        get() = randomStorage.get()

    private class ThreadLocalRandomStorage : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }
}
