/*
 * Keeps editor options enabled or disabled, and calls handlers, according to the values of other
 * options in the same model node. Each bind or trigger method builds a Collector, stores it in
 * bindings and runs it at once over every node already in the model; later nodes reach all stored
 * collectors through the model's onEnter event and dispatchNode. For each node, notifyHandler
 * gathers the node's OptionTarget leaves into a key map, passes it with setNode, then feeds every
 * leaf to collect; reset then ends that node. Collectors attach PropertyChangeListeners to the
 * leaves and hold their nodes and targets weakly, so a listener removes itself on the first event
 * after its referent is gone.
 */
package app.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Binder {
    /**
     * Every registered Collector, in the order the bind and trigger methods added it; dispatchNode
     * replays each entered node to all of them in this order.
     */
    final List bindings;

    final Model model;

    /**
     * Only onEnter does work: each node entering the model is run through every binding so far.
     * onExit is empty, so nothing is detached here; listeners drop themselves through their weak
     * references instead.
     */
    public Binder(Model model) {
        this.model = model;
        this.model.addActionListener(new EditableItem.ActionEventListener() {
            public void onEnter(EditableItem.ActionEvent2 event) {
                dispatchNode((ChangeSource) event.getTarget());
            }

            public void onExit(EditableItem.ActionEvent2 lastEvent) {

            }
        });
        bindings = new ArrayList();
    }

    public Model getModel() {
        return model;
    }

    public void bindProperty(String sourceName, Object value, String targetName) {
        bindPropertyNegatable(sourceName, value, targetName, false);
    }

    /**
     * Both names are resolved through model.getKey; a null target key makes bindKeysNegatable
     * return without binding, while a null source key leaves the binding registered but never
     * matching a leaf.
     */
    public void bindPropertyNegatable(String sourceName, Object sourceValue, String targetName, boolean negated) {
        bindKeysNegatable(model.getKey(sourceName), sourceValue, model.getKey(targetName), negated);
    }

    public void addTrigger(Trigger handler, Key sourceKey) {
        addTriggerInternal(handler, true, sourceKey);
    }

    /**
     * Same flow as addTriggerInternal, but the caller's filter picks the options to enable instead
     * of a single key.
     */
    public void addFilteredTrigger(Trigger trigger, Filter filter) {
        if (trigger == null || filter == null) return;
        final CollectionListener bp = new Binder.CollectionListener(trigger, true, filter);
        bindings.add(bp);
        List nodes = model.getNodes();
        if (!nodes.isEmpty()) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                ChangeSource bindingNode = (ChangeSource) i.next();
                Binder.notifyHandler(bp, bindingNode);
                bp.reset();
            }
        }
    }
    /**
     * matchValue is passed as the CollectionListener's positive flag, so with true each
     * PairListener enables its target exactly when the trigger matches the node. The key given
     * here is the target key, turned into a Filter; the keys the trigger reads come from the
     * trigger itself.
     */
    private void addTriggerInternal(Trigger trigger, boolean matchValue, Key triggerKey) {
        if (trigger == null || triggerKey == null) return;
        final CollectionListener bp = new Binder.CollectionListener(trigger, matchValue, triggerKey);
        bindings.add(bp);
        List nodes = model.getNodes();
        if (!nodes.isEmpty()) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                ChangeSource bindingNode = (ChangeSource) i.next();
                Binder.notifyHandler(bp, bindingNode);
                // reset is where CollectionListener attaches its listeners and clears its lists,
                // so it must follow every node; without it nothing is bound and leaves of one node
                // would carry into the next.
                bp.reset();
            }
        }
    }

    public Trigger matchValue(String key, Object expected) {
        return matchKeyValueNegatable(getModel().getKey(key), expected, false);
    }

    public Trigger matchKeyValue(final Key triggerKey, final Object expected) {
        return matchKeyValueNegatable(triggerKey, expected, false);
    }
    /**
     * Builds a predicate over a node tree. With negated false a group is true when any descendant
     * leaf has triggerKey and a value equal to expected; leaves with other keys count as false.
     * Example: a group holding leaf K="A" and leaf J tested by matchValue("K", "A") gives child K
     * (true ^ false) = true, so the group returns true.
     */
    public Trigger matchKeyValueNegatable(final Key triggerKey, final Object expected, final boolean negated) {
        return new Trigger(new Predicate() {
            public boolean test(ChangeSource node) {
                if (node instanceof NodeGroup) {
                    NodeGroup group = (NodeGroup)node;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        ChangeSource child = (ChangeSource) group.getChild(i);
                        if (test(child)) return !negated;
                    }
                    return negated;
                } else if (node instanceof OptionTarget && ((OptionTarget)node).getKey() == triggerKey) {
                    Object value = ((OptionTarget)node).getValue();
                    // The identity test covers expected and value both being null; otherwise
                    // equals decides.
                    return (value == expected || (value != null && value.equals(expected))) ^ negated;
                }
                return negated;
            }

            // Reports the key this predicate reads, so MatchGroup and CollectionListener know
            // which leaves must be seen before they bind.
            public void collectKeys(Collection collection) {
                collection.add(triggerKey);
            }
        });
    }

    public Trigger matchAnyOf(String key, Collection values) {
        return matchCollection(getModel().getKey(key), values, false);
    }

    public Trigger matchAnyKeyOf(Key key, Collection values) {
        return matchCollection(key, values, false);
    }

    public Trigger matchOneOf(String key, Object[] values) {
        return matchOneOfKey(getModel().getKey(key), values);
    }

    /**
     * The array is copied into a HashSet, so duplicates collapse and membership uses equals and
     * hashCode.
     */
    public Trigger matchOneOfKey(Key targetKey, Object[] matchValues) {
        return matchCollection(targetKey, new HashSet(Arrays.asList(matchValues)), false);
    }

    /**
     * Every caller in this class passes false for positive, giving a group that is true when any
     * descendant leaf with targetKey has a value contained in matchValues; true flips each leaf
     * and group result through the XOR and the returns.
     */
    public Trigger matchCollection(final Key targetKey, final Collection matchValues, final boolean positive) {
        return new Trigger(new Predicate() {
            public boolean test(ChangeSource node) {
                if (node instanceof NodeGroup) {
                    NodeGroup group = (NodeGroup)node;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        if (test((ChangeSource) group.getChild(i))) return !positive;
                    }
                    return positive;
                } else if (node instanceof OptionTarget && ((OptionTarget)node).getKey()  == targetKey) {
                    Object value = ((OptionTarget)node).getValue();
                    return matchValues.contains(value) ^ positive;
                }
                return positive;
            }

            public void collectKeys(Collection collection) {
                collection.add(targetKey);
            }
        });
    }

    public Trigger matchWithCallback(final Key targetKey, final MatchCallback callback) {
        return new Trigger(new Predicate(){

            // the node passed to the outermost test call, handed to the callback
            private ChangeSource node;
            // Stores the node of the outermost call so the recursive matches can hand it to the
            // callback together with the matching leaf; the finally block clears it even when the
            // callback throws.
            public boolean test(ChangeSource node) {
                this.node = node;
                try {
                    return matches(node);
                } finally {
                    this.node = null;
                }
            }
            // A group is true as soon as any descendant leaf with targetKey satisfies the
            // callback; leaves with other keys are false, and no negation applies here.
            private final boolean matches(ChangeSource node) {
                if (node instanceof NodeGroup) {
                    NodeGroup group = (NodeGroup)node;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        if (matches((ChangeSource) group.getChild(i))) return true;
                    }
                    return false;
                } else if (node instanceof OptionTarget && ((OptionTarget)node).getKey()  == targetKey) {
                    return callback.test(this.node, (OptionTarget)node);
                }
                return false;
            }

            public void collectKeys(Collection collection) {
                collection.add(targetKey);
            }
        });
    }

    public void bindKeys(Key triggerKey, Object triggerValue, Key targetKey) {
        bindKeysNegatable(triggerKey, triggerValue, targetKey, false);
    }

    /**
     * Binding of a target option's enabled state to whether a trigger option holds triggerValue.
     * PairCollector attaches one listener per trigger and target pair found in a node, and the
     * immediate reset after each existing node clears any half-found pair.
     */
    public void bindKeysNegatable(Key triggerKey, Object triggerValue, Key targetKey, boolean negated) {
        if (targetKey == null) return;
        final PairCollector bp = new PairCollector(triggerValue, triggerKey, targetKey, negated);
        bindings.add(bp);
        List nodes = model.getNodes();
        if (!nodes.isEmpty()) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                ChangeSource bindingNode = (ChangeSource) i.next();
                Binder.notifyHandler(bp, bindingNode);
                bp.reset();
            }
        }
    }

    public void bindFiltered(String targetName, Object targetValue, Filter filter) {
        bindFilteredNegatable(targetName, targetValue, filter, false);
    }
    public void bindFilteredNegatable(String targetName, Object targetValue, Filter filter, boolean negated) {
        bindKeyFilteredNegatable(model.getKey(targetName), targetValue, filter, negated);
    }

    public void bindKeyFiltered(Key targetKey, Object targetValue, Filter filter) {
        bindKeyFilteredNegatable(targetKey, targetValue, filter, false);
    }

    /**
     * Like bindKeysNegatable, but every option the filter accepts becomes a target of the single
     * trigger key, bound in FilteredCollector.reset once the whole node has been walked.
     */
    public void bindKeyFilteredNegatable(Key targetKey, Object targetValue, Filter filter, boolean negated) {
        if (targetKey == null || filter == null) return;
        final FilteredCollector bp = new FilteredCollector(targetValue, targetKey, filter, negated);
        bindings.add(bp);
        List nodes = model.getNodes();
        if (!nodes.isEmpty()) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                ChangeSource bindingNode = (ChangeSource) i.next();
                Binder.notifyHandler(bp, bindingNode);
                bp.reset();
            }
        }
    }

    /**
     * The handler runs each time the trigger changes from not matching to matching for a node, not
     * for the state at bind time, because MatchListener records the initial result first.
     */
    public void onMatchChange(ChangeHandler handler, Trigger trigger) {
        if (handler == null || trigger == null) return;
            final MatchGroup bp = new MatchGroup(getModel(), handler, trigger);
            bindings.add(bp);
            List nodes = model.getNodes();
            if (!nodes.isEmpty()) {
                for (Iterator i = nodes.iterator(); i.hasNext();) {
                    ChangeSource bindingNode = (ChangeSource) i.next();
                    Binder.notifyHandler(bp, bindingNode);
                    bp.reset();
                }
            }
    }
    /**
     * Unlike the other binders, no reset follows each node here; KeyChangeListener binds inside
     * collect, and setNode overwrites its node and map on the next call. The handler runs on every
     * value change of a leaf with triggerKey.
     */
    public void onKeyChange(ChangeHandler handler, Key triggerKey) {
        if (handler == null || triggerKey == null) return;
        final KeyChangeListener bp = new KeyChangeListener(getModel(), handler, triggerKey);
        bindings.add(bp);
        List nodes = model.getNodes();
        if (!nodes.isEmpty()) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                ChangeSource bindingNode = (ChangeSource) i.next();
                Binder.notifyHandler(bp, bindingNode);
            }
        }
    }

    /**
     * The order notify then reset is required: collectors that need the whole node, such as
     * FilteredCollector and CollectionListener, only attach listeners in reset.
     */
    protected void dispatchNode(ChangeSource node) {

        for (Iterator i = bindings.iterator(); i.hasNext();) {
            Collector d = (Collector)i.next();
            Binder.notifyHandler(d, node);
            d.reset();
        }
    }
    /**
     * The property map is built before the walk, so a collector's setNode sees every leaf of the
     * node before collect delivers any of them.
     */
    private static void notifyHandler(Collector d, ChangeSource node) {
        HashMap properties = new HashMap();
        Binder.collectProperties(node, properties);
        d.setNode(node, Collections.unmodifiableMap(properties));
        Binder.visitHandler(d, node);
    }

    /**
     * Leaves are visited depth first in child order; ChangeSources that are neither leaves nor
     * groups are skipped.
     */
    private static void visitHandler(Collector d, ChangeSource node) {
        if (node instanceof OptionTarget) {
            d.collect((OptionTarget)node);
        } else if (node instanceof NodeGroup) {
            NodeGroup group = (NodeGroup)node;
            for (Iterator i = group.getChildren(); i.hasNext();) {
                Binder.visitHandler(d, (ChangeSource) i.next());
            }
        }
    }
    /**
     * Maps each leaf's key to the leaf; when two leaves share a key, the later one in depth-first
     * order replaces the earlier.
     */
    private static void collectProperties(ChangeSource node, Map properties) {
        if (node instanceof OptionTarget) {
            properties.put(((OptionTarget)node).getKey(), node);
        } else if (node instanceof NodeGroup) {
            NodeGroup group = (NodeGroup)node;
            for (Iterator i = group.getChildren(); i.hasNext();) {
                Binder.collectProperties((ChangeSource) i.next(), properties);
            }
        }
    }

    /**
     * Listens to every property of the leaves a trigger reads and calls the handler when the
     * node's match state turns from false to true.
     */
    private static final class MatchListener implements PropertyChangeListener {
        private final WeakReference nodeRef;
        private final Trigger matcher;
        private boolean matched;
        private final Map propertyMap;
        private final ChangeHandler callback;
        private Model model;

        public MatchListener(Model model, ChangeSource unmodifiableNode, Trigger matcher, ChangeHandler callback, Map propertyMap) {
            this.model = model;
            this.propertyMap = propertyMap;
            this.nodeRef = new WeakReference(unmodifiableNode);
            this.matcher = matcher;
            this.callback = callback;
            // Recording the first result here means the onNodeUpdate call made right after
            // construction cannot fire the handler.
            matched = matcher.test(unmodifiableNode);
        }

        /**
         * The node is held weakly; once it has been collected, the first event makes this listener
         * remove itself from the source that sent it.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            ChangeSource node = (ChangeSource)nodeRef.get();
            if (node != null) {
                onNodeUpdate(node);
            } else {
                Object source = evt.getSource();
                if (source instanceof Observable) {
                    ((Observable)source).removeListener(this);
                }
            }
        }

        /**
         * Example with a trigger K equals "A": built while K is "B", matched is false; K set to
         * "A" gives true, fires the handler and stores true; K set to "C" stores false without a
         * call.
         */
        public void onNodeUpdate(ChangeSource node) {
            boolean nowMatches = matcher.test(node);
            if (nowMatches != matched) {
                if (nowMatches) {
                    callback.onChange(model, node, propertyMap);
                }
                matched = nowMatches;
            }
        }

    }

    /**
     * Calls the handler on every value event, with no comparison, as long as the node it was
     * created for is still reachable.
     */
    private static final class ValueListener implements PropertyChangeListener {
        private final ChangeHandler callback;
        private final WeakReference nodeRef;
        private final Model model;
        private final Map propertyMap;

        ValueListener(ChangeHandler handler, ChangeSource node, Model model, Map properties) {
            this.callback = handler;
            this.model = model;
            this.propertyMap = properties;
            this.nodeRef = new WeakReference(node);
        }
        public void propertyChange(PropertyChangeEvent evt) {
            ChangeSource node = (ChangeSource)nodeRef.get();
            if (node != null) {
                fire(node);
            } else {
                Object source = evt.getSource();
                if (source instanceof Observable) {
                    ((Observable)source).removeListener(this);
                }
            }
        }
        public void fire(ChangeSource node) {
            callback.onChange(model, node, propertyMap);
        }
    }

    /**
     * Sets the target's enabled state from the trigger's result on the whole node whenever one of
     * the trigger's leaves changes value.
     */
    private static final class PairListener implements PropertyChangeListener {
        private final WeakReference targetRef;
        private final WeakReference nodeRef;
        private final Trigger matcher;
        private final boolean negated;

        /**
         * The flag named positive is stored as negated; CollectionListener passes its own negated
         * field, which is the inverse of its positive argument.
         */
        public PairListener(ChangeSource node, OptionTarget target, Trigger matcher, boolean positive) {
            this.nodeRef = new WeakReference(node);
            this.targetRef = new WeakReference(target);
            this.matcher = matcher;
            this.negated = positive;
        }

        /**
         * Only a collected target removes the listener; when just the node is gone, events are
         * ignored and the listener stays registered.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            OptionTarget target = (OptionTarget)targetRef.get();
            if (target == null) {
                Object source = evt.getSource();
                if (source instanceof Observable) {
                    ((Observable)source).removeNamedListener("value", this);
                }
            } else {
                ChangeSource node = (ChangeSource)nodeRef.get();
                if (node != null) {
                    apply(node, target);
                }
            }
        }

        public void apply(ChangeSource node, OptionTarget target) {
            boolean matches = matcher.test(node);
            target.setEnabled(this.negated? !matches : matches);
        }

    }

    /**
     * Registered on a source option's value; enables its target when the new value equals
     * expected, or disables it when negated. Example: expected "on", negated false: source "on"
     * enables the target, anything else disables it.
     */
    private static final class ValueComparisonListener implements PropertyChangeListener {
        private final WeakReference propertyRef;
        private final Object expected;
        private final boolean negated;

        public ValueComparisonListener(OptionTarget target, Object expected, boolean negated) {
            this.propertyRef = new WeakReference(target);
            this.expected = expected;
            this.negated = negated;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            OptionTarget target = (OptionTarget)propertyRef.get();
            if (target == null) {
                Object source = evt.getSource();
                if (source instanceof Observable) {
                    ((Observable)source).removeNamedListener("value", this);
                }
            } else {
                // The event's new value is used, not a fresh read of the source, so the synthetic
                // events sent at bind time must carry the current value.
                boolean matches = differs(evt.getNewValue(), expected);
                target.setEnabled(negated ? !matches : matches);
            }
        }

        /**
         * Returns true when OptionUtils.isDifferent reports the two values as not different.
         */
        private boolean differs(Object a, Object b) {
            return !OptionUtils.isDifferent(a, b);
        }
    }

    /**
     * Per node, remembers the last leaf with the trigger key and every leaf the filter accepts,
     * then binds them together in reset.
     */
    private static final class FilteredCollector implements Collector {
        private OptionTarget found;
        private Collection matches;
        private final Object expectedValue;
        private final Key key;
        private final Filter filter;
        private final boolean negated;

        public FilteredCollector(Object targetValue, Key key, Filter filter, boolean negated) {
            this.expectedValue = targetValue;
            this.key = key;
            this.filter = filter;
            this.negated = negated;
            this.found = null;
            this.matches = new ArrayList();
        }

        public void setNode(ChangeSource node, Map properties) {

        }

        public void collect(OptionTarget property) {
            // equals is used here, unlike the identity check in the match predicates.
            if (key.equals(property.getKey())) {
                found = property;
            }
            if (filter.accepts(property.getKey())) {
                matches.add(property);
            }
        }

        public void reset() {
            // Binding needs the trigger leaf, at least one accepted leaf and an Observable
            // trigger; otherwise the node is dropped. The trigger leaf itself is bound as a target
            // if the filter accepts its key.
            if (found != null && !matches.isEmpty() && (found instanceof Observable)) {
                for (Iterator i = matches.iterator(); i.hasNext();) {
                    OptionTarget target = (OptionTarget) i.next();
                    ValueComparisonListener listener = new ValueComparisonListener(target, expectedValue, negated);
                    ((Observable)found).addNamedListener("value", listener);
                    // A synthetic event with the current value sets each target's enabled state at
                    // once instead of waiting for the first change.
                    listener.propertyChange(new PropertyChangeEvent(found, "value", null, found.getValue()));
                }
            }
            // Clearing here keeps leaves of one node from being bound to the trigger of the next.
            found = null;
            matches.clear();
        }
    }

    /**
     * test evaluates a node tree; collectKeys adds every key the test reads, so collectors can
     * wait until all of those leaves are present.
     */
    interface Predicate {
        boolean test(ChangeSource node);
        void collectKeys(Collection keys);
    }
    /**
     * Immutable wrapper around a Predicate; the combinators build new triggers whose key sets are
     * the union of their parts.
     */
    public static final class Trigger {
        final Predicate trigger;

        Trigger(Predicate trigger) {
            this.trigger = trigger;
        }

        public boolean test(ChangeSource node) {
            return trigger.test(node);
        }
        /**
         * Short-circuits like the Java operator: other is not tested when this trigger already
         * matches; and behaves the same when this trigger fails.
         */
        public Trigger or(final Trigger other) {
            return new Trigger(new Predicate() {
                public boolean test(ChangeSource node) {
                    return trigger.test(node) || other.trigger.test(node);
                }

                public void collectKeys(Collection collection) {
                    trigger.collectKeys(collection);
                    other.trigger.collectKeys(collection);
                }
            });
        }

        public Trigger not() {
            return new Trigger(new Predicate() {
                public boolean test(ChangeSource node) {
                    return !trigger.test(node);
                }

                public void collectKeys(Collection collection) {
                    trigger.collectKeys(collection);
                }
            });
        }

        public Trigger and(final Trigger other) {
            return new Trigger(new Predicate() {
                public boolean test(ChangeSource node) {
                    return trigger.test(node) && other.trigger.test(node);
                }

                public void collectKeys(Collection collection) {
                    trigger.collectKeys(collection);
                    other.trigger.collectKeys(collection);
                }
            });
        }
        /**
         * Both sides are always tested; the result is true when exactly one matches.
         */
        public Trigger xor(final Trigger other) {
            return new Trigger(new Predicate() {
                public boolean test(ChangeSource node) {
                    return trigger.test(node) ^ other.trigger.test(node);
                }

                public void collectKeys(Collection collection) {
                    trigger.collectKeys(collection);
                    other.trigger.collectKeys(collection);
                }
            });
        }

    }
    /**
     * Binds a target leaf to a source leaf of the same node as soon as both have been seen, in
     * either order.
     */
    private static final class PairCollector implements Collector {
        private OptionTarget sourceProperty;
        private OptionTarget targetProperty;
        private final Object expected;
        private final Key sourceKey;
        private final Key targetKey;
        private final boolean negated;

        public PairCollector(Object triggerValue, Key triggerKey, Key targetKey, boolean negated) {
            this.expected = triggerValue;
            this.sourceKey = triggerKey;
            this.targetKey = targetKey;
            this.negated = negated;
            this.sourceProperty = null;
            this.targetProperty = null;
        }
        public void setNode(ChangeSource node, Map properties) {

        }
        /**
         * sourceKey may be null, in which case no source is ever recorded and nothing is bound.
         */
        public void collect(OptionTarget property) {
            if (sourceKey != null && sourceKey.equals(property.getKey())) {
                sourceProperty = property;
            }
            if (targetKey.equals(property.getKey())) {
                targetProperty = property;
            }
            // Clearing both after binding lets a later pair in the same node be bound too; a
            // non-Observable source keeps both fields until reset or replacement.
            if (sourceProperty != null && targetProperty != null && (sourceProperty instanceof Observable)) {
                ValueComparisonListener listener = new ValueComparisonListener(targetProperty, expected, negated);
                ((Observable)sourceProperty).addNamedListener("value", listener);
                listener.propertyChange(new PropertyChangeEvent(sourceProperty, "value", null, sourceProperty.getValue()));
                sourceProperty = null;
                targetProperty = null;
            }
        }
        public void reset() {
            sourceProperty = null;
            targetProperty = null;
        }
    }

    /**
     * Waits until the leaves for the trigger's keys have arrived, then hangs one MatchListener on
     * all of them.
     */
    private static final class MatchGroup implements Collector {
        private List matched = new ArrayList();
        private ChangeSource node;
        private final Set keys;
        private final Trigger predicate;
        private ChangeHandler callback;
        private final Model model;
        private Map propertyMap;

        public void setNode(ChangeSource node, Map properties) {
            this.node = node;
            this.propertyMap = properties;
        }

        public MatchGroup(Model model, ChangeHandler callback, Trigger predicate) {
            this.callback = callback;
            this.keys = new HashSet();
            this.predicate = predicate;
            this.model = model;
            // The key set is fixed at construction from the trigger's collectKeys; duplicate keys
            // collapse in the HashSet.
            predicate.trigger.collectKeys(keys);
        }

        public void collect(OptionTarget property) {
            if (keys.contains(property.getKey())) {
                matched.add(property);
            }
            // The check counts collected leaves, not distinct keys, so two leaves with the same
            // key also reach a total of two.
            if (matched != null && matched.size() == keys.size()) {
                MatchListener listener = new Binder.MatchListener(model, node, predicate, callback, propertyMap);
                for (Iterator i = matched.iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Observable) {
                        ((Observable)o).addListener(listener);
                    }
                }
                // Calling onNodeUpdate here cannot fire the handler, since the constructor already
                // stored the current result; reset then lets later leaves of the same node form
                // another group.
                listener.onNodeUpdate(node);
                reset();
            }
        }

        public void reset() {
            matched.clear();
        }
    }
    public interface MatchCallback {
        boolean test(ChangeSource node, OptionTarget target);
    }
    /**
     * Per node the caller invokes setNode once, collect for each leaf in depth-first order, then
     * reset; collectors rely on reset marking the end of a node.
     */
    private interface Collector {

        void setNode(ChangeSource node, Map properties);

        void collect(OptionTarget property);

        void reset();
    }

    /**
     * Attaches a ValueListener to each Observable leaf whose key equals the given key, with no
     * initial call.
     */
    private static final class KeyChangeListener implements Collector {
        private ChangeSource node;
        private ChangeHandler callback;
        private Key key;
        private Model model;
        private Map propertyMap;

        KeyChangeListener(Model model, ChangeHandler callback, Key key) {
            this.model = model;
            this.callback = callback;
            this.key = key;
        }
        public void setNode(ChangeSource node, Map properties) {
            this.node = node;
            this.propertyMap = properties;
        }
        public void collect(OptionTarget property) {
            if (key.equals(property.getKey())) {
                OptionTarget observed = property;
                // The listener captures node and propertyMap at construction, so the later reset
                // does not affect it.
                if (observed != null && (observed instanceof Observable)) {
                    ValueListener listener = new Binder.ValueListener(callback, node, model, propertyMap);
                    ((Observable)observed).addNamedListener("value", listener);
                }
            }
        }

        public void reset() {
            node = null;
            propertyMap = null;
        }

    }
    /**
     * Collects the leaves the trigger reads and the leaves the filter accepts; in reset each
     * accepted leaf gets a PairListener fed by all the trigger leaves.
     */
    private static final class CollectionListener implements Collector {
        private List matched = new ArrayList();
        private Collection candidates;
        private ChangeSource node;
        private final boolean negated;
        private final Filter filter;
        private final Trigger predicate;
        private final Set keys;

        public void setNode(ChangeSource node, Map properties) {
            this.node = node;
        }

        public CollectionListener(Trigger predicate, boolean positive, Key targetKey) {
            this(predicate, positive, toFilter(targetKey));
        }

        /**
         * positive is stored inverted as negated, and that value goes to PairListener, whose
         * enabled state is then the plain trigger result when positive is true.
         */
        public CollectionListener(Trigger predicate, boolean positive, Filter filter) {
            this.negated = !positive;
            this.keys = new HashSet();
            this.predicate = predicate;
            predicate.trigger.collectKeys(this.keys);
            this.filter = filter;
            this.candidates = new ArrayList(5);
        }

        /**
         * Wraps a single key into a Filter so the key-based and filter-based triggers share one
         * code path.
         */
        static Filter toFilter(Key targetKey) {
            Filter filter = new Filter();
            filter.setKey(targetKey);
            return filter;
        }

        public void collect(OptionTarget property) {
            if (keys.contains(property.getKey())) {
                matched.add(property);
            }
            if (filter.accepts(property.getKey())) {
                candidates.add(property);
            }
        }

        /**
         * Binding needs as many trigger leaves as trigger keys and at least one candidate;
         * otherwise the node is skipped, and both lists are cleared in every case.
         */
        public void reset() {
            // are all values present?
            if (matched != null && matched.size() == keys.size() && !candidates.isEmpty()) {
                for (Iterator i = candidates.iterator(); i.hasNext();) {
                    OptionTarget target = (OptionTarget)i.next();
                    PairListener pl = new PairListener(node, target, predicate, negated);
                    for (Iterator i2 = matched.iterator(); i2.hasNext();) {
                        Object o = i2.next();
                        if (o instanceof Observable) {
                            ((Observable)o).addNamedListener("value", pl);
                        }
                    }
                    // Applying at once sets each candidate's enabled state from the current
                    // values.
                    pl.apply(node, target);
                }
            }
            matched.clear();
            candidates.clear();
        }
    }

    /**
     * Receives the model, the node whose options changed, and the read-only key-to-leaf map built
     * for that node.
     */
    public interface ChangeHandler {
        void onChange(Model model, ChangeSource node, Map properties);
    }

}
