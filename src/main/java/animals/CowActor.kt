/*
 * Defines a cow that walks to a milking spot and then plays its milking animations. Once the actor
 * is ready, doInit may abort the cow script and always dispatches the "cow_init_milk" event.
 * doStart queues approach states and then ACTION_MILK with param 0, and planActions later queues
 * ACTION_MILK with param 2. setState handles state numbers from 2000 up by storing them itself,
 * and doTick advances the milk animation and keeps worldZ from drifting past node 11.
 */
package animals

import bg.CowScript
import bg.ScriptCowController
import eg.EventBus
import j6.Vector2
import p5.Debug
import p5.Logger
import xb.ActorModel
import kotlin.math.exp

class CowActor private constructor(controller: AnimalController?, actor: ActorModel, id: Int) :
        AnimalBase(controller, actor, id) {
    /**
     * Indexed by the ACTION_MILK state param, so any param pushed with ACTION_MILK must lie in
     * 0..5: 0 plays "milk/start" and 2 plays "milk/milk".
     */
    private val milkAnimations: Array<String> = arrayOf(
        "milk/start",
        "milk/start2",
        "milk/milk",
        "milk/milk2",
        "milk/finish",
        "milk/finish2",
    )

    init {
        setManualPriority(true)
    }

    companion object {
        /**
         * The lowest state number that setState stores locally instead of passing to AnimalBase.
         */
        private const val ACTION_MILK: Int = 2000

        private const val EVENT_COW_INIT_MILK: String = "cow_init_milk"

        /**
         * One instance is shared by every cow, and getBounds returns that same object, not a copy.
         */
        private val bounds: Vector2 = Vector2(200f, 0f)

        fun getBounds(): Vector2 {
            return bounds
        }

        fun create(controller: AnimalController?, actor: ActorModel, id: Int): CowActor = CowActor(controller, actor, id)
    }

    private val actor: ActorModel
        get() = getHost().getActor()

    /**
     * The unchecked cast throws if the actor's script is not a ScriptCowController, while the
     * sub-script check only gives null.
     */
    private val cowScript: CowScript?
        get() {
            val script = actor.script as ScriptCowController
            val subScript = script.getSubScript()
            return subScript as? CowScript
        }

    private val isScriptReady: Boolean
        get() {
            return cowScript != null && actor.getSkeleton().isLoaded
        }

    override fun planActions() {
        this.pushState(ACTION_MILK, 2)
    }

    override fun doInit() {
        super.doInit()

        getHost().getActor().runWhenReady {
            val script = actor.script as ScriptCowController
            // The script is aborted when flag bit 2 is set or the script is not ready, but the
            // event below is dispatched in both cases.
            if ((flags and 2u) != 0u || !isScriptReady) {
                script.abort(2)
            }

            EventBus.dispatch(
                EventBus.Event(
                    EVENT_COW_INIT_MILK,
                    this@CowActor,
                    this@CowActor.requestProvider
                )
            )
        }
    }

    override fun doStart() {
        // Without flag bit 2 and a ready script, the cow finishes at once and queues nothing.
        if ((flags and 2u) == 0u && !isScriptReady) {
            this.finish()
            return
        }

        if ((flags and 1u) == 0u) {
            addState(18)
            addState(1002)
        }

        // Midpoint between nodes 15 and 11
        val midpointX: Float =
            (getGraph().getNode(15)
                .getPosition().coords()[0]
                    + getGraph().getNode(11).getPosition().coords()[0]) / 2.0f

        // Example: node 15 x = 100 and node 11 x = 300 give a midpoint of 200, so a cow at x = 150
        // pushes (14, 15), while one at x = 250 pushes (12, 200), (13, -1), (15, 11) and (1000,
        // 0).
        if (actor.worldX < midpointX) this.pushState(14, 15)
        else {
            val bounds: Vector2 = getBounds()
            this.pushState(12, bounds.coords()[0].toInt())
            this.pushState(13, bounds.coords()[1].toInt() - 1)
            this.pushState(15, 11)
            this.pushState(1000, 0)
        }

        this.pushState(ACTION_MILK, 0)
        super.doStart()
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)

        // Milliseconds to seconds, so a 16 ms tick gives dt = 0.016.
        val dt: Float = deltaMs.toFloat() * 0.001f
        if (this.getState() == ACTION_MILK) updateAnimation(0, dt)

        // Pull z back smoothly once it goes beyond the threshold.
        val node11Pos: FloatArray =
            getGraph().getNode(11)
                .getPosition()
                .coords()
        val threshold: Float = node11Pos[1] - 1

        if (subject.worldZ > threshold) {
            // Zeroing the z velocity keeps movement from pushing the cow further out while it is
            // pulled back.
            getVelocity().values()[2] = 0f

            // Exponential smoothing towards the threshold
            val rate: Float = 10f
            // Example: threshold 10, worldZ 12 and dt 0.016 give 10 + 2 * exp(-0.16) ≈ 11.70, so
            // each tick shrinks the excess without snapping.
            subject.worldZ = threshold + (subject.worldZ - threshold) * exp(-rate * dt)
        }
    }

    protected override fun setState(state: Int, param: Int) {
        if (Debug.enabled && this.isLoggingEnabled()) Logger.i(
            "===" + subject.name
                    + ".setState(" + stateToString(state) + ", " + param + ")"
        )

        // Only ACTION_MILK starts an animation, and it reads the param back after storeStateParam
        // has saved it.
        if (state < ACTION_MILK) super.setState(state, param)
        else {
            storeState(state)
            storeStateParam(param)

            if (state == ACTION_MILK) {
                playAnimation(
                    0,
                    milkAnimations[getStateParam()],
                    false
                )
            }
        }
    }
}
