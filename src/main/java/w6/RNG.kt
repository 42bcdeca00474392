package w6

import kotlin.random.Random

class RNG(seed: Int) {
    private val random: Random = Random(seed)

    /** An int from 0 until bound. */
    fun nextIndex(bound: Int): Int = random.nextInt(bound)
}
