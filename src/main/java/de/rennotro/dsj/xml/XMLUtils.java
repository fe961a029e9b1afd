/*
 * Helpers for the DOM documents that hold the dsj setup: attribute reads that fall back to
 * defaults, lookup, creation and removal of elements by tag name plus an id or name attribute, and
 * loading and saving of whole documents. getXMLSetup resolves a path or URL, writes a skeleton
 * file when none exists and hands the file to buildDocument. buildDocument parses with external
 * entities turned off and falls back to a built-in skeleton on a parse error. The only shared
 * state is a counter that limits how often a setup load is logged. Lookups use
 * getElementsByTagName, so they search every descendant, not just direct children.
 */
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
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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

public class XMLUtils {

    /**
     * Shared by all calls and never reset.
     */
    private static int setupLoadCount = 0;

    /**
     * Returns the empty string when the attribute is missing, because DOM getAttribute does so; it
     * returns null only when the call throws, for example on a null element.
     */
    public static String getAttValue(Element elt, String name) {
        String ret = null;
        try {
            ret = elt.getAttribute(name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * True only for the text true in any case; anything else, including a missing attribute, gives
     * false.
     */
    public static boolean getAttValue_bool(Element elt, String name) {
        boolean ret = false;
        try {
            ret = new Boolean(elt.getAttribute(name));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * A missing, non-numeric or out-of-range value such as 300 yields 0.
     */
    public static byte getAttValue_byte(Element elt, String name) {
        byte ret = 0;
        try {
            ret = Byte.valueOf(elt.getAttribute(name));
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Missing or unparsable text, including an empty string or one with surrounding spaces, gives
     * 0.
     */
    public static int getAttValue_int(Element elt, String name) {
        int ret = 0;
        try {
            ret = new Integer(elt.getAttribute(name));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Falls back to 0 in the same way.
     */
    public static float getAttValue_float(Element elt, String name) {
        float ret = 0;
        try {
            ret = new Float(elt.getAttribute(name));
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * The length argument only sizes the all-zero result for an empty attribute or a failure;
     * otherwise the array has one slot per comma-separated part, so "1,x,3" gives {1, 0, 3} and a
     * part " 2" with a space gives 0.
     */
    public static int[] getAttValue_intArray(Element elt, String name, int length) {
        int[] ret = null;
        try {
            String[] tmp = elt.getAttribute(name).split(",");
            // A lone comma splits into no parts, because split drops trailing empty strings, so it
            // also yields length zeros.
            if ((elt.getAttribute(name).length() == 0) | (tmp.length == 0)) return new int[length];
            ret = new int[tmp.length];
            for (int s = 0; s < ret.length; s++) {
                try {
                    ret[s] = new Integer(tmp[s]);
                } catch (Exception e) {
                    ret[s] = 0;
                }
            }
        } catch (Exception e) {
            ret = new int[length];
        }
        return ret;
    }

    /**
     * The parent must belong to a document; a Document node itself has a null owner document.
     */
    public static Element createElement(Node parent, String name) {
        Element elt = parent.getOwnerDocument().createElement(name);
        parent.appendChild(elt);
        return elt;
    }

    /**
     * The new element is appended as the parent's last child.
     */
    public static Element createElement(Document doc, Node parent, String name) {
        Element elt = doc.createElement(name);
        parent.appendChild(elt);
        return elt;
    }

    /**
     * An id of -1 means no id attribute is set.
     */
    public static Element createElement(Node parent, String name, int id) {
        Element elt = createElement(parent.getOwnerDocument(), parent, name);
        if (id != -1) elt.setAttribute("id", String.valueOf(id));
        return elt;
    }

    /**
     * Returns the first descendant with this tag name, or, when id is not -1, the first whose id
     * attribute equals id. If none matches, it creates one under parent when setIfNoCreate is true
     * and otherwise returns null. A candidate with a missing or non-numeric id makes
     * Integer.valueOf throw NumberFormatException, which is not caught.
     */
    public static Element getElement(Node parent, String name, int id, boolean setIfNoCreate) {
        NodeList nl = ((Element) parent).getElementsByTagName(name);
        Element elt = null;
        for (int n = 0; n < nl.getLength(); n++) {
            elt = (Element) nl.item(n);
            if (id != -1) {
                if (Integer.valueOf(elt.getAttribute("id")) == id) return elt;
            } else {
                return elt;
            }
        }
        if (!setIfNoCreate) return null;
        elt = XMLUtils.createElement(parent.getOwnerDocument(), parent, name);
        if (id != -1) elt.setAttribute("id", String.valueOf(id));
        return elt;
    }

    /**
     * Runs the same search keyed on the name attribute, compared ignoring case; a null childName
     * takes the first match.
     */
    public static Element getElementByName(Node parent, String name, String childName, boolean setIfNoCreate) {
        NodeList nl = ((Element) parent).getElementsByTagName(name);
        Element elt = null;
        for (int n = 0; n < nl.getLength(); n++) {
            elt = (Element) nl.item(n);
            if (childName != null) {
                if (elt.getAttribute("name").equalsIgnoreCase(childName)) return elt;
            } else {
                return elt;
            }
        }
        if (!setIfNoCreate) return null;
        elt = XMLUtils.createElement(parent.getOwnerDocument(), parent, name);
        if (name != null) elt.setAttribute("name", childName);
        return elt;
    }

    /**
     * Removes the first matching descendant, or any one when id is -1, through parent.removeChild,
     * so that match must be a direct child; with doChildren set, every remaining match at any
     * depth is removed too.
     */
    public static void removeElement(Node parent, String name, int id, boolean doChildren) {
        NodeList nl = ((Element) parent).getElementsByTagName(name);
        Element elt = null;
        for (int n = 0; n < nl.getLength(); n++) {
            elt = (Element) nl.item(n);
            if (id != -1) {
                if (Integer.valueOf(elt.getAttribute("id")) == id) {
                    parent.removeChild(elt);
                    break;
                }
            } else {
                parent.removeChild(elt);
                break;
            }
        }
        if (!doChildren) return;
        // Any matching elements that remain after removing one are removed as well.
        NodeList rest = ((Element) parent).getElementsByTagName(name);
        // Walks backwards because the node list is live and shrinks as nodes are removed; walking
        // forwards would skip entries.
        for (int n = rest.getLength() - 1; n >= 0; n--) {
            Element child = (Element) rest.item(n);
            if ((id == -1) || (Integer.valueOf(child.getAttribute("id")) == id)) child.getParentNode().removeChild(child);
        }
    }

    /**
     * Inserts a deep clone directly after node, or as the parent's last child when toEnd is true;
     * insertBefore with a null reference appends, which is also what happens when node is already
     * last.
     */
    public static void copyNode(Node node, boolean toEnd) {
        Element copy = (Element) node.cloneNode(true);
        node.getParentNode().insertBefore(copy, (toEnd) ? null : node.getNextSibling());
    }

    /**
     * Returns the first descendant with this tag name; with setIfNo it appends a new one to parent
     * when none exists, otherwise it may return null.
     */
    public static Node getContainerNode(Node parent, String name, boolean setIfNo) {
        NodeList list = ((Element) parent).getElementsByTagName(name);
        Node node = list.item(0);
        if (!setIfNo) return node;
        return (node != null) ? node : XMLUtils.createElement(parent, name);
    }

    /**
     * Walks the slash separated path from the first element named by its first segment. A missing
     * segment is created with the id and returned at once. Otherwise the element at the last level
     * with a matching id, or the first one for a negative id, is returned, or created under the
     * parent of the last node.
     */
    public static Node getSubNode(Document document, String path, int id) {
        String[] names = path.split("/");
        Element node = null;
        Node subNode = null;
        NodeList list;
        try {
            list = document.getElementsByTagName(names[0]);
            node = (Element) list.item(0);
            // Each level follows only the first match of its segment, so later siblings with the
            // same name are not searched. For "dsj/DSGraph/filter" with id 3, a DSGraph without a
            // filter gets a new filter with id 3 at once; otherwise its filters are scanned for id
            // 3, and a new one is added next to the last one examined if none matches.
            for (int s = 1; s < names.length; s++) {
                if (node.getElementsByTagName(names[s]).getLength() == 0) return createElement(node, names[s], id);
                list = node.getElementsByTagName(names[s]);
                node = (Element) list.item(0);
            }
            // list now holds the last segment's matches under the node reached; for a one-segment
            // path it holds every such element in the document.
            for (int k = 0; (k < list.getLength()) && (subNode == null); k++) {
                node = (Element) list.item(k);
                try {
                    if (id >= 0) {
                        if (new Integer(node.getAttribute("id")) == id) subNode = list.item(k);
                    } else {
                        subNode = list.item(k);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id on any candidate ends the search with the first candidate.
                    return list.item(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Also reached when the first segment has no match: node stays null, this call throws,
            // the trace is printed and null is returned.
            if (subNode == null) subNode = createElement(node.getParentNode(), names[names.length - 1], id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subNode;
    }

    /**
     * For id >= 0 the containers along the path are found through first matches and created if
     * missing, then the first element of the last segment whose id equals id is removed;
     * getAttValue_int gives 0 for a missing id, so id 0 also matches elements that have none. For
     * a negative id the first match at each level is removed, and a missing level removes nothing.
     */
    public static void removeAtPath(Node rootNode, String path, int id) {
        try {
            String[] names = path.split("/");
            Node n = null;
            if (id >= 0) {
                Node container = rootNode;
                for (int s = 0; s < names.length - 1; s++) {
                    container = getContainerNode(container, names[s], true);
                }
                NodeList list = ((Element) container).getElementsByTagName(names[names.length - 1]);
                for (int k = 0; k < list.getLength(); k++) {
                    if (XMLUtils.getAttValue_int((Element) list.item(k), "id") == id) {
                        n = list.item(k);
                        break;
                    }
                }
            } else {
                n = rootNode;
                for (int s = 0; s < names.length; s++) {
                    n = getContainerNode(n, names[s], false);
                }
            }
            if (n != null) n.getParentNode().removeChild(n);
        } catch (Exception e) {}
    }

    /**
     * A plain name like dsj.xml is not a URL, so the constructor throws and the path is treated as
     * a file; a URL whose protocol is not file is fetched instead.
     */
    public static Document getXMLSetup(String path) {
        // Loops until a document is built; a failure retries once with dsj.xml in the user home
        // directory.
        while (true) {
            try {
                URL url = new URL(path);
                if (!url.getProtocol().substring(0, 4).equalsIgnoreCase("file")) return loadDocumentFromUrl(path);
            } catch (Exception e) {}
            try {
                File f = new File(path);
                // A bare dsj.xml that does not exist in the working directory is redirected to the
                // user home directory.
                if (!f.exists() && path.equalsIgnoreCase("dsj.xml")) {
                    f = new File(System.getProperty("user.home"), "dsj.xml");
                    path = System.getProperty("user.home") + File.separator + "dsj.xml";
                }
                if (!f.exists()) {
                    String sep = "/";
                    // Parent directories come from the part before the last separator, using /
                    // when present and the platform separator otherwise; a separator at index 0
                    // skips this step.
                    if (path.indexOf(sep) < 0) sep = File.separator;
                    if (path.indexOf(sep) > 0) {
                        File dirs = new File(path.substring(0, path.lastIndexOf(sep)));
                        dirs.mkdirs();
                    }
                    // Writes the skeleton that buildDocument then parses below.
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    String init = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n";
                    init += "   <DSMovie/>\n";
                    init += "   <DSDvd/>\n";
                    init += "   <DSDVCam/>\n";
                    init += "   <DSCapture/>\n";
                    init += "   <DSGraph/>\n";
                    init += "   <DSBDAGraph>\n";
                    init += "      <channellist file=\"\"/>\n";
                    init += "   </DSBDAGraph>\n";
                    init += "   <DSStreamBufferGraph/>\n";
                    init += "   <DSHDVTape/>\n";
                    init += "   <preferences/>\n";
                    init += "</dsj>";
                    out.write((init.getBytes()));
                    out.flush();
                    out.close();
                }
                return buildDocument(f);
            } catch (Exception e) {
                // Errors from creating or writing the file lead here; parse errors do not, because
                // buildDocument catches them itself.
                String home = System.getProperty("user.home") + File.separator + "dsj.xml";
                if (path.equals(home)) return null;
                path = home;
            }
        }
    }

    public static Document buildDocument(java.io.File f) {
        try {
            if (f.getName().indexOf("dsj.xml") != -1) {
                // Post-increment lets the counts 0 and 1 pass, so only the first two loads are
                // logged.
                if ((setupLoadCount++) <= 1) {
                    DSJUtils.logln(5, "loading setup from: " + f.getAbsolutePath());
                }
            }
        } catch (Exception e) {

        }
        String fallback = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n";
        fallback += "   <DSMovie/>\n";
        fallback += "   <DSDvd/>\n";
        fallback += "   <DSDVCam />\n";
        fallback += "   <DSCapture/>\n";
        fallback += "   <DSGraph/>\n";
        fallback += "   <DSBDAGraph>\n";
        fallback += "      <channellist file=\"\"/>\n";
        fallback += "   </DSBDAGraph>\n";
        fallback += "   <DSStreamBufferGraph/>\n";
        fallback += "   <DSHDVTape/>\n";
        fallback += "</dsj>";
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            // With external general and parameter entities off, the parser does not pull in
            // outside content that the file refers to.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(f);
        } catch (SAXParseException e) {
            // On malformed XML, a .xgr file gives null and any other file gives the in-memory
            // skeleton, which, unlike the one getXMLSetup writes, has no preferences element.
            if (f.getName().indexOf(".xgr") != -1) return null;
            doc = buildDocument(fallback);
        } catch (Exception e) {
            // Other failures, such as an unreadable file, are logged and return null.
            DSJUtils.logErr(0, e, "Failed to parse xml setup: ");
        }
        return doc;
    }

    /**
     * Reads the whole response in 8 KB chunks, decodes it with the platform default charset and
     * trims it, because whitespace before an XML declaration would make parsing fail.
     */
    private static Document loadDocumentFromUrl(String path) {
        URL url;
        URLConnection urlc;
        InputStream is;
        InputStream in;
        byte[] data;
        try {
            url = new URL(path);
            urlc = url.openConnection();
            is = urlc.getInputStream();
            data = new byte[8192];
            in = new BufferedInputStream(is, data.length);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int count;
            while ((count = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, count);
            }
            in.close();
            return buildDocument(new String(buffer.toByteArray()).trim());
        } catch (Exception e) {
            System.err.println("Error loading xml setup: " + e.toString());
            return null;
        }
    }

    /**
     * Parses the text through a reader that uses the platform default charset; any error,
     * including malformed XML, gives null and is not logged.
     */
    public static Document buildDocument(String xml) {
        Document doc = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
            InputSource is = new InputSource(new InputStreamReader(in));
            doc = docBuilder.parse(is);
        } catch (Exception e) {
        }
        return doc;
    }

    /**
     * Writes an indented copy of the whole document to the absolute form of name, replacing any
     * existing file. A null doc throws NullPointerException, which is not wrapped.
     */
    public static void saveDocument(Document doc, String name) throws DSJException {
        try {
            // An empty document is rejected with code -41; transformer failures are reported as
            // DSJException.
            if (!doc.hasChildNodes()) throw new DSJException("Document is empty", DSJException.E_INVALID_XML);
            Source source = new DOMSource(doc);
            File file = new File(name).getAbsoluteFile();
            Result result = new StreamResult(file);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            throw new DSJException("Document could not be saved: " + e, DSJException.E_UNKNOWN);
        } catch (TransformerException e) {
            throw new DSJException("Document could not be saved: " + e, DSJException.E_UNKNOWN);
        }
    }
    
}
