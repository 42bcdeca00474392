/*
 * Checks the farm scene through its printed log: logOf captures standard output with Debug on, and
 * the of helper keeps the "state, param" pairs from one actor's "===name.setState(...)" lines, so
 * most tests compare an actor's states against an expected sequence. Actors are built on
 * walkGraph, started with spawn flags and ticked 20 times per simulated second. The shared
 * listener records bus events and is unsubscribed after every test, since EventBus outlives each
 * test.
 */
import animals.CowActor
import animals.SheepActor
import bg.CowScript
import bg.ScriptCowController
import eg.EventBus
import hg.MoodModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import p5.Debug
import wanderers.RainWanderer
import wanderers.ScoutActor
import wanderers.WanderController
import xb.Actor
import xb.ActorModel
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.math.exp

class FarmTest {
    /**
     * JUnit builds a fresh instance per test method, so controller and events start new in every
     * test.
     */
    private val controller = WanderController()
    private val events = mutableListOf<Any?>()
    private val listener = object : EventBus.Listener {
        override fun onEvent(event: Any?) {
            events.add(event)
        }
    }

    @AfterEach
    fun unsubscribe() = EventBus.unsubscribe(listener)

    /** The lines that block printed, with Debug.enabled set to debug. */
    private fun logOf(debug: Boolean = true, block: () -> Unit): List<String> {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        Debug.enabled = debug
        // The finally restores standard output and switches Debug off even when block throws,
        // whatever debug was.
        try { block() } finally { System.setOut(out); Debug.enabled = false }
        return buffer.toString().lines().filter { it.isNotEmpty() }
    }

    /** "state, param" of each state that the actor named name began. */
    private fun List<String>.of(name: String) =
        filter { it.startsWith("===$name.setState(") }.map { it.substringAfter("(").removeSuffix(")") }

    /**
     * Flags are set before doInit, as Actor requires, and the actor is returned for chaining.
     */
    private fun <T : Actor> T.start(flags: UInt = 0u): T = apply { this.flags = flags; doInit(); doStart() }
    /**
     * 20 ticks of 50 ms per second: tickFor(60) runs 1200 ticks.
     */
    private fun Actor.tickFor(seconds: Int) = repeat(seconds * 20) { doTick(50) }
    private fun model(name: String, x: Float, z: Float = 0f, script: Any? = null) = ActorModel(name, walkGraph(), x, z, script)
    private fun wanderer(tiredness: Float = 0.5f, flags: UInt = 0u, rain: WanderController = controller) =
        RainWanderer.create(rain, model("w", 201f, 7f), MoodModel(tiredness)).start(flags)
    private fun sheep() = SheepActor.create(null, model("sheep", 190f, 10f))
    /**
     * Every cow gets id 0; by default its script holds a CowScript.
     */
    private fun cow(name: String, x: Float, script: ScriptCowController = ScriptCowController(CowScript())) =
        CowActor.create(null, model(name, x, 0f, script), 0)

    @Test
    fun `the start runs a farm scene with rain`() {
        // 20 seconds make 400 steps, so the rain of 95 begins at step 200 and is printed once,
        // named by the controller's class.
        val lines = logOf { main(arrayOf("20", "95")) }
        assertEquals(listOf("event rain from WanderController"), lines.filter { it.startsWith("event rain") })
        assertEquals(3, lines.count { it.startsWith("event cow_init_milk from cow") })
        assertEquals(6, lines.count { " stands at (" in it })
        assertTrue("1010, 0" in lines.of("wanderer"))
    }

    @Test
    fun `setState logs a line only when Debug is on and the actor's logging is on`() {
        fun scout(logging: Boolean) = ScoutActor(controller, model("s", 0f)).apply { loggingEnabled = logging }
        assertEquals(listOf("===s.setState(1001, 0)"), logOf { scout(true).start() })
        // Actor logging off and Debug off must each leave the log empty.
        assertEquals(emptyList<String>(), logOf { scout(false).start() } + logOf(false) { scout(true).start() })
    }

    @Test
    fun `the wanderer enters, then walks to its points with two to four emotes between`() {
        val states = logOf { wanderer(0.2f).tickFor(60) }.of("w")
        assertEquals(listOf("1001, 0", "1002, 0", "18, 0", "1007, 0", "1009, 0"), states.take(5))
        val walks = states.indices.filter { states[it].startsWith("14, ") }
        assertTrue(walks.size > 3)
        // b - a - 1 counts the states between two walks; walks at 5 and 9 leave 3.
        walks.zipWithNext { a, b -> assertTrue(b - a - 1 in 2..4) }
        assertTrue(states.drop(5).all { it.startsWith("14, ") || it.matches(Regex("ACTION, [0-6]")) })
        val points = walks.map { states[it].removePrefix("14, ").toInt() }
        assertTrue(listOf(8, 9, 34, 2, 3, 18).containsAll(points) || listOf(1, 23, 0, 5).containsAll(points))
        // Tiredness 0.9 is tired by MoodModel; over 200 s it must begin ACTION with param 7 at
        // least once.
        assertTrue("ACTION, 7" in logOf { wanderer(0.9f).tickFor(200) }.of("w"))
    }

    @Test
    fun `rain drops the plan and sends the wanderer to node 2, where above 90 it keeps sheltering`() {
        // 95 is above 90 and 90 is not, so the two passes split at the level > 90 check.
        for (level in listOf(95f, 90f)) {
            // A fresh controller at level 0 makes each setRainLevel a rain start, so the event is
            // sent.
            val rain = WanderController()
            val w = wanderer(rain = rain).apply { tickFor(10) }
            // Rain is set inside logOf, so the captured states begin with the wanderer's reaction.
            val states = logOf { rain.setRainLevel(level); w.tickFor(30) }.of("w")
            w.doDispose()
            assertEquals(listOf("1010, 0", "14, 2", "1011, 0", "18, 0", "1006, 0", "5, 0"), states.take(6))
            if (level > 90f) assertEquals(listOf("18, 0", "1006, 0", "5, 0"), states.subList(6, 9))
            else assertTrue(states[6].startsWith("14, "))
        }
    }

    @Test
    fun `a rain event is ignored while sheltering and after dispose`() {
        // Same type, source and payload as the controller sends, dispatched directly without
        // changing the level.
        val rainEvent = EventBus.Event("rain", controller, 95f)
        val w = wanderer()
        controller.setRainLevel(95f)
        while (w.getState() != 1006) w.doTick(50)
        // Dispatching again while state 1006 runs must go on with 5 and 18, not a new 1010.
        assertEquals(listOf("5, 0", "18, 0"), logOf { EventBus.dispatch(rainEvent); w.tickFor(2) }.of("w").take(2))
        w.doDispose()
        val disposed = wanderer().apply { doDispose() }
        // A wanderer disposed right after start must not begin 1010 within 10 s of the event.
        assertFalse("1010, 0" in logOf { EventBus.dispatch(rainEvent); disposed.tickFor(10) }.of("w"))
    }

    @Test
    fun `goToPoint refuses the point the wanderer stands at or heads for`() {
        val w = wanderer(flags = 1u)
        // Of the 42 nodes exactly one is refused; each accepted node queues a state 14.
        assertEquals(1, (0..41).count { !w.goToPoint(it) })
        w.clearQueue()
        while (w.getState() != 14) w.doTick(50)
        // The running walk's target is that node's position, equal by data-class value, so the
        // call is refused.
        assertFalse(w.goToPoint(w.getStateParam()))
        w.doDispose()
    }

    @Test
    fun `the scout starts at node 2 and walks its route over and over`() {
        val states = logOf { ScoutActor(controller, model("scout", 0f)).start().tickFor(60) }.of("scout")
        val route = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "1, $it" }
        assertEquals(listOf("1001, 0", "1002, 0", "1008, 0", "1010, 0") + route + route, states.take(24))
    }

    @Test
    fun `the sheep enters, walks to 8, 1, 0 and 2, then to one of its points each pass`() {
        val states = logOf { sheep().start().tickFor(60) }.of("sheep")
        assertEquals(listOf("18, 0", "1002, 0", "14, 8", "14, 1", "14, 0", "14, 2"), states.take(6))
        assertTrue(states.size > 7)
        assertTrue(states.drop(6).all { it.removePrefix("14, ").toInt() in listOf(15, 11, 34, 8, 5, 1, 18, 41) })
    }

    @Test
    fun `cows left and right of the midpoint walk their ways, then milk start, then milk over and over`() {
        EventBus.subscribe("cow_init_milk", listener)
        // Nodes 15 at (192, 4) and 11 at (198, 2) put the midpoint at x = 195; this cow is left of
        // it, the next right.
        val left = cow("left", 193f)
        val right = cow("right", 197f)
        val lines = logOf { left.start().tickFor(20); right.start().tickFor(30) }
        val milk = listOf("2000, 0", "2000, 2", "2000, 2")
        assertEquals(listOf("18, 0", "1002, 0", "14, 15") + milk, lines.of("left").take(6))
        // The right cow walks to x = 200, then z = -1, then node 11, before milking.
        assertEquals(listOf("18, 0", "1002, 0", "12, 200", "13, -1", "15, 11", "1000, 0") + milk, lines.of("right").take(9))
        assertEquals(listOf(left, right), events.map { (it as EventBus.Event).source })
        assertEquals(left.requestProvider, (events[0] as EventBus.Event).payload)
    }

    @Test
    fun `a cow without a CowScript aborts its script, sends cow_init_milk and finishes`() {
        EventBus.subscribe("cow_init_milk", listener)
        val script = ScriptCowController(null)
        val cow = cow("lone", 195f, script)
        assertEquals(listOf("===script.abort(2)"), logOf { cow.start() })
        assertEquals(2, script.abortReason)
        assertEquals(listOf<Any>(cow), events.map { (it as EventBus.Event).source })
        assertTrue(cow.finished)
    }

    @Test
    fun `flag bit 1 skips the entry states, bit 2 aborts every cow's script and the cows run on`() {
        assertEquals(listOf("14, 8"), logOf { sheep().start(1u) }.of("sheep"))
        assertEquals(listOf("14, 15"), logOf { cow("c", 193f).start(1u) }.of("c"))
        for (subScript in listOf(CowScript(), null)) {
            val script = ScriptCowController(subScript)
            val cow = cow("c", 193f, script).start(2u)
            assertEquals(2, script.abortReason)
            // With flag 2 the abort happens, yet the cow is not finished and runs state 18, script
            // or not.
            assertEquals(listOf(false, 18), listOf(cow.finished, cow.getState()))
        }
    }

    @Test
    fun `a cow beyond node 11's z less 1 is pulled back towards it and stops moving in z`() {
        val cow = cow("c", 193f).start()
        cow.subject.worldZ = 0.5f
        cow.doTick(16)
        // At z = 0.5, below node 11's z less 1 = 1, one tick leaves z unchanged.
        assertEquals(0.5f, cow.subject.worldZ)
        cow.subject.worldZ = 5f
        cow.getVelocity().values()[2] = 3f
        cow.doTick(16)
        // From z = 5 the 4 units above 1 shrink by exp(-0.16) in 16 ms, to about 4.41.
        assertEquals(1f + 4f * exp(-0.16f), cow.subject.worldZ, 1e-5f)
        assertEquals(0f, cow.getVelocity().values()[2])
    }

    @Test
    fun `EventBus delivers to the listeners of the event's type only, until unsubscribed`() {
        EventBus.subscribe("a", listener)
        EventBus.subscribe("b", listener)
        val a = EventBus.Event("a", this, null)
        EventBus.dispatch(a)
        EventBus.dispatch(EventBus.Event("c", this, null))
        EventBus.unsubscribe(listener)
        EventBus.dispatch(EventBus.Event("b", this, null))
        // Only event a arrives: c has no listener and b came after unsubscribe.
        assertEquals(listOf<Any?>(a), events)
    }
}
