/*
 * Defines a sheep that, on start, queues moves of state 14 with params 8, 1, 0 and 2, and whose
 * planActions queues state 14 with a random param from points. setState stores state numbers from
 * 2000 up without playing anything.
 */
package animals

import p5.Debug
import p5.Logger
import xb.ActorModel

class SheepActor private constructor(controller: AnimalController?, actor: ActorModel, id: Int = 0) :
        AnimalBase(controller, actor, id) {
    /**
     * Candidate params for planActions, each equally likely under random().
     */
    private val points: Array<Int> = arrayOf(15, 11, 34, 8, 5, 1, 18, 41)

    override fun planActions() {
        this.pushState(14, points.random())
    }

    override fun doStart() {
        // When flag bit 1 is clear, states 18 and 1002 are added before the moves, as in CowActor.
        if ((flags and 1u) == 0u) {
            addState(18)
            addState(1002)
        }

        this.pushState(14, 8)
        this.pushState(14, 1)
        this.pushState(14, 0)
        this.pushState(14, 2)

        super.doStart()
    }

    protected override fun setState(state: Int, param: Int) {
        if (Debug.enabled && this.isLoggingEnabled()) Logger.i(
            "===" + subject.name
                    + ".setState(" + stateToString(state) + ", " + param + ")"
        )

        // States from 2000 up are only recorded, and no animation is started for them.
        if (state < 2000) super.setState(state, param)
        else {
            storeState(state)
            storeStateParam(param)
        }
    }

    companion object {
        fun create(controller: AnimalController?, actor: ActorModel, id: Int = 0): SheepActor = SheepActor(controller, actor, id)
    }
}
