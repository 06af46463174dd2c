// Stand-in for a data-transport library's event context.
package transport

class EventContext(val backendName: String)
