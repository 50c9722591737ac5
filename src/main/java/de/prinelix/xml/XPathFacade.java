/*
 * Evaluates XPath expressions against DOM nodes with a fixed prefix map, so callers can write ds:
 * and xades: steps without declaring namespaces. All callers share one instance, and each evaluate
 * call builds a new XPath object, attaches the static namespace context, selects a single node and
 * returns its text.
 */
package de.prinelix.xml;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Wertet XPath-Ausdrücke mit den Präfixen ds (XML-Signatur) und xades aus.
 */
public class XPathFacade {
	private static final XPathFacade _theInstance = new XPathFacade();

	/**
	 * Only these two prefixes resolve. Any other prefix, and no prefix at all, maps to the empty
	 * namespace, so an unprefixed step matches only elements without a namespace. Reverse lookups
	 * are not supported.
	 */
	private static final NamespaceContext NAMESPACES = new NamespaceContext() {
		@Override
		public String getNamespaceURI(String prefix) {
			if ("ds".equals(prefix)) {
				return "http://www.w3.org/2000/09/xmldsig#";
			} else if ("xades".equals(prefix)) {
				return "http://uri.etsi.org/01903/v1.3.2#";
			}
			return XMLConstants.NULL_NS_URI;
		}

		@Override
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
	};

	public static XPathFacade getInstance() {
		return _theInstance;
	}

	/**
	 * Liefert den Textwert des Knotens, den der Pfad relativ zum Kontextknoten auswählt, oder null.
	 */
	public String evaluate(Node context, String xpath) throws XPathExpressionException {
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(NAMESPACES);
		Node node = (Node) xp.evaluate(xpath, context, XPathConstants.NODE);
		// Only the first node selected in document order counts. When nothing matches, the result
		// is null rather than an empty string.
		return node == null ? null : node.getTextContent();
	}
}
