// Stand-in for JUnique (it.sauronsoftware.junique), which no registry serves: only the members the program calls.
package it.sauronsoftware.junique;

/**
 * Thrown when the lock for an id is already held, by another process or by this JVM.
 */
public class AlreadyLockedException extends Exception {

	public AlreadyLockedException(String id) {
		super("Lock already held: " + id);
	}
}
