package app.edit.edge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import app.edit.anim.Animation;
import app.edit.anim.AnimationGroup;
import app.edit.anim.AnimationPlayer;
import app.edit.anim.AnimationSets;
import graph.base.EdgeCursor;
import graph.base.Embedding;
import graph.base.NodeCursor;
import app.edit.edge.Animations.Anchors;
import app.edit.edge.Animations.Angle;
import app.edit.edge.Animations.CachedAnimation;
import app.edit.edge.Animations.DiagramAccessor;
import app.edit.edge.Animations.DirectAnimation;
import app.edit.edge.Animations.Ease;
import app.edit.edge.Animations.EdgeAnimation;
import app.edit.edge.Animations.EdgeLayerBuilder;
import app.edit.edge.Animations.Fade;
import app.edit.edge.Animations.Flash;
import app.edit.edge.Animations.Flip;
import app.edit.edge.Animations.Hook;
import app.edit.edge.Animations.ItemFlag;
import app.edit.edge.Animations.ItemLayer;
import app.edit.edge.Animations.ItemPairFlag;
import app.edit.edge.Animations.ItemReset;
import app.edit.edge.Animations.LabelSource;
import app.edit.edge.Animations.LabelSwitch;
import app.edit.edge.Animations.MoveItem;
import app.edit.edge.Animations.NodeAnimation;
import app.edit.edge.Animations.NodeFlag;
import app.edit.edge.Animations.NodeLayer;
import app.edit.edge.Animations.NodeMorph;
import app.edit.edge.Animations.NodePulse;
import app.edit.edge.Animations.NodeReset;
import app.edit.edge.Animations.NodeResize;
import app.edit.edge.Animations.NodeWidth;
import app.edit.edge.Animations.PathAnimation;
import app.edit.edge.Animations.PathStroke;
import app.edit.edge.Animations.Range;
import app.edit.edge.Animations.Step;
import app.edit.edge.Animations.Toggle;
import app.edit.edge.Animations.Transition;
import app.edit.edge.Animations.Translate;
import app.edit.edge.Animations.ZoomAnimation;
import app.edit.motion.Accessor;
import app.edit.motion.Anchor;
import app.edit.motion.Curve;
import app.edit.motion.Size;

/**
 *	Animation factory.
 */
public class AnimationFactory
{

	/* Abstraction for placement strategies. */
	public static abstract class Placement
	{

		/**
		 * The private constructor means only classes nested in this factory can define placements.
		 */
		private Placement()
		{
		}

		/* Sets up context. */
		abstract void capture(Graph tc);

		/* Computes relative position. */
		abstract double positionOf(NodeRealizer node);

		/* Creates a fresh instance of this strategy. */
		abstract Placement copy();
	}

	/* Abstraction for edge item handling strategies. */
	public static abstract class EdgeStrategy
	{

		/**
		 * The private constructor limits strategies to the instances defined in this factory.
		 */
		private EdgeStrategy()
		{
			// default constructor
		}

		abstract Hook itemHandler(EdgeLayout item);

		abstract Hook pairHandler(EdgeLayout item1, EdgeLayout item2);

		abstract Hook nodeHandler(NodeRealizer node);

		abstract Hook defaultHandler();

	}

	/* Token for a rendering quality. */
	public static final class Quality
	{

		/**
		 * No tokens can be made outside this class, so the static instances are the only qualities
		 * and identity comparison is enough.
		 */
		private Quality()
		{
			// default constructor
		}

	}

	public AnimationFactory(Diagram renderer)
	{
		this.renderer = renderer;
		// Without a listener, every notification below is skipped by its null checks.
		listener = null;
		quality = qualityDefault;
	}

	public AnimationFactory(AnimationListener listener)
	{
		// The listener must not be null here because it supplies the diagram.
		renderer = listener.getDiagram();
		this.listener = listener;
		quality = qualityDefault;
	}

	/**
	 *	Gets quality settings under which the animations will be painted. 
	 */
	public Quality getQuality()
	{
		return quality;
	}

	/**
	 *	Sets quality parameter for all subsequently created animation 
	 *	objects.
	 *	@throws IllegalArgumentException if <code>quality</code> is null
	 */
	public void setQuality(Quality quality)
	{
		// Rejecting null keeps the quality always set, since both constructors start with
		// qualityDefault.
		if (quality == null)
		{
			throw new IllegalArgumentException("quality = null");
		}
		this.quality = quality;
	}

	/**
	 *	Gets associated diagram.
	 */
	public Diagram getRenderer()
	{
		return renderer;
	}

	/**
	 *	Gets associated listener.
	 */
	public AnimationListener getListener()
	{
		return listener;
	}

	/**
	 * The graph is fetched from the diagram on every call, so each animation uses whatever graph
	 * the diagram holds when it is built.
	 */
	private Graph getContext()
	{
		return renderer.getGraph();
	}

    /**
     *	Creates an animation that shows the given layer.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateShow(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// One toggle serves as both parameters of the transition.
		Toggle dummy = new Toggle(true);
		return new Transition(Animations.wrap(layer), getContext(), dummy, dummy, true,
			null, preferredDuration, listener);
    }

    /**
     *	Creates an animation that hides the given layer.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateHide(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Toggle dummy = new Toggle(false);
		return new Transition(Animations.wrap(layer), getContext(), dummy, dummy, false,
			null, preferredDuration, listener);
    }

    /**
     *	Creates an animation that scales the given layer in.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation scaleIn(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(true);
		// Quality is compared by identity. Only qualityDirect gives a direct animation, and every
		// other token gives a cached one.
		if (quality == qualityDirect)
		{
			return new DirectAnimation(Animations.wrap(layer), getContext(), params, null,
				preferredDuration, listener);
		}
		return new CachedAnimation(Animations.wrap(layer), getContext(), params, null,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that scales the given layer out.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation scaleOut(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(false);
		if (quality == qualityDirect)
		{
			return new DirectAnimation(Animations.wrap(layer), getContext(), params, null,
				preferredDuration, listener);
		}
		return new CachedAnimation(Animations.wrap(layer), getContext(), params, null,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that brings the given layer in.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideIn(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(Animations.wrap(layer), getContext(), true, null,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that takes the given layer out.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideOut(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(Animations.wrap(layer), getContext(), false, null,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that spins the given layer in.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation spinForward(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// The angle of 10π is five full turns. The range runs from 0 to 1 here and from 1 to 0 for
		// the reverse spin.
		Flip params = new Flip(new Toggle(true), new Angle(Math.PI * 10),
			Ease.IN, new Range(0, 1));
		if (quality == qualityDirect)
		{
			return new DirectAnimation(Animations.wrap(layer), getContext(), params, null,
				preferredDuration, listener);
		}
		return new CachedAnimation(Animations.wrap(layer), getContext(), params, null,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that spins the given layer out.
	 *	@param layer contents
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation spinBackward(Layer layer, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(new Toggle(false), new Angle(Math.PI * 10),
			Ease.IN, new Range(1, 0));
		if (quality == qualityDirect)
		{
			return new DirectAnimation(Animations.wrap(layer), getContext(), params, null,
				preferredDuration, listener);
		}
		return new CachedAnimation(Animations.wrap(layer), getContext(), params, null,
			preferredDuration, listener);
    }

	/* Helper method; missing anchors and sizes fall back to defaults. */
	private Animation buildAnimation(Layer layer,
		Anchor anchor, Anchor center, 
		Size fromSize, Size toSize, Curve trajectory, 
		long preferredDuration)
	{
		// Missing arguments fall back to START, END, Ease.IN and Ease.OUT.
		if (anchor == null)
		{
			anchor = Anchors.START;
		}
		if (center == null)
		{
			center = Anchors.END;
		}
		if (fromSize == null)
		{
			fromSize = Ease.IN;
		}
		if (toSize == null)
		{
			toSize = Ease.OUT;
		}
		if (quality == qualityDirect)
		{
			return new DirectAnimation(Animations.wrap(layer), getContext(),
				anchor, center, fromSize, toSize, trajectory, null,
				preferredDuration, listener);
		}
		return new CachedAnimation(Animations.wrap(layer), getContext(),
			anchor, center, fromSize, toSize, trajectory, null,
			preferredDuration, listener);
	}

    /**
     *	Creates an animation that strokes the given path.
	 *	@param trail the path to stroke
	 *	@param forward direction of the stroke
	 *	@param contents layer the stroke passes through
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation strokePath(GeneralPath trail, boolean forward,
		Layer contents, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return strokePathFlags(trail, forward, contents, false, false,
			preferredDuration);
    }

    /**
     *	Creates an animation that strokes the given path.
	 *	@param trail the path to stroke
	 *	@param forward direction of the stroke
	 *	@param goal layer the stroke passes through
	 *	@param setFlagsAfterward<code>true</code> uses the stroke's backward 
	 *	accessor as second accessor
	 *	@param setFlags flag passed on to the stroke
	 *	@param duration preferred duration, not negative
	 */
	public Animation strokePathFlags(GeneralPath trail, boolean forward,
		final Layer goal, boolean setFlagsAfterward,
		boolean setFlags, long duration)
    {
        if (duration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + duration + " < 0");
        }
		final PathStroke stroke = new PathStroke(Animations.wrap(goal), setFlags);
		// The second accessor is the stroke's backward accessor only when setFlagsAfterward is
		// set. Otherwise nothing is driven.
		return new PathAnimation(trail, forward,
			stroke.forward(), setFlagsAfterward ? stroke.backward() : Animations.NONE, 
			new Hook()
			{
				public void begin()
				{
					// The stroke is registered with the graph before the listener hears of it. end
					// reverses this order, so the listener sees the stroke registered in both
					// callbacks.
					getContext().beginStroke(stroke);
					if (listener != null)
					{
						listener.strokeStarted(stroke);
					}
				}
				public void end()
				{
					if (listener != null)
					{
						listener.strokeEnded(stroke);
					}
					getContext().endStroke(stroke);
				}
			}, duration
		);
    }

    /**
     *	Creates an animation that changes a node to the given size.
	 *	@param node affected node
	 *	@param toSize target size
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateNode(final NodeRealizer node,
		Size toSize, EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// With edgeStrategyKeep the node animation receives a null hook.
		final Hook nodeStrategy = edges.defaultHandler();
		return new NodeAnimation(node, toSize, nodeStrategy,
			preferredDuration, listener);
    }

    /**
     *	Creates a group of animations that change nodes to the given sizes.
	 *	@param nodes affected nodes
	 *	@param toSize target sizes, one per node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateNodes(final NodeRealizer nodes[],
		Size toSize[], EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// Nodes and sizes are paired by index, so both arrays must have the same length.
		if (nodes.length != toSize.length)
		{
			throw new IllegalArgumentException("array lengths do not match");
		}
		AnimationGroup group = AnimationSets.group();
		for (int i = 0; i < nodes.length; i++)
		{
			// Each node asks for its own handler. Keep returns null, while the other strategies
			// hand out one shared step.
			group.add(new NodeAnimation(nodes[i], toSize[i], edges.defaultHandler(),
				preferredDuration, listener));
		}
		return group;
    }

    /**
     *	Creates an animation between two nodes.
	 *	@param source source node
	 *	@param target target node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateEdge(NodeRealizer source, NodeRealizer target,
		EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		final Hook nodeStrategy = edges.defaultHandler();
		return new EdgeAnimation(source, target, nodeStrategy,
			preferredDuration, listener);
    }

    /**
     *	Creates an animation that resizes a node to the given size.
	 *	@param node affected node
	 *	@param toSize target size
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateNodeTo(NodeRealizer node, final Size toSize,
		EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		final Hook nodeStrategy = edges.defaultHandler();
		return new NodeResize(node, toSize, nodeStrategy, preferredDuration,
			listener);
    }

    /**
     *	Creates an animation that morphs a node from the given size.
	 *	@param node affected node
	 *	@param fromSize start size
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation animateNodeFrom(NodeRealizer node,
		final Size fromSize, EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		final Hook nodeStrategy = edges.defaultHandler();
		return new NodeMorph(node, fromSize, nodeStrategy, preferredDuration,
			listener);
    }

    /**
     *	Creates an animation that pulses the given node.
	 *	@param node affected node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation pulseNode(NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new NodePulse(node, preferredDuration, listener);
    }

    /**
     *	Creates an animation that shows the given node.
	 *	@param node affected node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation fadeInNode(NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Toggle dummy = new Toggle(true);
		return new Transition(new NodeLayer(node), getContext(), dummy, dummy, 
			true, new NodeFlag(node, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that hides the given node.
	 *	@param node affected node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation fadeOutNode(NodeRealizer node, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Toggle dummy = new Toggle(false);
		return new Transition(new NodeLayer(node), getContext(), dummy, dummy, 
			false, edges.nodeHandler(node), preferredDuration, listener);
    }

    /**
     *	Creates an animation that brings the given node in.
	 *	@param node affected node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideInNode(NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(new NodeLayer(node), getContext(), 
			true, new NodeFlag(node, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that takes the given node out.
	 *	@param node affected node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideOutNode(NodeRealizer node, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(new NodeLayer(node), getContext(),
			false, edges.nodeHandler(node), preferredDuration, listener);
    }

    /**
     *	Creates an animation that scales the given node in.
	 *	@param node affected node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation scaleInNode(NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(true);
		if (quality == qualityDirect)
		{
			return new DirectAnimation(new NodeLayer(node), getContext(), params, 
				new NodeFlag(node, true), preferredDuration, listener);
		}
		return new CachedAnimation(new NodeLayer(node), getContext(), params, 
			new NodeFlag(node, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that scales the given node out.
	 *	@param node affected node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation scaleOutNode(NodeRealizer node, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(false);
		if (quality == qualityDirect)
		{
			return new DirectAnimation(new NodeLayer(node), getContext(), params, 
				edges.nodeHandler(node), preferredDuration, listener);
		}
		return new CachedAnimation(new NodeLayer(node), getContext(), params, 
			edges.nodeHandler(node), preferredDuration, listener);
    }

    /**
     *	Creates an animation that spins the given node in.
	 *	@param node affected node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation spinInNode(NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(new Toggle(true), new Angle(Math.PI * 10),
			Ease.IN, new Range(0, 1));
		// Spinning a node always uses a direct animation, whatever the quality setting.
		return new DirectAnimation(new NodeLayer(node), getContext(), params, 
			new NodeFlag(node, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that spins the given node out.
	 *	@param node affected node
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation spinOutNode(NodeRealizer node, 
		EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Flip params = new Flip(new Toggle(false), new Angle(Math.PI * 10),
			Ease.IN, new Range(1, 0));
		return new DirectAnimation(new NodeLayer(node), getContext(), params, 
			edges.nodeHandler(node), preferredDuration, listener);
    }

	/* Helper method; missing anchors and sizes fall back to defaults. */
	private Animation buildNodeAnimation(NodeRealizer node,
		Anchor anchor, Anchor trail, 
		Size fromSize, Size toSize, Curve trajectory, 
		long preferredDuration)
	{
		if (anchor == null)
		{
			anchor = Anchors.START;
		}
		if (trail == null)
		{
			trail = Anchors.END;
		}
		if (fromSize == null)
		{
			fromSize = Ease.IN;
		}
		if (toSize == null)
		{
			toSize = Ease.OUT;
		}
		if (quality == qualityDirect)
		{
			// The flag restores the node's selection state as it was when the animation was built.
			return new DirectAnimation(new NodeLayer(node), getContext(),
				anchor, trail, fromSize, toSize, trajectory, 
				new NodeFlag(node, node.isSelected()),
				preferredDuration, listener);
		}
		return new CachedAnimation(new NodeLayer(node), getContext(),
			anchor, trail, fromSize, toSize, trajectory, 
			new NodeFlag(node, node.isSelected()),
			preferredDuration, listener);
	}

    /**
     *	Creates an animation that strokes the given path towards a node.
	 *	@param trail the path to stroke
	 *	@param forward direction of the stroke
	 *	@param node goal node
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation strokeNode(GeneralPath trail, boolean forward, 
		final NodeRealizer node, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new PathAnimation(trail, forward,
			new NodeWidth(node), Animations.NONE, 
			new Hook()
			{
				public void begin()
				{
					if (listener != null)
					{
						listener.nodeStarted(node);
					}
				}
				public void end()
				{
					if (listener != null)
					{
						listener.nodeEnded(node);
					}
				}
			}, preferredDuration
		);
    }

    /**
     *	Creates an animation that shows the given edge item.
	 *	@param item affected item
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation fadeInItem(EdgeLayout item, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Toggle dummy = new Toggle(true);
		return new Transition(new ItemLayer(item), getContext(), dummy, dummy, 
			true, new ItemFlag(item, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that hides the given edge item.
	 *	@param item affected item
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation fadeOutItem(EdgeLayout item, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Toggle dummy = new Toggle(false);
		return new Transition(new ItemLayer(item), getContext(), dummy, dummy, 
			false, edges.itemHandler(item), preferredDuration, listener);
    }

    /**
     *	Creates an animation that brings the given edge item in.
	 *	@param item affected item
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideInItem(EdgeLayout item, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(new ItemLayer(item), getContext(), 
			true, new ItemFlag(item, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that takes the given edge item out.
	 *	@param item affected item
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation slideOutItem(EdgeLayout item, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new Fade(new ItemLayer(item), getContext(),
			false, edges.itemHandler(item), preferredDuration, listener);
    }

    /**
     *	Creates an animation that flashes the given edge item in.
	 *	@param item affected item
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation flashItem(EdgeLayout item, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		if (quality == qualityDirect)
		{
			Flip params = new Flip(true);
			return new DirectAnimation(new ItemLayer(item), getContext(), params, 
				new ItemFlag(item, true), preferredDuration, listener);
		}
		Toggle dummy = new Toggle(true);
		return new Flash(item, dummy, dummy, 
			new Hook()
			{
				// The colour is captured at build time. Both begin and end leave the item visible.
				private final Color colk = item.getColor();
				public void begin()
				{
					Color t = colk;
					item.setColor(new Color(
						t.getRed(), t.getGreen(), t.getBlue(), 0));
					item.setVisible(true);
				}
				public void end()
				{
					item.setColor(colk);
					item.setVisible(true);
				}
			}, preferredDuration, listener);
    }

    /**
     *	Creates an animation that flashes the given edge item out.
	 *	@param item affected item
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation flashItemEdge(EdgeLayout item, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		if (quality == qualityDirect)
		{
			Flip params = new Flip(false);
			return new DirectAnimation(new ItemLayer(item), getContext(), params, 
				edges.itemHandler(item), preferredDuration, listener);
		}
		Hook doAfter = null;
		// Strategies are told apart by identity. Any strategy other than the keep and off
		// instances, including edgeStrategyDefault, hands the edge back to the graph.
		if (edges == edgeStrategyKeep)
		{
			// restore the previous visibility on completion
			doAfter = new Hook()
			{
				// Visibility and colour are read when the animation is built, not when it starts.
				// end restores those values.
				private final boolean vis = item.isVisible();
				private final Color colk = item.getColor();
				public void begin()
				{
					Color t = colk;
					// The flash starts from the item's own colour with alpha 0, so it begins fully
					// transparent.
					item.setColor(new Color(
						t.getRed(), t.getGreen(), t.getBlue(), 0));
					item.setVisible(true);
				}
				public void end()
				{
					item.setColor(colk);
					item.setVisible(vis);
				}
			};
		}
		else if (edges == edgeStrategyOff)
		{
			// hide flashed edge on completion
			doAfter = new Hook()
			{
				private final Color colk = item.getColor();
				public void begin()
				{
					Color t = colk;
					item.setColor(new Color(
						t.getRed(), t.getGreen(), t.getBlue(), 0));
					item.setVisible(true);
				}
				public void end()
				{
					item.setColor(colk);
					// In the off case the original colour is restored, but the item ends hidden.
					item.setVisible(false);
				}
			};
		}
		else
		{
			// hand the edge back to the graph on completion
			doAfter = new Hook()
			{
				private final Color colk = item.getColor();
				// The graph is captured at build time, so the edge is restored in that graph even
				// if the diagram's graph changes before the animation ends.
				private final Graph tc = getContext();
				public void begin()
				{
					Color t = colk;
					item.setColor(new Color(
						t.getRed(), t.getGreen(), t.getBlue(), 0));
					item.setVisible(true);
				}
				public void end()
				{
					item.setColor(colk);
					tc.restoreEdge(item.getEdge());
				}
			};
		}
		Toggle dummy = new Toggle(false);
		return new Flash(item, dummy, dummy, doAfter, preferredDuration, listener);
    }

    /**
     *	Creates an animation that blinks the given edge item.
	 *	@param item affected item
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation blinkItem(EdgeLayout item, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// The item moves between a visible copy and a hidden copy of itself.
		EdgeLayout on = item.copy(); on.setVisible(true);
		EdgeLayout off = item.copy(); off.setVisible(false);
		return new MoveItem(item, on, off, true, 
			new ItemFlag(item, true), preferredDuration, listener);
    }

    /**
     *	Creates an animation that blinks the given edge item out.
	 *	@param item affected item
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation blinkItemWith(EdgeLayout item, EdgeStrategy edges, 
		long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// The item moves towards a hidden copy of itself, so it ends up switched off.
		EdgeLayout follower = item.copy(); follower.setVisible(false);
		return new MoveItem(item, follower, item, false,
			edges.itemHandler(item), preferredDuration, listener);
    }

    /**
     *	Creates an animation that moves an edge item towards another.
	 *	@param item affected item
	 *	@param follower target item
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation moveItem(EdgeLayout item, EdgeLayout follower,
		EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		EdgeLayout heart = item.copy(); 
		// The intermediate copy carries plain decoration for both its name and its tooltip.
		heart.setName(EdgeDecoration.PLAIN); heart.setTooltip(EdgeDecoration.PLAIN);
		return new MoveItem(item, follower, heart, true,
			edges.pairHandler(item, follower), preferredDuration, listener);
    }

    /**
     *	Creates an animation that moves an edge item between two states.
	 *	@param item affected item
	 *	@param from start state
	 *	@param to end state
	 *	@param forward direction
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation moveItemTo(EdgeLayout item, EdgeLayout from, EdgeLayout to,
		boolean forward, EdgeStrategy edges, long preferredDuration)
    {
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return new MoveItem(item, from, to, forward,
			edges.pairHandler(item, from), preferredDuration, listener);
    }

    /**
     *	Creates an animation along the given path using two accessors.
     */
	public Animation morphPath(GeneralPath trail, boolean forward,
		Accessor al, Accessor ar, long duration)
    {
        if (duration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + duration + " < 0");
        }
		return new PathAnimation(trail, forward,
			al, ar, null, duration
		);
    }

	/**
	 *	Creates an animation that moves the diagram by the given amount.
	 *	@param shift amount to move by
	 *	@param duration preferred duration, not negative
	 */
	public Animation animateTransform(Size shift, long duration)
	{
        if (duration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + duration + " < 0");
        }
		return new Translate(shift, renderer, new Step()
		{
			@Override
			public void end()
			{
				// The whole shift is applied to the diagram once, when the animation ends.
				renderer.moveBy(shift.width(), shift.height());
			}
		}, duration, listener);
	}

	/**
	 *	Creates an animation that moves the diagram along the given path,
	 *	notifying the listener of each change.
	 */
	public Animation trailPath(GeneralPath trail, long preferredDuration)
	{
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		Accessor ac = new Accessor()
		{
			private final Accessor inner =
				new DiagramAccessor(renderer);
			public void setFirst(double val)
			{
				// Each coordinate update notifies the listener separately, so a point that changes
				// in both axes triggers two notifications.
				inner.setFirst(val);
				if (listener != null)
				{
					listener.changed();
				}
			}
			public void setSecond(double val)
			{
				inner.setSecond(val);
				if (listener != null)
				{
					listener.changed();
				}
			}
		};
		return new PathAnimation(trail, false, ac, Animations.NONE, 
			new Step(), preferredDuration
		);
	}

	/**
	 *	Creates an animation that zooms the diagram.
	 *	@param zoom target zoom factor, not negative
	 *	@param edges edge handling strategy
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation zoomTo(final double zoom, EdgeStrategy edges, 
		long preferredDuration)
	{
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		// A zoom factor of 0 is accepted. Only negative factors are rejected.
		if (zoom < 0)
		{
			throw new IllegalArgumentException(
				"specified zoom factor < 0: " + zoom);
		}
		Step doAfter = null;
		// Keep leaves the zoom as it is once the animation ends. Every other strategy sets the
		// diagram's zoom to the target at the end.
		if (edges == edgeStrategyKeep)
		{
			doAfter = new Step();
		}
		else if (edges == edgeStrategyOff)
		{
			doAfter = new Step()
			{
				@Override
				public void end()
				{
					// just update diagram zoom
					renderer.setZoom(zoom);
				}
			};
		}
		else
		{
			doAfter = new Step()
			{
				@Override
				public void end()
				{
					// update diagram zoom
					renderer.setZoom(zoom);
				}
			};
		}
		return new ZoomAnimation(renderer, zoom, doAfter, preferredDuration, listener);
	}

	/**
	 *	Creates an animation that grows the selected nodes and visible edges
	 *	of the given graph.
	 *	@param item the graph
	 *	@param placement order in which the nodes start
	 *	@param force<code>true</code> always runs edges from source to target
	 *	@param skip fraction of<code>preferredDuration</code> used for each 
	 *	single resize
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation growGroup(Graph item,
		Placement placement, 
		boolean force, double skip, long preferredDuration)
	{
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return resizeGroup(item, true, placement, force, skip, preferredDuration);
	}


	/**
	 *	Creates an animation that shrinks the selected nodes and visible edges
	 *	of the given graph.
	 *	@param item the graph
	 *	@param placement order in which the nodes start
	 *	@param force<code>true</code> always runs edges from source to target
	 *	@param skip fraction of<code>preferredDuration</code> used for each 
	 *	single resize
	 *	@param preferredDuration preferred duration, not negative
	 */
	public Animation shrinkGroup(Graph item,
		Placement placement, 
		boolean force, double skip, long preferredDuration)
	{
        if (preferredDuration < 0)
        {
            throw new IllegalArgumentException(
                "preferredDuration  = " + preferredDuration + " < 0");
        }
		return resizeGroup(item, false, placement, force, skip, preferredDuration);
	}

	/* Shared implementation. */
	private Animation resizeGroup(Graph rc, 
		boolean enlarge, Placement placement,
		boolean force, double skip, long preferredDuration)
	{
		Embedding edges = rc.getEmbedding();
		// The strategy is copied before capture so that the shared static placements are never
		// changed. Two groups built from the same placement each get their own reference
		// coordinates.
		Placement ctx = placement.copy();
		ctx.capture(rc); // store reference coordinates
		// This is the time each single resize takes. With preferredDuration 1000 and skip 0.25 it
		// is 250 ms, which leaves 750 ms over which the node start times are spread.
		long delay = (long)(preferredDuration * skip);
		AnimationGroup all = AnimationSets.group();
		// A one-millisecond pause is appended after every step. The same instance is added to
		// every sequence.
		Animation buffer = AnimationSets.delay(1); // breathing space
		// The countdown is clamped at zero, so a skip above 1 makes every node start at once
		// instead of giving negative offsets.
		long countdown = Math.max(0, preferredDuration - delay);
		NodeCursor nc = rc.nodes();
		while (nc.valid())
		{
			NodeRealizer node = rc.nodeAt(nc.index());
			if (node.isSelected())
			{
				// A node's start offset is its placement position times the countdown. With a
				// countdown of 750 ms, a node at position 0.5 starts its resize after 375 ms.
				long leadTime = (long)(ctx.positionOf(node) * countdown);
				NodeResize sizeChange;
				if (enlarge)
				{
					// Grow's target size is the node's size at build time. begin collapses the
					// node to 0 x 0 and shows it, and end puts back the exact captured size.
					final class Grow implements Size, Hook
					{
						private final double w;
						private final double h;
						private final NodeRealizer node;
						Grow(NodeRealizer node)
						{
							this.w = node.getWidth();
							this.h = node.getHeight();
							this.node = node;
						}
						public double width()
						{
							return w;
						}						
						public double height()
						{
							return h;
						}
						public void begin()
						{
							node.setSize(0, 0);
							node.setVisible(true);
						}
						public void end()
						{
							node.setSize(w, h);
						}
					}
					Grow animation = new Grow(node);
					sizeChange = new NodeResize(node, animation, 
						animation, delay, listener);
					// The node stays hidden from build time until its own delayed Grow begins, so
					// nodes that start late do not show at full size first.
					node.setVisible(false);
				}
				else
				{
					// Shrink targets 0 x 0. On completion it gives the node back its original size
					// but leaves it hidden, so the node keeps its dimensions while invisible.
					final class Shrink extends Step implements Size
					{
						private final double w;
						private final double h;
						private final NodeRealizer node;
						Shrink(NodeRealizer node)
						{
							this.w = node.getWidth();
							this.h = node.getHeight();
							this.node = node;
						}
						public double width()
						{
							return 0;
						}						
						public double height()
						{
							return 0;
						}
						@Override
						public void end()
						{
							node.setSize(w, h);
							node.setVisible(false);
						}
					}
					Shrink animation = new Shrink(node);
					sizeChange = new NodeResize(node, animation,
						animation, delay, listener);
				}
				AnimationGroup build = AnimationSets.sequence();
				// Each selected node's start offset is recorded under its node, so the
				// edge loop below can time edges against both of their endpoints.
				edges.put(nc.node(), new Long(leadTime));
				// An offset of zero adds no delay step to the sequence.
				if (0 < leadTime)
				{
					build.add(AnimationSets.delay(leadTime));
				}
				build.add(sizeChange);
				build.add(buffer);
				all.add(build);
				// animate labels
				int k = node.getPortCount();
				for (int j = 0; j < k; j++)
				{
					PortInfo pi = node.getPort(j);
					// Only ports with a label of at least one character get a label animation.
					if (pi.hasLabel() && 1 <= pi.getText().length())
					{
						Flip labelAnimation = new Flip(enlarge);
						DirectAnimation label = new DirectAnimation(
							new LabelSource(pi), getContext(),
							labelAnimation, new LabelSwitch(pi, enlarge),
							delay, listener);
						// Labels start in the opposite of their final state: hidden when growing,
						// shown when shrinking.
						pi.setVisible(!enlarge);
						AnimationGroup sub = AnimationSets.sequence();
						sub.add(AnimationSets.delay(leadTime));
						sub.add(label);
						sub.add(buffer);
						all.add(sub);
					}
				}
			}
			nc.next();
		}
		EdgeCursor ec = rc.edges();
		while (ec.valid())
		{
			NodeRealizer a = rc.nodeAt(ec.edge().sourceIndex());
			NodeRealizer b = rc.nodeAt(ec.edge().targetIndex());
			EdgeLayout item = rc.edgeLayout(ec.edge());
			// Only edges inside the group (both ends selected) are animated; the others stay as they are.
			if (item.isVisible() && a.isSelected() && b.isSelected())
			{
				// The two copies hold the opposite visibility states that the item moves between.
				// The placeholder takes the state the item should end in.
				EdgeLayout placeholder = item.copy();
				placeholder.setVisible(enlarge);
				EdgeLayout buffer1 = item.copy(); 
				buffer1.setVisible(!enlarge);
				// This lookup expects both endpoints to have an entry from the node loop, under
				// their nodes (the realizers' keys).
				long a0 = ((Long)edges.get(a.getKey())).longValue();
				long b0 = ((Long)edges.get(b.getKey())).longValue();
				// The edge runs from the endpoint that starts earlier, unless force is set, in
				// which case it always runs from source to target.
				boolean first = force || a0 <= b0;
				long cue = first ? a0 : b0;
				// When growing, an edge waits until its first endpoint has finished its resize.
				// When shrinking, it starts one resize length earlier. With a0 = 100, b0 = 400 and
				// delay 250, a growing edge starts at 350 ms.
				long leadTime = cue + (enlarge ? delay : -delay);
				// An edge travels for the gap between its endpoints' start times, but for at least
				// 250 ms. With a0 = 100 and b0 = 400 that is 300 ms. With force set and a0 = 400,
				// b0 = 100 the difference is -300, so 250 is used.
				long duration = Math.max(first ? b0 - a0 : a0 - b0, 250);
				MoveItem animation = new MoveItem(item, 
					placeholder, buffer1, first,
					new ItemPairFlag(item, placeholder), 
					duration, listener);
				// The real item is set to its starting state now, so it is hidden before a grow
				// begins and still shown before a shrink begins.
				item.setVisible(!enlarge);
				AnimationGroup build = AnimationSets.sequence();
				if (0 < leadTime)
				{
					build.add(AnimationSets.delay(leadTime));
				}
				build.add(animation);
				build.add(buffer);
				all.add(build);
				// animate labels
				int k = item.getPortCount();
				for (int j = 0; j < k; j++)
				{
					PortInfo pi = item.getPort(j);
					if (pi.hasLabel() && 1 <= pi.getText().length())
					{
						Flip labelAnimation = new Flip(enlarge);
						DirectAnimation label = new DirectAnimation(
							new LabelSource(pi), getContext(),
							labelAnimation, new LabelSwitch(pi, enlarge),
							delay, listener);
						pi.setVisible(!enlarge);
						AnimationGroup sub = AnimationSets.sequence();
						// An edge's labels appear or vanish only after the edge itself has
						// finished moving.
						sub.add(AnimationSets.delay(leadTime + duration));
						sub.add(label);
						sub.add(buffer);
						all.add(sub);
					}
				}
			}
			ec.next();
		}
		// The embedding is handed back once all offsets have been read into the animations.
		// Nothing built here refers to it afterwards.
		rc.releaseEmbedding(edges);
		return all;
	}

	/**
	 *	Constructor equivalent.
	 */
	public static Layer forNode(NodeRealizer node)
	{
		// The layer is built from the realizer's node, not from the realizer itself.
		return new NodeLayer(node.getNode());
	}

	/**
	 *	Constructor equivalent.
	 */
	public static Layer forItem(EdgeLayout item)
	{
		EdgeLayerBuilder layer = new EdgeLayerBuilder();
		layer.combine(
			layer.wrap(item.getSourcePoint()),
			layer.wrap(item.getTargetPoint()),
			item.copy()
		);
		return layer;
	}

	/**
	 *	Renders the given label once into an image and returns a layer
	 *	that draws this image.
	 **/
	public static Layer fromPainter(PortInfo pi)
	{
		// The rectangle starts with a width and height of -1 before computeBounds fills it in.
		Rectangle bounds = new Rectangle(-1, -1);
		pi.computeBounds(bounds);
		// A one-pixel margin on every side keeps antialiased edges inside the image. Bounds of 10,
		// 20, 30 x 12 become 9, 19, 32 x 14.
		bounds.grow(1, 1);
		final BufferedImage image = 
			Animations.createImage(bounds);
		Graphics2D g2d = image.createGraphics();
		try
		{
			g2d.setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			// The label is drawn at its own coordinates, shifted so that the top-left of the
			// bounds falls on image pixel 0, 0.
			g2d.translate(-bounds.x, -bounds.y); // bounds origin -> 0, 0
			pi.paint(g2d);
		}
		finally
		{
			// The graphics context is released even if painting throws.
			g2d.dispose();
		}
		return new ImageLayer() {
			public void paintBackground(Graphics2D g2d)
			{
				// nothing
			}
			public void paintOverlay(Graphics2D g2d)
			{
				// The image goes back at the bounds origin, which undoes the shift used while
				// painting it.
				g2d.drawImage(image, bounds.x, bounds.y, null);
			}
			public Rectangle getBounds()
			{
				// A new rectangle is returned on each call, so callers cannot move the captured
				// bounds.
				return new Rectangle(bounds);
			}
		};
	}

	/**
	 *	Creates a player. It is attached to the listener if it's non-null, 
	 *	otherwise to the diagram.
	 */
	public AnimationPlayer createPlayer()
	{
		AnimationPlayer p = new AnimationPlayer(false);
		// The listener, if there is one, receives the player. Otherwise the player is attached to
		// the diagram.
		p.attach(listener != null ? listener : renderer);
		return p;
	}

	private static final class CircularPlacement extends Placement
	{
		private double x0 = 0, y0 = 0;
		private final boolean clockwise;
		public CircularPlacement()
		{
			this(false);
		}
		public CircularPlacement(boolean clockwise)
		{
			super();
			this.clockwise = clockwise;
		}
		@Override
		public void capture(Graph tc)
		{
			// The centre of the graph bounds is the reference point for every node's angle.
			x0 = tc.getBounds().getCenterX();
			y0 = tc.getBounds().getCenterY();
		}
		@Override
		public double positionOf(NodeRealizer node)
		{
			if (!clockwise)
			{
				// The result is the node's angle around the graph centre, shifted by three
				// quarters of a turn and divided by a full turn. A node directly right of the
				// centre (atan2 = 0) gets 0.75.
				return (3 * Math.PI / 2 + Math.atan2(
					node.getCenterY() - y0, node.getCenterX() - x0)
					) / (2 * Math.PI);
			}
			// This is the same as above but with the angle subtracted, so the order runs the other
			// way. A node directly right of the centre still gets 0.75.
			return (3 * Math.PI / 2 - Math.atan2(
				node.getCenterY() - y0, node.getCenterX() - x0)
				) / (2 * Math.PI);
		}
		@Override
		public Placement copy()
		{
			// The copy starts with reset reference coordinates and keeps only the direction.
			return new CircularPlacement(clockwise);
		}
	}

	private static final class LinearPlacement extends Placement
	{
		private double x0 = 0;
		private double x1;
		/**
		 * The tiny width keeps the division in positionOf finite before capture runs.
		 */
		private double w = 1e-16;
		private final boolean reverse;
		public LinearPlacement()
		{
			this(false);
		}
		public LinearPlacement(boolean reverse)
		{
			super();
			x1 = x0 + w;
			this.reverse = reverse;
		}
		@Override
		public void capture(Graph g)
		{
			x0 = g.getBounds().getX();
			w = g.getBounds().getWidth();
			// A graph of zero width would divide by zero. With the tiny width, every node at x0
			// gets position 0.
			if (w == 0)
			{
				w = 1e-16;
			}
			x1 = x0 + w;
		}
		@Override
		public double positionOf(NodeRealizer node)
		{
			if (!reverse)
			{
				// The position is the x offset from the left of the graph bounds divided by their
				// width. With x0 = 100 and w = 200, a node at x 150 gets 0.25, and 0.75 in
				// reverse.
				return (node.getX() - x0) / w;
			}
			return (x1 - node.getX()) / w;
		}
		@Override
		public Placement copy()
		{
			return new LinearPlacement(reverse);
		}
	}

	// ----------------------- passive objects -----------------------

	/**
	 *	Edge strategy that keeps the current visibility and selection state.
	 */
	public static final EdgeStrategy edgeStrategyKeep = 
		new EdgeStrategy()
	{
		@Override
		Hook itemHandler(final EdgeLayout item)
		{
			// The handler records the item's visibility at the moment it is requested.
			return new ItemFlag(item, item.isVisible());
		}
		@Override
		Hook pairHandler(final EdgeLayout heart, final EdgeLayout follower)
		{
			return null;
		}
		@Override
		Hook nodeHandler(final NodeRealizer node)
		{
			return new NodeFlag(node, node.isVisible());
		}
		@Override
		Hook defaultHandler()
		{
			// Keep supplies no hook for pairs or by default, so nothing changes the items when the
			// animation ends.
			return null;
		}
	};

	/**
	 *	Edge strategy that leaves items and nodes switched off.
	 */
	public static final EdgeStrategy edgeStrategyOff = 
		new EdgeStrategy()
	{
		// One step instance is shared by every animation that asks this strategy for its default
		// handler.
		private final Step step = new Step();
		@Override
		Hook itemHandler(final EdgeLayout item)
		{
			return new ItemFlag(item, false);
		}
		@Override
		Hook pairHandler(final EdgeLayout heart, final EdgeLayout follower)
		{
			return new ItemPairFlag(heart, follower);
		}
		@Override
		Hook nodeHandler(final NodeRealizer node)
		{
			return new NodeFlag(node, false);
		}
		@Override
		Hook defaultHandler()
		{
			return step;
		}
	};

	/**
	 *	Edge strategy that resets items and nodes.
	 */
	public static final EdgeStrategy edgeStrategyDefault = 
		new EdgeStrategy()
	{
		private final Step step = new Step();
		@Override
		Hook itemHandler(final EdgeLayout item)
		{
			return new ItemReset(item);
		}
		@Override
		Hook pairHandler(final EdgeLayout heart, final EdgeLayout follower)
		{
			return new ItemPairFlag(heart, follower);
		}
		@Override
		Hook nodeHandler(final NodeRealizer node)
		{
			return new NodeReset(node);
		}
		@Override
		Hook defaultHandler()
		{
			return step;
		}
	};

	/**
	 *	Quality that makes the factory create direct animations.
	 */
	public static final Quality qualityDirect = new Quality();

	/**
	 *	Quality that new factories start with.
	 */
	public static final Quality qualityDefault = new Quality();

	/**
	 *	Further quality; like every quality other than<code>qualityDirect</code> 
	 *	it makes the factory create cached animations.
	 */
	public static final Quality qualityCached = new Quality();

	/* Shared instance. */
	public static final Placement circularForward = new CircularPlacement();

	/* Shared instance. */
	public static final Placement circularReverse = 
		new CircularPlacement(true);

	/* Shared instance. */
	public static final Placement linearForward = new LinearPlacement();

	/* Shared instance. */
	public static final Placement linearReverse = new LinearPlacement(true);

	// --------------------- instance logic ---------------------

	/* Current quality setting. */
	Quality quality;

	/* Associated diagram. */
	Diagram renderer;

	/* Associated listener. */
	AnimationListener listener;

}
