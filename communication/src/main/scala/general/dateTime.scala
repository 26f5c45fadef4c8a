/*
 * Returns the current date, or the date shifted by whole days, using a Calendar set to the default
 * time zone.
 */
package general

import java.util.{Calendar, Date}

object dateTime {
  
  def now = new Date()
  def tommorow = daysAhead(1)
  
  def daysAhead(n: Int) = {
    val calendar = Calendar.getInstance
    calendar.add(Calendar.DAY_OF_MONTH, n)
    calendar.getTime
  }
  
  /**
   * Negates n, so daysPrior(3) equals daysAhead(-3).
   */
  def daysPrior(n: Int) = {
    val calendar = Calendar.getInstance
    calendar.add(Calendar.DAY_OF_MONTH, -n)
    calendar.getTime
  }
  
}
