/*
 * Defines a wanderer that roams random graph nodes, plays emote animations, and reacts to rain.
 * doStart picks one of two node sets, queues the opening states and then subscribes to "rain"
 * events, and doDispose unsubscribes. A rain event, or a rain level above 90 in planActions,
 * replaces the roaming with a sequence that ends in states 1006 and 5. Emotes are state
 * ACTION_THIS_EMOTES, whose param indexes animations, and their playback speed is recomputed from
 * tiredness every tick.
 */
package wanderers

import eg.EventBus
import hg.MoodModel
import j6.Vector2
import p5.Debug
import p5.Logger
import w6.RNG
import xb.ActorModel

class RainWanderer private constructor(
    controller: WanderController,
    actor: ActorModel,
    private val mood: MoodModel,
    id: Int = 0
) : WanderingActor(Companion, controller, actor, id), EventBus.Listener {
    /**
     * A separate generator from getRandom(), used only to pick emote indices.
     */
    private val rng: RNG = RNG(2)
    /**
     * Overwritten on every doTick and returned only for mini-scene animations.
     */
    private var speed: Float = 1.0f

    /**
     * Assigned in doStart, so calling planActions before doStart throws.
     */
    private lateinit var points: List<Int>

    /**
     * Emote params index this array, and index 7 ("mini_scene/sweat") is queued directly when the
     * wanderer is tired.
     */
    private val animations: Array<String> = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",

        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",

        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    init {
        setVariant(1)
        setSpeedFactor(0.65f)
    }

    fun handleEvent(event: EventBus.Event) {
        if (event.type == EVENT_RAIN) {
            // Ignoring the event while already in 1006 or 5 keeps the rain sequence from being
            // restarted.
            if (listOf(1006, 5).contains(getState())) {
                return
            }
            // Pending states are dropped so that the rain sequence runs next.
            clearQueue()
            this.pushState(1010, 0)
            this.pushState(14, 2)
            this.pushState(1011, 0)
            addState(18)
            this.pushState(1006, 0)
            this.pushState(5, 0)
        }
    }

    override fun planActions() {
        if (getRainLevel() > 90.0f) {
            goToPoint(2)
            addState(18)
            this.pushState(1006, 0)
            this.pushState(5, 0)
        } else {
            // Retry random points until one is accepted
            while (!goToPoint(points.random())) {}

            // When tired there is a 30% chance (nextFloat above 0.7) of an extra sweat emote, both
            // before and after the random emotes.
            if (mood.isTired() && getRandom().nextFloat() > 0.7f) {
                this.pushState(ACTION_THIS_EMOTES, 7)
            }

            repeat(getRandom().nextInt(2, 5)) {
                this.pushState(ACTION_THIS_EMOTES, rng.nextIndex(7))
            }

            if (mood.isTired() && getRandom().nextFloat() > 0.7f) {
                this.pushState(ACTION_THIS_EMOTES, 7)
            }
        }
    }

    override fun doInit() {
        super.doInit()
        setupActor()
    }

    override fun getAnimationSpeed(level: Int, name: String): Float {
        if (name in animations) return speed
        else return super.getAnimationSpeed(level, name)
    }

    override fun getWalkAnimation(walkAnim: String, inPlace: Boolean): String {
        // Mini-scene animations use a fixed rotation animation
        if (walkAnim in animations && inPlace) return "rotation/0"
        else return super.getWalkAnimation(walkAnim, inPlace)
    }

    override fun doDispose() {
        super.doDispose()
        EventBus.unsubscribe(this)
    }

    override fun doStart() {
        // A coin flip picks which node set this wanderer uses for spawning and roaming.
        points =
            if (getRandom().nextBoolean()) listOf(8, 9, 34, 2, 3, 18)
            else listOf(1, 23, 0, 5)

        this.pushState(1001, 0)
        this.pushState(1002, 0)

        // With flag bit 1 set, the actor is placed at a random node of the chosen set; otherwise
        // states 18 and 1007 are added, plus 1009 if it is restless and not busy.
        if ((flags and 1u) != 0u) {
            val spawn: Vector2 = getGraph().getNode(points.random()).getPosition()
            subject.worldX = spawn.coords()[0]
            subject.worldZ = spawn.coords()[1]
        } else {
            addState(18)
            addState(1007)
            if (mood.isRestless() && !isBusy()) this.pushState(1009, 0)
        }

        super.doStart()

        // Subscribing after super.doStart means rain events reach handleEvent only once the start
        // states are queued.
        EventBus.subscribe(EVENT_RAIN, this)
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)

        // Mini-scene animation speed drops as tiredness grows
        speed = -0.19999999f * mood.getTiredness() + 0.7f

        val dt: Float = deltaMs.toFloat() * 0.001f

        if (getState() == ACTION_THIS_EMOTES) updateAnimation(0, dt)
    }

    override fun stateToString(state: Int): String {
        if (state == ACTION_THIS_EMOTES) return "ACTION"
        else return super.stateToString(state)
    }

    protected override fun setState(state: Int, param: Int) {
        if (Debug.enabled && this.isLoggingEnabled()) Logger.i(
            "===" + subject.name
                    + ".setState(" + stateToString(state) + ", " + param + ")"
        )

        // States from 2000 up are stored here, and only ACTION_THIS_EMOTES starts an animation,
        // chosen by its param.
        if (state < ACTION_THIS_EMOTES) super.setState(state, param)
        else {
            storeState(state)
            storeStateParam(param)
            if (state == ACTION_THIS_EMOTES) {
                playAnimation(
                    0,
                    animations[getStateParam()],
                    false
                )
            }
        }
    }

    override fun onEvent(event: Any?) {
        // The cast is unchecked, so any payload that is not an EventBus.Event throws.
        handleEvent(event as EventBus.Event)
    }

    companion object {
        private const val EVENT_RAIN: String = "rain"

        private const val ACTION_THIS_EMOTES: Int = 2000

        fun create(controller: WanderController, actor: ActorModel, mood: MoodModel, id: Int = 0): RainWanderer =
            RainWanderer(controller, actor, mood, id)
    }

}
