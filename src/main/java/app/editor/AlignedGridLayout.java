/*
 * Lays out a parent with a GridBagLayout while keeping column 0 of the parent and of each
 * registered child container at one shared width, so their first-column edges line up. Child
 * containers get a ConstraintGridLayout from createChildLayout and are registered when added to
 * the parent with a GridBagConfig. Every layout pass or size query first clears all column-width
 * overrides and runs the grid computation once, so that sizes exist. It then measures the
 * first-column components of the parent and its children, writes matching columnWidths into each
 * grid, and runs the grid computation again.
 */
package app.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class AlignedGridLayout implements LayoutManager2 {

/**
 * Registered child containers, in the order added; a container added twice is listed twice.
 */
private final Collection containers = new ArrayList();

private final GridBagLayout gridLayout = new GridBagLayout();

private final ComponentMeasure widthMeasure = new CurrentWidthMeasure();

private final ComponentMeasure minimumWidthMeasure = new MinimumWidthMeasure();

private final ComponentMeasure preferredWidthMeasure = new PreferredWidthMeasure();

public AlignedGridLayout() {}

public LayoutManager createChildLayout() {
	return new ConstraintGridLayout();
}

public void addLayoutComponent(String name, Component comp) {
	gridLayout.addLayoutComponent(name, comp);
}

public void layoutContainer(Container parent) {
	// A registered child is not laid out on its own here; layoutAll lays it out during its
	// parent's pass.
	if (containers.contains(parent)) {
		return;
	}

	resetColumnWidths();
	// The first pass gives components real bounds, because CurrentWidthMeasure reads getWidth,
	// which stays zero until a layout has run; the second pass applies the aligned widths.
	layoutAll(parent);
	computeColumnWidths(parent, widthMeasure);
	layoutAll(parent);
}

public Dimension minimumLayoutSize(Container parent) {
	// Clearing overrides first stops widths left by an earlier query, which may have used another
	// measure, from acting as minimums for this one.
	resetColumnWidths();
	gridLayout.minimumLayoutSize(parent); // compute 1st column widths
	computeColumnWidths(parent, minimumWidthMeasure);
	return gridLayout.minimumLayoutSize(parent);
}

public Dimension preferredLayoutSize(Container parent) {
	resetColumnWidths();
	gridLayout.preferredLayoutSize(parent);
	computeColumnWidths(parent, preferredWidthMeasure);
	return gridLayout.preferredLayoutSize(parent);
}

public void removeLayoutComponent(Component comp) {
	gridLayout.removeLayoutComponent(comp);
}

public void addLayoutComponent(Component component, Object constraints) {
	// Null constraints are ignored without reaching the grid; any other type besides GridBagConfig
	// is rejected.
	if (constraints instanceof GridBagConfig) {
		gridLayout.addLayoutComponent(component, ((GridBagConfig) constraints).toGridBagConstraints());

		if (component instanceof Container) {
			final Container container = (Container) component;
			// A container joins the aligned set only if its layout is already a
			// ConstraintGridLayout, so its layout must be set before it is added here.
			if (container.getLayout() instanceof ConstraintGridLayout) {
				containers.add(container);
			}
		}
	} else if (constraints != null) {
		throw new IllegalArgumentException("cannot add to layout: constraints must be a ContainerConstraint");
	}
}

// LayoutManager2 method

public float getLayoutAlignmentX(Container target) {
	return gridLayout.getLayoutAlignmentX(target);
}

public float getLayoutAlignmentY(Container target) {
	return gridLayout.getLayoutAlignmentY(target);
}

public void invalidateLayout(Container target) {
	gridLayout.invalidateLayout(target);
}

public Dimension maximumLayoutSize(Container target) {
	return gridLayout.maximumLayoutSize(target);
}

private void layoutAll(Container parent) {
	gridLayout.layoutContainer(parent);
	for (Iterator i = containers.iterator(); i.hasNext();) {
		final Container container = (Container) i.next();
		final LayoutManager layout = container.getLayout();
		layout.layoutContainer(container);
	}
}

private void resetColumnWidths() {
	gridLayout.columnWidths = null;
	for (Iterator it = containers.iterator(); it.hasNext();) {
		final Container container = (Container) it.next();
		final GridBagLayout layout = (GridBagLayout) container.getLayout();
		layout.columnWidths = null;
	}
}

/**
 * Example: children at gridx 0 with left insets 4 and 10 give columnWidth0 = 10; if the widest
 * first-column component measures 80, the parent column gets 90, the first child 6 + 80 = 86 and
 * the second 0 + 80 = 80, so both inner columns end at offset 90.
 */
private void computeColumnWidths(Container parent, ComponentMeasure measure) {
	// compute column0 width 
	int columnWidth0 = 0;
	int maxColumnWidth = 0;
	for (Iterator it = containers.iterator(); it.hasNext();) {
		final Container container = (Container) it.next();
		final GridBagLayout layout = (GridBagLayout) container.getLayout();
			// gridx 0
		if (gridLayout.getConstraints(container).gridx == 0) {
			columnWidth0 = Math.max(columnWidth0, container.getInsets().left);
			final int componentCount = container.getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				final Component comp = container.getComponent(i);
				final GridBagConstraints gbc = layout.getConstraints(comp);
				// Components spanning several columns are skipped, since they do not sit in column
				// 0 alone.
				if (gbc.gridx == 0 && gbc.gridwidth == 1) {
					maxColumnWidth = Math.max(maxColumnWidth, measure.measure(comp));
				}
			}
		}
	}
	final Component[] components = parent.getComponents();
	for (int i = 0; i < components.length; i++) {
		final Component component = components[i];
		if (containers.contains(component)) {
			continue;
		} else {
			final GridBagConstraints gbc = gridLayout.getConstraints(component);
			if (gbc.gridx == 0 && gbc.gridwidth == 1) {
				final Insets insets = gbc.insets;
				// Parent components count their grid insets, which take room in the parent's
				// column 0; components inside children are measured without insets.
				maxColumnWidth = Math.max(maxColumnWidth, measure.measure(component) + insets.left + insets.right);
			}		
		}
	}
	
	// set column widths of containers
	for (Iterator i = containers.iterator(); i.hasNext();) {
		final Container container = (Container) i.next();
		final GridBagLayout layout = (GridBagLayout) container.getLayout();
		final int left0 = container.getInsets().left;
		layout.columnWidths = new int[] { (columnWidth0 - left0) + maxColumnWidth };	
	}

	// set column widths of parent
	gridLayout.columnWidths = new int[] { columnWidth0 + maxColumnWidth };
}

private static interface ComponentMeasure {
	int measure(Component component);
}

/**
 * A plain GridBagLayout that converts GridBagConfig constraints and ignores null ones;
 * AlignedGridLayout checks for this type to decide whether a child is registered.
 */
private static final class ConstraintGridLayout extends GridBagLayout {

	@Override
	public void addLayoutComponent(Component component, Object constraints) {
		if (constraints instanceof GridBagConfig) {
			super.addLayoutComponent(component, ((GridBagConfig) constraints).toGridBagConstraints());
		} else if (constraints != null) {
			throw new IllegalArgumentException("cannot add to layout: constraints must be a ContainerConstraint");
		}
	}
	
}

private static final class PreferredWidthMeasure implements ComponentMeasure {
	public int measure(Component component) {
		return component.getPreferredSize().width;
	}
}

private static final class MinimumWidthMeasure implements ComponentMeasure {
	public int measure(Component component) {
		return component.getMinimumSize().width;
	}
}

private static final class CurrentWidthMeasure implements ComponentMeasure {
	public int measure(Component component) {
		return component.getWidth();
	}
}

}
