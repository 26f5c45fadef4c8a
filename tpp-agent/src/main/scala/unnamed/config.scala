/*
 * Exposes agent settings from the Typesafe config, which is loaded once. Each accessor is a def,
 * so it looks up its key in that loaded config on every call and throws if the key is missing or
 * has the wrong type.
 */
package unnamed

import com.typesafe.config.ConfigFactory

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.jdk.CollectionConverters._

object config {
  /**
   * Loaded on first access to the object, so changes to the files after that are not picked up.
   */
  val config = ConfigFactory.load()

  def siteId: String = config.getString("esb.agent.siteId")

  object tpp {
    def host: String = config.getString("esb.agent.tpp.hostname")

    def port: Int = config.getInt("esb.agent.tpp.port")

    def apiKey: String = config.getString("esb.agent.tpp.apiKey")

    /**
     * Converts the java.time Duration to a Scala FiniteDuration through nanoseconds; for example,
     * 5s becomes 5000000000 nanos.
     */
    def connectTimeout: FiniteDuration = Duration.fromNanos(config.getDuration("esb.agent.tpp.connectTimeout").toNanos)

    def responseTimeout: FiniteDuration = Duration.fromNanos(config.getDuration("esb.agent.tpp.responseTimeout").toNanos)

    def parallelReadCodes: Int = config.getInt("esb.agent.tpp.parallelReadCodes")

    def parallelRcsDelay: FiniteDuration = Duration.fromNanos(config.getDuration("esb.agent.tpp.parallelRcsDelay").toNanos)

    def patientsDaysAhead: Int = config.getInt("esb.agent.tpp.patientsDaysAhead")

    def responseXmlLogLen: Int = config.getInt("esb.agent.tpp.responseXmlLogLen")

    /**
     * Unlike the other durations, this returns plain milliseconds and drops any sub-millisecond
     * part.
     */
    def readCodeRecLenMillis: Long = config.getDuration("esb.agent.tpp.readCodeRecLen").toMillis

    def allPatientsThreshold: Int = config.getInt("esb.agent.tpp.allPatientsThreshold")

    def defaultPatientTypes: List[String] = config.getStringList("esb.agent.tpp.defaultPatientTypes").asScala.toList

    def popupDown: String = config.getString("esb.agent.tpp.popupDown")

    def popupLoggedOff: String = config.getString("esb.agent.tpp.popupLoggedOff")

    def popupDeviceId: String = config.getString("esb.agent.tpp.popupDeviceId")
  }
}
