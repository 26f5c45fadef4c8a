package communication

/**
 * Ids are strings, not numbers; no api here is given 7 or 8.
 */
object apiIds {

  /*

  This file contains Ids which uniquely identify each api

   */

  val emis = "1"

  val vision = "2"

  val tpp = "3"

  val visionLan = "4"

  val pds = "5"

  val file = "6"

  val athena = "9"

  val illusion = "99"

  val nhsApp = "10"

}
