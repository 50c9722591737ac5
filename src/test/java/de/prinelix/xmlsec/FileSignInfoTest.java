/*
 * Before each test, signs a small invoice document with a fresh self-signed RSA key and writes it
 * to a temporary file. The tests then check the reports FileSignInfo builds about that file
 * through four constructors: from the signature element, from a signature id with the parsed
 * document, from a validity flag with a date, and with a missing file. The checksum is compared
 * with MD5Helper, and the signing time must fall in a window from whole-second start to now.
 */
package de.prinelix.xmlsec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.TestCerts;
import de.prinelix.util.MD5Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FileSignInfoTest {
	@TempDir
	Path dir;

	File signed;
	long signedAt;

	@BeforeEach
	void signFile() throws Exception {
		KeyPair keys = TestCerts.rsa();
		XmlSecSignFassade fassade = XmlSecSignFassade.getInstance();
		fassade.setSignInfos(TestCerts.selfSigned("CN=Max Muster,C=DE", keys), keys.getPrivate());
		Document doc = XmlSecSignFassadeTest.parse("<Rechnung><Betrag>42</Betrag></Rechnung>");
		// The start is cut to whole seconds so that a signing time kept at second precision in the
		// same second is not earlier than it.
		signedAt = System.currentTimeMillis() / 1000 * 1000;
		fassade.signiere(doc, null, null, "Sig-1");
		signed = dir.resolve("signed.xml").toFile();
		// The document is serialized to a file so that the tests read the signature back from
		// bytes, not from the DOM that was signed.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));
	}

	Document read(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(file);
	}

	@Test
	void reportFromSignatureElement() throws Exception {
		// The element is found by its Id in a freshly parsed copy of the written file.
		Element sigElem = XmlSecSignFassadeTest.signature(read(signed), "Sig-1");
		FileSignInfo info = new FileSignInfo(signed, null, sigElem, "ds:Signature");

		assertEquals("Sig-1", info.getSigID());
		// The reported value must equal the text of SignatureValue, matched here by local name in
		// any namespace.
		assertEquals(sigElem.getElementsByTagNameNS("*", "SignatureValue").item(0).getTextContent(), info.getSigValue());
		assertEquals("Max Muster", info.getSigSubjectName());
		assertEquals(MD5Helper.getMD5FromFile(signed.getPath()), info.getChecksum());
		// An MD5 hex string has 32 characters, one pair per byte of the 16-byte digest.
		assertEquals(32, info.getChecksum().length());
		assertTrue(info.getSigValid());
		long signDate = info.getSignDate().getTime();
		assertTrue(signDate >= signedAt && signDate <= System.currentTimeMillis(), info.getSigningTime());
		// The string form is day.month.year with 24-hour time to the second, and it must match
		// getSignDate.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(info.getSignDate()), info.getSigningTime());

		String report = info.toString();
		assertTrue(report.contains("Signature-ID: Sig-1"), report);
		assertTrue(report.contains("Signatur ist gültig: true"), report);
		assertTrue(report.contains("Name des Unterzeichners: Max Muster"), report);
		assertTrue(report.contains("Prüfsumme (MD5): " + info.getChecksum()), report);
		assertTrue(report.contains("Signaturzeitpunkt: " + info.getSigningTime()), report);
	}

	@Test
	void changedFileIsNotValid() throws Exception {
		File changed = dir.resolve("changed.xml").toFile();
		// Changing only the amount keeps the XML well-formed but no longer matches what was
		// signed, so both constructors must report the signature as invalid.
		String xml = Files.readString(signed.toPath()).replace("<Betrag>42<", "<Betrag>43<");
		Files.writeString(changed.toPath(), xml, StandardCharsets.UTF_8);
		Document doc = read(changed);

		assertFalse(new FileSignInfo(changed, null, XmlSecSignFassadeTest.signature(doc, "Sig-1"), "ds:Signature").getSigValid());
		assertFalse(new FileSignInfo("Sig-1", "value", "Max Muster", changed, doc).getSigValid());
	}

	@Test
	void reportFromSignatureId() throws Exception {
		// Here the id, value and name strings come from the caller, yet validity is still checked
		// against the parsed document.
		FileSignInfo info = new FileSignInfo("Sig-1", "value", "Max Muster", signed, read(signed));
		assertTrue(info.getSigValid());
		assertEquals(MD5Helper.getMD5FromFile(signed.getPath()), info.getChecksum());
	}

	@Test
	void reportOfPdfSignature() {
		// This constructor takes the date directly and reports the type PDF. The checksum still
		// comes from the file on disk.
		Date signDate = new Date(1765530000000L);
		FileSignInfo info = new FileSignInfo("PDF-1", true, "Max Muster", signed, signDate);
		assertEquals("PDF", info.getType());
		assertTrue(info.getSigValid());
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(signDate), info.getSigningTime());
		assertEquals(MD5Helper.getMD5FromFile(signed.getPath()), info.getChecksum());
	}

	@Test
	void missingFileLeavesReportEmpty() {
		File missing = dir.resolve("missing.xml").toFile();
		// With no file and no element the report stays empty: the id and checksum are null and
		// validity is false, and no exception is thrown.
		FileSignInfo info = new FileSignInfo(missing, null, null, "ds:Signature");
		assertNull(info.getSigID());
		assertNull(info.getChecksum());
		assertFalse(info.getSigValid());
		assertNull(new FileSignInfo("Sig-1", true, "Max Muster", missing, new Date()).getChecksum());
	}
}
