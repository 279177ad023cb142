package net.calvevo.pipelines.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReconnectFunction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "reconnect",
    "reconnect()V",
    0,
),
    () -> Any? {
    /**
     * The receiver must be an AppViewModel or this cast throws.
     */
    override fun invoke() {
        (receiver as AppViewModel).reconnect()
    }
}
