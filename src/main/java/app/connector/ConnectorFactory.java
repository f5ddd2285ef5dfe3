package app.connector;

import graph.base.Node;
import app.edit.edge.ConnectorBuilder;
import app.edit.edge.Graph;
import app.edit.edge.NodeRealizer;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Factory to create and place a generated connector node.
 */
public class ConnectorFactory{

  /** The size of the connector node. */
  private static double connectorNodeSize = 60;

  /**
   * Relative file URL, resolved against the process working directory.
   */
  private final static String connectorImageUrl = "file:./images/gifs/connector_node.gif";

  /**
   * Creates a new connector node.
   * 
   * @param graph
   *        The graph containing the node.
   * @param node
   *        The node that represents the new connector in the graph.
   * @param targetSwa
   *        The swimlane the connector shall point to.
   * @param targetName
   *        The node which uses the connector.
   */
  public static void createConnector(Graph graph, Node node, String targetSwa, String targetName){

    NodeRealizer realizer;
    try{
      // If the node has no usable realizer, the node is left as it is and no connector styling is
      // applied.
      realizer = graph.getRealizer(node);
    }catch (Exception e){
      e.printStackTrace();
      return;
    }
    ConnectorBuilder builder = new ConnectorBuilder(realizer);

    try{
      // A malformed URL is only printed; the builder then goes on without the image.
      builder.setImage(new URL(connectorImageUrl));
    }catch (MalformedURLException e1){
      e1.printStackTrace();
    }

    // A size of zero is rejected with a message and the builder keeps its default size; negative
    // sizes are passed through.
    if (connectorNodeSize != 0.0){
      builder.setSize(connectorNodeSize, connectorNodeSize);
    }else{
      System.err.println("ConnectorFactory.connectorNodeSize is not set ("
          + connectorNodeSize + ")");
    }

    // Label is "<swimlane>_Con_To_", a platform line break, then the name of the node, e.g.
    // "2_Con_To_" over "Task".
    StringBuilder s = new StringBuilder();
    s.append(targetSwa);
    s.append("_Con_To_");
    s.append(System.getProperty("line.separator"));
    s.append(targetName);
    builder.setLabel(s.toString());

    graph.setRealizer(node, builder);
  }

  /**
   * Returns the connector node size.
   * 
   * @return The connector node size.
   */
  public static double getConnectorNodeSize(){
    return connectorNodeSize;
  }
  
  /**
   * Sets the connector node size.
   * 
   * @param size
   *        The connector node size.
   */
  public static void setConnectorNodeSize(double size){
    connectorNodeSize = size;
  }
}
