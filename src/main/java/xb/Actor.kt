package xb

import j6.Vector2
import j6.Vector3
import kotlin.math.hypot
import kotlin.math.min
import kotlin.random.Random

/**
 * What every actor shares: the state queue, walking on the walk graph, the animation clip and the
 * lifecycle. States below 2000 are the base's own: 1, 14 and 15 walk to graph node param, 12 walks
 * to x = param, 13 to z = param, and every other one plays a placeholder clip and ends with it.
 * Clips stand in for the renderer's clip data: each one lasts CLIP_LENGTH seconds at speed 1.
 */
abstract class Actor(val subject: ActorModel, id: Int) {
    /** Spawn flags, set by the creator before doInit. */
    var flags: UInt = 0u
    var loggingEnabled: Boolean = true
    var finished: Boolean = false
        private set
    protected var walkSpeedFactor: Float = 1f

    private val queue: ArrayDeque<Pair<Int, Int>> = ArrayDeque()
    private var current: Int = -1
    private var currentParam: Int = 0
    private var busy: Boolean = false
    private val random: Random = Random(id)
    private var variant: Int = 0
    private val velocity: Vector3 = Vector3(0f, 0f, 0f)
    private var target: Vector2? = null
    private var walkTime: Float = 0f
    private var clip: String = ""
    private var clipLoop: Boolean = false
    private var clipTime: Float = 0f

    /** Refills the queue when nothing waits. */
    protected abstract fun planActions()

    fun pushState(state: Int, param: Int) {
        queue.addLast(state to param)
    }

    fun addState(state: Int) = pushState(state, 0)

    /** Drops what waits; the running state goes on. */
    fun clearQueue() = queue.clear()

    fun getState(): Int = current

    fun getStateParam(): Int = currentParam

    protected fun storeState(state: Int) {
        current = state
    }

    protected fun storeStateParam(param: Int) {
        currentParam = param
    }

    fun isBusy(): Boolean = busy

    protected open fun stateToString(state: Int): String = state.toString()

    protected open fun setState(state: Int, param: Int) {
        storeState(state)
        storeStateParam(param)
        when (state) {
            1, 14, 15 -> walkTo(getGraph().getNode(param).getPosition())
            12 -> walkTo(Vector2(param.toFloat(), subject.worldZ))
            13 -> walkTo(Vector2(subject.worldX, param.toFloat()))
            else -> playAnimation(0, "state/$state", false)
        }
    }

    private fun nextState() {
        busy = false
        target = null
        if (queue.isEmpty()) planActions()
        val next = queue.removeFirstOrNull() ?: return
        busy = true
        setState(next.first, next.second)
    }

    private fun isAt(point: Vector2): Boolean =
        hypot(point.x - subject.worldX, point.y - subject.worldZ) < 0.01f

    /** True when the actor stands at point or its running walk heads for it. */
    protected fun isAtOrHeadingFor(point: Vector2): Boolean = point == target || isAt(point)

    private fun walkTo(to: Vector2) {
        val dx = to.x - subject.worldX
        val dz = to.y - subject.worldZ
        val distance = hypot(dx, dz)
        val speed = WALK_SPEED * walkSpeedFactor
        val scale = if (distance > 0f) speed / distance else 0f
        velocity.values()[0] = dx * scale
        velocity.values()[2] = dz * scale
        walkTime = distance / speed
        playAnimation(0, getWalkAnimation(clip, isAt(to)), true)
        target = to
    }

    private fun walk(dt: Float) {
        val step = min(dt, walkTime)
        subject.worldX += velocity.values()[0] * step
        subject.worldZ += velocity.values()[2] * step
        walkTime -= step
        if (walkTime <= 0f) {
            velocity.values().fill(0f)
            nextState()
        }
    }

    fun getVelocity(): Vector3 = velocity

    fun playAnimation(level: Int, name: String, loop: Boolean) {
        clip = name
        clipLoop = loop
        clipTime = 0f
    }

    /** Advances the clip; a non-looping clip that reaches its end ends the running state. */
    fun updateAnimation(level: Int, dt: Float) {
        clipTime += dt * getAnimationSpeed(level, clip)
        if (!clipLoop && clipTime >= CLIP_LENGTH) nextState()
    }

    protected open fun getAnimationSpeed(level: Int, name: String): Float = 1f

    protected open fun getWalkAnimation(walkAnim: String, inPlace: Boolean): String =
        if (inPlace) walkAnim else "walk"

    open fun doInit() {}

    /** Begins the first state; subclasses queue theirs before. */
    open fun doStart() {
        nextState()
    }

    /** Advances the base's own states; subclasses advance theirs after this. */
    open fun doTick(deltaMs: Long) {
        if (current >= 2000) return
        val dt = deltaMs.toFloat() * 0.001f
        if (target != null) walk(dt) else updateAnimation(0, dt)
    }

    open fun doDispose() {}

    /** The actor is done and is ticked no more. */
    fun finish() {
        finished = true
    }

    fun getGraph(): Graph = subject.graph

    fun getRandom(): Random = random

    fun isLoggingEnabled(): Boolean = loggingEnabled

    fun setVariant(v: Int) {
        variant = v
    }

    fun setupActor() = subject.loadSkeleton(variant)

    companion object {
        /** Units per second at speed factor 1. */
        const val WALK_SPEED: Float = 2f

        /** Placeholder clip length in seconds, standing in for the renderer's clip data. */
        const val CLIP_LENGTH: Float = 1f
    }
}
