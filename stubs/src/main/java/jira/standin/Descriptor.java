// A plugin's atlassian-plugin.xml: its key and the module elements it declares, by element name.
package jira.standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Descriptor {
    public final String key;
    private final Element root;

    public Descriptor(InputStream in) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        key = root.getAttribute("key");
    }

    /** The top-level module elements named {@code tag}, in document order. */
    public List<Element> modules(String tag) {
        return children(root, tag);
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) out.add((Element) n);
        }
        return out;
    }

    /** The trimmed text of each child element named {@code tag}. */
    public static List<String> texts(Element parent, String tag) {
        List<String> out = new ArrayList<>();
        for (Element e : children(parent, tag)) out.add(e.getTextContent().trim());
        return out;
    }

    /** The trimmed text of the first child named {@code tag}, or null. */
    public static String text(Element parent, String tag) {
        List<String> all = texts(parent, tag);
        return all.isEmpty() ? null : all.get(0);
    }
}
