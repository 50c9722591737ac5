package de.prinelix.xml;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formatiert ein Datum als xsd:dateTime mit dem Offset der Zeitzone, z.B. 2026-12-12T08:00:00+01:00.
 */
public class DateToXsdDatetimeFormatter {
	/**
	 * XXX writes the offset as +01:00, and Z for UTC. SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

	public DateToXsdDatetimeFormatter(TimeZone timeZone) {
		// The zone sets both the wall time and the offset.
		_format.setTimeZone(timeZone);
	}

	public String format(Date date) {
		return _format.format(date);
	}
}
