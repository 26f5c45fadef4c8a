/*
 * Log record types: one wraps a whole Request, the others carry a string id, and LogResponse adds
 * outcome details.
 */
package logging

import communication.Request

/**
 * Sealed, so matches over log entries are checked for exhaustiveness against these five cases.
 */
sealed trait LogEntry

case class LogRequest(request: Request) extends LogEntry
case class LogRequestGate(id: String) extends LogEntry
/**
 * With only an id given, the text fields default to empty and objectsCount to zero.
 */
case class LogResponse(id: String, outcome: String = "", result: String = "", content: String = "", objectsCount: Int = 0) extends LogEntry
case class LogResponseMediator(id: String) extends LogEntry
case class LogResponsePcm(id: String) extends LogEntry
