/*
 * Updates the scheduler's scheduler.xml during installation and writes the result back to the same
 * parsed file. process parses the file without resolving external entities or DTDs and locates
 * /spooler/config. It then makes sure http_server and security children exist and removes matching
 * base elements. Next it sets the port and allowed hosts, then the two http_directory mappings,
 * and finally serializes and re-indents the document. The DOM document, the config node and the
 * XPath object live in fields that process sets first, so no private helper may be called before
 * process.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConfigureSchedulerXml extends ProcessConfigFileHelper {

	/**
	 * Shared by every helper below; all XPath queries are evaluated relative to
	 * schedulerConfigNode.
	 */
	private Document schedulerDomDocument = null;
	private Node schedulerConfigNode = null;
	private XPath xPath = null;

	@Override
	protected String getConfigDir(){
		return idata.getVariable("APPDATA_PATH");
	}
	
	@Override
	protected String getConfigFilename(){
		return "scheduler.xml";
	}
	
	@Override
	protected String getConfigSubDir(){
		return "config";
	}
	
	@Override
	protected void process(File schedulerXML,File schedulerTmpXML) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved while parsing
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		xPath = XPathFactory.newInstance().newXPath();
		schedulerDomDocument = builder.parse(schedulerXML);
		// If the document has no /spooler/config, this is null and every later step depends on it.
		schedulerConfigNode = (Node) xPath.evaluate("/spooler/config", schedulerDomDocument, XPathConstants.NODE);
		// Must run before updateSecurityElement and updateHttpDirectoryElement, which look up
		// security and http_server and use them without a null check.
		prepare();
		updateBaseElements();
		// In update mode only a localhost entry is ensured, and the port is left alone. Otherwise
		// localhost is added silently unless the chosen host is localhost itself. For host
		// "example" this gives two entries, localhost and example; for "localhost" it gives one
		// logged entry.
		if(installMode.equals("update")){
			updateSecurityElement("localhost",false);
		}
		else{
			updatePortAttribute();
			String allowedHost = idata.getVariable("schedulerAllowedHost");
			if(!allowedHost.equals("localhost"))
				updateSecurityElement("localhost",false);
			updateSecurityElement(allowedHost,true);
		}
		// Each newly created http_directory is inserted as the first child of http_server, so if
		// both are new the /scheduler_data/ entry ends up before /scheduler_home/.
		updateHttpDirectoryElement(idata.getInstallPath(),"/scheduler_home/");
		updateHttpDirectoryElement(idata.getVariable("APPDATA_PATH"),"/scheduler_data/");
		write(schedulerXML);
	}
	
	/**
	 * Missing children are placed before the first existing sibling from each reference list,
	 * which keeps the expected element order; a new security element gets
	 * ignore_unknown_hosts="yes".
	 */
	private void prepare() throws XPathExpressionException {
		// <http_server>
		Node node = (Node) xPath.evaluate("http_server", schedulerConfigNode, XPathConstants.NODE);
		if(node == null){
			Element elem = schedulerDomDocument.createElement("http_server");
			insertElement(elem,"holidays","jobs","job_chains","commands");
		}
		
		// <security>
		node = (Node) xPath.evaluate("security", schedulerConfigNode, XPathConstants.NODE);
		if(node == null){
			Element elem = schedulerDomDocument.createElement("security");
			elem.setAttribute("ignore_unknown_hosts", "yes");
			insertElement(elem,"cluster","process_classes","schedules","locks","script","scheduler_script","http_server","holidays","jobs","job_chains","commands" );
		}
	}

	/**
	 * The reference names are tried in order and the first existing child wins. With a reference
	 * the result is elem, whitespace, ref: the whitespace text node is inserted before ref and
	 * elem before that text. Without one, elem and the whitespace are appended at the end.
	 */
	private void insertElement(Element elem, String... refs) throws XPathExpressionException {
		Node ref = null;
		Text txt = schedulerDomDocument.createTextNode("\n\t\t\n\t\t\n\t\t");
		for (int i = 0; i < refs.length; i++) {
			ref = (Node) xPath.evaluate(refs[i], schedulerConfigNode, XPathConstants.NODE);
			if(ref != null)
				break;
		}
		if(ref == null){
			schedulerConfigNode.appendChild(elem);
			schedulerConfigNode.appendChild(txt);
		}
		else{
			schedulerConfigNode.insertBefore(txt,ref);
			schedulerConfigNode.insertBefore(elem,txt);
		}
	}

	/**
	 * Replaces the separate tcp_port and udp_port attributes with a single port taken from
	 * schedulerPort, and logs only when the value actually changes.
	 */
	private void updatePortAttribute() throws XPathExpressionException {
		String attributeName = "port";
		String port = idata.getVariable("schedulerPort");
		Element config = (Element) schedulerConfigNode;
		if(config.hasAttribute("tcp_port"))
			config.removeAttribute("tcp_port");
		if(config.hasAttribute("udp_port"))
			config.removeAttribute("udp_port");
		if(!config.hasAttribute(attributeName) || !config.getAttribute(attributeName).equals(port)){
			config.setAttribute(attributeName, port);
			log("... update port = \"%1$s\"", port);
		}
	}

	/**
	 * Each call returns 1 when it removed a base element, so one closing hint is logged if at
	 * least one was removed.
	 */
	private void updateBaseElements() throws XPathExpressionException {
		String jobEvents = idata.getVariable("jobEvents");
		String housekeepingJobs = idata.getVariable("jobAutomationLanguage");
		boolean withJobEvents = jobEvents != null && jobEvents.equals("on");
		int withRemove = 0;
		
		withRemove += updateBaseElement("scheduler_update_service.xml","update",null,isSelectedPack("package.update"));
		withRemove += updateBaseElement("scheduler_managed.xml","managed",null,isSelectedPack("package.managed"));
		// The pattern matches any of the four language variants of the automation file, so
		// whichever one is configured gets removed.
		withRemove += updateBaseElement(housekeepingJobs,"housekeeping","@file='scheduler_automation_java.xml' or @file='scheduler_automation_javascript.xml' or @file='scheduler_automation_perlscript.xml' or @file='scheduler_automation_vbscript.xml'",(isSelectedPack("package.housekeeping") && housekeepingJobs != null && housekeepingJobs.length() > 0));
		withRemove += updateBaseElement("scheduler_events.xml","events",null,(isSelectedPack("package.housekeeping") && withJobEvents));
		withRemove += updateBaseElement("scheduler_cron.xml","cron",null,isSelectedPack("package.cron"));
		withRemove += updateBaseElement("scheduler_mysql.xml","mysql",null,isSelectedPack("package.mysql"));

		if(withRemove > 0)
			log("... you must configure these objects manually if applicable.");
	}
	
	private int updateBaseElement(String xmlFile,String hotFolderSubDir, String pattern, boolean update) throws XPathExpressionException {
		if(pattern == null)
			pattern = "@file='" + xmlFile + "'";
		Element baseElem = (Element) xPath.evaluate("base[" + pattern + "]", schedulerConfigNode, XPathConstants.NODE);
		boolean baseElemExists = baseElem != null;
		
		// existing base elements are always removed, new ones are never added
		update = false;
		
		if(!update && baseElemExists){ // remove base element
			log("... remove \"%1$s\" as base element", baseElem.getAttribute("file"));
			log("... corresponding Hot Folder objects are stored in ./config/live/sos/%1$s", hotFolderSubDir);
			schedulerConfigNode.removeChild(baseElem);
			return 1;
		}
		if(update){
			Element newBaseElem = schedulerDomDocument.createElement("base");
			newBaseElem.setAttribute("file",xmlFile);
			
			if(!baseElemExists){
				log("... append \"%1$s\" as base element", xmlFile);
				Node refChild = getRefChild();
				schedulerConfigNode.insertBefore( newBaseElem,refChild);
			}
			else if(!baseElem.getAttribute("file").equals(xmlFile)){
				log("... replace \"%1$s\" to \"%2$s\" as base element", baseElem.getAttribute("file"),xmlFile);
				schedulerConfigNode.replaceChild( newBaseElem,baseElem);
			}
			else{
				logOnlyToLogFile("... the base element \"%1$s\" already exists",xmlFile);
			}
		}
		return 0;
	}

	/**
	 * Returns the first existing base element as the insertion point. Without one, it walks to the
	 * first comment or element child and steps past a leading comment. It then inserts a
	 * whitespace text node there and returns that node.
	 */
	private Node getRefChild() throws XPathExpressionException {
		Node refChild = null;
		NodeList baseElems = (NodeList) xPath.evaluate("base", schedulerConfigNode, XPathConstants.NODESET);
		if( baseElems.getLength() > 0 ){
			refChild = baseElems.item(0);
		}
		else{
			// find the first comment or element node; a leading comment is skipped
			for(refChild = schedulerConfigNode.getFirstChild(); 
					refChild.getNodeType() != Node.COMMENT_NODE && refChild.getNodeType() != Node.ELEMENT_NODE; 
					refChild = refChild.getNextSibling()){
			}
			if(refChild.getNodeType() == Node.COMMENT_NODE)
				refChild = refChild.getNextSibling();
			Text txt = schedulerDomDocument.createTextNode("\n\t\t\n\t\t");
			schedulerConfigNode.insertBefore(txt, refChild);
			refChild  = txt;
		}
		return refChild;
	}
	
	/**
	 * Looks for an allowed_host whose host attribute equals the given name. If none exists it
	 * appends one with level="all", preceded by a tab text node; an empty name skips the search
	 * and always appends.
	 */
	private void updateSecurityElement(String curHostAttribute,boolean verbose) throws XPathExpressionException {
		Node allowedHost = null;
		if(curHostAttribute != null && curHostAttribute.length() > 0){
			NodeList hosts = (NodeList) xPath.evaluate("security/allowed_host", schedulerConfigNode, XPathConstants.NODESET);
			for (int i = 0; i < hosts.getLength() && allowedHost == null; i++) {
				if(curHostAttribute.equals(((Element) hosts.item(i)).getAttribute("host")))
					allowedHost = hosts.item(i);
			}
		}

		if(allowedHost == null){
			Element curAllowedHost = schedulerDomDocument.createElement("allowed_host");
			curAllowedHost.setAttribute("host", curHostAttribute);
			curAllowedHost.setAttribute("level", "all");
			Node security = (Node) xPath.evaluate("security", schedulerConfigNode, XPathConstants.NODE);
			Text txt = schedulerDomDocument.createTextNode("\t");
			security.appendChild(txt);
			security.appendChild(curAllowedHost);
			if(verbose)
				log("... append allowed host = \"%1$s\"", curHostAttribute);
		}
		else{
			if(verbose)
				logOnlyToLogFile("... allowed host = \"%1$s\" already exists",curHostAttribute);
		}
	}
	
	/**
	 * The path always gets a trailing separator, so on Unix "/opt/app" becomes "/opt/app/". An
	 * entry is found by url_path. Both attributes are always set, but a log line is written only
	 * for a new entry or a changed path.
	 */
	private void updateHttpDirectoryElement(String path, String urlPath) throws XPathExpressionException {
		String attributeName = "path";
		String curPath = path + File.separator;
		boolean httpDirFound = false;
		Element httpDirectory = (Element) xPath.evaluate("http_server/http_directory[@url_path='"+urlPath+"']", schedulerConfigNode, XPathConstants.NODE);
		if(httpDirectory != null){
			httpDirFound = true;
		}
		if(!httpDirFound){
			httpDirectory = schedulerDomDocument.createElement("http_directory");
			log("... set http directory url_path=\"%1$s\" path=\"%2$s\"", urlPath,curPath);
		}
		else if(!httpDirectory.hasAttribute(attributeName) || !httpDirectory.getAttribute(attributeName).equals(curPath)){
			log("... update http directory url_path=\"%1$s\" path=\"%2$s\"", urlPath,curPath);
		}
		httpDirectory.setAttribute(attributeName,curPath);
		httpDirectory.setAttribute("url_path",urlPath);
		if(!httpDirFound){
			Node httpServer = (Node) xPath.evaluate("http_server", schedulerConfigNode, XPathConstants.NODE);
			if(httpServer.hasChildNodes()){
				httpServer.insertBefore(httpDirectory,httpServer.getFirstChild());
			}
			else{
				httpServer.appendChild(httpDirectory);
			}
		}
	}

	private void write(File target) throws Exception {
		try {
			Source source = null;
			StringWriter writer = null;
			Result result = null;
		    Transformer tformer = null;

		    // The leading // makes this search the whole document. If any script or
		    // scheduler_script has non-blank text, those elements are added to the list written as
		    // CDATA.
		    NodeList scriptElems = (NodeList)xPath.evaluate("//script | //scheduler_script", schedulerConfigNode, XPathConstants.NODESET);
		    boolean cdataFound = true;
		    String cdataElems = "description log_mail_to log_mail_cc log_mail_bcc";
		    for (int i = 0; i < scriptElems.getLength(); i++) {
		    	if(scriptElems.item(i).getTextContent().trim().length() > 0 ){
		    		cdataFound = true;
		    		cdataElems = cdataElems + " script scheduler_script";
		    		break;
		    	}
			}
		    
			source = new DOMSource(schedulerDomDocument);
			writer = new StringWriter();
			result = new StreamResult(writer);
			tformer = TransformerFactory.newInstance().newTransformer();
			tformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The text of every listed element is emitted inside CDATA sections.
			tformer.setOutputProperty("cdata-section-elements", cdataElems);
			tformer.transform(source, result);
			writer.close();
			
			String xml = writer.toString();
			if(cdataFound)
				xml = xml.replaceAll("<!\\[CDATA\\[(\\s*)\\]\\]>\\s*", "$1");
			// Re-indents the tags of each listed path by one tab per level below spooler, on top
			// of the transformer's own indentation.
			xml = indentXMLString(xml,"/spooler");
			xml = indentXMLString(xml,"/spooler/config");
			xml = indentXMLString(xml,"/spooler/config/base");
			xml = indentXMLString(xml,"/spooler/config/security");
			xml = indentXMLString(xml,"/spooler/config/security/allowed_host");
			xml = indentXMLString(xml,"/spooler/config/http_server");
			xml = indentXMLString(xml,"/spooler/config/http_server/http_directory");
		    
		    // Writes with the encoding the transformer declared in its output, so the file bytes
		    // match the XML declaration.
		    BufferedWriter out = new BufferedWriter(new FileWriter(target, Charset.forName(tformer.getOutputProperty(OutputKeys.ENCODING))));
			out.write(xml);
			out.close();
			
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	private String indentXMLString(String str, String elem) throws XPathExpressionException{
		char tab = '\t';
		String[] elems = elem.split("/");
		// Splitting a path with a leading slash yields an empty first part. For
		// "/spooler/config/base" the parts are "", spooler, config, base, so depth is 2 and the
		// tag name is elems[3], "base".
		int depth = elems.length -2;
		// Any opening or closing tag of that name after a CR/LF or LF line break is put on a line
		// of its own, using newline plus depth tabs.
		str = str.replaceAll("\\r*\\n(</?"+elems[depth + 1]+"[^>]*>)", newline + repeat(tab, depth) + "$1");
		// A tag that directly follows a comment end gets a line break inserted between them.
		str = str.replaceAll("-->(</?"+elems[depth + 1]+"[^>]*>)", "-->" + newline + repeat(tab, depth) + "$1");
		return str;
	}
	
}
