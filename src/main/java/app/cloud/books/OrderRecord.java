/*
 * An order annotation that is either built from explicit fields or parsed from an XML node. It
 * writes no extra JSON fields, and it adds one attribute when serialized to XML.
 */
package app.cloud.books;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import app.reader.core.util.Strings;
import app.main.reader.common.xml.Parser;

public class OrderRecord extends NoteAnnotation {
    public OrderRecord(String str, String str2, String str3, long jLong, Date date, Date date2, PointLong pointLong, String str4) {
        // Passes null for the superclass argument that sits between pointLong and str4.
        super(str, str2, str3, jLong, date, date2, pointLong, null, str4);
    }

    public OrderRecord(String str, String str2, Node n, long j) throws DOMException, ParseException {
        super(str, str2, n, j);
    }

    @Override
    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
    }

    @Override
    protected void fillXmlNode(Node node) {
        super.fillXmlNode(node);
        // The superclass fills the node first, then one extra attribute is set on it.
        Parser.setAttribute(node, Strings.decode(""), Strings.decode(""));
    }
}
