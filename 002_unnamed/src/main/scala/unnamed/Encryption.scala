package unnamed

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Java serialisation, then AES with a key derived from the shared bus key.
 */
class Encryption(key: String) {
  private val secret = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")).take(16), "AES")

  private def cipher(mode: Int) = {
    val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
    c.init(mode, secret)
    c
  }

  def serialize(payload: Any): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val out = new ObjectOutputStream(bytes)
    out.writeObject(payload)
    out.close()
    cipher(Cipher.ENCRYPT_MODE).doFinal(bytes.toByteArray)
  }

  def deserialize(data: Array[Byte]): Any = {
    val in = new ObjectInputStream(new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE).doFinal(data)))
    try in.readObject() finally in.close()
  }
}
