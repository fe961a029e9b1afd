package de.rennotro.dsj.xml;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XML utility class.
 */

public class XMLUtils {
	/**
	 * returns boolean value of attribute
	 */

	public static boolean getAttValue_bool(Element el, String att) {
		// DOM gives an empty string for an absent attribute; Boolean reads only "true" (any case)
		// as true, so missing or other text gives false.
		boolean val = false;
		try{
			val = new Boolean(el.getAttribute(att)).booleanValue();
		}catch(Exception e){}
		return val;
	}

	/**
	 * returns byte value of attribute
	 */

	public static byte getAttValue_byte(Element el, String att) {
		byte val = 0;
		try{
			// Values outside -128..127 or non-numeric text throw and leave 0.
			val = new Byte(el.getAttribute(att)).byteValue();
		}catch(Exception e){}
		return val;
	}

	/**
	 * returns numeric value of attribute
	 */

	public static int getAttValue_int(Element el, String att) {
		int val = 0;
		try{
			// Missing, empty and non-numeric attributes all read as 0, so 0 cannot be told apart
			// from absent.
			val = new Integer(el.getAttribute(att)).intValue();
		}catch(Exception e){}
		return val;
	}

	/**
	 * returns floating point value of attribute
	 */

	public static float getAttValue_float(Element el, String att) {
		float val = 0f;
		try{
			val = new Float(el.getAttribute(att)).floatValue();
		}catch(Exception e){}

		return val;
	}

	/**
	 * returns integer array of attribute
	 */

	public static int[] getAttValue_intArray(Element el, String att, int size) {
		String[] s = null;
		int[] val = null;

		try {
			s = el.getAttribute(att).split(",");
			// Splitting an empty string still yields one element, so the empty-attribute test is
			// what catches a missing value. size is used only here and on failure; otherwise there
			// is one slot per token, e.g. "1,x,3" gives {1, 0, 3}.
			if(el.getAttribute(att).length() == 0 | s.length == 0) return new int[size];

			val = new int[s.length];
			for(int i = 0; i < val.length; i++)
				try{
					val[i] = new Integer(s[i]).intValue();
				}catch(Exception e){val[i] = 0;}
		} catch(Exception e) {
			val = new int[size];
		}

		return val;
	}

	/**
	 * creates an element and attaches it to the parent node
	 */

	public static Element createElement(Node parent, String name) {
		Element newElement = null;
		Document doc = parent.getOwnerDocument();
		newElement = doc.createElement(name);
		parent.appendChild(newElement);
		return newElement;
	}

	/**
	 * creates an element and attaches it to the parent node
	 */

	public static Element createElement(Document doc, Node parent, String name) {
		Element newElement = doc.createElement(name);
		parent.appendChild(newElement);
		return newElement;
	}

	/**
	 * creates an element with ID and attaches it to the parent node
	 */

	public static Element createElement(Node parent, String name, int id) {
		Element elem = null;
		elem = createElement(parent.getOwnerDocument(), parent, name);
		if(id != -1)  elem.setAttribute("id", String.valueOf(id));
		return elem;
	}

	/**
	 * returns existing or new element.<br/>
	 * @param parent parent node
	 * @param name node name
	 * @param id id, -1 if none
	 * @param createNew if new should be created if neccessary
	 */

	public static Element getElement(Node parent, String name, int id, boolean createNew) {
		// getElementsByTagName matches all descendants in document order, not just direct
		// children.
		NodeList children = ((Element)parent).getElementsByTagName(name);
		Element el = null;

		for(int i = 0; i < children.getLength(); i++) {
			el = (Element)(children.item(i));
			// When id is not -1, every match reached must carry a numeric id; an absent or
			// non-numeric one throws NumberFormatException to the caller.
			if(id == -1 || new Integer(el.getAttribute("id")).intValue() == id) return el;
		}

		if(!createNew) return null;

		// The new element goes directly under parent, even when matches with other ids exist
		// deeper.
		el = createElement(parent.getOwnerDocument(), parent, name);
		if(id != -1) el.setAttribute("id", String.valueOf(id));
		return el;
	}

	/**
	 * returns existing or new element.<br/>
	 * @param parent parent node
	 * @param name node name
	 * @param id value of the name attribute, null if none
	 * @param createNew if new should be created if neccessary
	 */

	public static Element getElementByName(Node parent, String name, String id, boolean createNew) {
		NodeList children = ((Element)parent).getElementsByTagName(name);
		Element el = null;

		for(int i = 0; i < children.getLength(); i++) {
			el = (Element)(children.item(i));
			// A null id returns the first match; otherwise the name attribute is compared ignoring
			// case.
			if(id == null || el.getAttribute("name").equalsIgnoreCase(id)) return el;
		}

		if(!createNew) return null;

		el = createElement(parent.getOwnerDocument(), parent, name);
		if(id != null) el.setAttribute("name", id);
		return el;
	}

	/**
	 * removes an existing element.<br/>
	 * @param parent parent node
	 * @param name node name
	 * @param id id, -1 if none
	 * @param descent destroy also empty parents - DANGEROUS
	 */

	public static void removeElement(Node parent, String name, int id, boolean descent) {
		NodeList children = ((Element)parent).getElementsByTagName(name);
		Element el = null;

		for(int i = 0; i < children.getLength(); i++) {
			el = (Element)(children.item(i));
			if(id == -1 || new Integer(el.getAttribute("id")).intValue() == id) {
				// removeChild accepts only a direct child of parent, so a match found deeper makes
				// this throw. Only the first match is removed.
				parent.removeChild(el);
				break;
			}
		}

		// With descent, parent itself is detached once no element of that name remains beneath it.
		if(descent && ((Element)parent).getElementsByTagName(name).getLength() == 0) parent.getParentNode().removeChild(parent);
	}

	/**
	 * Inserts a deep copy: worst appends it as last child of the original's parent, otherwise it
	 * lands right after the original.
	 */
	public static void copyNode(Node copy, boolean worst) {
		Element clnd = (Element)copy.cloneNode(true);
		copy.getParentNode().insertBefore(clnd, worst ? null : copy.getNextSibling());
	}

	/**
	 * Returns the first descendant named n; without create this may be null, with create a missing
	 * one is appended to parent.
	 */
	public static Node getContainerNode(Node parent, String n, boolean create) {
		Node r = ((Element)parent).getElementsByTagName(n).item(0);
		if(!create) return r;
		if(r != null) return r;
		return createElement(parent, n);
	}

	/**
	 * Traverse the DOM tree from root according to path notation and return the element. 
	 * @param path path to element (tag names separated by slash)
	 * @param id optional id
	 * @return existing or newly created element, null on error
	 */
	public Node getSubNode(Document document, String path, int id) {
		// nodes[0] is looked up in the whole document; later segments are searched beneath the
		// previous match.
		String[] nodes = path.split("/");
		Element parent = null;
		Node result = null;
		int i = 1;

		try{
			NodeList el = document.getElementsByTagName(nodes[0]);
			parent = (Element)el.item(0);
			for(; i < nodes.length; i++) { // get/create parents
				// The first missing segment is created with id and returned at once; deeper
				// segments are not created.
				if(parent.getElementsByTagName(nodes[i]).getLength() == 0) return createElement(parent, nodes[i], id);// create
				el = parent.getElementsByTagName(nodes[i]);
				parent = (Element)el.item(0);// possible collision
			}

			// Here el holds the matches for the last segment and i equals nodes.length, so
			// nodes[i-1] below is that segment. An id below 0 matches the first element.
			for(int j=0; j < el.getLength(); j++) {
				parent = (Element)el.item(j);

				try{
					// A candidate without a numeric id makes the lookup return the first match.
					if(id < 0 || new Integer(parent.getAttribute("id")).intValue() == id) {// exact
						result = el.item(j);
						break;
					}
				}catch(NumberFormatException nf){ return el.item(0); }
			}
		}catch (Exception e) {
			// A missing top element ends here with parent null; the create step below then fails
			// too and null is returned.
			e.printStackTrace();
		}

		try {
			// The new element becomes a sibling of the last examined match.
			if (result == null) result = createElement(parent.getParentNode(), nodes[i-1], id);// if not existing, create
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * parses given path and removes the xml-element found there.
	 * @param node the xml-element node
	 * @param path the path to the xml-element
	 * @param id optional id
	 */

	public static void removeLinkActions(Node node, String path, int id) {
		try {
			String[] sn = path.split("/");
			Node pn = null;

			// With an id, missing containers along the path are created even if nothing is
			// removed.
			if(id >= 0) {
				Node tn = node;
				for (int i = 0; i < sn.length-1; i++) {
					tn = getContainerNode(tn, sn[i], true);
				}

				NodeList children = ((Element)tn).getElementsByTagName(sn[sn.length-1]);
				for(int i = 0; i < children.getLength(); i++) {
					// getAttValue_int reads a missing id as 0, so id 0 also matches elements
					// without one.
					if(getAttValue_int((Element)children.item(i), "id") == id) {
						pn = children.item(i);
						break;
					}
				}
			} else {
				pn = node;
				for (int i = 0; i < sn.length; i++) {
					// A missing segment leaves pn null and the next call throws; the outer catch
					// ignores it, so nothing is removed.
					pn = getContainerNode(pn, sn[i], false);
				}
			}
			if(pn != null) pn.getParentNode().removeChild(pn);
		}catch(Exception e){}
	}
	
	/**
	 * Loads the setup from a URL, or from a file path that is created with a default template when
	 * missing.
	 */
	public static Document getXMLSetup(String path) {
		DSJUtils.logln(2, "loading setup from: "+path);
		String pr;
		
		try{
			// A plain file path is not a URL and throws here, falling through to file handling.
			// Protocols shorter than four letters throw in substring and are handled the same way.
			pr = (new URL(path)).getProtocol();
			if(!(pr.substring(0, 4).equalsIgnoreCase("file")))
				return XMLUtils.fetchDocument(path);
		}catch (Exception e) {}
		
		try {
			File trgFolder = new File(path);
		
			// Only the bare name dsj.xml is redirected to the home directory; other missing paths
			// are created where given.
			if(!trgFolder.exists() && path.equalsIgnoreCase("dsj.xml")){
				trgFolder = new File(System.getProperty("user.home"), "dsj.xml");
				path = System.getProperty("user.home")+File.separator+"dsj.xml";
			}
			
			if(!trgFolder.exists()){
				String s = "/";			
				// '/' is preferred; the platform separator is used only when the path contains no
				// '/'.
				if(path.indexOf(s) < 0) s = File.separator;
				
				// Index 0 means a root-level file, so no parent folders are made.
				if(path.indexOf(s) > 0){
					File f;
					f = new File(path.substring(0, path.lastIndexOf(s)));
					f.mkdirs();
				}
				
				trgFolder.createNewFile();
				FileOutputStream fos = new FileOutputStream(trgFolder);
				// getBytes uses the platform charset; the template is plain ASCII, consistent with
				// its UTF-8 declaration.
				byte[] d = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
							"<dsj>\n" +
							"   <DSMovie/>\n" +
							"   <DSDvd/>\n" +
							"   <DSDVCam/>\n" +
							"   <DSCapture/>\n" +
							"   <DSGraph/>\n" +
							"   <DSBDAGraph>\n" +
							"      <channellist file=\"\"/>\n" +
							"   </DSBDAGraph>\n" +
							"   <DSStreamBufferGraph/>\n" +
							"</dsj>").getBytes();
				
				fos.write(d);
				fos.flush();
				fos.close();
			}

			return buildDocument(trgFolder);
		}catch(Exception e) {
		}
		// Any failure above retries once with dsj.xml in the home directory.
		String home = System.getProperty("user.home")+File.separator+"dsj.xml";
		if(path.equals(home)) return null;
		return getXMLSetup(home);
	}
	
	public static Document buildDocument(File input) {
		DocumentBuilder builder = null;
		DocumentBuilderFactory factory = null;
		Document doc = null;

		try	{
			// An unsupported feature makes setFeature throw; the generic catch below then leaves
			// doc null.
			factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(input);	
		} catch (SAXParseException spe) {
			// Error generated by the parser
			String s = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<dsj>\n" +
				"   <DSMovie/>\n" +
				"   <DSDvd/>\n" +
				"   <DSDVCam />\n" +
				"   <DSCapture/>\n" +
				"   <DSGraph/>\n" +
				"   <DSBDAGraph>\n" +
				"      <channellist file=\"\"/>\n" +
				"   </DSBDAGraph>\n" +
				"   <DSStreamBufferGraph/>\n" +
				"   <DSHDVTape/>\n" +
				"</dsj>";
			// A malformed file yields this built-in default, which adds a DSHDVTape element to the
			// template getXMLSetup writes; the file on disk stays unchanged.
			doc = buildDocument(s);
		}catch (Exception e) {
			// error generated by the application 
			// (or a parser-initialization error)
			e.printStackTrace();
		}
		return doc;
	}


	/**
	 * Create document from a link.  
	 * @param urlString the url to load from
	 * @return the document object
	 */
	private static Document fetchDocument(String urlString) {
		try{
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			InputStream inputStream = connection.getInputStream();
			byte[] arr = new byte[8192];
			BufferedInputStream input = new BufferedInputStream(inputStream, arr.length);		 
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int n;
			while((n = input.read(arr, 0, arr.length)) != -1) out.write(arr, 0, n);
			input.close();
			// Decoded with the platform charset; trim drops leading whitespace, which the parser
			// rejects before an XML declaration.
			return buildDocument((new String(out.toByteArray())).trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Any network or parse failure gives null.
		return null;
	}
	

	/**
	 * Create document from an xml string.  
	 * @param inputStream the xml text
	 * @return the document object
	 */
	public static Document buildDocument(String inputStream) {
		Document doc = null;

		try	{
			DocumentBuilder builder = null;
			DocumentBuilderFactory factory = null;

			factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			// Encoding and decoding both use the platform charset, so characters survive the round
			// trip; the declared encoding is not consulted.
			ByteArrayInputStream is = new ByteArrayInputStream(inputStream.getBytes());
			doc = builder.parse(new InputSource(new InputStreamReader(is)));
		} catch (Exception e) {}
		// Any failure, including unsupported features or malformed text, yields null without
		// logging.
		return doc;
	}

	/**
	 * Save document to disk.
	 * @param outputFileName name of the output file
	 * @param xmldoc the document
	 */
	public static void saveDocument(Document xmldoc, String outputFileName) {
		try {
			// The method declares no throws and catches only transformer exceptions, so
			// DSJException is unchecked and reaches the caller.
			if(!xmldoc.hasChildNodes()) throw new DSJException("Document is empty", -41);

			DOMSource source = new DOMSource(xmldoc);
			// Relative names resolve against the working directory.
			File outputFile = new File(outputFileName).getAbsoluteFile();
			StreamResult result = new StreamResult(outputFile);

			// write DOM to file
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Transformer failures are rethrown as DSJException, so a failed write reaches the caller.
			transformer.transform(source, result);
		} catch(TransformerConfigurationException tce){
			throw new DSJException("Document could not be saved: " + tce, -1);
		} catch (TransformerException te){
			throw new DSJException("Document could not be saved: " + te, -1);
		}
	}
}
