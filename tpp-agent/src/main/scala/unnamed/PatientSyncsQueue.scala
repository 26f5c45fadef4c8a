/*
 * Holds pending patient syncs keyed by NHS number and hands out the one with the oldest
 * lastUpdated, removing it.
 */
package unnamed

import akka.actor.{Actor, ActorLogging}
import scala.collection.mutable.Map

import visionTppComm._

class PatientSyncsQueue extends Actor with ActorLogging {
  val q: Map[String, PatientSyncInfo] = Map.empty[String, PatientSyncInfo]

  override def receive: Receive = {
    case infos: Seq[PatientSyncInfo] =>
      // An entry with the same NHS number replaces the earlier one.
      infos.map( p => q.addOne(p.nhs, p) )

    case GetPatient =>
      sender ! q.values.toList.sortBy(_.lastUpdated).headOption.flatMap(
        oldest => q.remove(oldest.nhs))
  }
}
