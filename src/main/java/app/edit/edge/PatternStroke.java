/*
 * Defines stroke objects that carry a solid, dashed or dotted type code, supplies fixed presets
 * for each type, and writes strokes to object streams and reads them back. Preset constants are
 * gathered into a per-type table in the static block, which getPreset and readStroke index by type
 * and 1-based number. Custom strokes go through intern, which keeps one shared instance per set of
 * equal settings in a synchronized map keyed by equals and hashCode. readStroke expects the exact
 * byte order that writeStroke produces.
 */
package app.edit.edge;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A BasicStroke tagged with a solid, dashed or dotted type. Presets are
 * shared, custom strokes are interned.
 */
public class PatternStroke extends BasicStroke {
	/**
	 * These type codes double as row indexes into presets, so readStroke's range check against
	 * presets.length depends on them staying 0, 1 and 2.
	 */
	public static final byte TYPE_SOLID = 0;
	public static final byte TYPE_DASHED = 1;
	public static final byte TYPE_DOTTED = 2;

	// marks strokes that are not presets
	public static final byte TYPE_CUSTOM = 127;
	
	// miter limit shared by all strokes
	private final static float MITER_LIMIT = 1.45f;

	/**
	 * Row n holds the presets of type n, and column k holds the preset whose line width is k+1;
	 * the rows are filled in the static block below.
	 */
	private static PatternStroke[][] presets = new PatternStroke[3][];
	/**
	 * Each custom stroke is stored as both key and value, so a lookup with an equal candidate
	 * returns the instance stored first; callers synchronize on this map.
	 */
	private static Map cache = new HashMap(11);
	public final static PatternStroke SOLID_1 =
		new PatternStroke(1.0f);
	public final static PatternStroke SOLID_2 =
		new PatternStroke(2.0f);
	public final static PatternStroke SOLID_3 =
		new PatternStroke(3.0f);
	public final static PatternStroke SOLID_4 =
		new PatternStroke(4.0f);
	public final static PatternStroke SOLID_5 =
		new PatternStroke(5.0f);
	public final static PatternStroke SOLID_6 =
		new PatternStroke(6.0f);
	public final static PatternStroke SOLID_7 =
		new PatternStroke(7.0f);
		
	/**
	 * Dash lengths grow with line width, six on and two off per unit, so DASH_3 uses 18 and 6.
	 */
	public final static PatternStroke DASH_1 =
		new PatternStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 6, 2 }, 0, TYPE_DASHED);
	public final static PatternStroke DASH_2 =
		new PatternStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 12, 4 }, 0, TYPE_DASHED);
	public final static PatternStroke DASH_3 =
		new PatternStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 18, 6 }, 0, TYPE_DASHED);
	public final static PatternStroke DASH_4 =
		new PatternStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 24, 8 }, 0, TYPE_DASHED);
	public final static PatternStroke DASH_5 =
		new PatternStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 30, 10 }, 0, TYPE_DASHED);
		
	/**
	 * Dot on and off lengths equal the line width, so DOT_4 uses 4 and 4.
	 */
	public final static PatternStroke DOT_1 =
		new PatternStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 1, 1 }, 0, TYPE_DOTTED);
	public final static PatternStroke DOT_2 =
		new PatternStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 2, 2 }, 0, TYPE_DOTTED);
	public final static PatternStroke DOT_3 =
		new PatternStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 3, 3 }, 0, TYPE_DOTTED);
	public final static PatternStroke DOT_4 =
		new PatternStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 4, 4 }, 0, TYPE_DOTTED);
	public final static PatternStroke DOT_5 =
		new PatternStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[] { 5, 5 }, 0, TYPE_DOTTED);
		
	private byte type;
	
	static {
		presets[0] = new PatternStroke[7];
		presets[1] = new PatternStroke[5];
		presets[2] = new PatternStroke[5];
		
		presets[0][0] = SOLID_1;
		presets[0][1] = SOLID_2;
		presets[0][2] = SOLID_3;
		presets[0][3] = SOLID_4;
		presets[0][4] = SOLID_5;
		presets[0][5] = SOLID_6;
		presets[0][6] = SOLID_7;
		
		presets[1][0] = DASH_1;
		presets[1][1] = DASH_2;
		presets[1][2] = DASH_3;
		presets[1][3] = DASH_4;
		presets[1][4] = DASH_5;

		presets[2][0] = DOT_1;
		presets[2][1] = DOT_2;
		presets[2][2] = DOT_3;
		presets[2][3] = DOT_4;
		presets[2][4] = DOT_5;
		
	}
	
	
	private PatternStroke(float width) {
		// A cap and join of 0 are BasicStroke.CAP_BUTT and JOIN_MITER, the same cap and join the
		// dashed and dotted presets pass by name.
		super(width, 0, 0, MITER_LIMIT);
		type = TYPE_SOLID;
	}
	
	private PatternStroke(float width, int cap, int join, float miterlimit, float[] dash, float dashphase, byte type) {
		super(width, cap, join, miterlimit, dash, dashphase);
		this.type = type;
	}
	
	/**
	 * Returns the shared custom stroke equal to the given settings.
	 */
	public static PatternStroke intern(float width, int cap, int join, float miterlimit, float[] dash, float dashphase) {
		// The candidate is built outside the lock and dropped if an equal stroke is already
		// cached.
		PatternStroke temp = new PatternStroke(width, cap, join, miterlimit, dash, dashphase, TYPE_CUSTOM);
		synchronized(cache) {
			PatternStroke stroke = (PatternStroke)cache.get(temp);
			if(stroke == null) {
				cache.put(temp, temp);
				stroke = temp;
			}
			return stroke;
		}
	}

	@Override
	public int hashCode() {
		// Only type and width feed the hash, and equals compares both, so equal strokes hash
		// alike; a custom stroke of width 1.5 hashes to (5+127)*1.5 = 198.
		return (int)((5+type) * getLineWidth());
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof PatternStroke)) {
			return false;
		} else {
			PatternStroke ps = (PatternStroke)obj;
			float[] obj1 = ps.getDashArray();
			float[] obj2 = this.getDashArray();
			// The exclusive or is true when exactly one of the two strokes has no dash pattern.
			if(( obj1 == null) ^ ( obj2 == null)) {
				return false; // both should either be != or == null
			} else if(obj2 != null) {
				if( obj1.length != obj2.length) {
					return false;
				} else {
					for(int i = 0; i < obj2.length; i++) {
						if(obj1[i] != obj2[i]) {
							return false;
						}
					}
				}
			}
			return ps.getDashPhase() == this.getDashPhase()
				&& ps.getEndCap() == this.getEndCap()
				&& ps.getLineJoin() == this.getLineJoin()
				&& ps.getLineWidth() == this.getLineWidth()
				&& ps.getMiterLimit() == this.getMiterLimit()
				&& ps.getType() == this.getType();
		}
	}

	/**
	 * Returns a preset stroke.
	 * @param num the number of the preset, counting from 1
	 * @param type the TYPE_xxx of the preset
	 * @return the requested stroke
	 */
	public static PatternStroke getPreset(int num, byte type) {
		// Out-of-range numbers are clamped, so getPreset(9, TYPE_DASHED) returns DASH_5 and
		// getPreset(0, TYPE_DOTTED) returns DOT_1; a type outside 0 to 2 throws an index
		// exception.
		if(num <= 0) {
			num = 1;
		} else if(num > presets[type].length) {
			num = presets[type].length;
		}
		return presets[type][num-1];
	}
	/**
	 * Returns the TYPE_xxx of this stroke.
	 */
	public byte getType() {
		return type;
	}
	
	/**
	 * Returns 15 strokes, SOLID_1 to SOLID_5, then the dashed and then the dotted presets, in that
	 * order.
	 */
	public static Vector getAllPresets() {
		Vector vector = new Vector();
		vector.add(SOLID_1);
		vector.add(SOLID_2);
		vector.add(SOLID_3);
		vector.add(SOLID_4);
		vector.add(SOLID_5);
		
		vector.add(DASH_1);
		vector.add(DASH_2);
		vector.add(DASH_3);
		vector.add(DASH_4);
		vector.add(DASH_5);
		
		vector.add(DOT_1);
		vector.add(DOT_2);
		vector.add(DOT_3);
		vector.add(DOT_4);
		vector.add(DOT_5);
		
		return vector;
	}
	public static void writeStroke(ObjectOutputStream oos, PatternStroke ps) throws IOException {
		// The leading byte is read back and ignored by readStroke.
		oos.writeByte(0);
		byte type = ps.getType();
		oos.writeByte(type);
		if(type != TYPE_CUSTOM) {
			// A preset's width equals its 1-based number, so the width byte lets readStroke look
			// it up with getPreset; DASH_3 is written as the bytes 0, 1, 3.
			oos.writeByte((byte)(int)ps.getLineWidth());
		} else {
			float[] dash = ps.getDashArray();
			if(dash == null) {
				// A count of 0 stands for no dash pattern, and readStroke then passes a null dash
				// array.
				oos.writeInt(0);
			} else {
				oos.writeInt(dash.length);
				for(int i = 0; i < dash.length; i++) {
					oos.writeFloat(dash[i]);
				}
			}
			oos.writeFloat(ps.getLineWidth());
			oos.writeInt(ps.getEndCap());
			oos.writeInt(ps.getLineJoin());
			oos.writeFloat(ps.getMiterLimit());
			oos.writeFloat(ps.getDashPhase());
		}
	}
	
	public static PatternStroke readStroke(ObjectInputStream ois) throws IOException {
		ois.readByte();
		byte type = ois.readByte();
		if(type != TYPE_CUSTOM) {
			// Type bytes with no preset row are rejected here, before getPreset would index past
			// the table.
			if(type < 0 || type >= presets.length) {
				throw new IOException("unknown stroke type " + type);
			}
			return PatternStroke.getPreset(ois.readByte(), type);
		} else {
			int count = ois.readInt();
			float[] dash = null;
			// A count of zero or below leaves dash null, which gives an undashed custom stroke.
			if(count > 0) {
				// grow the array as values arrive instead of trusting the count up front
				dash = new float[Math.min(count, 64)];
				for(int i = 0; i < count; i++) {
					if(i == dash.length) {
						// The long product keeps the doubling from overflowing int; for a count of
						// 200 the array grows from 64 to 128 and then to 200.
						dash = Arrays.copyOf(dash, (int)Math.min((long)count, dash.length * 2L));
					}
					dash[i] = ois.readFloat();
				}
			}
			// Java evaluates these arguments left to right, which matches the order writeStroke
			// wrote width, cap, join, miter limit and phase.
			return PatternStroke.intern(
				 ois.readFloat(),
				 ois.readInt(),
				 ois.readInt(),
				 ois.readFloat(),
				 dash,
				 ois.readFloat());
		}
	}

}
