/*
 * A closed set of runtime states, so callers can match on not installed, ready or error.
 */
package dev.aster.launcher.android.runtime

sealed interface RuntimeState {
    data object NotInstalled : RuntimeState
    data class Ready(val javaMajor: Int, val renderer: String) : RuntimeState
    data class Error(val message: String) : RuntimeState
}
