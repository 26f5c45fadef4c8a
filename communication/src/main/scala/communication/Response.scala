/*
 * Each response keeps the request it answers, so its id and credentials stay reachable.
 */
package communication

trait Response {
  val originalRequest: Request
}
