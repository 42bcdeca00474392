/*
 * Keeps a process-wide map from event type to listeners; dispatch hands each event to the
 * listeners of its type, in subscription order.
 */
package eg

object EventBus {
    class Event(val type: String, val source: Any, val payload: Any?)

    interface Listener {
        fun onEvent(event: Any?)
    }

    private val listeners: MutableMap<String, MutableList<Listener>> = mutableMapOf()

    fun subscribe(type: String, listener: Listener) {
        listeners.getOrPut(type) { mutableListOf() }.add(listener)
    }

    /** Removes the listener from every type. */
    fun unsubscribe(listener: Listener) {
        listeners.values.forEach { it.remove(listener) }
    }

    fun dispatch(event: Event) {
        // Iterates a copy, so a listener may unsubscribe during delivery.
        listeners[event.type]?.toList()?.forEach { it.onEvent(event) }
    }
}
