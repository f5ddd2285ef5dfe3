/*
 * Computes node coordinates for an orthogonal shape model. It builds a left and a right segment
 * list from the model, optionally runs a refinement compactor, always runs the extension
 * compactor, and runs a Refiner unless the refine level is MODE_NONE. It then writes one point per
 * node into the given embedding. Elapsed time is recorded after each phase. setModel and
 * setExtension must be called before solve.
 */
package app.compaction;

import layout.geom.Point;
import graph.base.Embedding;
import graph.base.Node;
import graph.base.NodeCursor;
import graph.util.Stopwatch;
import graphkit.layout.ortho.shape.ShapeGraph;

public class TimedSolver
{
    // Constants
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;

    public static final int MODE_BOTH = 2;
    public static final int MODE_NONE = 3;


    // Fields
    private ShapeGraph model;
    private Compactor refinement;
    private Compactor extension;

    /**
     * Defaults to MODE_NONE, so the Refiner phase is skipped until another level is set.
     */
    private int refineLevel = MODE_NONE;
    private boolean enabled = false;

    /**
     * Each time covers only its own phase, since the stopwatch is reset after every reading. A
     * skipped phase keeps its earlier value, which is 0 before any run.
     */
    private int timeInitial = 0;
    private int timeAfterRefinement = 0;
    private int timeAfterExtension = 0;
    private int timeAfterRefiner = 0;

    // Configuration
    public void setModel(ShapeGraph g)
    {
        model = g;
    }

    public void setExtension(Compactor g)
    {
        extension = g;
    }

    public void setRefinement(Compactor c)
    {
        refinement = c;
    }

    public void setRefineLevel(int i)
    {
        refineLevel = i;
    }

    public int getRefineLevel()
    {
        return refineLevel;
    }

    public void setEnabled(boolean z)
    {
        enabled = z;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    // Execution
    public void solve(Embedding embeding)
    {
        Stopwatch watch = new Stopwatch();

        // Every compactor receives these same two lists in l, r order and works on the same
        // segment objects.
        SegmentList l = new SegmentList(SIDE_LEFT, model);
        SegmentList r = new SegmentList(SIDE_RIGHT, model);

        timeInitial = (int) watch.elapsed();
        watch.reset();

        // Refinement is optional, but extension below is called with no null check.
        if (refinement != null) {
            refinement.compact(model, l, r);

            timeAfterRefinement = (int) watch.elapsed();
            watch.reset();
        }

        //
        // Extend to minimal dimension
        //
        extension.compact(model, l, r);

        timeAfterExtension = (int) watch.elapsed();
        watch.reset();

        //
        // Refine according to refinement mode
        //
        if (refineLevel != MODE_NONE) {
            // A new Refiner is created on each call and given the stored refine level.
            Refiner re = new Refiner();
            re.setRefineLevel(refineLevel);
            re.compact(model, l, r);

            timeAfterRefiner = (int) watch.elapsed();
        }

        //
        // Generate output
        //
        NodeCursor wi = model.getGraph().nodes();
        while (wi.isValid()) {
            Node w = wi.node();

            // The right list gives the y coordinate and the left list gives x.
            int y = r.getSegment(w).getPosition();
            int x = l.getSegment(w).getPosition();

            embeding.set(w, new Point(x, y));

            wi.next();
        }

        // The lists are disposed only after every node's position has been copied into the
        // embedding.
        r.dispose();
        l.dispose();
    }

    // Hook for dumping a segment list; does nothing
    public static void dump(SegmentList l, String title)
    {
    }

    // --------------------------------------------------------------
    // Time Information after the solver has been executed
    // --------------------------------------------------------------

    public int getTimeInitial()
    {
        return timeInitial;
    }

    public int getTimeAfterExtension()
    {
        return timeAfterExtension;
    }

    public int getTimeAfterRefinement()
    {
        return timeAfterRefinement;
    }

    public int getTimeAfterRefiner()
    {
        return timeAfterRefiner;
    }
}
