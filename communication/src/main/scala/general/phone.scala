package general

object phone {
  
  /**
   * A 420 number passes through unchanged as 12 digits; a UK mobile 7[345789] plus 8 digits gets
   * 44 prepended, dropping any 0 after 44.
   */
  private val mobilePatterns = List(
      ( java.util.regex.Pattern.compile("^(420[0-9]{9})$"), "$1")
      , ( java.util.regex.Pattern.compile("^(447[345789][0-9]{8})$"), "$1")
      , ( java.util.regex.Pattern.compile("^0(7[345789][0-9]{8})$"), "44$1")
      , ( java.util.regex.Pattern.compile("^440(7[345789][0-9]{8})$"), "44$1")
      , ( java.util.regex.Pattern.compile("^(7[345789][0-9]{8})$"), "44$1") // UK mobile without leading 0
    )
    
  /**
   * Accepts 9 or 10 digits starting 1, 2, 3, 5 or 8, with a 44, 440, 0 or no prefix.
   */
  private val landlinePatterns = List(
      // Landline   ^44([12358][0-9]{8,9})
      ( java.util.regex.Pattern.compile("^(44([12358][0-9]{8,9}))$"), "$1")
      , ( java.util.regex.Pattern.compile("^0([12358][0-9]{8,9})$"), "44$1")
      , ( java.util.regex.Pattern.compile("^440([12358][0-9]{8,9})$"), "44$1")
      , ( java.util.regex.Pattern.compile("^([12358][0-9]{8,9})$"), "44$1") // UK landline without leading 0
    )
  
  // Bring mobile to international format without the leading plus sign.
  // E.g.: "(+44) 7700 900 123" to 447700900123
  // Return None if number does not match mobile patterns.
  def processMobile(num: String) = {
    processPhone(num, mobilePatterns)
  }
  
  // Bring landline to international format without the leading plus sign.
  // E.g.: "(+44) 1632 960123" to 441632960123
  // Return None if number does not match landline patterns.
  def processLandline(num: String) = {
    processPhone(num, landlinePatterns)
  }
  
  /**
   * Every non-digit is stripped first and the first matching pattern wins, e.g. "07700 900123"
   * becomes 447700900123.
   */
  private def processPhone(num: String, patterns: List[(java.util.regex.Pattern,String)]) = {
    val cleanNum = num.replaceAll("[^0-9]","")
    patterns.find {
      _._1.matcher(cleanNum).matches()
    }.map { mp => 
        mp._1.matcher(cleanNum).replaceAll(mp._2)
    }
  }
  
}
