package graphml.writer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A handler that keeps the values of its element and hands child elements to the handlers set
 * for their names; child elements without a handler are skipped with what they hold.
 */
public class RootHandler implements GraphParser.ElementHandler {
    /** The values of the current element, by name. */
    protected Map attributes = new HashMap();
    /** The handlers of the child elements, by element name. */
    protected Map handlers = new HashMap();
    /** How deep the parser is inside child elements that have no handler. */
    protected int depth;

    private RootHandler open;
    private Map result;

    public RootHandler() {
    }

    public void reset() {
        attributes.clear();
        depth = 0;
        open = null;
    }

    public void startElement(String name) {
        // Inside a skipped child (depth > 0) names are not looked up, so everything nested in
        // skipped content is skipped too.
        RootHandler child = depth == 0 ? (RootHandler) handlers.get(name) : null;
        if (child == null) {
            depth++;
        } else {
            // Reset before it gets its first value, so the child holds nothing from its previous
            // element.
            child.reset();
            open = child;
        }
    }

    /** Keeps the values of the element as its result. */
    public void endElement() {
        // A copy, so the next reset does not empty the result.
        result = new HashMap(attributes);
    }

    /** Called after the element of child, a child of the current element, ended. */
    public void onChildAdded(RootHandler child) {
        // Every name mapped to child gets its result, even when one handler serves several names.
        for (Iterator it = handlers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() == child) {
                attributes.put(e.getKey(), child.getResult());
            }
        }
    }

    /** The values of the last element. */
    public Object getResult() {
        return result;
    }

    public void setAttribute(String name, Object value) {
        // A handler value registers a child handler rather than storing a value.
        if (value instanceof String) {
            setAttribute(name, (String) value);
        } else if (value instanceof RootHandler) {
            setAttribute(name, (RootHandler) value);
        } else {
            attributes.put(name, value);
        }
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** Hands the child elements called name to handler. */
    public void setAttribute(String name, RootHandler handler) {
        handlers.put(name, handler);
    }

    public String getAttributeString(String name) {
        Object v = attributes.get(name);
        return v == null ? null : v.toString();
    }

    public double getDouble(String name) {
        return getDouble(name, 0);
    }

    public double getDouble(String name, double defaultValue) {
        Object v = attributes.get(name);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        // Text that is not a number throws NumberFormatException.
        return v == null ? defaultValue : Double.parseDouble(v.toString());
    }

    public int getInt(String name, int defaultValue) {
        Object v = attributes.get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null ? defaultValue : Integer.parseInt(v.toString().trim());
    }

    /** Whether the value is 1 (or another non-zero number) or "true". */
    public boolean isEnabled(String name) {
        Object v = attributes.get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        // For text, only "true" in any case or exactly "1" counts, so "yes" and " 1" do not.
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    // ---- routing of the parser's events to the innermost open handler
    final void open(String name) {
        // Events pass down the chain of open children to the innermost one, which handles them
        // itself.
        if (open != null) {
            open.open(name);
        } else {
            startElement(name);
        }
    }

    final void value(String name, Object value) {
        if (open != null) {
            open.value(name, value);
        } else if (depth == 0) {
            setAttribute(name, value);
        }
    }

    final void close() {
        if (open == null) {
            // Ends a skipped child.
            depth--;
        } else if (open.open != null || open.depth > 0) {
            open.close();
        } else {
            RootHandler child = open;
            // open is cleared before the callbacks, so this handler takes the next events itself.
            open = null;
            child.endElement();
            onChildAdded(child);
        }
    }
}
