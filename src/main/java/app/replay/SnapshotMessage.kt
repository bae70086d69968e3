package app.replay

import core.Outcome

internal class SnapshotMessage(private val outcome: Outcome, private val timestamp: Long) : () -> String {
    /**
     * With no exception found, the text reads "snapshot null".
     */
    override fun invoke() = "snapshot ${Outcome.exceptionOf(outcome.rawValue())?.message} @ $timestamp ms"
}
