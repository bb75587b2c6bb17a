/*
 * Converts tree schemas to and from XML with StAX. readXML streams an uploaded file into a tree of
 * XmlOption objects while checking its rules, and validate reuses it to report the first fault.
 * writeXML walks a schema's options depth first into indented XML. writeDiffXML flattens two
 * schemas into UUID-keyed maps with collect and compares them. Faults found while reading are
 * raised through fail, which attaches the reader's location.
 */
package ru.teltenia.jira.tree.admin.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * The XML form of a schema:
 * {@code <schema name="..." uuid="..."><option uuid="..." name="..." selectable="true">...</option></schema>},
 * options nested as in the tree and in sibling order. A diff of two schemas matches options by
 * UUID and lists them as added, removed and changed (name, parent or selectable flag).
 */
@Component
public class SchemaXMLUtils {

    /**
     * One option as read from a file, with its children in file order.
     */
    public static class XmlOption {
        public final String uuid;
        public final String name;
        public final boolean selectable;
        public final List<XmlOption> children = new ArrayList<>();

        XmlOption(String uuid, String name, boolean selectable) {
            this.uuid = uuid;
            this.name = name;
            this.selectable = selectable;
        }
    }

    /**
     * An option paired with its parent's UUID (null for a root), so the diff can detect a move
     * without walking the tree again.
     */
    private record Node(TreeOption option, String parentUuid) {
    }

    /**
     * Null for a valid file, otherwise the message of the first fault with its position.
     */
    public String validate(InputStream in) {
        try {
            readXML(in);
            return null;
        } catch (XMLStreamException e) {
            // Both parser faults and the rule checks in readXML become the returned message.
            return e.getMessage();
        }
    }

    /**
     * The root options of the file. Every option needs a name and a UUID; UUIDs are unique in the
     * file and sibling names unique without case; selectable is "true" (the default) or "false".
     */
    public List<XmlOption> readXML(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTDs and external entities are turned off, so the parser resolves no DTD or external
        // entity named in the uploaded file.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader r = factory.createXMLStreamReader(in);
        List<XmlOption> roots = new ArrayList<>();
        // Stack of the sibling lists being filled, whose top is the list the next option joins.
        // The schema element pushes the roots, each option pushes its own children, and every end
        // tag pops one entry, so depth in the file matches depth in the tree.
        Deque<List<XmlOption>> levels = new ArrayDeque<>();
        // Holds the UUIDs seen anywhere in the file, so uniqueness is checked across all levels,
        // not just among siblings.
        Set<String> uuids = new HashSet<>();
        boolean seenRoot = false;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (!seenRoot) {
                    if (!"schema".equals(r.getLocalName())) throw fail(r, "the root element must be <schema>");
                    seenRoot = true;
                    levels.push(roots);
                    continue;
                }
                if (!"option".equals(r.getLocalName())) throw fail(r, "unexpected element <" + r.getLocalName() + ">");
                String name = r.getAttributeValue(null, "name");
                String uuid = r.getAttributeValue(null, "uuid");
                String selectable = r.getAttributeValue(null, "selectable");
                if (name == null || name.isEmpty()) throw fail(r, "an option without a name");
                if (uuid == null || uuid.isEmpty()) throw fail(r, "option '" + name + "' has no uuid");
                if (!uuids.add(uuid)) throw fail(r, "uuid " + uuid + " is used twice");
                if (selectable != null && !selectable.equals("true") && !selectable.equals("false")) {
                    throw fail(r, "selectable must be true or false");
                }
                // Names are compared without case against earlier siblings only, so "Red" and
                // "red" clash on one level but may appear under different parents.
                List<XmlOption> siblings = levels.peek();
                for (XmlOption sibling : siblings) {
                    if (sibling.name.equalsIgnoreCase(name)) throw fail(r, "option '" + name + "' is given twice on one level");
                }
                // A missing selectable attribute counts as true; only the literal "false" makes
                // the option unselectable.
                XmlOption option = new XmlOption(uuid, name, !"false".equals(selectable));
                siblings.add(option);
                levels.push(option.children);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                levels.pop();
            } else if (event == XMLStreamConstants.CHARACTERS && !r.isWhiteSpace()) {
                throw fail(r, "unexpected text");
            }
        }
        if (!seenRoot) throw new XMLStreamException("no <schema> element");
        return roots;
    }

    public void writeXML(TreeSchema schema, OutputStream out) throws XMLStreamException {
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeCharacters("\n");
        w.writeStartElement("schema");
        w.writeAttribute("name", schema.getName());
        // The uuid attribute is left out when the schema has none; readXML reads neither the
        // schema's name nor its uuid back.
        if (schema.getUUID() != null) w.writeAttribute("uuid", schema.getUUID());
        for (TreeOption option : schema.getOptions()) {
            writeOption(w, option, 1);
        }
        w.writeCharacters("\n");
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
    }

    public void writeDiffXML(TreeSchema oldSchema, TreeSchema newSchema, OutputStream out) throws XMLStreamException {
        Map<String, Node> left = collect(oldSchema);
        Map<String, Node> right = collect(newSchema);
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeCharacters("\n");
        w.writeStartElement("diff");
        w.writeAttribute("from", String.valueOf(oldSchema.getId()));
        w.writeAttribute("to", String.valueOf(newSchema.getId()));
        // Entries come in three passes: added in new-tree order, removed in old-tree order, then
        // changed in new-tree order.
        for (Node n : right.values()) {
            if (!left.containsKey(n.option().getUUID())) writeDiffEntry(w, "added", n.option(), null);
        }
        for (Node n : left.values()) {
            if (!right.containsKey(n.option().getUUID())) writeDiffEntry(w, "removed", n.option(), null);
        }
        for (Node n : right.values()) {
            Node old = left.get(n.option().getUUID());
            // An option counts as changed when its name differs case-sensitively, its parent UUID
            // differs (a move) or its selectable flag flips; a change in sibling order alone is
            // not reported.
            if (old != null && (!old.option().getName().equals(n.option().getName())
                    || !Objects.equals(old.parentUuid(), n.parentUuid())
                    || old.option().isSelectable() != n.option().isSelectable())) {
                writeDiffEntry(w, "changed", n.option(), old.option());
            }
        }
        w.writeCharacters("\n");
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
    }

    private void writeOption(XMLStreamWriter w, TreeOption option, int depth) throws XMLStreamException {
        List<TreeOption> children = option.getChildren();
        // Each level indents two more spaces, e.g. depth 2 starts on a new line with four spaces.
        w.writeCharacters("\n" + "  ".repeat(depth));
        // A leaf is written as an empty element and needs no end tag; the attributes that follow
        // attach to whichever element was just started.
        if (children.isEmpty()) {
            w.writeEmptyElement("option");
        } else {
            w.writeStartElement("option");
        }
        w.writeAttribute("uuid", option.getUUID());
        w.writeAttribute("name", option.getName());
        w.writeAttribute("selectable", String.valueOf(option.isSelectable()));
        if (!children.isEmpty()) {
            for (TreeOption child : children) {
                writeOption(w, child, depth + 1);
            }
            // Puts the closing tag on its own line, at the same indent as the opening one.
            w.writeCharacters("\n" + "  ".repeat(depth));
            w.writeEndElement();
        }
    }

    private void writeDiffEntry(XMLStreamWriter w, String kind, TreeOption option, TreeOption old) throws XMLStreamException {
        w.writeCharacters("\n  ");
        w.writeEmptyElement(kind);
        w.writeAttribute("uuid", option.getUUID());
        w.writeAttribute("name", option.getName());
        w.writeAttribute("path", option.getPath());
        w.writeAttribute("selectable", String.valueOf(option.isSelectable()));
        // Only changed entries pass the old option, which adds its old name, path and selectable
        // flag beside the new ones.
        if (old != null) {
            w.writeAttribute("oldName", old.getName());
            w.writeAttribute("oldPath", old.getPath());
            w.writeAttribute("oldSelectable", String.valueOf(old.isSelectable()));
        }
    }

    /**
     * Every option of the schema by UUID, in tree order.
     */
    private Map<String, Node> collect(TreeSchema schema) {
        Map<String, Node> out = new LinkedHashMap<>();
        Deque<Node> todo = new ArrayDeque<>();
        // Roots are queued in order and each node's children are pushed onto the front in reverse,
        // which gives a pre-order walk: for root A with children B and C, A comes first, then B
        // with its whole subtree, then C.
        for (TreeOption o : schema.getOptions()) todo.add(new Node(o, null));
        while (!todo.isEmpty()) {
            Node n = todo.pollFirst();
            // The LinkedHashMap keeps the walk order, and that order sets the order of the diff
            // entries.
            out.put(n.option().getUUID(), n);
            List<TreeOption> children = n.option().getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                todo.addFirst(new Node(children.get(i), n.option().getUUID()));
            }
        }
        return out;
    }

    private static XMLStreamException fail(XMLStreamReader r, String message) {
        return new XMLStreamException(message, r.getLocation());
    }
}
