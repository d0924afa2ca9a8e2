// Stand-in for JUnique (it.sauronsoftware.junique), which no registry serves: only the members the program calls.
package it.sauronsoftware.junique;

/**
 * Receives, in the process holding a lock, the messages that other processes send for its id.
 */
public interface MessageHandler {

	/**
	 * @param message the message sent by another process
	 * @return the answer passed back to the sender, or null for none
	 */
	String handle(String message);
}
