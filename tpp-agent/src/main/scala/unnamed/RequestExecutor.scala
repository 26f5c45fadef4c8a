package unnamed

import java.util.Date

import akka.actor.{Actor, ActorLogging, ActorRef, PoisonPill, Props}
import akka.event.LoggingAdapter
import akka.pattern.ask
import akka.util.Timeout
import communication._
import communication.patients.Patient
import general.{dateTime, future, utils}
import unnamed.TppResponse.checkError
import unnamed.TppUtils.SlotId
import visionTppComm.{CsError, VisionTppResponse}

import scala.collection.mutable
import scala.concurrent.Future
import scala.util.{Failure, Success}
import scala.xml.Elem

class RequestExecutor extends Actor with ActorLogging {
	import context.dispatcher
	
	implicit val timeout: Timeout = Timeout(config.tpp.responseTimeout)
	implicit val loggingAdapter: LoggingAdapter = log
	
	val tpp = context.actorOf(Props(classOf[TppConnector]))
	
	def receive: Receive = {
		case request: fullSlots.SlotsRequest =>
			val details = request.details
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				metaXml <- 		checkError((tpp ? TppRequest.metaData).mapTo[Elem])
				deviceId =		TppResponse.deviceId(metaXml)
				siteId <-		userFromForeignSiteCheck(tpp, Some(metaXml))
				slotsXml <-		checkError((tpp ? TppRequest.slots(details.fromDate, details.toDate)).mapTo[Elem])
				diaryXml <-		checkError((tpp ? TppRequest.appointments(details.fromDate, details.toDate)).mapTo[Elem])
				slots <-		Future(TppResponse.slots(slotsXml, metaXml)(log) ++ TppResponse.apptsAndPatients(diaryXml, metaXml)(log)._1)
				slotsMap =		utils.listOfTuplesToMap(slots.toList)
			} yield slotsMap
			
			result onComplete {
				case Success(slotsMap) =>
					respond(VisionTppResponse(fullSlots.SlotsResponse(slotsMap, request)))
				case Failure(e) =>
					respond(VisionTppResponse(request, e))
			}
		
		case request: partialSlots.PartialSlotsRequest =>
			val details = request.details
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				metaXml <- 		checkError((tpp ? TppRequest.metaData).mapTo[Elem])
				deviceId =		TppResponse.deviceId(metaXml)
				siteId <-		userFromForeignSiteCheck(tpp, Some(metaXml))
				diaryXml <-		checkError((tpp ? TppRequest.appointments(details.fromDate, details.toDate)).mapTo[Elem])
				apptsAndPatientIds <- Future(TppResponse.apptsAndPatients(diaryXml, metaXml)(log))
				apptsMap =		utils.listOfTuplesToMap(apptsAndPatientIds._1.toList)
			} yield apptsMap
			
			result onComplete {
				case Success(appointments) =>
					respond(VisionTppResponse(partialSlots.PartialSlotsResponse(appointments, request)))
				case Failure(e) =>
					respond(VisionTppResponse(request, e))
			}
		
		case request: cancelAppointment.CancelAppointmentRequest =>
			val details = request.details
			val slotId = SlotId(details.appointmentId)
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				diaryXml <-		checkError((tpp ? TppRequest.appointments(slotId.getDate, slotId.getDate, slotId.user, slotId.site)).mapTo[Elem])
				deviceId =		TppResponse.deviceId(diaryXml)
				apptId <-		Future(TppResponse.getTppAppointmentId(diaryXml, details.patientId, details.appointmentId))
				respXml <-		if (apptId.isDefined) checkError((tpp ? TppRequest.cancelAppointment(details.patientId, apptId.get)).mapTo[Elem])
								else Future.failed(new CsError("Appointment ID not found. " + details))
			} yield respXml
			
			result onComplete {
				case Success(xml) =>
					respond(VisionTppResponse(cancelAppointment.CancelAppointmentResponse(Outcome.Ok, request)))
				case Failure(e) =>
					respond(VisionTppResponse(request, e))
			}
		
		case request: bookAppointment.BookAppointmentRequest =>
			val details = request.details
			val slotId = SlotId(details.slotCsId)
			val comment = details.reason + (if (details.note.trim != "") ": " + details.note else "")
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				diaryXml <-		checkError((tpp ? TppRequest.appointments(slotId.getDate, slotId.getDate, slotId.user, slotId.site)).mapTo[Elem])
				deviceId =		TppResponse.deviceId(diaryXml)
				apptId <-		Future(TppResponse.getTppAppointmentId(diaryXml, details.patientId, details.slotCsId))
				respXml <-		if (!apptId.isDefined) checkError((tpp ? TppRequest.bookAppointment(details.patientId, slotId, comment)).mapTo[Elem])
								else Future.successful(<dummy>Slot already booked for this patient.</dummy>)
			} yield respXml
			
			result onComplete {
				case Success(xml) =>
					respond(VisionTppResponse(bookAppointment.BookAppointmentResponse(Outcome.Ok, request)))
				case Failure(e) =>
					respond(VisionTppResponse(request, e))
			}
		
		case request: readCode.ReadCodeRequest =>
			val details = request.details
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				respXml <-		if (details.numericalValue.isDefined) checkError((tpp ? TppRequest.readCodeNumeric(details)).mapTo[Elem])
								else checkError((tpp ? TppRequest.readCode(details)).mapTo[Elem])
				deviceId =		TppResponse.deviceId(respXml)
			} yield respXml
			
			result onComplete {
				case Success(xml) =>
					respond(VisionTppResponse(readCode.ReadCodeResponse(Outcome.Ok, request)))
				case Failure(e) =>
					respond(VisionTppResponse(request, e))
			}
		
		case request: visionTppComm.AllPatientsRequest =>
			val req = request.req
			
			val searchRequests = (for (ch <- 'a' to 'z') yield TppRequest.patientSearch(ch.toString, "M")) ++ (for (ch <- 'a' to 'z') yield TppRequest.patientSearch(ch.toString, "F"))
			
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				allCsIds <-		future.traverseSequentially(searchRequests)(r => for {
									siteId <-				userFromForeignSiteCheck(tpp)
									patientSearchXml <-		checkError((tpp ? r).mapTo[Elem])
									deviceId =				TppResponse.deviceId(patientSearchXml)
									csIds <-				Future(TppResponse.getCsIds(patientSearchXml))
								} yield csIds)
				csIdsSeq <-		Future(allCsIds.foldLeft(Set[String]())(_ ++ _).toSeq.filter(!_.startsWith("p_"))) // IDs prefixed with "p_" are dropped
				_ = 			log.debug(s"AllPatientsRequest csIds: {}", csIdsSeq)
			} yield csIdsSeq
			
			result onComplete {
				case Success(res) =>
					val patientList = res.map(TppResponse.emptyPatient(_, withCsId = true)).toList
					respond(VisionTppResponse(patients.AllPatientsResponse(patientList, req), ""))
				case Failure(e) =>
					respond(VisionTppResponse(req, e))
			}
		
		case request: SinglePatientRequest =>
			val nhs = request.nhs
			val conf = request.conf
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				patientXml <- 	(tpp ? TppRequest.patient(nhs)).mapTo[Elem] // Errors in Future will be captured in onComplete below
				error <-		Future(TppResponse.getError(patientXml)(log))
				patientResp <-	Future {
					if (error.isEmpty) {
						val pat = TppResponse.patient(patientXml, nhs)
						val patFiltered = filterPatient(pat, getPatientTypes(conf))
						SinglePatientResponse(nhs, Some(patFiltered), "")
					} else if (error.get.contains("No Patient found for"))
						SinglePatientResponse(nhs, Some(TppResponse.emptyPatient(nhs, withCsId = false)), "")
					else
						SinglePatientResponse(nhs, None, error.get)
				}
			} yield patientResp
			
			result onComplete {
				case Success(res) =>
					respond(res)
				case Failure(e) =>
					respond(SinglePatientResponse(nhs, None, e.getMessage))
			}
		
		case request: visionTppComm.ChangedPatientsRequest =>
			val req = request.req
			val conf = request.conf
			val result = for {
				connected <- 	(tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
				metaXml <- 		checkError((tpp ? TppRequest.metaData).mapTo[Elem])
				deviceId =		TppResponse.deviceId(metaXml)
				siteId <-		userFromForeignSiteCheck(tpp, Some(metaXml))
				diaryXml <-		checkError((tpp ? TppRequest.appointments(new Date(), dateTime.daysAhead(config.tpp.patientsDaysAhead))).mapTo[Elem])
				patientsList <- getPatientsFromAppts(diaryXml, metaXml)
				patientsFiltered <- Future(filterPatients(patientsList, getPatientTypes(conf)))
			} yield patientsFiltered
			
			result onComplete {
				case Success(patientList) =>
					respond(VisionTppResponse(patients.ChangedPatientsResponse(patientList, req)))
				case Failure(e) =>
					respond(VisionTppResponse(req, e))
			}
	}
	
	/**
	 * Checks that the site of the logged-in user matches the configured site.
	 */
	private def userFromForeignSiteCheck(tpp: ActorRef, metaXml: Option[Elem] = None): Future[String] = {
		for {
			metaXml 	<- if (metaXml.isDefined) Future.successful(metaXml.get) else for {
				metaXml <- 		checkError((tpp ? TppRequest.metaData).mapTo[Elem])
				deviceId =		TppResponse.deviceId(metaXml)
			} yield metaXml
			
			siteIdOpt <- 	Future.successful(TppResponse.getSiteId(metaXml))
			siteId <- 		Future(siteIdOpt.filter(_.toUpperCase == config.siteId.toUpperCase).getOrElse(throw new Exception(s"User from foreign site is logged in. Config site: '${config.siteId}' GetOrganisation meta data site: '$siteIdOpt'")))
		} yield siteId
	}
	
	/**
	 * Go over all the patients and fetch their details.
	 * @return (patients, message to log)
	 */
	private def getAllPatients(patientIds: Seq[String]): Future[(List[patients.Patient], String)] = {
		val maxFailedToOpen = config.tpp.allPatientsThreshold * patientIds.size / 1000
		var failedToOpen = 0
		var opened = 0
		var unableToOpenIds = mutable.Seq[String]()
		
		future.traverseSequentially(patientIds) { id =>
			for {
				patientXml <- 	(tpp ? TppRequest.patient(id)).mapTo[Elem]
				deviceId =		TppResponse.deviceId(patientXml)
				error <- 		Future(TppResponse.getError(patientXml)(log))
				patient <-		Future {
					if (error.isEmpty) {
						opened += 1
						TppResponse.patient(patientXml, id)
					} else if (error.get.contains("Unable to open patient record")) {
						log.error(s"AllPatients - Patient ID $id: $error")
						unableToOpenIds :+= id
						if ({failedToOpen += 1; failedToOpen} >= maxFailedToOpen) 
							throw new CsError(s"'Unable to open patient record' encountered ${failedToOpen}x out of ${failedToOpen + opened} attempts (${patientIds.size} records total), exceeds threshold")
						TppResponse.emptyPatient(id, withCsId = true)
					} else if (error.get.contains("No Patient found for"))
						TppResponse.emptyPatient(id, withCsId = false)
					else
						throw new CsError(s"Patient ID $id: " + error.getOrElse(patientXml.toString))
				}
			} yield patient}.flatMap { patientsAll =>
			
			for {
				logMsg <- Future.successful(
					if (unableToOpenIds.isEmpty) "All ok"
					else 
						s"Unable to open patient record (${unableToOpenIds.size}x): " + unableToOpenIds.mkString(", "))
			} yield (patientsAll.toList, logMsg)
		}
	}
	
	/**
	 * Fetches the patients referenced by the appointments in the diary.
	 * Lookups failing with other errors are logged and skipped.
	 */
	private def getPatientsFromAppts(diaryXml: Elem, metaXml: Elem): Future[List[Patient]] = {
		val patientIds = TppResponse.apptsAndPatients(diaryXml, metaXml)(log)._2.toSeq
		for {
			patientsAndErrs <- 	future.traverseSequentially(patientIds) { id =>
									for {
										patientXml <- 	(tpp ? TppRequest.patient(id)).mapTo[Elem]
										error <- 		Future(TppResponse.getError(patientXml)(log))
										patient <-		Future {
															if (error.isEmpty) 
																Some(TppResponse.patient(patientXml, id))
															else if (error.get.contains("No Patient found for"))
																Some(TppResponse.emptyPatient(id, withCsId = false))
															else 
																None
														}
									} yield (patient, error)}
			_ = 			patientsAndErrs
								.map(_._2.getOrElse(""))
								.toSet.filter(_ != "")
								.foreach(err => log.error("getPatientsFromAppts: {}", err))
		} yield	patientsAndErrs
					.map(_._1)
					.filter(_.isDefined)
					.map(_.get)
					.filter(!_.csid.startsWith("p_")) // IDs prefixed with "p_" are dropped
					.toList
	}
	
	private def filterPatients(patientList: List[Patient], types: List[String]): List[Patient] = {
		log.debug("Filter patient types: {}", types)
		if (types.isEmpty)
			patientList
		else
			patientList.map(p => if (types.contains(p.typE.getOrElse(""))) p else TppResponse.emptyPatient(p.csid, false))
	}
	
	private def filterPatient(patient: Patient, types: List[String]): Patient =
		if (types.isEmpty || types.contains(patient.typE.getOrElse(""))) 
			patient 
		else 
			TppResponse.emptyPatient(patient.csid, false)
	
	private def getPatientTypes(conf: Map[String, String]): List[String] = conf.get("patientTypes").map(_.split(",").toList).getOrElse(config.tpp.defaultPatientTypes)
	
	private def respond(msg: Any): Unit = {
		context.parent ! msg
		tpp ! TppClose
		self ! PoisonPill
	}
}
