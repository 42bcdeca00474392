/*
 * Runs a farm scene for a number of simulated seconds: it reads the optional arguments, prints
 * every "rain" and "cow_init_milk" event, builds six actors on one walk graph, then inits and
 * starts each before ticking every unfinished actor in fixed steps. The rain level is set once,
 * halfway through, and at the end each actor is disposed and its final position printed.
 */
import animals.CowActor
import animals.SheepActor
import bg.CowScript
import bg.ScriptCowController
import eg.EventBus
import hg.MoodModel
import j6.Vector2
import p5.Debug
import wanderers.RainWanderer
import wanderers.ScoutActor
import wanderers.WanderController
import xb.Actor
import xb.ActorModel
import xb.Graph

/**
 * Simulated milliseconds per tick; 60 seconds make 60 * 1000 / 50 = 1200 ticks.
 */
private const val STEP_MS: Long = 50

/** Nodes 0 to 41 on a grid of 7 columns, 2 apart, so each walk takes seconds. */
fun walkGraph(): Graph = Graph((0..41).associateWith { Vector2(190f + it % 7 * 2, it / 7 * 2f) })

/** Arguments, all optional: seconds (60), rain level (0: no rain), flags (0), tiredness (0.5). */
fun main(args: Array<String>) {
    val seconds = args.getOrNull(0)?.toInt() ?: 60
    val rain = args.getOrNull(1)?.toFloat() ?: 0f
    val flags = args.getOrNull(2)?.toUInt() ?: 0u
    val tiredness = args.getOrNull(3)?.toFloat() ?: 0.5f

    Debug.enabled = true
    val graph = walkGraph()
    val controller = WanderController()
    val printer = object : EventBus.Listener {
        override fun onEvent(event: Any?) {
            // The bus only dispatches Event, so the cast holds; a source that is not an actor
            // prints its class name, as in "event rain from WanderController".
            val e = event as EventBus.Event
            println("event ${e.type} from ${(e.source as? Actor)?.subject?.name ?: e.source.javaClass.simpleName}")
        }
    }
    EventBus.subscribe("rain", printer)
    EventBus.subscribe("cow_init_milk", printer)

    // The midpoint of nodes 15 and 11 is x = 195.
    val actors: List<Actor> = listOf(
        RainWanderer.create(controller, ActorModel("wanderer", graph, 201f, 7f), MoodModel(tiredness)),
        ScoutActor(controller, ActorModel("scout", graph)),
        SheepActor.create(null, ActorModel("sheep", graph, 190f, 10f)),
        CowActor.create(null, ActorModel("cowLeft", graph, 193f, 0f, ScriptCowController(CowScript())), 1),
        CowActor.create(null, ActorModel("cowRight", graph, 197f, 0f, ScriptCowController(CowScript())), 2),
        CowActor.create(null, ActorModel("cowNoScript", graph, 195f, 0f, ScriptCowController(null)), 3),
    )
    for (actor in actors) {
        actor.flags = flags
        actor.doInit()
        actor.doStart()
    }

    val steps = seconds * 1000 / STEP_MS
    for (step in 0 until steps) {
        // With 20 seconds, steps is 400 and rain is set at step 200; a level of 0 sends no rain
        // event.
        if (step == steps / 2) controller.setRainLevel(rain)
        actors.filter { !it.finished }.forEach { it.doTick(STEP_MS) }
    }

    for (actor in actors) {
        actor.doDispose()
        println("${actor.subject.name} stands at (${actor.subject.worldX}, ${actor.subject.worldZ})")
    }
    // The bus is process-wide, so a later run would still print through a printer left subscribed.
    EventBus.unsubscribe(printer)
}
