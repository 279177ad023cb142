package net.calvevo.pipelines.data.transport

/** Raised when there is no connection to the Pipelines server. */
class NotConnectedException(
    message: String = "Not connected to the Pipelines server",
) : Exception(message)
