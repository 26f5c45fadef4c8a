package unnamed

import java.io.File
import java.io.FileNotFoundException
import scala.concurrent.duration._
import scala.xml.transform.{RuleTransformer, RewriteRule}
import scala.xml._
import general.utils._

object AdminActions {

  private val xml = XML.loadFile(System.getProperty("user.dir") + "/" + "visionTppAdmin.xml")
  private val xmlScheduledFileName = System.getProperty("user.dir") + "/" + "visionTppAdminScheduled.xml"

  private var xmlScheduled =
    if (new File(xmlScheduledFileName).exists()) XML.loadFile(xmlScheduledFileName)
    else new Elem(null, "scheduledActions", Null, TopScope, false)

  private val actions = xml \ "actions" \ "action"
  private val substs = xml \ "substs" \ "subst"

  private def actionsForCs(apiId: Int) = actions.filter(apiIdMatches(_, apiId))

  private def substsForCs(apiId: Int) = substs.map(s => ((s \ "@apiId").text, ((s \ "@find").text, (s \ "@replace").text))).toList.
    filter(_._1 == apiId.toString).map(_._2)

  // Map(siteId -> List[actionType])
  def scheduledActions(apiId: Int, via: String): Map[String, List[String]] = {
    val scheduledActions = xmlScheduled \ "action"

    listOfTuplesToMap(
      scheduledActions.filter(
        a => (a \ "@via").text == via && (a \ "@apiId").text == apiId.toString
      ).flatMap(
          va => (va \ "sites").text.split(",").toList.map(
            siteId => (siteId.trim, (va \ "@type").text)
          )
        ).toList
    )
  }

  @throws(classOf[FileNotFoundException])
  def removeScheduledAction(actionType: String, apiId: Int, via: String, siteId: String): Unit = {
    val removeIt = new RewriteRule {
      override def transform(n: Node): NodeSeq = n match {
        case e: Elem if (e \ "@type").text == actionType && (e \ "@via").text == via && (e \ "@apiId").text == apiId.toString =>
          val sites = (e \ "sites").text.split(",").toList.map(_.trim)
          val siteRemoved = sites.filter(_ != siteId).mkString(",")

          <action apiId={apiId.toString} type={actionType} via={via}>
            <sites>{siteRemoved}</sites>
          </action>
        case x => x
      }
    }

    val node = (new RuleTransformer(removeIt) transform xmlScheduled).head
    xmlScheduled = Elem(node.prefix, node.label, node.attributes, node.scope, true, node.child: _*)

    XML.save(xmlScheduledFileName, xmlScheduled, "UTF-8")
  }

  def actionTypes(apiId: Int): Seq[String] = actionsForCs(apiId).map(_ \ "@type" text)

  def actionTypesComments(apiId: Int): Seq[(String, String)] =
    actionsForCs(apiId).map(a => (a \ "@type" text, a \ "@comment" text))

  // node \ "@attribu" returns NodeSeq
  def console(actionType: String, apiId: Int): Option[String] = action(actionType, apiId).map(_ \ "@via" text)

  def timeout(actionType: String, apiId: Int): Option[FiniteDuration] = action(actionType, apiId).flatMap(a =>
    (a \ "@timeoutSeconds").headOption.map(_.text.toInt.seconds)
  )

  def maxParallel(actionType: String, apiId: Int): Option[Int] = action(actionType, apiId).flatMap(a =>
    (a \ "@maxParallel").headOption.map(_.text.toInt)
  )

  def commands(actionType: String, apiId: Int): List[String] = textLinesToList(
    action(actionType, apiId).map(_ \ "commands").map(_.text)
  ).map(
      //replace substs
      command => substsForCs(apiId).foldLeft[String](command)(
        (com, subst) => com.replace(subst._1, subst._2)
      )
    )

  def success(actionType: String, apiId: Int): List[String] = textLinesToList(
    action(actionType, apiId).map(_ \ "success").map(_.text)
  ).map(
      //replace substs
      line => substsForCs(apiId).foldLeft[String](line)(
        (l, subst) => l.replace(subst._1, subst._2)
      )
    )

  private def action(actionType: String, apiId: Int): Option[Node] =
    actions.find(a => (a \ "@type").text == actionType && apiIdMatches(a, apiId))

  private def textLinesToList(textLines: Option[String]) = textLines.getOrElse("").trim.split("\n").map(_.trim).toList

  private def apiIdMatches(actionXml: Node, apiId: Int) =
    (actionXml \ "@apiId").text == apiId.toString || (actionXml \ "@apiId").text == "0"
}
