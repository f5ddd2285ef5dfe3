package app.connector;

import graph.base.Edge;
import graph.base.EdgeCursor;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.base.NodeList;
import app.edit.edge.Graph;

import java.util.ArrayList;
import java.util.StringTokenizer;

import layout.backend.NodeAdmin;

/**
 * Helper class for the swimlane layout. 
 * Collects all swimlanes of the graph to be layouted.
 */
public class SwimlaneAssigner{

  /**
   * Shared by every caller; each assignSwimlanes call replaces it, so the list reflects only the
   * most recent run.
   */
  private static ArrayList<Integer> swimlanes = null;
  
  
  /**
   * determine which nodes are for which swimlane
   * @param graph
   * @param layoutNodes contains the nodes that shall be layouted - if empty the whole graph shall be layed out
   * @param nodeAdmin provides the swimlanes of the nodes, may be null
   * @param addConnectors whether connector nodes replace the edges to nodes outside of the layout
   */
  public static void assignSwimlanes(Graph graph, NodeList layoutNodes, NodeAdmin nodeAdmin, boolean addConnectors){
    // Reset before either branch, so a graph with no nodes leaves an empty list rather than the
    // previous result.
    swimlanes = new ArrayList<Integer>();
      if (layoutNodes.size()>0){
        // Edges created for connectors are recorded here so that later passes over the cursor skip
        // them instead of removing them.
        ArrayList connectedEdges = new ArrayList();
        // Connector nodes created during the scan are appended to the graph, so the node cursor
        // can reach them; this list keeps them from being treated as outside nodes.
        ArrayList connectionNodes = new ArrayList();
        NodeCursor nc = graph.nodes();
        while (nc.ok()){
          Node n = nc.node(); //n is the current node
          // n is neither to be laid out nor a created connector: its edges are removed
          if (!layoutNodes.contains(n) && !connectionNodes.contains(n)){
            // only add connectors if wanted
            if (addConnectors){
            EdgeCursor ec = n.edges();
            while (ec.ok()){
              Edge e = ec.edge();
              // Only an edge that crosses into the layout gets a connector; every other
              // non-connector edge of an outside node is removed too.
              if (!connectedEdges.contains(e)) {
              if (e.getSource()==n && layoutNodes.contains(e.getTarget())){
                // Stays empty when the target label has no underscore, so the connector label then
                // starts with "_Con_To_".
                String swimlaneID = "";
                if (nodeAdmin!=null)
                  swimlaneID = nodeAdmin.getSwimlane(e.getTarget());
                else{
                  String label = graph.getRealizer(e.getTarget()).getLabelText();
                  // Without a node admin, the swimlane is the label text before the first
                  // underscore, e.g. "3_Task" gives "3".
                  if (label.contains("_"))
                    swimlaneID = label.substring(0, label.indexOf('_'));
                }
                Node connector = graph.createNode();
                ConnectorFactory.createConnector(graph, connector, swimlaneID, graph.getRealizer(n).getLabelText());
                if (nodeAdmin!=null)
                  nodeAdmin.addConnector(connector);
                connectionNodes.add(connector);
                // The connector takes the place of the outside source, so the new edge keeps the
                // original direction into the layout node.
                connectedEdges.add(graph.createEdge(connector, e.getTarget()));
              }
              if (e.getTarget()==n && layoutNodes.contains(e.getSource())){
                String swimlaneID = "";
                if (nodeAdmin!=null)
                  swimlaneID = nodeAdmin.getSwimlane(e.getSource());
                else{

                  String label = graph.getRealizer(e.getSource()).getLabelText();
                  if (label.contains("_"))

                    swimlaneID = label.substring(0, label.indexOf('_'));
                }
                Node connector = graph.createNode();
                ConnectorFactory.createConnector(graph, connector, swimlaneID, graph.getRealizer(n).getLabelText());
                if (nodeAdmin!=null)
                  nodeAdmin.addConnector(connector);
                connectionNodes.add(connector);
                // Mirrors the incoming case: the layout node keeps its outgoing direction, now
                // ending at the connector.
                connectedEdges.add(graph.createEdge(e.getSource(), connector));
              }
              // Removed while its node's edge cursor is active, after any replacement edge has
              // been created.
              graph.removeEdge(e);
              }
              ec.next();
            }
            }
            // Outside nodes are dropped from the admin even when no connectors are added; the
            // nodes themselves stay in the graph.
            if (nodeAdmin!=null)
              nodeAdmin.remove(n);
          }
          nc.next();
        }
        // Only the layout nodes count, so connectors and outside nodes add no swimlanes.
        NodeCursor nc1 = layoutNodes.cursor();
        while (nc1.ok()){
          int swimlaneNr = 0;
          if (nodeAdmin!=null)
            swimlaneNr = Integer.parseInt(nodeAdmin.getSwimlane(nc1.node()));
          else
            swimlaneNr = Integer.parseInt(new StringTokenizer(graph.getNodeLabel(nc1.node()), "_").nextToken());
          // Keeps each swimlane once, in order of first appearance.
          if (!swimlanes.contains(swimlaneNr))
            swimlanes.add(swimlaneNr);
          nc1.next();
        }
      }
      else{
        // An empty layout list means the whole graph is laid out, with no connectors and no
        // removals.
        NodeCursor nc = graph.nodes();
        while (nc.ok()){
          int swimlaneNr = 0;
          if (nodeAdmin!=null)
            swimlaneNr = Integer.parseInt(nodeAdmin.getSwimlane(nc.node()));
          else
            swimlaneNr = Integer.parseInt(new StringTokenizer(graph.getNodeLabel(nc.node()), "_").nextToken());
          if (!swimlanes.contains(swimlaneNr))
            swimlanes.add(swimlaneNr);
          nc.next();
        }
      }
  }

  /**
   * @return the swimlanes
   */
  public static ArrayList<Integer> getSwimlanes() {
      // Null until assignSwimlanes has run once.
      return swimlanes;
  }
  
}
