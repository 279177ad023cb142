/*
 * Declares an Exception subclass whose only data is the message handed to Exception.
 */
package net.calvevo.pipelines.data.transport

class ProtocolException(message: String) : Exception(message)
