/*
 * Installs a LayoutEngine set to style 4 with crossing elimination, plus grid, node and edge
 * options, and derives their spacing values from one grid size and one edge distance. The setters
 * push each value only into options that currently have the expected types. The options must
 * therefore be installed before the setters run, which is the order the constructor uses.
 */
package layout.routing;

import layout.edge.LayoutModule;

/**
 * Layout module that runs a LayoutEngine and keeps its grid and edge settings in sync.
 */
public class OrthogonalLayoutConfig extends LayoutModule
{
	double edgeDistance;
	int gridSize;
	int spacing;
	int margin;
	
	public OrthogonalLayoutConfig ()
	{
		super();
		setGridOption(new LayoutModule.FixedGrid());
		
		LayoutEngine le = new LayoutEngine();
		le.setEliminateCrossings(true);
		le.setLayoutStyle(LayoutEngine.STYLE_FOUR);
		setLayouter(le);
		
		setNodeOption(new LayoutModule.GridSpacing());
		 
		setEdgeOption(new LayoutModule.EdgeRatio());
		
		setEdgeDistance(1.0);
		setGridSize(20);
	}
	
	public int getGridSize ()
	{
		return this.gridSize;
	}
	
	/**
	 * With the default size 20, node spacing becomes 40 and grid spacing 20; an EdgeDistance
	 * option would get a minimum of min(20, 10) = 10.
	 */
	public void setGridSize (int size)
	{
		this.gridSize = size;
		
		if (getLayouter() instanceof LayoutEngine)
		{
			((LayoutEngine) getLayouter()).setGridSize(size);
		}
		if (getNodeOption() instanceof LayoutModule.GridSpacing)
		{
			LayoutModule.GridSpacing ga = (LayoutModule.GridSpacing) getNodeOption();
			
			ga.getSpacing().setNodeSpacing(size*2);
			ga.getSpacing().setGridSpacing(size);
		}
		
		if (getEdgeOption() instanceof LayoutModule.EdgeDistance)
		{
			((LayoutModule.EdgeDistance) getEdgeOption()).getDistance().setMinimum(Math.min(20, size / 2));
		}
		if (getEdgeOption() instanceof LayoutModule.EdgeRatio)
		{
			((LayoutModule.EdgeRatio) getEdgeOption()).setRatio(1 / 8.0);
		}
	}
	
	public double getEdgeDistance()
	{
		return edgeDistance;
	}
	
	public void setEdgeDistance (double ed)
	{
		edgeDistance = ed;
		if (getNodeOption() instanceof LayoutModule.GridSpacing)
		{
			((LayoutModule.GridSpacing) getNodeOption()).getSpacing().setDistances(ed, 1);
		}
		if (getEdgeOption() instanceof LayoutModule.EdgeRatio)
		{
			((LayoutModule.EdgeRatio) getEdgeOption()).setRatio(1 / 8.0);
		}
	}
}
