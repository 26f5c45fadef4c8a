/*
 * Small helpers for reading environment variables, formatting errors, capitalising words, and
 * reshaping collections and XML.
 */
package general

import scala.util.Try
import scala.xml.{NodeSeq, Node}

object utils {
  
  /**
   * sys.env throws on a missing key, and Try turns that into None.
   */
  def getEnvVar(key: String): Option[String] = Try(sys.env(key)) match {
    case util.Success(value) => Option(value)
    case util.Failure(e) => None
  }
  
  def throwableToStr(t: Throwable) = t.getMessage() + "\n" + t.getStackTrace.mkString("\n  ")

  def ucwords(str: String) = str.toLowerCase().split("""\s+""").map { x => x.capitalize }.mkString(" ")
  
  def seqToMap[A,B](seq: Seq[(A,B)]) = {
    Map(seq.map(x => x._1 -> x._2): _*)
  }

  // List of tuples to Map of lists
  def listOfTuplesToMap[A, B](list: List[Tuple2[A,B]]) = {
    // Groups values by key and keeps their order, e.g. List((1,a),(1,b)) gives Map(1 ->
    // List(a,b)).
    list.groupMap(_._1)(_._2)
  }
  
  def xmlSeqToList(seq: NodeSeq, node: String): List[Node] = {
    (seq \ node).toList
  }
  
}
