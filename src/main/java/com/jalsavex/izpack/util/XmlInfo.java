/*
 * Loads a Hibernate configuration XML into a DOM and reads or edits properties under
 * /hibernate-configuration/session-factory through XPath. One of the init methods must run before
 * any query, because the no-argument constructor leaves both fields null. Parsing strips
 * whitespace-only text nodes from the tree. Readers look up "hibernate.*" property names first and
 * fall back to "jakarta.persistence.jdbc.*". The editing methods add properties and comments, or
 * remove or comment out c3p0 pool properties, only in the in-memory DOM.
 */
package com.jalsavex.izpack.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlInfo {
	private XPath xPath = null;
	private Document dom = null;

	/**
	 * Query methods called before init throw NullPointerException.
	 */
	public XmlInfo() {
	}

	public Document getDom() {
		return this.dom;
	}

	public XmlInfo(String path) throws ParserConfigurationException,
			SAXException, IOException {
		init(path);
	}

	public XmlInfo(File confFile) throws ParserConfigurationException,
			SAXException, IOException {
		init(confFile);
	}

	public XmlInfo(Path confFile) throws ParserConfigurationException,
			SAXException, IOException {
		init(confFile.toFile());
	}

	public void init(File confFile) throws ParserConfigurationException,
			SAXException, IOException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External DTDs are not loaded, and any DOCTYPE declaration makes parse throw a
		// SAXException.
		dbf.setValidating(false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		dbf.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		// This flag only takes effect with a validating parser, and validation is off, so
		// deleteWhitespaceNode does the actual stripping.
		dbf.setIgnoringElementContentWhitespace(true);
		DocumentBuilder builder = dbf.newDocumentBuilder();

		XPathFactory factory = XPathFactory.newInstance();
		this.xPath = factory.newXPath();

		this.dom = builder.parse(confFile);
		deleteWhitespaceNode(this.dom.getDocumentElement());
	}

	public void init(String path) throws ParserConfigurationException,
			SAXException, IOException {
		init(new File(path));
	}

	// remove whitespace
	private void deleteWhitespaceNode(Node parent) {
		NodeList nl = parent.getChildNodes();
		// Nodes are collected first and removed after the loop, because the child NodeList is
		// live: removing inside the indexed loop would shift items and skip the next node.
		List<Node> whitespaceNodes = new ArrayList<Node>();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (isWhitespaceNode(n)) {
				whitespaceNodes.add(n);
			} else if (n.getNodeType() == Node.ELEMENT_NODE) {
				deleteWhitespaceNode(n);
			}
		}
		whitespaceNodes.forEach(n -> parent.removeChild(n));
	}

	// true for text nodes containing only whitespace
	private static boolean isWhitespaceNode(Node n) {
		if (n.getNodeType() == Node.TEXT_NODE) {
			String val = n.getNodeValue();
			// trim drops all characters up to a space, so "\n\t  " is removed, while " a " is
			// kept.
			return val.trim().length() == 0;
		}
		return false;
	}

	/**
	 * Maps both naming schemes onto the short keys url, class, user, password and dialect. If both
	 * names appear for one key, the later property in document order wins. Missing keys are simply
	 * absent from the map.
	 */
	public Map<String, String> getDBConfiguration()
			throws XPathExpressionException {

		NodeList hibernateProperties = getNodeList(
				"hibernate-configuration/session-factory/property");
		Map<String, String> dbConf = new HashMap<String, String>();

		for (int i = 0; i < hibernateProperties.getLength(); i++) {
			Element prop = (Element) hibernateProperties.item(i);

			switch (prop.getAttribute("name")) {
			case "hibernate.connection.url":
			case "jakarta.persistence.jdbc.url":
				dbConf.put("url", prop.getTextContent());
				break;
			case "hibernate.connection.driver_class":
			case "jakarta.persistence.jdbc.driver":
				dbConf.put("class", prop.getTextContent());
				break;
			case "hibernate.connection.username":
			case "jakarta.persistence.jdbc.user":
				dbConf.put("user", prop.getTextContent());
				break;
			case "hibernate.connection.password":
			case "jakarta.persistence.jdbc.password":
				dbConf.put("password", prop.getTextContent());
				break;
			case "hibernate.dialect":
				dbConf.put("dialect", prop.getTextContent());
				break;
			}
		}
		return dbConf;
	}

	public boolean hasC3P0Configuration() throws XPathExpressionException {

		NodeList hibernateProperties = getNodeList(
				"hibernate-configuration/session-factory/property");

		for (int i = 0; i < hibernateProperties.getLength(); i++) {
			Element prop = (Element) hibernateProperties.item(i);
			// The prefix match is exact and case-sensitive.
			if (prop.getAttribute("name").startsWith("hibernate.c3p0.")) {
				return true;
			}
		}
		return false;
	}

	public Element getCredentialStoreLocation() throws XPathExpressionException {
		return getHibernateElement("sos.credential_store_file");
	}

	public Element getDBDriverClass() throws XPathExpressionException {
		// Hibernate naming is preferred, and the jakarta name is used only when the hibernate one
		// is absent.
		Element elem = getHibernateElement("connection.driver_class");
		if (elem == null) {
			elem = getJakartaPersistenceJdbcElement("driver");
		}
		return elem;
	}

	public Element getDBUser() throws XPathExpressionException {
		Element elem = getHibernateElement("connection.username");
		if (elem == null) {
			elem = getJakartaPersistenceJdbcElement("user");
		}
		return elem;
	}

	public Element getDBPassword() throws XPathExpressionException {
		Element elem = getHibernateElement("connection.password");
		if (elem == null) {
			elem = getJakartaPersistenceJdbcElement("password");
		}
		return elem;
	}

	public Element getDBUrl() throws XPathExpressionException {
		Element elem = getHibernateElement("connection.url");
		if (elem == null) {
			elem = getJakartaPersistenceJdbcElement("url");
		}
		return elem;

	}

	public Element getDBDialect() throws XPathExpressionException {
		return getHibernateElement("dialect");
	}

	public String getDbmsFromDBDialect() throws XPathExpressionException {
		// Throws NullPointerException when no dialect property exists, so callers check
		// getDBDialect first. For example, "org.hibernate.dialect.PostgreSQL95Dialect" lowercases
		// and reduces to "postgres", which returns "pgsql". An unmatched dialect stays unchanged
		// and falls to the default "".
		String dbms = getHibernateElement("dialect").getTextContent()
				.toLowerCase()
				.replaceFirst("^.*(mysql|sqlserver|oracle|postgres).*$", "$1");

		switch (dbms) {
		case "postgres":
			return "pgsql";
		case "mysql":
		case "oracle":
			// The value is already lowercase here.
			return dbms.toLowerCase();
		case "sqlserver":
			return "mssql";
		default:
			return "";
		}
	}

	
	/**
	 * The DBMS from the dialect, else from the driver class, else from the URL's scheme
	 * (jdbc:&lt;name&gt;:): mysql, oracle, pgsql,
	 * mssql or h2, and "" when it is unknown.
	 */
	public String getDbmsFromHibernateConf() throws XPathExpressionException {
		if (getDBDialect() != null) {
			String dbms = getDbmsFromDBDialect();
			if (!dbms.isEmpty()) {
				return dbms;
			}
		}
		Map<String, String> dbConf = getDBConfiguration();
		// For example, driver "org.h2.Driver" contains "h2" and gives "h2". Because "h2" is tested
		// last, any other matching name takes precedence.
		String dbms = getDbmsFromName(dbConf.getOrDefault("class", ""));
		if (dbms.isEmpty()) {
			Matcher scheme = Pattern.compile("^jdbc:([^:]+):").matcher(dbConf.getOrDefault("url", "").trim());
			dbms = scheme.find() ? getDbmsFromName(scheme.group(1)) : "";
		}
		return dbms;
	}

	private static String getDbmsFromName(String name) {
		String conf = name.toLowerCase();
		if (conf.contains("mysql") || conf.contains("mariadb")) {
			return "mysql";
		} else if (conf.contains("oracle")) {
			return "oracle";
		} else if (conf.contains("postgres")) {
			return "pgsql";
		} else if (conf.contains("sqlserver")) {
			return "mssql";
		} else if (conf.contains("h2")) {
			return "h2";
		}
		return "";
	}

	/**
	 * The name is inserted inside single quotes, so it must not contain one. The result is the
	 * first matching property, or null.
	 */
	public Element getHibernateElement(String name)
			throws XPathExpressionException {

		return getElement("/hibernate-configuration/session-factory"
				+ "/property[@name='" + "hibernate." + name + "']");
	}

	public Element getJakartaPersistenceJdbcElement(String name)
			throws XPathExpressionException {

		return getElement("/hibernate-configuration/session-factory"
				+ "/property[@name='" + "jakarta.persistence.jdbc." + name
				+ "']");
	}

	public void deleteC3p0Elements() throws XPathExpressionException {

		// With no session-factory element, parentElem is null and removing any found property
		// throws.
		Element parentElem = getElement(
				"/hibernate-configuration/session-factory");
		NodeList hibernateProperties = getNodeList(
				"hibernate-configuration/session-factory/property");
		List<Element> c3p0Nodes = new ArrayList<Element>();

		for (int i = 0; i < hibernateProperties.getLength(); i++) {
			Element prop = (Element) hibernateProperties.item(i);
			if (prop.getAttribute("name").startsWith("hibernate.c3p0.")) {
				c3p0Nodes.add(prop);
			}
		}
		c3p0Nodes.forEach(e -> {
			parentElem.removeChild(e);
		});
	}

	public void commentOutC3p0Elements() throws XPathExpressionException {
		if (hasC3P0Configuration()) {
			Element parentElem = getElement(
					"/hibernate-configuration/session-factory");
			// The header and the commented-out properties are appended after all existing
			// children, in document order. For example, max_size 20 becomes the comment "
			// <property name="hibernate.c3p0.max_size">20</property> ".
			addHibernateComment(" c3p0 Connection Pool ", parentElem);

			NodeList hibernateProperties = getNodeList(
					"hibernate-configuration/session-factory/property");
			List<Element> c3p0Nodes = new ArrayList<Element>();

			for (int i = 0; i < hibernateProperties.getLength(); i++) {
				Element prop = (Element) hibernateProperties.item(i);
				if (prop.getAttribute("name").startsWith("hibernate.c3p0.")) {
					c3p0Nodes.add(prop);
				}
			}
			c3p0Nodes.forEach(e -> commentOutC3p0Element(e, parentElem));
		}
	}

	public void commentOutC3p0Element(Element e, Node parent) {
		try {
			String s = String.format(" <property name=\"%s\">%s</property> ",
					e.getAttribute("name"), e.getTextContent());
			// If removal throws, the element stays and no comment is added, because the comment is
			// appended only after a successful removal.
			parent.removeChild(e);
			addHibernateComment(s, parent);
		} catch (Exception e1) {
		}
	}

	/**
	 * Takes the key without its "hibernate." prefix. It returns true when the property is
	 * appended, and null (not false) when it already exists, in which case the existing value is
	 * left unchanged. A non-empty comment is placed just before the new property.
	 */
	public Boolean addHibernateElement(String key, String value,
			String comment) throws XPathExpressionException {

		Element elem = getHibernateElement(key);

		if (elem == null) {

			Element parentElem = getElement(
					"/hibernate-configuration/session-factory");

			if (comment != null && !comment.isEmpty()) {
				addHibernateComment(comment, parentElem);
			}

			elem = dom.createElement("property");
			elem.setAttribute("name", "hibernate." + key);
			elem.setTextContent(value);
			parentElem.appendChild(elem);
			return true;
		}
		return null;
	}

	public Boolean addHibernateComment(String str, Node parent)
			throws XPathExpressionException {

		parent.appendChild(dom.createComment(str));
		return true;
	}

	public Node getNode(String xpathExpr) throws XPathExpressionException {
		return (Node) xPath.evaluate(xpathExpr, dom, XPathConstants.NODE);
	}

	public Element getElement(String xpathExpr) throws XPathExpressionException {
		return (Element) xPath.evaluate(xpathExpr, dom, XPathConstants.NODE);
	}

	public NodeList getNodeList(String xpathExpr)
			throws XPathExpressionException {
		return (NodeList) xPath.evaluate(xpathExpr, dom,
				XPathConstants.NODESET);
	}

	/**
	 * A missing node evaluates to the empty string, so absent and empty values both give
	 * defaultValue.
	 */
	public String getAttributeValue(String xpathExpr, String defaultValue)
			throws XPathExpressionException {
		String value = (String) xPath.evaluate(xpathExpr, dom,
				XPathConstants.STRING);
		if (value != null && value.length() != 0) {
			return value;
		} else {
			return defaultValue;
		}
	}

	public boolean hasElement(String xpathExpr) {
		try {
			// An invalid expression yields false rather than an exception.
			return (getNode(xpathExpr) != null);
		} catch (XPathExpressionException e) {
			return false;
		}
	}

}
