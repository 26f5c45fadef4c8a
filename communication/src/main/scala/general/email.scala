package general

object email {
  
  private val emailPattern = java.util.regex.Pattern.compile("^([a-z0-9\\.\\-_']+)@([a-z0-9\\.\\-]+)\\.[a-z]{2,3}$") // TODO allow for 4 chars in TLD
  
  // Bring email address to standard form.
  def processEmail(email: String) = if (! emailPattern.matcher(email.toLowerCase().trim).matches) None else {
    Some(email.toLowerCase().trim)
  }

  
}
