// Stand-in for the outside library de.consist.bmu.rule, which no registry serves: selects a node
// of a document by an XPath expression.
package de.consist.bmu.rule.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathFassade {
	private static final XPathFassade INSTANCE = new XPathFassade();

	public static XPathFassade getInstance() {
		return INSTANCE;
	}

	public Node evaluateNode(Document doc, String xpath) throws XPathExpressionException {
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
	}
}
