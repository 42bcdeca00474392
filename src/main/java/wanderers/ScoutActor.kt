/*
 * Defines a scout that always spawns at graph node 2 and queues states 1001, 1002, 1008 and 1010
 * on start. planActions then queues state 1 ten times with a fixed list of params, and setState
 * only logs before delegating.
 */
package wanderers

import p5.Debug
import p5.Logger
import j6.Vector2
import xb.ActorModel

class ScoutActor(controller: WanderController, actor: ActorModel) :
        WanderingActor(Companion, controller, actor, 0) {
    init {
        setVariant(1)
    }

    override fun planActions() {
        // Params run in the order 9, 12, 14, 15, 10, 11, 13, 20, 3, 2 every time a plan is made.
        this.pushState(1, 9)

        this.pushState(1, 12)
        this.pushState(1, 14)
        this.pushState(1, 15)
        this.pushState(1, 10)

        this.pushState(1, 11)
        this.pushState(1, 13)
        this.pushState(1, 20)

        this.pushState(1, 3)
        this.pushState(1, 2)
    }

    override fun doInit() {
        super.doInit()
        setupActor()
    }

    override fun doStart() {
        this.pushState(1001, 0)
        this.pushState(1002, 0)
        this.pushState(1008, 0)
        this.pushState(1010, 0)

        // The scout is placed at node 2 unconditionally, whereas RainWanderer repositions only
        // when flag bit 1 is set.
        val spawn: Vector2 = getGraph().getNode(2).getPosition()
        subject.worldX = spawn.coords()[0]
        subject.worldZ = spawn.coords()[1]

        super.doStart()
    }

    protected override fun setState(state: Int, param: Int) {
        if (Debug.enabled && this.isLoggingEnabled()) Logger.i(
            "===" + subject.name
                    + ".setState(" + stateToString(state) + ", " + param + ")"
        )

        super.setState(state, param)
    }

    /**
     * The empty companion object is passed as the first WanderingActor constructor argument.
     */
    companion object
}
