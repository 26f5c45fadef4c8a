package unnamed

import java.util.{Date, UUID}

import akka.event.LoggingAdapter
import communication.readCode.Type.Snomed
import communication.readCode.{ReadCodeDetails, Type}
import unnamed.TppUtils.{SlotId, dateTimeToStr}

import scala.xml.{Elem, NodeBuffer}

object TppRequest {
  def function(implicit log: LoggingAdapter): Elem =
    request("GetFunctions", new NodeBuffer)

  def metaData(implicit log: LoggingAdapter): Elem =
    request("GetOrganisationMetaData", new NodeBuffer)

  def currentActivity(implicit log: LoggingAdapter): Elem =
    request("GetCurrentActivity", new NodeBuffer)

  def slots(from: Date, to: Date)(implicit log: LoggingAdapter): Elem =
    request("GetAppointmentSlots",
      <MinDateTime>{dateTimeToStr(from)}</MinDateTime>
      <MaxDateTime>{dateTimeToStr(to)}</MaxDateTime>)

  def appointments(from: Date, to: Date)(implicit log: LoggingAdapter): Elem =
    request("GetDiary",
      <MinDateTime>{dateTimeToStr(from)}</MinDateTime>
      <MaxDateTime>{dateTimeToStr(to)}</MaxDateTime>
      <Appointments>1</Appointments>)

  def appointments(from: Date, to: Date, user: String, site: String)(implicit log: LoggingAdapter): Elem =
    request("GetDiary",
      <MinDateTime>{dateTimeToStr(from)}</MinDateTime>
      <MaxDateTime>{dateTimeToStr(to)}</MaxDateTime>
      <UserName>{user}</UserName>
      <SiteName>{site}</SiteName>
      <Appointments>1</Appointments>)

  def cancelAppointment(patientId: String, appointmentId: String)(implicit log: LoggingAdapter): Elem =
    request("UpdatePatientRecord",
      <Identity>{identity(patientId)}</Identity>
      <NonClinical>
        <Appointment>
          <AppointmentUID>{appointmentId}</AppointmentUID>
          <Status>Cancelled by Patient</Status>
        </Appointment>
      </NonClinical>)

  def bookAppointment(patientId: String, slotId: SlotId, comment: String)(implicit log: LoggingAdapter): Elem =
    request("UpdatePatientRecord",
      <Identity>{identity(patientId)}</Identity>
      <NonClinical>
        <Appointment>
          <Clinic>
            <UserName>{slotId.user}</UserName>
            <SiteName>{slotId.site}</SiteName>
            <ClinicType>{slotId.clinicType}</ClinicType>
            <Slot>
              <SlotType>{slotId.slotType}</SlotType>
              <DateTimeStart>{slotId.dateTime}</DateTimeStart>
              <Duration>{slotId.duration}</Duration>
            </Slot>
          </Clinic>
          <Comments>{comment}</Comments>
        </Appointment>
      </NonClinical>)

  def readCode(details: ReadCodeDetails)(implicit log: LoggingAdapter): Elem =
    request(
      "UpdatePatientRecord",
      <Identity>{identity(details.patientId)}</Identity>
      <Clinical>
        <Event>
          <ClinicalCode>
            <Code Code={details.readcodeValue} Scheme={rcScheme(details.typE)}/>
            <FreeText>{details.readcodeDescription}</FreeText>
          </ClinicalCode>
        </Event>
      </Clinical>)

  def readCodeNumeric(details: ReadCodeDetails)(implicit log: LoggingAdapter): Elem =
    request(
      "UpdatePatientRecord",
        <Identity>{identity(details.patientId)}</Identity>
        <Clinical>
          <Event DateTime={TppUtils.dateTimeToStr(details.assignedDate)} DoneBy="Submitted by myGP">
            <ClinicalCode>
              <Code Code={details.readcodeValue.padTo(5, ".").mkString("")} Scheme={rcScheme(details.typE)}/>
              <Value>{details.numericalValue.get.value}</Value>
              <Units>{details.numericalValue.get.units}</Units>
              <Comparator>4</Comparator>
            </ClinicalCode>
          </Event>
        </Clinical>)

  def patientSearch(firstName: String, gender: String)(implicit log: LoggingAdapter): Elem =
    request("PatientSearch",
      <FirstName>{firstName}</FirstName>
      <Gender>{gender}</Gender>)

  def patient(patientId: String)(implicit log: LoggingAdapter): Elem =
    request("GetPatientRecord",
      <Identity>{identity(patientId)}</Identity>
      <Filter><Demographics/></Filter>)

  private def identity(patientId: String): Elem =
    if (patientId.indexOf("p_") == 0)
      <PseudoNumber>{patientId.substring(2)}</PseudoNumber>
    else
      <NhsNumber>{patientId}</NhsNumber>

  private def rcScheme(rcType: Type): String =
    if(rcType == Snomed) "Snomed" else "CTV3"

  private def request(function: String, params: NodeBuffer)(implicit log: LoggingAdapter): Elem = {
    val req = <ClientIntegrationRequest>
      <APIKey>{config.tpp.apiKey}</APIKey>
      <DeviceID>{DeviceId.get}</DeviceID>
      <DeviceVersion>v2.0</DeviceVersion>
      <RequestUID>{UUID.randomUUID().toString}</RequestUID>
      <Function>{function}</Function>
      <FunctionVersion>1.0</FunctionVersion>
      <FunctionParameters>{params}</FunctionParameters>
    </ClientIntegrationRequest>

    // the API key is left out of the logged request
    log.debug("TPP Request: {}", req.copy(child = req.child.filterNot(_.label == "APIKey")).toString())

    req
  }
}
