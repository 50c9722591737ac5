// Example: signs an XML file with the key of a key store and prints the report on its signature.
// Usage: java -cp "target/classes:$(cat target/classpath.txt)" example/SignXml.java STORE PASSWORD IN.xml OUT.xml
import de.prinelix.xmlsec.FileSignInfo;
import de.prinelix.xmlsec.XmlSecSignFassade;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs IN.xml with the first key entry of STORE, writes it to OUT.xml, then prints a report built
 * from the written file.
 */
public class SignXml {
	public static void main(String[] args) throws Exception {
		XmlSecSignFassade fassade = XmlSecSignFassade.getInstance();
		if (!fassade.loadSignInfos(new File(args[0]), args[1].toCharArray())) {
			throw new IllegalArgumentException("Keystore nicht gefunden: " + args[0]);
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed for the namespace lookup of the Signature element; the same factory also parses
		// the output again.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new File(args[2]));
		fassade.signiere(doc, null, null, "Signatur-1");

		File out = new File(args[3]);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));

		// The report is taken from the file on disk, so it covers the bytes as they were written.
		Document signed = dbf.newDocumentBuilder().parse(out);
		// Takes the first ds:Signature in document order.
		Element sigElem = (Element) signed.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
		System.out.println(new FileSignInfo(out, null, sigElem, sigElem.getNodeName()));
	}
}
