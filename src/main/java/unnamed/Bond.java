/*
 * Represents a bond between two Atom ends, with an int style that packs the type into bits 0-2,
 * the position into bits 3-5 and the mode into bits 6-7. The static helpers and instance accessors
 * read and rewrite those fields by masking. Changing the type makes both end atoms reassign their
 * hydrogens.
 */
package unnamed;

public class Bond extends EndPair {
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 0;
    public static final int SINGLE = 1;
    public static final int MAX_STYLE = 6;
    public static final int IN_RING = 1;
    public static final int IN_CHAIN = 2;
    protected int style;
    /**
     * Nine entries indexed by type value; index 0 (ANY) keeps Java's default of 0.
     */
    static final int[] VALENCE_TABLE;

    static {
        int[] v = new int[9];
        v[SINGLE] = 2;
        v[2] = 4;
        v[3] = 6;
        v[AROMATIC] = 3;
        v[SINGLE_OR_DOUBLE] = 2;
        v[SINGLE_OR_AROMATIC] = 2;
        v[DOUBLE_OR_AROMATIC] = 4;
        v[8] = 2;
        VALENCE_TABLE = v;
    }

    public Bond(Atom a, Atom b, int conn) {
        super(a, b);
        // Stored unmasked, so bits above 7 survive; getType still reads only the low three bits.
        this.style = conn;
    }

    public Bond(Atom a, Atom b) {
        this(a, b, SINGLE);
    }

    public synchronized void swapEnds() {
        MolNode n = this.endA;
        this.endA = this.endB;
        this.endB = n;
    }

    /**
     * Euclidean distance between the two atom positions, e.g. (0,0,0) to (3,4,0) gives 5; returns
     * 0 if either end is null, and both ends must be Atoms.
     */
    public double bondLength() {
        if (this.endA != null && this.endB != null) {
            Atom a = (Atom) this.endA;
            Atom b = (Atom) this.endB;
            double dx = a.posX - b.posX;
            double dy = a.posY - b.posY;
            double dz = a.posZ - b.posZ;
            return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
        }
        return 0.0d;
    }

    // Packs type (bits 0-2), position (bits 3-5) and mode (bits 6-7) into one style value.
    public static final int packStyle(int type, int position, int mode) {
        return (((position & 7) << 3) | (type & 7)) | ((mode & 3) << 6);
    }

    public static final int extractType(int style) {
        return style & 7;
    }

    public static final int extractPosition(int style) {
        return (style >> 3) & 7;
    }

    public static final int extractMode(int style) {
        return (style >> 6) & 3;
    }

    public int getStyle() {
        return this.style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getType() {
        return this.style & 7;
    }

    public synchronized void setType(int type) {
        // -8 clears bits 0-2 and keeps position and mode: style 73 (mode 1, position 1, type 1)
        // with setType(2) becomes 72|2 = 74. Types wrap with & 7, so 9 is stored as 1.
        this.style = (this.style & -8) | (type & 7);
        if (this.endA != null) {
            ((Atom) this.endA).assignHydrogens();
        }
        if (this.endB != null) {
            ((Atom) this.endB).assignHydrogens();
        }
    }

    public int getPosition() {
        return (this.style >> 3) & 7;
    }

    public synchronized void setPosition(int position) {
        // -57 clears only bits 3-5 before the new position is or-ed in.
        this.style = (this.style & -57) | ((position & 7) << 3);
    }

    public int getMode() {
        return (this.style >> 6) & 3;
    }

    public synchronized void setMode(int mode) {
        // -193 clears only bits 6-7.
        this.style = (this.style & -193) | ((mode & 3) << 6);
    }

    public Object clone() {
        // The copy shares the same Atom objects; only the style value is duplicated.
        Bond b = new Bond((Atom) this.endA, (Atom) this.endB);
        b.style = this.style;
        return b;
    }
}
