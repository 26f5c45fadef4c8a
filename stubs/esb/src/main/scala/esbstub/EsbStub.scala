/*
 * A plain stand-in for the service bus's gate and admin servers, which command the agents and are
 * not rebuilt here. It takes the agent's or the watchdog's connection, frames and encrypts with the
 * project's own Transmitter, Receiver and Encryption, answers Heartbeat with HeartbeatAck, prints
 * every other message, and sends one message for each line typed on its input.
 *
 *   EsbStub gate|admin [port]     (the port defaults to the settings' gatePort or adminPort)
 */
package esbstub

import java.net.InetSocketAddress
import java.util.Date

import akka.actor.{Actor, ActorRef, ActorSystem, Props, Terminated}
import akka.io.{IO, Tcp}
import communication._
import communication.bookAppointment._
import communication.cancelAppointment._
import communication.fullSlots._
import communication.partialSlots._
import communication.patients.PatientsDetails
import communication.readCode._
import general.dateTime
import unnamed._
import unnamed.visionTppComm._

import scala.io.StdIn
import scala.util.Try

object EsbStub {
  val usage = Map(
    "gate" -> ("slots DAYS | partial DAYS | book PATIENT SLOT | cancel PATIENT SLOT | readcode PATIENT CODE TEXT | " +
      "numeric PATIENT CODE VALUE UNITS | bp PATIENT SYSTOLIC DIASTOLIC | allpatients | changed [TYPES] | sync NHS..."),
    "admin" -> "start | cmd LINE | close | wake | data TABLE | slot SLOT | pat NHS | action TYPE")

  def main(args: Array[String]): Unit = {
    val role = args.headOption.filter(usage.contains).getOrElse(sys.error("usage: EsbStub gate|admin [port]"))
    val port = args.lift(1).map(_.toInt).getOrElse(if (role == "gate") Agent.config.gatePort else Agent.config.adminPort)
    val system = ActorSystem("esbStub")
    val server = system.actorOf(Props(classOf[EsbServer], port, system.actorOf(Props[Printer]())))
    Iterator.continually(StdIn.readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).foreach { line =>
      message(role, line.trim) match {
        case Some(msg) => server ! Outbound(msg)
        case None => println("usage: " + usage(role))
      }
    }
  }

  private def id(): String = "esb-" + System.currentTimeMillis
  private val credentials = ClinicalSystemCredentials("localhost", Agent.config.siteId, "user", "password", "productKey")
  private val pcm = PcmCredentials("pcm", "password")

  private def code(patient: String, code: String, text: String, value: Option[NumericalValue]) =
    ReadCodeDetails(patient, code, text, Type.Ctv3, value, new Date)

  /**
   * The message that a typed line stands for, or None when it is mistyped.
   */
  def message(role: String, line: String): Option[Any] = Try {
    val w = line.split("\\s+").toList
    def rest(n: Int) = line.split("\\s+", n + 1)(n)
    (role, w) match {
      case ("gate", List("slots", days)) => SlotsRequest(id(), credentials, pcm, SlotsDetails(new Date, dateTime.daysAhead(days.toInt)))
      case ("gate", List("partial", days)) =>
        PartialSlotsRequest(id(), credentials, pcm, PartialSlotsDetails(new Date, dateTime.daysAhead(days.toInt)))
      case ("gate", "book" :: patient :: _ :: _) =>
        BookAppointmentRequest(id(), credentials, pcm, BookAppointmentDetails(rest(2), patient, "Appointment", ""))
      case ("gate", "cancel" :: patient :: _ :: _) =>
        CancelAppointmentRequest(id(), credentials, pcm, CancelAppointmentDetails(rest(2), patient))
      case ("gate", "readcode" :: patient :: c :: _ :: _) => ReadCodeRequest(id(), credentials, pcm, code(patient, c, rest(3), None))
      case ("gate", List("numeric", patient, c, value, units)) =>
        ReadCodeRequest(id(), credentials, pcm, code(patient, c, "", Some(NumericalValue(value, units))))
      case ("gate", List("bp", patient, systolic, diastolic)) => BloodPressureRequest(id(), credentials, pcm, BloodPressureDetails(
        code(patient, "2469.", "Systolic blood pressure", Some(NumericalValue(systolic, "mmHg"))),
        code(patient, "246A.", "Diastolic blood pressure", Some(NumericalValue(diastolic, "mmHg")))))
      case ("gate", List("allpatients")) =>
        AllPatientsRequest(patients.AllPatientsRequest(id(), credentials, pcm, PatientsDetails()), Map())
      case ("gate", "changed" :: types) => ChangedPatientsRequest(patients.ChangedPatientsRequest(id(), credentials, pcm, PatientsDetails()),
        types.headOption.map(t => Map("patientTypes" -> t)).getOrElse(Map()))
      case ("gate", "sync" :: nhs) if nhs.nonEmpty =>
        SetPatientSync(1, Agent.config.siteId, nhs.zipWithIndex.map { case (n, i) => PatientSyncInfo(n, i) }, Map())
      case ("admin", List("start")) => StartCmdProc
      case ("admin", "cmd" :: _) => Cmd(rest(1))
      case ("admin", List("close")) => CloseConsole
      case ("admin", List("wake")) => WakeUpConsole
      case ("admin", List("data", table)) => DataRequest("user", "password", table, Agent.config.siteId)
      case ("admin", "slot" :: _ :: _) => SlotRequest("user", "password", rest(1), Agent.config.siteId)
      case ("admin", List("pat", nhs)) => PatRequest("user", "password", "", nhs, Agent.config.siteId)
      case ("admin", List("action", typE)) if AdminActions.actionTypes(apiIds.tpp.toInt).contains(typE) =>
        CmdSeq(AdminActions.commands(typE, apiIds.tpp.toInt), AdminAction(id(), typE, Agent.config.siteId))
    }
  }.toOption
}

/**
 * Listens on the port; hands typed messages to the connection, and what comes in to the listener.
 */
class EsbServer(port: Int, listener: ActorRef) extends Actor {
  import Tcp._
  import context.system

  val encryption = new Encryption(Agent.config.ebusKey)
  var connection: Option[ActorRef] = None
  IO(Tcp) ! Bind(self, new InetSocketAddress("localhost", port))

  def receive = {
    case Bound(address) => println(s"Listening on $address")
    case CommandFailed(_: Bind) => println(s"Cannot listen on port $port"); context.system.terminate()
    case Connected(remote, _) =>
      println(s"Connected: $remote")
      val handler = context.actorOf(Props(classOf[EsbConnection], sender(), encryption, listener))
      sender() ! Register(handler)
      connection = Some(context.watch(handler))
    case Terminated(handler) => if (connection.contains(handler)) connection = None
    case out: Outbound => connection.fold(println("No connection."))(_ ! out)
  }
}

class EsbConnection(connection: ActorRef, encryption: Encryption, listener: ActorRef) extends Actor {
  import Tcp._

  val transmitter = context.actorOf(Props(classOf[Transmitter], encryption, None))
  val receiver = context.actorOf(Props(classOf[Receiver], encryption))
  transmitter ! Connection(Some(connection))

  def receive = {
    case r: Received => receiver ! r
    case Inbound(Heartbeat) => transmitter ! Outbound(HeartbeatAck)
    case Inbound(out: CmdSeqOutput) =>
      listener ! out
      val failed = !AdminActions.success(out.action.typE, apiIds.tpp.toInt).forall(out.output.contains)
      listener ! AdminActionResult(failed, out.action, out.output)
    case Inbound(msg) => listener ! msg
    case out: Outbound => transmitter ! out
    case _: ConnectionClosed =>
      listener ! "Connection closed."
      context.stop(self)
  }
}

class Printer extends Actor {
  def receive = { case msg => println(s"Received: $msg") }
}
