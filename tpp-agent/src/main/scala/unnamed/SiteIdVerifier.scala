/*
 * Verifies once that the site id in the TPP metadata matches config.siteId, then stops the actor.
 * On Verify, a child TppConnector is asked to connect and then for metadata XML, from which the
 * site id is read. Success writes the id to the ok file; failure writes the error text to the err
 * file.
 */
package unnamed

import java.io.{File, PrintWriter}

import akka.actor.{Actor, ActorLogging, PoisonPill, Props}
import akka.util.Timeout
import general.utils

import scala.concurrent.Future
import akka.pattern.ask

import scala.util.{Failure, Success}
import scala.xml.Elem

class SiteIdVerifier extends Actor with ActorLogging {

  val timeout = Timeout(config.tpp.responseTimeout)
  implicit val loggingAdapter = log

  val tpp = context.actorOf(Props(classOf[TppConnector]))
  // marker files: "ok" holds the verified site id, "err" the last failure
  val ok = System.getProperty("user.dir") + """\siteid.ok"""
  val err = System.getProperty("user.dir") + """\siteid.err"""

  def receive = {

    case Verify ⇒
      // An existing ok file means an earlier run succeeded, so the actor stops without contacting
      // TPP.
      if(new File(ok).exists) self ! PoisonPill
      else {

        implicit val exc = context.dispatcher

        (for {
          _           <- (tpp ? TppConnect)(timeout, self).mapTo[TppConnected]
          metaXml     <- (tpp ? TppRequest.metaData)(timeout, self).mapTo[Elem]
          _           <- Future.successful { TppResponse.deviceId(metaXml) }
          siteIdOpt   <- Future.successful { TppResponse.getSiteId(metaXml) }
          // Throws on a missing or different site id, so the err file records both values.
          siteId      <- Future { siteIdOpt.filter(_ == config.siteId).getOrElse(throw new Exception(s"config: '${config.siteId}' meta: '$siteIdOpt'")) }
        }
        yield {
          siteId
        }).onComplete {
          case Success(siteId) ⇒
            // Deletes a stale err file so only the ok marker remains.
            new File(err).delete()
            new PrintWriter(ok) { write(siteId); close }
            self ! PoisonPill
          case Failure(e) ⇒
            new PrintWriter(err) { write(utils.throwableToStr(e)); close }
            self ! PoisonPill
        }
      }
  }
}
