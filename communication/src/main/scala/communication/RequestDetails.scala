/*
 * Marker trait with no members; any extending type can be a request's details.
 */
package communication

trait RequestDetails
