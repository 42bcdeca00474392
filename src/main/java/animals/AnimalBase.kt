package animals

import xb.Actor
import xb.ActorModel

abstract class AnimalBase(controller: AnimalController?, actor: ActorModel, id: Int) : Actor(actor, id) {
    /** The animal's host, sent with its requests; made here when the creator gives none. */
    val requestProvider: AnimalController = controller ?: AnimalController(actor)
    private var manualPriority: Boolean = false

    fun setManualPriority(b: Boolean) {
        manualPriority = b
    }

    fun getHost(): AnimalController = requestProvider

    override fun doInit() {
        super.doInit()
        setupActor()
    }
}
