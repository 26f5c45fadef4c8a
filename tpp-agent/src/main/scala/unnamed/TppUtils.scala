/*
 * Converts between Date values and the timestamp strings used in messages, parses raw bytes into
 * XML with external entity and DTD loading switched off, and packs slot identifiers into one
 * delimited string and back. SlotId.toString and SlotId.apply invert each other while no field
 * contains the separator.
 */
package unnamed

import akka.util.ByteString

import java.text.SimpleDateFormat
import java.util.Date
import javax.xml.parsers.SAXParserFactory

object TppUtils {
  /**
   * Uses the JVM default time zone and appends a literal .0Z. A new formatter is built on each
   * call, since SimpleDateFormat is not thread-safe.
   */
  def dateTimeToStr(date: Date) = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date).replace(' ', 'T') + ".0Z"
  /**
   * Reads dateTimeToStr output: the T becomes a space, and parsing stops after the seconds, so the
   * trailing .0Z is ignored.
   */
  def strToDateTime(str: String) = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str.replace('T', ' '))
  def strToDate(str: String) = new SimpleDateFormat("yyyy-MM-dd").parse(str)

  def bytesToXml(bytes: ByteString) = {
    // external entities and DTDs are not resolved
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    scala.xml.XML.withSAXParser(factory.newSAXParser()).loadString(bytes.decodeString("UTF-8"))
  }

  case class SlotId(user: String, site: String, clinicType: String, slotType: String, dateTime: String, duration: String) {
    import SlotId._

    def getDate: Date = strToDateTime(dateTime)

    override def toString: String =
      Seq(user, site, clinicType, slotType, dateTime, duration).mkString(separator)
  }

  object SlotId {
    val separator = "%%"
    def apply(id: String): SlotId = {
      // Exactly six fields are expected; a field containing the separator misaligns the indexes.
      val ids = id.split(separator, -1)
      SlotId(ids(0), ids(1), ids(2), ids(3), ids(4), ids(5))
    }
  }
}
