package layout;

import de.hpi.bpmn.BPMNDiagram;

/**
 * The interface that must be implemented by BPMN layouters.
 */
public interface BpmnLayouterInterface
{
	/**
	 * 
	 * @param diagram the diagram to lay out
	 */
	void setDiagram(BPMNDiagram diagram);
	
	/**
	 * 
	 * @return true, if the conversion was successful
	 */
	boolean convertDiagramm2Graph2D();
	
	/**
	 * 
	 * @return true, if the layouting was successful
	 */
	boolean doLayout();
	
	/**
	 * 
	 * @return the BPMNDiagramm
	 */
	BPMNDiagram getLayout();
}
