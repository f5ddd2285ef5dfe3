/*
 * A property change event whose source is the graph, carrying an extra user-data object next to
 * the old and new values.
 */
package app.edit.edge;

import java.beans.PropertyChangeEvent;

public class GraphPropertyEvent extends PropertyChangeEvent {
    public GraphPropertyEvent(Graph graph, Object data, String name, Object oldVal, Object newVal ) {
        super( graph, name, oldVal, newVal );
        this.userData = data;
    }
    
    public Graph getGraph() {
        // The cast holds because the constructor accepts only a Graph as the source.
        return (Graph) getSource();
    }
    
    public Object getUserData() {
        return userData;
    }
    
    @Override
    public String getPropertyName() {
        return super.getPropertyName();
    }
    
    private Object userData;
}
