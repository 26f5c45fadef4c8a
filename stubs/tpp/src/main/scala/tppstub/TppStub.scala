/*
 * A plain stand-in for the practice's clinical system (TPP's client integration API over TCP),
 * written from the agent's own code: one XML request per write, one XML answer ending in CR LF.
 * Its practice (site, users, clinics, patients) comes from practice.xml; bookings, cancellations
 * and filed codes change its state, and every answer is computed from that state.
 */
package tppstub

import java.io.ByteArrayOutputStream
import java.net.{InetAddress, ServerSocket, Socket}
import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import scala.util.Try
import scala.xml._

object TppStub {
  def main(args: Array[String]): Unit = {
    val host = args.headOption.getOrElse("localhost")
    val port = if (args.length > 1) args(1).toInt else 12135
    start(host, port)
    println(s"TPP stand-in listening on $host:$port")
  }

  def start(host: String, port: Int): TppStub =
    new TppStub(XML.load(getClass.getResourceAsStream("/practice.xml")), new ServerSocket(port, 50, InetAddress.getByName(host)))

  private val dateFormat = "yyyy-MM-dd'T'HH:mm:ss"
  def str(date: Date): String = new SimpleDateFormat(dateFormat).format(date) + ".0Z"
  def date(str: String): Date = new SimpleDateFormat(dateFormat).parse(str)
}

class TppStub(data: Elem, server: ServerSocket) {
  import TppStub._

  case class Patient(p: Node) {
    def attr(name: String): String = (p \ s"@$name").text
    def id: String = if (attr("NHSNumber").nonEmpty) attr("NHSNumber") else "p_" + attr("PseudoNumber")
    def identity: Elem = <Identity>{Seq("NHSNumber", "PseudoNumber").filter(attr(_).nonEmpty).map(n => Elem(null, n, Null, TopScope, true, Text(attr(n))))}</Identity>
  }

  case class Slot(user: String, site: String, clinicType: String, slotType: String, start: Date, duration: String,
                  var patient: Option[Patient] = None, var status: String = "", var uid: String = "") {
    def slotXml: Elem = <Slot><SlotType>{slotType}</SlotType><DateTimeStart>{str(start)}</DateTimeStart><Duration>{duration}</Duration></Slot>
    def xml(slots: Seq[Slot]): Elem =
      <Clinic><UserName>{user}</UserName><SiteName>{site}</SiteName><ClinicType>{clinicType}</ClinicType>{slots.map(_.slotXml)}</Clinic>
  }

  private val siteId = (data \ "Site" \ "@ID").text
  private val apiKey = (data \ "Site" \ "@APIKey").text
  private val patients = (data \ "Patient").map(Patient(_)).toList
  private var counter = 0
  private var connections = 0
  private val filedCodes = scala.collection.mutable.Map[String, List[Node]]()

  private def next(): Int = { counter += 1; counter }

  private val slots: List[Slot] = (data \ "Clinic").toList.flatMap { c =>
    def a(n: Node, name: String) = (n \ s"@$name").text
    (c \ "Slot").toList.flatMap { s =>
      val days = if (a(s, "Day").nonEmpty) List(a(s, "Day").toInt) else (1 to a(c, "Days").toInt).toList
      days.map { day =>
        val cal = Calendar.getInstance
        cal.add(Calendar.DAY_OF_MONTH, day)
        val Array(h, m) = a(s, "Time").split(":")
        cal.set(Calendar.HOUR_OF_DAY, h.toInt); cal.set(Calendar.MINUTE, m.toInt); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val slot = Slot(a(c, "UserName"), a(c, "SiteName"), a(c, "ClinicType"), a(s, "SlotType"), cal.getTime, a(s, "Duration"))
        patients.find(_.id == a(s, "Patient")).foreach(p => book(slot, p))
        slot
      }
    }
  }.sortBy(_.start)

  private def book(slot: Slot, patient: Patient): Unit = {
    slot.patient = Some(patient); slot.status = "Booked"; slot.uid = s"APPT-${next()}"
  }

  private val functions = Seq("GetOrganisationMetaData", "GetAppointmentSlots", "GetDiary", "UpdatePatientRecord",
    "PatientSearch", "GetPatientRecord", "GetFunctions", "GetCurrentActivity")

  new Thread(() => while (!server.isClosed) Try(server.accept()).foreach(s => new Thread(() => serve(s)).start())).start()

  def stop(): Unit = server.close()

  private val end = "</ClientIntegrationRequest>"

  private def serve(socket: Socket): Unit = {
    synchronized(connections += 1)
    val in = socket.getInputStream
    val buf = new ByteArrayOutputStream
    val chunk = new Array[Byte](8192)
    Try {
      var n = in.read(chunk)
      while (n >= 0 && !server.isClosed) {
        buf.write(chunk, 0, n)
        var text = buf.toString("UTF-8")
        while (text.contains(end)) {
          val i = text.indexOf(end) + end.length
          val answer = synchronized(respond(XML.loadString(text.take(i))))
          socket.getOutputStream.write((Utility.trim(answer).toString + "\r\n").getBytes("UTF-8"))
          text = text.drop(i)
          buf.reset(); buf.write(text.getBytes("UTF-8"))
        }
        n = in.read(chunk)
      }
    }
    socket.close()
    synchronized(connections -= 1)
  }

  private def respond(req: Elem): Elem = {
    val function = (req \ "Function").text
    val device = if ((req \ "DeviceID").text.isEmpty) s"STUB-DEVICE-${next()}" else (req \ "DeviceID").text
    val params = req \ "FunctionParameters"
    println(s"TPP stand-in: $function")
    val response = Try {
      if ((req \ "APIKey").text != apiKey) error("Invalid APIKey")
      function match {
        case "GetOrganisationMetaData" => metaData
        case "GetAppointmentSlots" => freeSlots(params)
        case "GetDiary" => diary(params)
        case "UpdatePatientRecord" => update(params)
        case "PatientSearch" => search(params)
        case "GetPatientRecord" => record(params)
        case "GetFunctions" => functions.map(f => <Function>{f}</Function>)
        case "GetCurrentActivity" =>
          <CurrentActivity><Connections>{connections}</Connections><BookedSlots>{slots.count(_.patient.isDefined)}</BookedSlots></CurrentActivity>
        case f => error(s"Unknown function '$f'")
      }
    }.fold(e => <ErrorMessage>{e.getMessage}</ErrorMessage>, x => x)
    <ClientIntegrationResponse><DeviceID>{device}</DeviceID><Function>{function}</Function><Response>{response}</Response></ClientIntegrationResponse>
  }

  private def error(msg: String) = throw new Exception(msg)

  private def metaData: NodeSeq =
    <Site><ID>{siteId}</ID></Site> ++ (data \ "User").map(u =>
      <User><UserName>{u \ "@UserName"}</UserName><FirstName>{u \ "@FirstName"}</FirstName><Surname>{u \ "@Surname"}</Surname><Title>{u \ "@Title"}</Title></User>)

  private def inRange(params: NodeSeq): List[Slot] = {
    val (min, max) = (date((params \ "MinDateTime").text), date((params \ "MaxDateTime").text))
    slots.filter(s => !s.start.before(min) && !s.start.after(max))
  }

  private def freeSlots(params: NodeSeq): NodeSeq =
    inRange(params).filter(_.patient.isEmpty).groupBy(s => (s.user, s.site, s.clinicType)).values.toList.map(ss => ss.head.xml(ss))

  private def diary(params: NodeSeq): NodeSeq = {
    val user = (params \ "UserName").text
    val site = (params \ "SiteName").text
    val booked = inRange(params).filter(s => s.patient.isDefined && (user.isEmpty || s.user == user) && (site.isEmpty || s.site == site))
    booked.groupBy(_.patient.get.id).values.toList.map(ss =>
      <Result>{ss.head.patient.get.identity}{ss.map(s => <Appointment>{s.xml(Seq(s))}<Status>{s.status}</Status><AppointmentUID>{s.uid}</AppointmentUID></Appointment>)}</Result>)
  }

  private def patient(params: NodeSeq): Patient = {
    val nhs = (params \ "Identity" \ "NhsNumber").text
    val pseudo = (params \ "Identity" \ "PseudoNumber").text
    val id = if (nhs.nonEmpty) nhs else "p_" + pseudo
    patients.find(_.id == id).getOrElse(error(s"No Patient found for ${if (nhs.nonEmpty) nhs else pseudo}"))
  }

  private def update(params: NodeSeq): NodeSeq = {
    val p = patient(params)
    val appt = params \ "NonClinical" \ "Appointment"
    val code = params \ "Clinical" \ "Event" \ "ClinicalCode"
    if ((appt \ "AppointmentUID").nonEmpty) {
      val uid = (appt \ "AppointmentUID").text
      val slot = slots.find(s => s.uid == uid && s.patient.contains(p)).getOrElse(error(s"No appointment $uid for ${p.id}"))
      if ((appt \ "Status").text != "Cancelled by Patient") error(s"Unknown appointment status '${(appt \ "Status").text}'")
      slot.patient = None; slot.status = ""; slot.uid = ""
      <Cancelled>{uid}</Cancelled>
    } else if (appt.nonEmpty) {
      val (c, s) = (appt \ "Clinic", appt \ "Clinic" \ "Slot")
      val slot = slots.find(x => Seq(x.user, x.site, x.clinicType, x.slotType, str(x.start), x.duration) ==
        Seq(c \ "UserName", c \ "SiteName", c \ "ClinicType", s \ "SlotType", s \ "DateTimeStart", s \ "Duration").map(_.text))
        .getOrElse(error("No such slot"))
      if (slot.patient.isDefined) error("Slot is not free")
      book(slot, p)
      <AppointmentUID>{slot.uid}</AppointmentUID>
    } else if (code.nonEmpty) {
      filedCodes(p.id) = filedCodes.getOrElse(p.id, Nil) :+ code.head
      <Filed>{filedCodes(p.id).size}</Filed>
    } else error("Nothing to update")
  }

  private def search(params: NodeSeq): NodeSeq =
    patients.filter(p => p.attr("FirstName").toLowerCase.startsWith((params \ "FirstName").text.toLowerCase) && p.attr("Sex") == (params \ "Gender").text)
      .map(p => <Result>{p.identity}</Result>)

  private def record(params: NodeSeq): NodeSeq = {
    val p = patient(params)
    def el(names: String*) = names.filter(p.attr(_).nonEmpty).map(n => Elem(null, n, Null, TopScope, true, Text(p.attr(n))))
    p.identity ++ <Demographics>{el("Title", "FirstName", "Surname", "Sex", "DateOfBirth", "MobileTelephone", "HomeTelephone", "EmailAddress")}<Address>{el("HouseName", "HouseNumber", "Road", "Town", "Locality", "Postcode")}</Address>{el("RegistrationType", "SMSConsent")}</Demographics>
  }
}
