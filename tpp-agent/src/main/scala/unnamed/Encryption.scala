package unnamed

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

/**
 * Java serialisation, then AES with a key derived from the shared bus key; a fresh random IV goes
 * in front of each encrypted message.
 */
class Encryption(key: String) {
  private val secret = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES")
  private val random = new SecureRandom
  private val ivLength = 16

  private def cipher(mode: Int, iv: Array[Byte]) = {
    val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
    c.init(mode, secret, new IvParameterSpec(iv))
    c
  }

  def serialize(payload: Any): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val out = new ObjectOutputStream(bytes)
    out.writeObject(payload)
    out.close()
    val iv = new Array[Byte](ivLength)
    random.nextBytes(iv)
    iv ++ cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes.toByteArray)
  }

  def deserialize(data: Array[Byte]): Any = {
    val plain = cipher(Cipher.DECRYPT_MODE, data.take(ivLength)).doFinal(data, ivLength, data.length - ivLength)
    val in = new ObjectInputStream(new ByteArrayInputStream(plain))
    try in.readObject() finally in.close()
  }
}
