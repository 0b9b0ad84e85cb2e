/*
 * Holds two MolNode ends as an unordered pair: equals matches the same two node objects in either
 * order, and hashCode xors their identity hashes so swapped pairs hash alike. otherEnd, swapEnds
 * and copyTo work on the references directly.
 */
package unnamed;

public class EndPair {
    protected MolNode endA;
    protected MolNode endB;

    public EndPair(MolNode nodea, MolNode nodeb) {
        this.endA = nodea;
        this.endB = nodeb;
    }

    public final MolNode getEndA() {
        return this.endA;
    }

    public void setEndA(MolNode a) {
        this.endA = a;
    }

    public final MolNode getEndB() {
        return this.endB;
    }

    public void setEndB(MolNode b) {
        this.endB = b;
    }

    public final synchronized MolNode otherEnd(MolNode node) {
        // Any node that is not endA, including one that is neither end, yields endA.
        if (this.endA == node) {
            return this.endB;
        }
        return this.endA;
    }

    public synchronized void swapEnds() {
        MolNode n = this.endA;
        this.endA = this.endB;
        this.endB = n;
    }

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EndPair) {
            EndPair b = (EndPair) o;
            MolNode na = b.endA;
            MolNode nb = b.endB;
            if ((na == this.endA && nb == this.endB) || (na == this.endB && nb == this.endA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows equals: the same for either direction, from the identity of the ends.
     */
    public final int hashCode() {
        return System.identityHashCode(this.endA) ^ System.identityHashCode(this.endB);
    }

    protected synchronized void copyTo(EndPair b) {
        b.endA = this.endA;
        b.endB = this.endB;
    }

    /**
     * Builds a plain EndPair, so a subclass keeps its own type only by overriding this, as Bond
     * does.
     */
    public synchronized Object clone() {
        return new EndPair(this.endA, this.endB);
    }
}
