// Stand-in for a coroutine helper library's context-backed scope (handed on to kotlinx.coroutines).
package scopes

typealias ContextScope = kotlinx.coroutines.CoroutineScope
