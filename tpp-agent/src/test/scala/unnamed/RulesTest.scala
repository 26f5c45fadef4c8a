package unnamed

import java.util.Date

import akka.actor.Props
import akka.testkit.{TestActorRef, TestProbe}
import communication.readCode._
import org.junit.Assert._
import org.junit.Test
import unnamed.TestTpp._
import unnamed.TppUtils.SlotId

import scala.concurrent.duration._
import scala.io.Source

class RulesTest {

  private def xml(response: scala.xml.NodeSeq) =
    <ClientIntegrationResponse><DeviceID>D-1</DeviceID><Function>F</Function><Response>{response}</Response></ClientIntegrationResponse>

  @Test def patientRecordsAreParsed(): Unit = {
    val p = TppResponse.patient(xml(
      <Identity><PseudoNumber>42</PseudoNumber></Identity>
      <Demographics><Title>Ms</Title><FirstName>Ann</FirstName><Surname>Lee</Surname><Sex>F</Sex><DateOfBirth>1990-02-03</DateOfBirth>
        <MobileTelephone>07700 900123</MobileTelephone><HomeTelephone>123</HomeTelephone><EmailAddress>A@B.COM</EmailAddress>
        <Address><HouseNumber>5</HouseNumber><Road>Elm Road</Road><Town>York</Town><Postcode>YO1 1AA</Postcode></Address>
        <RegistrationType>GMS</RegistrationType><SMSConsent>No</SMSConsent></Demographics>), "ignored")
    assertEquals(("p_42", "", "Female", "447700900123", "", "a@b.com"), (p.csid, p.nhsNumber, p.sex, p.mobile, p.homePhone, p.email))
    assertEquals(("5 Elm Road", "York", Some("GMS"), Some(false)), (p.street, p.city, p.typE, p.smsOk))
    assertEquals(TppUtils.strToDate("1990-02-03"), p.dob.get)
    val q = TppResponse.patient(xml(<Identity><NHSNumber>1</NHSNumber></Identity><Demographics><Sex>X</Sex><SMSConsent>Yes</SMSConsent>
      <Address><Town>Leeds</Town><Locality>Headingley</Locality></Address></Demographics>), "1")
    assertEquals(("1", "Unknown", "Leeds, Headingley", Some(true), None), (q.csid, q.sex, q.city, q.smsOk, q.dob))
  }

  @Test def errorsAndDeviceIdsAreRead(): Unit = {
    implicit val log = system.log
    assertEquals(Some("bad"), TppResponse.getError(xml(<ErrorMessage>bad</ErrorMessage>)))
    assertEquals(None, TppResponse.getError(xml(<Site/>)))
    assertEquals("D-1", TppResponse.deviceId(xml(<Site/>)))
    assertEquals("D-1", TppResponse.deviceId(<ClientIntegrationResponse><DeviceID/></ClientIntegrationResponse>))
    assertEquals(Some("S1"), TppResponse.getSiteId(xml(<Site><ID>S1</ID></Site>)))
  }

  @Test def diarySlotsGetTheirStatusAndAppointmentId(): Unit = {
    implicit val log = system.log
    val meta = xml(<User><UserName>u</UserName><FirstName>F</FirstName><Surname>S</Surname><Title>Dr</Title></User>)
    def appt(status: String, uid: String, user: String = "u") =
      <Appointment><Clinic><UserName>{user}</UserName><SiteName>s</SiteName><ClinicType>GP</ClinicType>
        <Slot><SlotType>routine check</SlotType><DateTimeStart>2030-01-02T09:30:00.0Z</DateTimeStart><Duration>15.0</Duration></Slot>
      </Clinic><Status>{status}</Status><AppointmentUID>{uid}</AppointmentUID></Appointment>
    val diary = xml(<Result><Identity><NHSNumber>9</NHSNumber></Identity>{appt("Finished", "A1")}{appt("Did Not Attend", "A2")}
      {appt("", "A3")}{appt("Booked", "A4", "nobody")}</Result>)
    val (slots, patients) = TppResponse.apptsAndPatients(diary, meta)
    assertEquals(Set("9"), patients)
    assertEquals(List(communication.fullSlots.SlotStatus.Attended, communication.fullSlots.SlotStatus.DidNotAttend,
      communication.fullSlots.SlotStatus.Unknown), slots.map(_._2.status).toList)
    val (session, slot) = slots.head
    assertEquals(("u%%s%%GP%%Routine Check%%20300102", "s", 15), (session.csid, session.location, slot.duration))
    assertEquals("u%%s%%GP%%routine check%%2030-01-02T09:30:00.0Z%%15", slot.csid)
    assertEquals(Some("A1"), TppResponse.getTppAppointmentId(diary, "9", slot.csid))
    assertEquals(None, TppResponse.getTppAppointmentId(diary, "8", slot.csid))
  }

  @Test def slotIdsRoundTrip(): Unit = {
    val id = SlotId("u", "s", "GP", "Routine", "2030-01-02T09:30:00.0Z", "15")
    assertEquals(id, SlotId(id.toString))
    assertEquals(TppUtils.strToDateTime("2030-01-02T09:30:00"), id.getDate)
    assertEquals("2030-01-02T09:30:00.0Z", TppUtils.dateTimeToStr(id.getDate))
  }

  @Test def bloodPressureReadCodeIds(): Unit = {
    val rc = ReadCodeDetails("1", "246C", "", Type.Snomed, None, new Date)
    val bp = BloodPressureRequest("bp-1", credentials, pcm, BloodPressureDetails(rc, rc.copy(readcodeValue = "246A")))
    val (r1, r2) = (BloodPressureHandler.getReadCode1(bp), BloodPressureHandler.getReadCode2(bp))
    assertEquals(("246C", "246A"), (r1.details.readcodeValue, r2.details.readcodeValue))
    assertTrue(BloodPressureHandler.isBloodPressureRc(r1.id) && BloodPressureHandler.isBloodPressureRc(r2.id))
    assertFalse(BloodPressureHandler.isBloodPressureRc("bp-1"))
    assertEquals(List("bp-1", "bp-1"), List(r1.id, r2.id).map(BloodPressureHandler.getBpReqId))
  }

  @Test def readCodeDispatcherKeepsToItsLimit(): Unit = {
    val parent = TestProbe()(system)
    val dispatcher = TestActorRef[ReadCodeDispatcher](Props[ReadCodeDispatcher](), parent.ref)(system)
    val requests = (1 to config.tpp.parallelReadCodes + 2).map(i =>
      ReadCodeRequest(id("limit"), credentials, pcm, ReadCodeDetails("9434765811", "246A", "", Type.Ctv3, None, new Date)))
    requests.foreach(dispatcher ! _)
    assertEquals(config.tpp.parallelReadCodes, dispatcher.underlyingActor.processing)
    val answered = parent.receiveN(requests.size, 20.seconds).map(_.asInstanceOf[visionTppComm.VisionTppResponse[_, _]].id)
    assertEquals(requests.map(_.id).toSet, answered.toSet)
    assertEquals(0, dispatcher.underlyingActor.processing)
  }

  @Test def readCodesRecordSurvivesRestartsAndDropsOldEntries(): Unit = {
    val (recent, old) = (id("recent"), id("old"))
    general.io.writeFile(s"${System.currentTimeMillis}\t$recent\n0\t$old\n", ReadCodesRecord.fileName)
    assertTrue(ReadCodesRecord.load.isSuccess)
    def rc(id: String) = ReadCodeRequest(id, credentials, pcm, ReadCodeDetails("1", "246A", "", Type.Ctv3, None, new Date))
    assertTrue(ReadCodesRecord.contains(rc(recent)) && ReadCodesRecord.contains(rc(old)))
    ReadCodesRecord.truncAndFlush()
    assertTrue(ReadCodesRecord.contains(rc(recent)) && !ReadCodesRecord.contains(rc(old)))
    val src = Source.fromFile(ReadCodesRecord.fileName)
    try assertTrue(src.mkString.contains(recent + "\n")) finally src.close()
  }
}
