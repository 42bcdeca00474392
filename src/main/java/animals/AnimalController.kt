package animals

import xb.ActorModel

/** Hosts an animal in the scene: the model it drives. */
class AnimalController(private val actor: ActorModel) {
    fun getActor(): ActorModel = actor
}
