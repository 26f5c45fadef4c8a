/*
 * Client timings: reconnect delay, heartbeat period and heartbeat-ack wait.
 */
package unnamed

import scala.concurrent.duration.FiniteDuration

case class ClientSettings(reConnectInterval: FiniteDuration,
                          heartbeatInterval: FiniteDuration,
                          heartbeatTimeout: FiniteDuration)
