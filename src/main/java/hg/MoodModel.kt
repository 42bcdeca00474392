package hg

/** Tiredness from 0 (fresh) to 1 (worn out): above the middle the actor is tired, below it restless. */
class MoodModel(private val tiredness: Float) {
    fun getTiredness(): Float = tiredness

    fun isTired(): Boolean = tiredness > 0.5f

    fun isRestless(): Boolean = tiredness < 0.5f
}
