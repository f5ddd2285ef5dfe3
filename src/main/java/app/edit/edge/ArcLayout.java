package app.edit.edge;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge drawn as an arc from the source port to the target port, bulging to the left of the
 * line between them: by a fixed height, or by a ratio of that line's length.
 */
public class ArcLayout extends EdgeLayout {
    public static final byte FIXED_HEIGHT = 0;
    public static final byte FIXED_RATIO = 1;

    private byte type = FIXED_RATIO;
    private float height = 20;
    private float ratio = 0.25f;

    public ArcLayout() {
    }

    public ArcLayout(ArcLayout l) {
        super(l);
        type = l.type;
        height = l.height;
        ratio = l.ratio;
    }

    @Override
    public EdgeLayout copy(EdgeLayout el) {
        // Only another ArcLayout carries type, height and ratio over. Others go to the base copy.
        return el instanceof ArcLayout ? new ArcLayout((ArcLayout) el) : super.copy(el);
    }

    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; invalidate(); }
    public void setHeight(float height) { this.height = height; invalidate(); }
    public void setRatio(float ratio) { this.ratio = ratio; invalidate(); }

    /** The bulge of the arc at its middle. */
    public double getArcHeight(double chord) {
        // Any type other than FIXED_HEIGHT scales with the chord.
        return type == FIXED_HEIGHT ? height : ratio * chord;
    }

    @Override
    protected byte buildPath(Point2D src, Point2D tgt) {
        NodeRealizer rs = getSourceRealizer(), rt = getTargetRealizer();
        double sx = getSourcePort().screenX(rs), sy = getSourcePort().screenY(rs);
        double tx = getTargetPort().screenX(rt), ty = getTargetPort().screenY(rt);
        double dx = tx - sx, dy = ty - sy, len = Math.hypot(dx, dy);
        // a quadratic curve whose control point lies twice the bulge off the middle
        double k = len == 0 ? 0 : 2 * getArcHeight(len) / len;
        GeneralPath arc = new GeneralPath();
        arc.moveTo(sx, sy);
        // The offset (dy, -dx) * k is perpendicular to the chord and 2 * bulge long. A quadratic
        // curve reaches half its control offset at its middle, so chord 100 with ratio 0.25 gives
        // bulge 25 and a control point 50 off.
        arc.quadTo((sx + tx) / 2 + dy * k, (sy + ty) / 2 - dx * k, tx, ty);
        return PathRouter.routeFlattened(this, arc, shapePath, src, tgt);
    }
}
