package wanderers

import xb.Actor
import xb.ActorModel

/** An actor that wanders the walk graph under its WanderController; companion is the subclass's. */
abstract class WanderingActor(
    companion: Any,
    private val controller: WanderController,
    actor: ActorModel,
    id: Int
) : Actor(actor, id) {
    fun setSpeedFactor(f: Float) {
        walkSpeedFactor = f
    }

    fun getRainLevel(): Float = controller.getRainLevel()

    /** Queues a walk to point (state 14), unless the wanderer stands at it or heads for it. */
    fun goToPoint(point: Int): Boolean {
        if (isAtOrHeadingFor(getGraph().getNode(point).getPosition())) return false
        pushState(14, point)
        return true
    }
}
