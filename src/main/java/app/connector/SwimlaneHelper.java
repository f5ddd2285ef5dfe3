/*
 * Static helpers for swimlane-filtered views of a graph. parseIds turns an id string into
 * integers, and filterSwimlaneConnectors uses such a list to drop the nodes of unlisted swimlanes
 * while keeping their links into listed ones as connector nodes. swimlaneColors gives each
 * swimlane key a color. Swimlane keys come from the NodeAdmin when one is given, otherwise from
 * the text before the first underscore of a node label. parseIds also keeps its last result in
 * static state that getParsedIds reads back.
 */
package app.connector;

import graph.base.NodeCursor;
import graph.base.Edge;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.EdgeCursor;
import app.layering.LayerRegion;
import app.layering.NodeColors;
import app.edit.edge.Graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import layout.backend.NodeAdmin;

public class SwimlaneHelper {

    
    /**
     * Holds the list built by the last non-empty parseIds call. It is null until then and is
     * shared by all callers because it is static.
     */
    private static ArrayList<Integer> parsedIds = null;
    
	/** Parses a comma separated list of ids, ranges ("1-3") and groups ("1+4"). */
	public static ArrayList<Integer> parseIds(String value){
        
        // Null or empty input returns a fresh empty list and leaves parsedIds as it was.
        if(value==null || value.equals("")) return new ArrayList<Integer>();
        
        parsedIds = new ArrayList<Integer>();
        String v = value.trim();
        // Tokens are split on commas, with any surrounding whitespace dropped, so "1, 3-5,7+9"
        // yields [1, 3, 4, 5, 7, 9].
        String[] vs = v.split("\\s*,\\s*");
        for(String s : vs){
            if(s.contains("+")){
                String[] v2 = s.split("\\+");
                // A token like "4+" splits into only one part and adds nothing.
                if (v2.length > 1) {
	                for(String id : v2){
	                    parsedIds.add(new Integer(id));
	                }
                }
            }else if(s.contains("-")){
                String[] v3 = s.split("-");
                if (v3.length > 1) {
	                Integer int1 = new Integer(v3[0]);
	                Integer int2 = new Integer(v3[1]);
	                // The range is inclusive and runs only when the first bound is smaller, so
	                // "5-3" and "4-4" add nothing.
	                for(int i=int1;i<=int2 && int1<int2; i++){
	                    parsedIds.add(new Integer(i));
	                }
                }
            }else{
                parsedIds.add(Integer.parseInt(s));
            }
        }
        
        // Callers get a copy, so changing the returned list does not change what getParsedIds
        // returns.
        return new ArrayList<Integer>(parsedIds);
    }
	
	/**
	 * Removes the nodes of all swimlanes not in the given list; edges leading into a
	 * listed swimlane are replaced by connector nodes.
	 */
	public static void filterSwimlaneConnectors(Graph g, List<Integer> swimlaneIds, NodeAdmin admin){
		
		// An empty id list leaves the graph untouched rather than removing every node.
		if (swimlaneIds.size() > 0) {
		
			NodeCursor v = g.v();
			while (v.C()){
                String nodeSwimlane = "";
                Node vNode = v.I();
                if (admin != null) {
                	nodeSwimlane = admin.getSwimlane(vNode);
                } else {
	                String label = g.f(vNode).X();
	                if (label.contains("_")) 
	                	nodeSwimlane = label.substring(0, label.indexOf('_'));
                }
                // The swimlane text must parse as an integer. A label without "_" leaves "", and
                // new Integer then throws NumberFormatException.
                if (!swimlaneIds.contains(new Integer(nodeSwimlane))) {
	                EdgeCursor edges = v.I().U();
	                while (edges.C()) {
	                	Edge e = edges.K();
	                	// When this node is e's G end, connector n takes its place, so g.A(n,
	                	// e.E()) keeps e's direction toward the listed swimlane. The E-end case
	                	// below mirrors this with g.A(e.G(), n).
	                	if (e.G() == v.I()) {
	                        String edgeSwimlane = "";
	                        if (admin != null) {
	                        	edgeSwimlane = admin.getSwimlane(e.E());
	                        } else {
		                        String label = g.f(e.E()).X();
		                        if (label.contains("_"))
		                        	edgeSwimlane = label.substring(0, label.indexOf('_'));
	                        }
	                        if (swimlaneIds.contains(new Integer(edgeSwimlane))) {
	                        	Node n = g.o();
	                        	// The connector gets the listed swimlane's id and the label text
	                        	// of the node being removed.
	                        	ConnectorFactory.createConnector(g, n, edgeSwimlane, g.f(v.I()).X());
	                        	if (admin != null)
	                        		admin.addConnector(n);
	                        	g.A(n, e.E());
	                        }
	                	}
	                	if (e.E() == v.I()) {
	                        String edgeSwimlane = "";
	                        if (admin != null) {
	                        	edgeSwimlane = admin.getSwimlane(e.G());
	                        } else {
		                        String label = g.f(e.G()).X();
		                        if (label.contains("_"))
		                        	edgeSwimlane = label.substring(0, label.indexOf('_'));
	                        } 
	                        if (swimlaneIds.contains(new Integer(edgeSwimlane))) {
	                        	Node n = g.o();
	                        	ConnectorFactory.createConnector(g, n, edgeSwimlane, g.f(v.I()).X());
	                        	if (admin != null)
	                        		admin.addConnector(n);
	                        	g.A(e.G(), n);
	                        }
	                	}
	                	// Every edge at an unlisted node goes to g.H, whether or not a connector
	                	// replaced it. The connector is built first because it reads e's ends.
	                	g.H(e);
	                	edges.B();
	                }
	                g.C(v.I());
                }
                v.B();
            }
		}
	}
	
	public static HashMap<String, Color> swimlaneColors(Graph g, NodeColors nColors, Embedding layers, NodeAdmin admin){
        HashMap<String, Color> swimlaneColors = new HashMap<String, Color>();
        NodeCursor v = g.v();
        while (v.C()){
            String labels = "";
            Node vNode = v.I();
            if (admin != null) {
                labels = admin.getSwimlane(vNode);
            } else {
                // Without an admin the key is the text before the first "_"; a label made only of
                // underscores or an empty label keeps the key "".
                StringTokenizer tokens = new StringTokenizer(g.e(vNode), "_");
                if (tokens.hasMoreTokens()) labels = tokens.nextToken();
            }
            // Only the first node seen for a key sets its color; later nodes of the same swimlane
            // are ignored.
            if (swimlaneColors.get(labels) == null) {
            	Color c;
            	// The value that layers holds for the node must be a LayerRegion, or the cast
            	// throws ClassCastException.
            	c = ((LayerRegion) layers.D(vNode)).getColor();
            	swimlaneColors.put(labels, c);
            }
            v.B();
        }
        return swimlaneColors;
	}

	/**
	 * Returns the shared static list itself, not a copy.
	 */
	public static ArrayList<Integer> getParsedIds() {
	    return parsedIds;
    }
}
