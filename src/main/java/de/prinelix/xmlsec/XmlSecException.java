/*
 * Checked exception for a failed signing step, with or without the underlying cause.
 */
package de.prinelix.xmlsec;

/**
 * Fehler beim Signieren mit XmlSec.
 */
public class XmlSecException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlSecException(String message) {
		super(message);
	}

	public XmlSecException(String message, Throwable cause) {
		super(message, cause);
	}
}
