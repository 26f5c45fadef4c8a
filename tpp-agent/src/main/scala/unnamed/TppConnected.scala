/*
 * Field-less reply that SiteIdVerifier maps the TppConnect ask result to.
 */
package unnamed

case class TppConnected()
