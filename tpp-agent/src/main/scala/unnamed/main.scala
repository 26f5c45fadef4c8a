/*
 * On startup, builds an anonymous Agent whose constructor creates the actor system from
 * RequestReceiver and DataHandler props.
 */
package unnamed

import akka.actor.Props
import mideBex.ConfigFileCheck

object main extends App with ConfigFileCheck {
  new Agent {
    createActorSystem(
      Props[RequestReceiver](),
      Some(Props[DataHandler]())
    )
  }
}
