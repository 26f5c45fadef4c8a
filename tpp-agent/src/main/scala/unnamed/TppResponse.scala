/*
 * Turns TPP XML responses into domain values: a device handle, session and slot pairs,
 * appointments with their patients' ids, patient records and error messages. The slot readers
 * first build the possible session holders from a metadata response's User nodes. They then walk
 * Clinic/Slot nodes, pairing each slot with a Session whose csid joins user, site, clinic type,
 * slot type and day with SlotId.separator. A patient id is the NHS number or, without one, "p_"
 * plus the pseudo number. checkError wraps a pending response so that an ErrorMessage node fails
 * the Future with CsError.
 */
package unnamed

import java.text.SimpleDateFormat

import akka.event.LoggingAdapter
import communication._
import communication.fullSlots._
import communication.patients.Patient
import config.tpp._
import unnamed.DeviceId._
import unnamed.TppUtils._
import general.utils._
import visionTppComm.{CsError, _}

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.xml.{Elem, NodeSeq}

object TppResponse {

  import general.email._
  import general.phone._

  /**
    * returns handle to use to refer to this TPP system
    */
  def deviceId(respXml: Elem): DeviceId =
    DeviceId.set((respXml \ "DeviceID").text)

  /**
    * returns slots for the given days
    */
  def slots(slotsXml: Elem, metaXml: Elem)(implicit log: LoggingAdapter): Seq[(Session, Slot)] = {
    val sHolders = owners(metaXml)
    val clinics = slotsXml \ "Response" \ "Clinic"
    // With no patient and an empty status NodeSeq, every status text is "" and every slot here
    // maps to SlotStatus.Available.
    sessionsSlots(clinics, sHolders, None, NodeSeq.Empty)
  }

  /**
    * returns the appointments in the diary and the CsIds of their patients
    */
  def apptsAndPatients(diaryXml: Elem, metaXml: Elem)(implicit log: LoggingAdapter): (Seq[(Session, Slot)], Set[patientCsid]) = {
    // The set fills as a side effect while flatMap builds the appointments, so duplicate patients
    // across Result nodes collapse to one id.
    val patients = mutable.Set[String]()
    val apptsForPat = diaryXml \ "Response" \ "Result"
    val sHolders = owners(metaXml)

    val appts = apptsForPat flatMap { ap =>
      // The id is recorded even when this Result holds no Appointment nodes.
      val patientCsid = getPatientId(ap \ "Identity")
      patients += patientCsid

      ap \ "Appointment" flatMap { app =>
        sessionsSlots(app \ "Clinic", sHolders, Some(patientCsid), app \ "Status")
      }
    }

    (appts, patients.toSet)
  }

  def getTppAppointmentId(diaryXml: Elem, patientId: String, slotId: String): Option[slotCsid] = {
    // Only Result nodes whose identity gives patientId are kept; their Appointment children are
    // then gathered into one NodeSeq.
    val apptsForPat = (diaryXml \ "Response" \ "Result").filter(res => getPatientId(res \ "Identity") == patientId) \ "Appointment"

    // Each appointment pairs the string form of its composite slot id with its AppointmentUID, and
    // find returns the first pair whose slot id matches.
    val appts = apptsForPat.map(a => (getSlotId(a \ "Clinic", (a \ "Clinic" \ "Slot")).toString, (a \ "AppointmentUID").text))

    appts.find(a => a._1 == slotId).map(_._2)
  }

  /**
    * returns CsIds for the given TPP patient Ids
    */
  def getCsIds(patientSearchXml: Elem): Set[patientCsid] =
    (patientSearchXml \ "Response" \ "Result" \ "Identity").map(i => getPatientId(i)).toSet

  /**
    * returns Some(error message) or, if none, None
    */
  def getError(respXml: NodeSeq)(implicit log: LoggingAdapter): Option[String] = {
    val err = (respXml \ "Response" \ "ErrorMessage").headOption map (_.text)

    // With an error, the whole response is logged; otherwise only Function and the Response text
    // cut to responseXmlLogLen characters.
    if (err.isDefined) log.debug("Received from TPP:\n{}", respXml.toString()) else
      log.debug("Received from TPP:\n{} {}", (respXml \ "Function").toString(), (respXml \ "Response").toString().take(responseXmlLogLen))

    err
  }

  /**
    * throw a CsError if the response represents one
    */
  def checkError(respXml: Future[Elem])(implicit ec: ExecutionContext, log: LoggingAdapter): Future[Elem] = respXml map { rx =>
    val err = getError(rx)
    // Throwing inside map fails the returned Future with the CsError, so callers get a failure
    // instead of the element.
    if (err.isDefined) throw CsError(err.get)
    rx
  }

  /**
    * returns TPP site ID for this instance
    */
  def getSiteId(metaXml: Elem): Option[String] =
    (metaXml \ "Response" \ "Site" \ "ID").headOption map (_.text)

  /**
    * returns TPP users who could own the slots in the system
    */
  private def owners(metaXml: Elem): Seq[SessionHolder] = {
    val users = metaXml \ "Response" \ "User"

    users.map { x =>
      new SessionHolder((x \ "UserName").text, (x \ "FirstName").text, (x \ "Surname").text, (x \ "Title").text)
    }
  }

  /**
    * returns Sessions extracted from the clinics in clinicXml, and Slots in those sessions
    */
  private def sessionsSlots(clinicXml: NodeSeq, sHolders: Seq[SessionHolder], patientCsid: Option[patientCsid], statusXml: NodeSeq)(implicit log: LoggingAdapter): Seq[(Session, Slot)] = {
    clinicXml.flatMap { clinic =>
      clinic \ "Slot" map { slot =>
        // SimpleDateFormat.parse reads from the start of the text and ignores what follows, so a
        // start holding a date and then a time yields that day at midnight.
        val slotDate = (new SimpleDateFormat("yyyy-MM-dd")).parse((slot \ "DateTimeStart").text)
        // A holder is chosen by comparing each SessionHolder's csid with the clinic's UserName
        // text.
        val holder = sHolders.find(_.csid == (clinic \ "UserName").text)
        val slotType = getSlotType(slot)

        // A slot with no matching holder becomes a (null, null) pair, and the filter at the end
        // drops it.
        if (holder.isEmpty) {
          log.debug("Holder {} not found.", (clinic \ "UserName").text)
          (null, null)
        } else
          (Session(
            csid = Seq((clinic \ "UserName").text, (clinic \ "SiteName").text, (clinic \ "ClinicType").text, slotType, new SimpleDateFormat("yyyyMMdd").format(slotDate)).mkString(SlotId.separator),
            holder = holder.get,
            location = (clinic \ "SiteName").text,
            date = slotDate,
            schedule = None),
           Slot(
            csid = getSlotId(clinic, slot).toString,
            patientCsid = patientCsid,
            slotType = Some(slotType),
            status = statusXml.text match {
              // Only these exact status texts map to known states; any other text, including case
              // variants, falls through to Unknown.
              case status if status == "Did Not Attend" => SlotStatus.DidNotAttend
              case status if status == "Finished" => SlotStatus.Attended
              case status if status == "Booked" => SlotStatus.Booked
              // An empty status counts as Available only without a patient; a patient's
              // appointment with no status becomes Unknown.
              case "" if patientCsid.isEmpty => SlotStatus.Available
              case s => SlotStatus.Unknown
            },
            start = strToDateTime((slot \ "DateTimeStart").text),
            duration = (slot \ "Duration").text.toFloat.toInt,
            owner = holder.get,
            actualCapacity = None
          ))
      }
    }.filter(_ != (null, null))
  }

  /**
    * returns the patient described by patientXml
    */
  def patient(patientXml: Elem, csId: patientCsid): Patient = {
    val id = patientXml \ "Response" \ "Identity"
    val dg = patientXml \ "Response" \ "Demographics"
    val addr = dg \ "Address"
    val patientId: patientPid = getPatientId(id)

    val nhsNumber = (id \ "NHSNumber").text
    val title = (dg \ "Title").text
    val firstName = (dg \ "FirstName").text
    val surname = (dg \ "Surname").text
    // An absent node, or one that the process function rejects, becomes an empty string.
    val mobile = (dg \ "MobileTelephone").headOption.flatMap(n => processMobile(n.text)).getOrElse("")
    val home = (dg \ "HomeTelephone").headOption.flatMap(n => processLandline(n.text)).getOrElse("")
    val email = (dg \ "EmailAddress").headOption.flatMap(n => processEmail(n.text)).getOrElse("")
    val sex = (dg \ "Sex").text
    // Only "M" and "F" give a label; any other value, including an empty one, is "Unknown".
    val sexLabel = if (sex == "M") "Male" else {
      if (sex == "F") "Female" else "Unknown"
    }
    val dob = (dg \ "DateOfBirth").headOption map (dob => strToDate(dob.text))
    val houseNameFlat = (addr \ "HouseName").text
    // House number and road are joined by a space, and town and locality by ", "; missing parts
    // are dropped, so a lone Town gives just the town.
    val streetName = ((addr \ "HouseNumber").headOption.toList ++ (addr \ "Road").headOption.toList).map(_.text).mkString(" ")
    val cityName = ((addr \ "Town").headOption.toList ++ (addr \ "Locality").headOption.toList).map(_.text).mkString(", ")
    val postcode = (addr \ "Postcode").text
    val regType = (dg \ "RegistrationType").headOption map (_.text)
    // smsOk is None when the node is absent and Some(true) only for the exact text "Yes".
    val smsOk = (dg \ "SMSConsent").headOption map (_.text == "Yes")

    Patient(true, patientId, nhsNumber, title, firstName, surname, mobile, home, email, sexLabel, dob, houseNameFlat, streetName, cityName, postcode, regType, smsOk)
  }

  /**
    * returns a patient with the bare minimum of information
    */
  def emptyPatient(csId: patientCsid, withCsId: Boolean) =
    // csId fills both the id and NHS-number positions, the sex label is "Unknown", and every other
    // field is blank or None.
    Patient(withCsId, csId, csId, "", "", "", "", "", "", "Unknown", None, "", "", "", "", None, None)

  /**
    * returns a composite slot ID for a slot node and its parent clinic
    */
  private def getSlotId(clinic: NodeSeq, slot: NodeSeq): SlotId =
    // The duration goes through toFloat.toInt, so "15.0" and "15" give the same id; non-numeric
    // text throws NumberFormatException. The slot type here is the raw text, not the ucwords form
    // that the session csid uses.
    SlotId(
      (clinic \ "UserName").text,
      (clinic \ "SiteName").text,
      (clinic \ "ClinicType").text,
      (slot \ "SlotType").text,
      (slot \ "DateTimeStart").text,
      (slot \ "Duration").text.toFloat.toInt.toString
    )

  /**
    * returns given slot's type
    */
  private def getSlotType(slot: NodeSeq): String = ucwords((slot \ "SlotType").text.trim)

  /**
    * returns a patientPid for the identity node supplied
    */
  private def getPatientId(idXml: NodeSeq): patientPid =
    (idXml \ "NHSNumber").map(_.text).headOption getOrElse ("p_" + (idXml \ "PseudoNumber").text)

}
