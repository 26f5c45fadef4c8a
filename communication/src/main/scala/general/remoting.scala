/*
 * Builds an actor's path string with the actor system's default address added, so the path points
 * to this node's host and port. A private Akka extension reads that address from the system's
 * provider.
 */
package general

import akka.actor.{ActorContext, ActorRef, Address, ExtendedActorSystem, Extension, ExtensionKey}

object remoting {
  
  private class RemoteAddressExtensionImpl(system: ExtendedActorSystem) extends Extension {
    def address: Address = system.provider.getDefaultAddress
  }

  private object RemoteAddressExtension extends ExtensionKey[RemoteAddressExtensionImpl]

  // Find out hostname and port for remote deployment.
  def remoteActorPath(actorRef: ActorRef)(implicit context: ActorContext) = 
    actorRef.path.toStringWithAddress(RemoteAddressExtension(context.system).address)
    
}
