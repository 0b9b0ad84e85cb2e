package unnamed;

import java.util.Vector;

/**
 * A node in molecular structure.
 */

public class MolNode implements Cloneable {

	/**
	 * Bonds connecting with other MolNode(s)
	 */
	protected Vector bonds;

	public MolNode () {
		// Starts with room for four bonds and grows by four at a time.
		bonds = new Vector(4, 4);
	}

	public Vector	getBonds() {
		return bonds;
	}

	/**
	 * Add a bond connecting to this node.
	 * @param bond The bond to be added
	 */
	public synchronized void addBond (EndPair bond) {
		// Duplicates are found with equals, so a bond equal to one already held is not added
		// twice.
		if (!bonds.contains(bond))
			bonds.addElement(bond);
	}

	/**
	 * Remove a bond connecting to this node.
	 * @param bond The bond to be removed
	 */
	public synchronized void removeBond (EndPair bond) {
		// Walks backwards so a removal does not shift elements still to be checked.
		for (int i = bonds.size() - 1; i >= 0; --i) {
			if (bonds.elementAt(i) == bond)
				bonds.removeElementAt(i);
		}
	}

	/**
	 * mark all MolNode elements that belong to the
	 * connected component containing this atom
	 */

	public void collectComponent(Vector marked) {

		// Marking before recursing stops the walk from circling a ring. Recursion depth can reach
		// the component's size.
		marked.addElement(this);

		for (int j = bonds.size() -1; j >= 0; j--) {
			EndPair ep = (EndPair) bonds.elementAt(j);
			MolNode dst = (ep.endA == this) ? ep.endB : ep.endA;
			if (!marked.contains(dst))
				dst.collectComponent(marked);
		}
	}

	// shortest closed path through this node, found via each bond but the last one
	public synchronized int getRingSize () {
		// Starting one below MAX_VALUE keeps size + 1 from overflowing when no path is found.
		int size = Integer.MAX_VALUE - 1;
		// A ring uses two bonds of this node, so trying all but one bond finds it. With under two
		// bonds the loop is skipped and MAX_VALUE is returned.
		for (int i = bonds.size() - 2; i >= 0; --i) {
			EndPair bond = (EndPair) bonds.elementAt(i);
			int n = bond.otherEnd(this).pathLength(this, bond);
			if (n < size)
				size = n;
        }
		// Adds back the bond to this node. In a six-ring the neighbour's path is 5, giving 6.
		return size + 1;
	}

	// breadth-first distance from this node to target, not using startBond
	private int pathLength (MolNode target, EndPair startBond) {
		Vector	done = new Vector();
		Vector	nodes = new Vector();
		Vector	current = new Vector();
		nodes.addElement(this);
		int		s = 0;
		while (nodes.size() > 0) {
			for (int i = nodes.size() - 1; i >= 0; --i) {
				done.addElement(nodes.elementAt(i));
			}
			current.removeAllElements();
			for (int i = nodes.size() - 1; i >= 0; --i) {
				MolNode mn = (MolNode) nodes.elementAt(i);
				Vector  bd = mn.getBonds();
				for (int j = bd.size() - 1; j >= 0; --j) {
					EndPair bond = (EndPair) bd.elementAt(j);
					if (!bond.equals(startBond)) {
						MolNode node = bond.otherEnd(mn);
						if (node == target)
							return ++s;
						else if (!done.contains(node))
							current.addElement(node);
					}
				}
			}
			nodes.removeAllElements();
			for (int i = current.size() - 1; i >= 0; --i)
				nodes.addElement(current.elementAt(i));
			// s counts finished breadth-first levels, and a hit returns s + 1.
			s++;
		}
		return Integer.MAX_VALUE;
	}

	protected synchronized void copyBondsTo (MolNode mn) {
		mn.bonds.removeAllElements();
		for (int i = 0; i < bonds.size(); ++i) {
			mn.bonds.addElement(bonds.elementAt(i));
		}
	}

	/**
	 * Returns a copy of the MolNode.
	 */
	
	public synchronized Object clone () {
		MolNode mn = new MolNode();
		// The new node holds the same bond objects, not copies of them.
		copyBondsTo(mn);
		return mn;
	}
}
