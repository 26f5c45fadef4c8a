package unnamed

import java.io.File

import communication.readCode.ReadCodeRequest
import general.io

import scala.io.Source
import scala.util.Try

/**
 * Ids of the read codes already filed, with when they were filed, kept in a file in the working
 * directory so that a re-sent request is not filed again after a restart.
 */
object ReadCodesRecord {
  val fileName = System.getProperty("user.dir") + File.separator + "readCodesRecord.txt"

  private val filed = scala.collection.mutable.Map[String, Long]()

  def load: Try[Unit] = Try {
    if (new File(fileName).exists()) {
      val src = Source.fromFile(fileName)
      try src.getLines().map(_.split("\t")).filter(_.length == 2).foreach(e => synchronized(filed(e(1)) = e(0).toLong))
      finally src.close()
    }
  }

  def contains(request: ReadCodeRequest): Boolean = synchronized(filed.contains(request.id))

  def add(request: ReadCodeRequest): Unit = synchronized {
    val now = System.currentTimeMillis
    filed(request.id) = now
    io.writeFile(s"$now\t${request.id}\n", fileName)
  }

  def truncAndFlush(): Unit = synchronized {
    val oldest = System.currentTimeMillis - config.tpp.readCodeRecLenMillis
    filed.filterInPlace((_, time) => time >= oldest)
    new File(fileName).delete()
    io.writeFile(filed.map { case (id, time) => s"$time\t$id\n" }.mkString, fileName)
  }
}
