/*
 * Field-less request that SiteIdVerifier asks its child TppConnector with, awaiting a TppConnected
 * reply.
 */
package unnamed

case class TppConnect()
