package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.xml.bind.JAXBContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises the util helpers: checksums, a check digit, working-day arithmetic with regional
 * holidays, JAXB marshalling of an empty country list, debug dumps and a stopwatch. Files go into
 * a JUnit temporary directory. The tests that change log4j levels do so process-wide, because
 * log4j configuration is global.
 */
class UtilTest {
    @TempDir
    Path dir;

    @Test
    void checksumsOfTextStreamAndFile() throws Exception {
        // Nine ASCII bytes are used, so the size check expects 9 and every checksum below is
        // computed over the same input.
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        Path file = Files.write(dir.resolve("data.txt"), data);

        assertEquals("cbf43926", CRC32Helper.getCRC32("123456789", "UTF-8"));
        // An unknown charset name yields an empty string instead of an exception. Likewise, a
        // missing file yields a size of -1 below.
        assertEquals("", CRC32Helper.getCRC32("123456789", "no-such-charset"));
        // The stream variant returns the checksum as a long, not as hex text.
        assertEquals(0xcbf43926L, CRC32Helper.getCRC32(new ByteArrayInputStream(data)));
        assertEquals("cbf43926", CRC32Helper.getCRC32File(file.toString()));
        assertEquals(9, CRC32Helper.getFileSize(file.toString()));
        assertEquals(-1, CRC32Helper.getFileSize(dir.resolve("missing").toString()));
        assertEquals("25f9e794323b453885f5181f1b624d0b", MD5Helper.getMD5FromFile(file.toString()));
    } // checksumsOfTextStreamAndFile

    @Test
    void checkDigit() {
        // Appending a letter makes the input invalid, and that is signalled by -1 rather than an
        // exception.
        assertEquals(2, CheckDigit.getCheckDigit("C#4567890"));
        assertEquals(-1, CheckDigit.getCheckDigit("C#4567890x"));
    } // checkDigit

    @Test
    void workingDaysOverGermanHolidays() {
        // Christmas Day and Boxing Day 2026 fall on Friday and Saturday.
        assertEquals(4, JollyDayUtil.calcWorkingDays(LocalDate.of(2026, 12, 21), LocalDate.of(2026, 12, 27)));
        // The start day counts as the first working day, so two working days from the Thursday
        // before the holidays end on the Monday after them.
        assertEquals(LocalDate.of(2026, 12, 28), JollyDayUtil.calcEndDateAfterXWorkingDays(LocalDate.of(2026, 12, 24), 2));
        // Epiphany is a holiday in Bavaria only.
        assertEquals(5, JollyDayUtil.calcWorkingDays(LocalDate.of(2026, 1, 5), LocalDate.of(2026, 1, 9)));
        // With the region code "by" the holiday inside the span is removed, so the same
        // Monday-to-Friday range counts 4 instead of 5. Both end dates are inclusive.
        assertEquals(4, JollyDayUtil.calcWorkingDays(LocalDate.of(2026, 1, 5), LocalDate.of(2026, 1, 9), "by"));
        // The same rule applies here: the start Monday is day one, the regional holiday on Tuesday
        // is skipped, and day two is Wednesday.
        assertEquals(LocalDate.of(2026, 1, 7), JollyDayUtil.calcEndDateAfterXWorkingDays(LocalDate.of(2026, 1, 5), 2, "by"));
    } // workingDaysOverGermanHolidays

    @Test
    void workingDaysInDebugMode() {
        // The calculation is run with debug output enabled. Afterwards the level is set to ERROR
        // in finally, because log4j levels are global and would otherwise carry over into other
        // tests.
        Configurator.setLevel(JollyDayUtil.class.getName(), Level.DEBUG);
        try {
            assertEquals(4, JollyDayUtil.calcWorkingDays(LocalDate.of(2026, 1, 5), LocalDate.of(2026, 1, 9), "by"));
        } finally {
            Configurator.setLevel(JollyDayUtil.class.getName(), Level.ERROR);
        }
    } // workingDaysInDebugMode

    @Test
    void countriesMarshalled() throws Exception {
        StringWriter out = new StringWriter();
        // An empty Countries object marshals to a self-closing root element. endsWith skips the
        // XML declaration written before it.
        JAXBContext.newInstance(Countries.class).createMarshaller().marshal(new Countries(), out);
        assertTrue(out.toString().endsWith("<countries/>"), out.toString());
    } // countriesMarshalled

    @Test
    void dumpWritesToDebugLog() {
        List<String> lines = new ArrayList<>();
        // An in-memory appender collects the formatted messages, so the test can compare the exact
        // lines Dump writes.
        AbstractAppender appender = new AbstractAppender("memory", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Dump writes at debug level, so the logger must be lowered to DEBUG before the appender
        // receives anything.
        Configurator.setLevel(Dump.class.getName(), Level.DEBUG);
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(Dump.class)).addAppender(appender);

        Properties props = new Properties();
        props.setProperty("b", "2");
        props.setProperty("a", "1");
        Dump.getInstance().dumpProperties(props);
        Dump.getInstance().dumpBytes("bytes", new byte[] { 'x', 1 });

        // The properties come out sorted by key although b was set first. The byte dump gives a
        // label line, then one line in which the letter appears as itself and the byte 1 as (1).
        assertEquals(List.of("a: 1", "b: 2", "bytes", "x(1)"), lines);
    } // dumpWritesToDebugLog

    @Test
    void durationMeasuresElapsedTime() throws Exception {
        Duration duration = new Duration("Probe");
        Thread.sleep(20);
        // The sleep makes at least 20 ms pass, so span, in milliseconds, must be at least that.
        // toString is the label followed by the span in parentheses.
        assertTrue(duration.span() >= 20);
        assertTrue(duration.toString().matches("Probe \\(\\d+ ms\\)"), duration.toString());
    } // durationMeasuresElapsedTime

} // UtilTest
