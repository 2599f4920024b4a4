package com.norletix.wa;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the theme index and reads its elements.
 */
public class XMLParser {

    /**
     * The whole body is held in memory and read as UTF-8, whatever charset the XML declares.
     */
    public String getXmlFromUrl(String url) throws IOException {
        InputStream is = new URL(url).openConnection().getInputStream();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Themes.CopyStream(is, os);
            return os.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * Throws on malformed XML. The default factory is not namespace aware, so tags are matched by
     * their full names.
     */
    public Document getDomElement(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /** The text of item's first element of that name, or null when it has none. */
    public String getValue(Element item, String name) {
        // This searches all descendants, not only direct children, and takes the first in document
        // order.
        NodeList n = item.getElementsByTagName(name);
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }
}
