package de.prinelix.xml;

import java.util.UUID;

/**
 * Allgemeine XML-Hilfsfunktionen.
 */
public class XmlUtil {

	/**
	 * Erzeugt eine neue, eindeutige ID, die als XML-Id (NCName) gültig ist.
	 */
	public static String generateID() {
		// A UUID may start with a digit, which an NCName may not; the underscore prefix avoids
		// that.
		return "_" + UUID.randomUUID();
	}
}
