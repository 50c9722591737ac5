/*
 * Collects, for one signed XML or PDF file, the file's name, absolute path, size and MD5 checksum
 * together with the signature's ID, value, signer common name, validity and signing time, and
 * renders them as a labelled text block in toString. Each constructor fills these from a different
 * source: an XML signature element read from the file, a signature ID verified against a DOM
 * document, values already known for a PDF, or plain values with no file access at all. The three
 * File-based constructors read file data only when the file exists and otherwise just log an
 * error. Failures inside their try blocks are logged, not thrown, so later fields stay unset and
 * validity stays false. The timestamp flags are only set through their setters.
 */
package de.prinelix.xmlsec;

import de.consist.bmu.rule.BMUDokument;
import de.consist.bmu.rule.util.CertUtils;
import de.consist.bmu.rule.xmlsec.XmlSecFassade;
import de.prinelix.util.MD5Helper;
import de.prinelix.xml.XPathFacade;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Diese Klasse enthält Informationen (und ggf. den Inhalt) zu einer erzeugten
 * Signatur einer Datei.
 * 
 */
public class FileSignInfo {
	private static final Logger _logger = LogManager.getLogger(FileSignInfo.class);

	public static enum FileType {
		XML, PDF
	};

	private static final String CHECKSUM_METHOD = "MD5";

	private String _sigID;
	private String _sigValue;
	private String _sigSubjectName;

	private String _fileName;
	private String _filePath;
	private long _fileSize;
	private String _checksum;

	private boolean _sigValid;
	private String _sigNodeName;
	/**
	 * Display form of _signDate in the pattern dd.MM.yyyy HH:mm:ss; the constructors and
	 * setSignDate write both together, while setSigningTime changes only this one.
	 */
	private String _signingTime;
	private Date _signDate;

	private boolean _timeStamp;
	private boolean _timeStampValid;

	private FileType _fileType;

	/**
	 * Takes all file data as given, with no file access and no checksum computation; signature
	 * fields stay null and all three flags false until set.
	 */
	public FileSignInfo(FileType fileType, String fileName, String filePath, long fileSize, String checksum) {
		this._fileType = fileType;
		this._fileName = fileName;
		this._filePath = filePath;
		this._fileSize = fileSize;
		this._checksum = checksum;
		this._sigValid = false;
		this._timeStamp = false;
		this._timeStampValid = false;
	}

	/**
	 * Signatur-Rumpf aus XML-Signatur. Checksumme wird über die Datei berechnet.
	 * 
	 * @param xmlFile     die signierte Datei
	 * @param doc         das Dokument (wird nicht ausgewertet)
	 * @param sigElem     der Signatur-Block aus der Datei
	 * @param sigNodeName der Signatur-Block in der XML-Datei
	 */
	public FileSignInfo(File xmlFile, BMUDokument doc, Element sigElem, String sigNodeName) {
		this._fileType = FileType.XML;
		// If the file is missing, every field except the type keeps its default (null, zero or
		// false) and only an error is logged.
		if (xmlFile.exists()) {
			this._fileName = xmlFile.getName();
			this._filePath = xmlFile.getAbsolutePath();
			this._fileSize = xmlFile.length();
			this._sigNodeName = sigNodeName;
			this._sigID = sigElem.getAttribute("Id");
			// Reads the first ds:SignatureValue and ds:X509Certificate found below sigElem; both
			// reads sit outside the try block, so sigElem is expected to contain them.
			this._sigValue = sigElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue")
					.item(0).getTextContent();
			String x509Cert = sigElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate")
					.item(0).getTextContent();

			try {
				// Looks up the XAdES signing time under the signature's ds:Object; when this
				// yields null, _signingTime and _signDate stay null but the remaining steps still
				// run.
				String ts = XPathFacade.getInstance().evaluate(sigElem,
						"ds:Object/xades:QualifyingProperties/xades:SignedProperties/xades:SignedSignatureProperties/xades:SigningTime");

				if (ts != null) {
					// Parses the xsd:dateTime text, including any zone offset, into a Calendar;
					// the SimpleDateFormat then renders it in the JVM's default time zone.
					Calendar cal = DatatypeConverter.parseDateTime(ts);
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					this._signingTime = sdf.format(cal.getTime());
					this._signDate = cal.getTime();
				}

				// Order matters on failure: an exception in the subject-name, checksum or
				// verification step skips every later step, so a certificate that cannot be
				// decoded leaves both _checksum and _sigValid unset.
				this._sigSubjectName = CertUtils.getSubjectCN(CertUtils.getX509CertificateFromBase64(x509Cert));
				this._checksum = MD5Helper.getMD5FromFile(xmlFile.getAbsolutePath());
				this._sigValid = XmlSecFassade.getInstance().verifySignatureApache(sigElem);
			} catch (Exception ex) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, ex);
			}
		} else {
			_logger.error("Datei exisitiert nicht: " + xmlFile.getAbsolutePath());
		}
	}

	/**
	 * Builds the record for an XML file whose signature values are already known; validity comes
	 * from looking up sigID in doc, and the signing time is the moment of construction, not a time
	 * read from the signature.
	 */
	public FileSignInfo(String sigID, String sigValue, String sigSubjectName, File signedFile, Document doc) {
		this._fileType = FileType.XML;
		this._sigID = sigID;
		this._sigValue = sigValue;
		this._sigSubjectName = sigSubjectName;

		if (signedFile.exists()) {
			this._fileName = signedFile.getName();
			this._filePath = signedFile.getAbsolutePath();
			this._fileSize = signedFile.length();

			try {
				_checksum = MD5Helper.getMD5FromFile(signedFile.getAbsolutePath());

				// With a null sigID no verification runs and _sigValid stays false.
				if (_sigID != null) {
					_sigValid = XmlSecFassade.getInstance().verifySignature(doc, _sigID);
				}

				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				this._signingTime = sdf.format(new Date());
				this._signDate = new Date();
			} catch (Exception ex) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, ex);
			}
		} else {
			_logger.error("Datei exisitiert nicht: " + signedFile.getAbsolutePath());
		}
	}

	/**
	 * Builds the record for a PDF signature whose validity and date were determined elsewhere;
	 * nothing is verified here, and _sigValue stays null, so toString omits the value line.
	 */
	public FileSignInfo(String sigID, boolean sigValid, String sigSubjectName, File signedFile, Date signDate) {
		this._fileType = FileType.PDF;
		this._sigID = sigID;
		this._sigSubjectName = sigSubjectName;
		this._sigValid = sigValid;
		this._sigValue = null;
		this._sigNodeName = null;

		if (signedFile.exists()) {
			this._fileName = signedFile.getName();
			this._filePath = signedFile.getAbsolutePath();
			this._fileSize = signedFile.length();

			try {
				_checksum = MD5Helper.getMD5FromFile(signedFile.getAbsolutePath());
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				this._signingTime = sdf.format(signDate);
				this._signDate = signDate;
			} catch (Exception ex) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, ex);
			}
		} else {
			_logger.error("Datei exisitiert nicht: " + signedFile.getAbsolutePath());
		}
	}

	/**
	 * Returns the enum constant's name, XML or PDF.
	 */
	public String getType() {
		return this._fileType.toString();
	}

	public void setType(FileType type) {
		this._fileType = type;
	}

	public String getSigID() {
		return _sigID;
	}

	public void setSigID(String sigID) {
		this._sigID = sigID;
	}

	public String getSigValue() {
		return _sigValue;
	}

	public void setSigValue(String sigValue) {
		this._sigValue = sigValue;
	}

	public String getSigSubjectName() {
		return _sigSubjectName;
	}

	public void setSigSubjectName(String sigSubjectName) {
		this._sigSubjectName = sigSubjectName;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		this._fileName = fileName;
	}

	public String getFilePath() {
		return _filePath;
	}

	public void setFilePath(String filePath) {
		this._filePath = filePath;
	}

	public long getFileSize() {
		return _fileSize;
	}

	public void setFileSize(long fileSize) {
		this._fileSize = fileSize;
	}

	public String getChecksum() {
		return _checksum;
	}

	public void setChecksum(String checksum) {
		this._checksum = checksum;
	}

	public String getChecksumMethod() {
		return CHECKSUM_METHOD;
	}

	public boolean getSigValid() {
		return _sigValid;
	}

	public void setSigValid(boolean sigValid) {
		this._sigValid = sigValid;
	}

	public String getSigNodeName() {
		return _sigNodeName;
	}

	public void setSigNodeName(String sigNodeName) {
		this._sigNodeName = sigNodeName;
	}

	public String getSigningTime() {
		return _signingTime;
	}

	public void setSigningTime(String signingTime) {
		this._signingTime = signingTime;
	}

	public Date getSignDate() {
		return _signDate;
	}

	/**
	 * Also rewrites _signingTime from the new date so the two fields stay consistent.
	 */
	public void setSignDate(Date signDate) {
		this._signDate = signDate;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		this._signingTime = sdf.format(signDate);
	}

	public boolean getIsTimeStamped() {
		return _timeStamp;
	}

	public void setIsTimeStamped(boolean timeStamp) {
		this._timeStamp = timeStamp;
	}

	public boolean getIsTimeStampValid() {
		return _timeStampValid;
	}

	public void setIsTimeStampValid(boolean timeStampValid) {
		this._timeStampValid = timeStampValid;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n<FileSignInfo>");
		buf.append("\nDocument-Typ: ");
		buf.append(this._fileType);
		buf.append("\nSignature-ID: ");
		buf.append(this._sigID);
		// Records without a signature value, such as PDF ones, drop this line entirely.
		if (_sigValue != null) {
			buf.append("\nSignature-Value: \n");
			buf.append(this._sigValue);
		}
		buf.append("\nFile-Name: ");
		buf.append(this._fileName);
		buf.append("\nFile-Path: ");
		buf.append(this._filePath);
		buf.append("\nFile-Size: ");
		buf.append(this._fileSize);
		buf.append("\nPrüfsumme (MD5): ");
		buf.append(this._checksum);
		buf.append("\nSignatur ist gültig: ");
		buf.append(this._sigValid);
		buf.append("\nSignaturzeitpunkt: ");
		buf.append(this._signingTime);
		buf.append("\nName des Unterzeichners: ");
		buf.append(this._sigSubjectName);
		buf.append("\nZeitstempel: ");
		buf.append(this._timeStamp);
		buf.append("\nZeitstempel gültig: ");
		buf.append(this._timeStampValid);
		return buf.toString();
	}
}
