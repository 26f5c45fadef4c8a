package unnamed

import java.util.Date

import communication.Outcome
import communication.bookAppointment._
import communication.cancelAppointment._
import communication.fullSlots.SlotStatus
import communication.partialSlots._
import communication.patients.{AllPatientsRequest, AllPatientsResponse, ChangedPatientsRequest, ChangedPatientsResponse, PatientsDetails}
import communication.readCode._
import org.junit.Assert._
import org.junit.Test
import unnamed.TestTpp._
import visionTppComm.{PatientSync, PatientSyncInfo, SetPatientSync}

import scala.concurrent.duration._

class GateRequestsTest {

  @Test def fullSlotsHoldFreeSlotsAndBookedAppointments(): Unit = {
    val all = slots().values.flatten.toList
    assertTrue(all.exists(_.status == SlotStatus.Available))
    val booked = all.filter(_.patientCsid.contains("9434765919"))
    assertEquals(List(SlotStatus.Booked), booked.map(_.status).distinct)
    assertTrue(slots().keys.forall(s => s.holder.csid == s.csid.split("%%").head))
  }

  @Test def partialSlotsHoldOnlyBookedAppointments(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    receiver ! PartialSlotsRequest(id("partial"), credentials, pcm, PartialSlotsDetails(new Date, general.dateTime.daysAhead(7)))
    val booked = response[PartialSlotsResponse](gate).data.values.flatten.toList
    assertTrue(booked.nonEmpty && booked.forall(_.patientCsid.isDefined))
    assertTrue(booked.exists(_.patientCsid.contains("p_700001")))
  }

  private def book(slotCsid: String, patient: String) = {
    val (gate, receiver) = TestTpp.receiver()
    receiver ! BookAppointmentRequest(id("book"), credentials, pcm, BookAppointmentDetails(slotCsid, patient, "Checkup", ""))
    response[BookAppointmentResponse](gate).outcome
  }

  private def cancel(slotCsid: String, patient: String) = {
    val (gate, receiver) = TestTpp.receiver()
    receiver ! CancelAppointmentRequest(id("cancel"), credentials, pcm, CancelAppointmentDetails(slotCsid, patient))
    gate
  }

  @Test def bookThenCancelAnAppointment(): Unit = {
    val free = slots(10).values.flatten.filter(s => s.status == SlotStatus.Available && s.slotType.contains("Urgent")).maxBy(_.start)
    assertEquals(Outcome.Ok, book(free.csid, "9434765811"))
    assertEquals(Outcome.Ok, book(free.csid, "9434765811"))
    val booked = slots(10).values.flatten.filter(_.csid == free.csid).toList
    assertEquals(List((Some("9434765811"), SlotStatus.Booked)), booked.map(s => (s.patientCsid, s.status)))

    assertEquals(Outcome.Ok, response[CancelAppointmentResponse](cancel(free.csid, "9434765811")).outcome)
    assertEquals(List(SlotStatus.Available), slots(10).values.flatten.filter(_.csid == free.csid).map(_.status).toList)
    assertTrue(error(cancel(free.csid, "9434765811")).exMsg.startsWith("Appointment ID not found."))
  }

  private def readCode(id: String, patient: String, numeric: Option[NumericalValue] = None) =
    ReadCodeRequest(id, credentials, pcm, ReadCodeDetails(patient, "246A", "Diastolic blood pressure", Type.Ctv3, numeric, new Date))

  @Test def readCodesAreFiledOnce(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    val text = readCode(id("rc"), "9434765919")
    receiver ! text
    assertEquals(Outcome.Ok, response[ReadCodeResponse](gate).outcome)
    receiver ! readCode(id("rc"), "p_700001", Some(NumericalValue("80", "mmHg")))
    assertEquals(Outcome.Ok, response[ReadCodeResponse](gate).outcome)
    assertTrue(ReadCodesRecord.contains(text))
    // the same id again, now for a patient TPP doesn't know: answered Ok from the record
    receiver ! text.copy(details = text.details.copy(patientId = "0000000000"))
    assertEquals(Outcome.Ok, response[ReadCodeResponse](gate).outcome)
    receiver ! readCode(id("rc"), "0000000000")
    assertTrue(error(gate).exMsg.contains("No Patient found for 0000000000"))
  }

  @Test def bloodPressureFilesBothParts(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    def bp(patient2: String) = BloodPressureRequest(id("bp"), credentials, pcm, BloodPressureDetails(
      readCode("", "9434765919", Some(NumericalValue("120", "mmHg"))).details,
      readCode("", patient2, Some(NumericalValue("80", "mmHg"))).details))
    val ok = bp("9434765919")
    receiver ! ok
    assertEquals(ok, response[BloodPressureResponse](gate).originalRequest)
    val failing = bp("0000000000")
    receiver ! failing
    val err = error(gate)
    assertEquals(failing, err.req)
    assertTrue(err.exMsg, err.exMsg.startsWith(failing.id + "_bp-val2 "))
  }

  @Test def allPatientsOneAtATime(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    val req = AllPatientsRequest(id("all"), credentials, pcm, PatientsDetails())
    receiver ! visionTppComm.AllPatientsRequest(req, Map())
    receiver ! visionTppComm.AllPatientsRequest(req.copy(id = id("all")), Map())
    assertTrue(error(gate).exMsg.startsWith(s"Hold on, AllPatientsRequest ID ${req.id} still in progress."))
    val all = response[AllPatientsResponse](gate, 60.seconds)
    assertEquals(req, all.originalRequest)
    assertEquals(Set("9434765919", "9434765870", "9434765811"), all.data.map(_.csid).toSet)
  }

  @Test def changedPatientsAreFilteredByType(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    val req = ChangedPatientsRequest(id("changed"), credentials, pcm, PatientsDetails())
    receiver ! visionTppComm.ChangedPatientsRequest(req, Map("patientTypes" -> "Temporary"))
    val changed = response[ChangedPatientsResponse](gate).data.map(p => p.csid -> p).toMap
    assertFalse(changed.contains("p_700001"))
    assertTrue(changed("9434765870").active)
    assertEquals("Alice", changed("9434765870").firstName)
    assertFalse(changed("9434765919").active)
    receiver ! visionTppComm.ChangedPatientsRequest(req, Map())
    assertTrue(response[ChangedPatientsResponse](gate).data.find(_.csid == "9434765919").get.active)
  }

  @Test def patientSyncReportsEachPatientOldestFirst(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    receiver ! SetPatientSync(7, config.siteId, Seq(PatientSyncInfo("9434765811", 20), PatientSyncInfo("9434765919", 10),
      PatientSyncInfo("0000000000", 30)), Map("patientTypes" -> "GMS"))
    val syncs = gate.receiveN(3, 20.seconds).map(_.asInstanceOf[PatientSync])
    assertEquals(List("9434765919: ", "9434765811: ", "0000000000: "), syncs.map(_.error))
    assertEquals(List(true, true, false), syncs.map(_.patient.get.active))
    assertEquals(Some("Adam"), syncs.head.patient.map(_.firstName))
    assertTrue(syncs.forall(s => s.locationId == 7 && s.siteId == config.siteId))
  }
}
