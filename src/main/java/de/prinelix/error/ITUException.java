/*
 * Checked exception that carries a message together with the failure that caused it.
 */
package de.prinelix.error;

/**
 * Fehler eines Signaturdienstes.
 */
public class ITUException extends Exception {
	private static final long serialVersionUID = 1L;

	public ITUException(String message, Throwable cause) {
		super(message, cause);
	}
}
