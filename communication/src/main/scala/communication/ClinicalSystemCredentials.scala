/*
 * Bundles host, site, login and product key for reaching a clinical system.
 */
package communication

case class ClinicalSystemCredentials(
  hostname: String,
  siteId: String,
  username: String,
  password: String,
  productKey: String
)
