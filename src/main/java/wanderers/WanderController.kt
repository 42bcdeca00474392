package wanderers

import eg.EventBus

/** Holds the rain level; rain that begins is sent as a "rain" event with the level. */
class WanderController {
    private var rainLevel: Float = 0f

    fun getRainLevel(): Float = rainLevel

    fun setRainLevel(level: Float) {
        val begins = rainLevel <= 0f && level > 0f
        rainLevel = level
        if (begins) EventBus.dispatch(EventBus.Event("rain", this, level))
    }
}
