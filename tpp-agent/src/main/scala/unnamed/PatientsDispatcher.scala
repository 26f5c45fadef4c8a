/*
 * Routes patient-list requests to a new RequestExecutor child each, allowing at most one
 * all-patients and one changed-patients request in flight. A repeat while one is pending gets an
 * immediate failure sent to the parent, naming the pending ID. Every VisionTppResponse is passed
 * to the parent and clears the slot that matches its request type.
 */
package unnamed

import akka.actor.{Actor, Props}
import communication.Request
import communication.patients.{AllPatientsRequest, ChangedPatientsRequest}
import visionTppComm.{AllPatientsRequest => APR, ChangedPatientsRequest => CPR, PatientsRequest, VisionTppResponse}

class PatientsDispatcher extends Actor {

  var allPatientsInProgress: Option[String] = None
  var changedPatientsInProgress: Option[String] = None

  override def receive: Receive = {

    case r: APR => start(allPatientsInProgress, r, (id: String) => allPatientsInProgress = Option(id))
    case r: CPR => start(changedPatientsInProgress, r, (id: String) => changedPatientsInProgress = Option(id))

    case r: VisionTppResponse[_, _] =>
      context.parent ! r
      finish(r.request)
  }

  def start(inProgress: Option[String], req: PatientsRequest, set: String => Unit) = {
    if (inProgress.isDefined)
      context.parent ! VisionTppResponse(req.req, new Exception(s"Hold on, ${req.req.getClass.getSimpleName} ID ${inProgress.get} still in progress."))
    else {
      context.actorOf(Props[RequestExecutor]) ! req
      // Marking the slot right after spawning is race-free because the actor handles one message
      // at a time.
      set(req.req.id)
    }
  }

  /**
   * Requests of any other type leave both slots unchanged.
   */
  def finish(req: Request) = req match {
    case _: AllPatientsRequest => allPatientsInProgress = None
    case _: ChangedPatientsRequest => changedPatientsInProgress = None
    case _ =>
  }

}
