package general

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

object future {
  
  // Sequentially apply an asynchronous function with side-effects to the result of previous application step until condition satisfied; record each step into a list and return.
  // generator can be a sending function.
  def generateSequentially[A](beginning: Future[A], accumulator: List[A], terminationCondition: A => Boolean, generator: List[A] => Future[A]): Future[List[A]] = {
    beginning.flatMap { a =>
      if (terminationCondition(a)) Future.successful(accumulator :+ a)
      else generateSequentially(generator(accumulator :+ a), accumulator :+ a , terminationCondition, generator)
    }
  }
  
  // Sequentially apply an asynchronous function with side-effects to sequence elements.
  // Useful to make WS calls rate-limited by the callee.
  def traverseSequentially[A, B](seq: Seq[A])(f: A => Future[B]): Future[Seq[B]] = {
    // f for the next element is called only after the accumulated future completes, so calls run
    // one at a time in seq order; a failure skips the rest.
    seq.foldLeft(Future.successful(Seq.empty[B])) {
      (accum, step) => for {
          accm <- accum
          fstp <- f(step)
        } yield {
          accm :+ fstp
        }
    }
  }
  
  /**
   * Only t._1 is traversed; t._2 is ignored and the returned logs start empty.
   */
  def traverseSequentiallyWithLogging[A, B, L](t: (Seq[A], Seq[L]))(f: A => Future[(B, L)]): Future[(Seq[B], Seq[L])] = {
    t._1.foldLeft(Future.successful((Seq.empty[B], Seq.empty[L]))) {
      (accum, step) => for {
          accm <- accum
          fstp <- f(step)
        } yield {
          (accm._1 :+ fstp._1, accm._2 :+ fstp._2)
        }
    }
  }
  
}
