package app.main.reader.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Small helpers over the cloud's XML documents. */
public final class Parser {
    private Parser() {
    }

    /** A new element of the name in a new document. */
    public static Element createElement(String name) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // DOM rejects an empty element name, so an empty name gets the name "note" instead.
        Element element = document.createElement(name.isEmpty() ? "note" : name);
        document.appendChild(element);
        return element;
    }

    /** The node's first child element of the name, or null. */
    public static Node findNode(Node node, String name) {
        if (node == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct children are searched; text and comment nodes are skipped, and the name
            // must match exactly.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The node's attribute of the name, or "" where the node or the attribute is missing. */
    public static String readString(Node node, String name) {
        // getAttributes() is null for nodes that are not elements, such as text nodes.
        if (node == null || node.getAttributes() == null) {
            return "";
        }
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? "" : attribute.getNodeValue();
    }

    /** The node's attribute of the name as a number; 0 where it is missing or not a number. */
    public static long readLong(Node node, String name) {
        try {
            // Whitespace is trimmed first; a missing attribute gives 0, the same as a stored 0.
            return Long.parseLong(readString(node, name).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static void setAttribute(Node node, String name, String value) {
        // Nodes that are not elements and empty names are ignored without error.
        if (node instanceof Element && !name.isEmpty()) {
            ((Element) node).setAttribute(name, value);
        }
    }
}
