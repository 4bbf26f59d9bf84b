/*
 * Signals a failure while setting up an SSH connection.
 */
package com.evratra.rembrowse.terminal

class SshConnectException(message: String, cause: Throwable? = null) : Exception(message, cause)
