/*
 * Holds atoms and bonds in two Vectors, with an optional parent graph. Bonds are linked to their
 * end atoms only when parent is null: then addBond and removeBond update the atoms' own bond
 * lists. A graph with a parent only lists items, so it acts as a subset view whose bonds stay
 * attached. merge, assignTo, addFragment and removeDanglingBonds build or filter the two lists,
 * and copyTo deep-copies them and rewires the clones to each other.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class MoleculeGraph implements Cloneable
{
	protected MoleculeGraph parent;
	/**
	 * Initial capacities come from the constructor, and the lists grow by 32.
	 */
	protected Vector atoms, bonds;


	public MoleculeGraph (MoleculeGraph parent, int natoms, int nbonds)
	{
		this.parent = parent;

		atoms = new Vector (natoms, 32);
		bonds = new Vector (nbonds, 32);
	}

	public MoleculeGraph (MoleculeGraph parent)
	{
		this (parent, 32, 32);
	}

	public MoleculeGraph ()
	{
		this (null);
	}


	public final Vector  getAtoms() { return atoms; }
	public final Vector  getBonds() { return bonds; }


	public void  addAtom (MolNode atom)
	{
		atoms.addElement (atom);
	}

	public void  addBond (EndPair bond)
	{
		synchronized (bonds) {
			bonds.addElement (bond);
			if (parent == null) {
				synchronized (bond) {
					bond.endA.addBond (bond);
					bond.endB.addBond (bond);
				}
			}
		}
	}

	public synchronized void  removeAtom (MolNode atom)
	{
		synchronized (atoms) {
			// The search restarts at idx because each removal shifts the later elements down, so
			// every copy of the atom is removed.
			for (int idx = atoms.indexOf (atom); idx >= 0; idx = atoms.indexOf (atom, idx))
				atoms.removeElementAt (idx);
		}

		Vector ratoms = atom.bonds;
		synchronized (ratoms) {
			// Walks backwards because, in a root graph, removeBond also drops the bond from this
			// same list.
			for (int i = ratoms.size() -1; i >= 0; i--)
				removeBond ((EndPair)ratoms.elementAt (i));
		}
	}

	public synchronized void  removeBond (EndPair bond)
	{
		synchronized (bonds) {
			// Removes every entry identical to the bond. In a root graph it then detaches the bond
			// from both ends and clears its end references.
			for (int i = bonds.size() -1; i >= 0; i--)
				if (bonds.elementAt (i) == bond)
					bonds.removeElementAt (i);
		}

		if (parent == null) {
			MolNode atom = bond.endA, atom2 = bond.endB;
			if (atom != null) {
				atom.removeBond (bond);
				bond.setEndA (null);
			}
			if (atom2 != null) {
				atom2.removeBond (bond);
				bond.setEndB (null);
			}
		}
	}

	public synchronized void  removeGraph (MoleculeGraph mg)
	{
		for (int i = mg.atoms.size() -1; i >= 0; i--)
			removeAtom ((MolNode)mg.atoms.elementAt (i));
	}

	public synchronized void  clear()
	{
		atoms.removeAllElements();
		bonds.removeAllElements();
	}

	public void  removeDanglingBonds()
	{
		// Rebuilds the bond list from the atoms' own bonds, keeping those whose other end is also
		// a member. Listed bonds that are not attached are dropped, and unlisted bonds that join
		// two members are added. Each bond is kept once.
		Vector _bonds = new Vector();

		synchronized (atoms) {
			for (Enumeration e1 = atoms.elements(); e1.hasMoreElements();) {
				MolNode atom = (MolNode)e1.nextElement();
				for (Enumeration e2 = atom.bonds.elements(); e2.hasMoreElements();) {
					EndPair bond = (EndPair)e2.nextElement();
					if (!_bonds.contains (bond)) {	// many-many relation between atoms and bonds
						MolNode atom2 = bond.otherEnd (atom);
						if (atoms.contains (atom2)) _bonds.addElement (bond);
					}
				}
			}
		}

		synchronized (bonds) {
			bonds.removeAllElements();
			for (Enumeration e = _bonds.elements(); e.hasMoreElements();)
				 bonds.addElement (e.nextElement());
		}
	}

	public int  indexOfItem (Object item)
	{
		Vector v = (item instanceof MolNode) ? atoms : bonds;
		synchronized (v) { return v.indexOf (item); }
	}

	public boolean  contains (Object item)
	{
		return indexOfItem (item) < 0 ? false : true;
	}

	public synchronized boolean  isBondComplete (EndPair bond)
	{
		MolNode atom1 = bond.endA, atom2 = bond.endB;

		// Complete means the bond is listed and both of its ends are non-null and listed.
		if (bonds.contains (bond) && atom1 != null && atom2 != null && atoms.contains (atom1) && atoms.contains (atom2))
			return true;
		return false;
	}

	public synchronized int  countCompleteBonds()
	{
		int cnt = 0;
		for (int i = bonds.size() -1; i >= 0; i--)
			if (isBondComplete ((EndPair)bonds.elementAt (i))) cnt += 1;
		return cnt;
	}

	public synchronized boolean  isEmpty()
	{
		return (atoms.size() == 0 && bonds.size() == 0)?  true : false;
	}

	// add the atom and bond objects of 'mg' to the current instance;
	// insert each one of them at most once.

	public void  merge (MoleculeGraph mg)
	{
		// Slots 0 and 1 hold mg's lists and slots 2 and 3 hold this graph's. Pass i appends mg's
		// items into slot i+2, and bond ends are not linked to atoms.
		Vector[] src = new Vector[4];

		src[0] = mg.atoms;
		src[1] = mg.bonds;
		src[2] = atoms;
		src[3] = bonds;

		for (int i = 0; i < 2; i++) {
			Vector src1 = src[2+ i];
			for (Enumeration e = src[i].elements(); e.hasMoreElements();) {
				Object item = e.nextElement();
				if (!src1.contains (item)) src1.addElement (item);
			}
		}
	}

	public void  addFragment (MoleculeGraph mg, MolNode pivot)
	{
		Vector component = new Vector();

		// Adds each atom from pivot's component that is not yet present, then lets
		// removeDanglingBonds set the bonds to those joining member atoms.
		pivot.collectComponent (component);
		for (int i = component.size() -1; i >= 0; i--) {
			MolNode ma = (MolNode)component.elementAt (i);
			if (!atoms.contains (ma)) addAtom (ma);
		}

		removeDanglingBonds();
	}

	public boolean  containsAll (MoleculeGraph mg)
	{
		Vector vt = mg.atoms;
		// Only atoms are compared, so an mg without atoms always gives true.
		for (int i = vt.size() -1; i >= 0; i--)
			if (!atoms.contains (vt.elementAt (i))) return false;
		return true;
	}

	protected synchronized void  copyTo (MoleculeGraph mg)
	{
		mg.parent = parent;
		mg.atoms.removeAllElements();
		// Atoms and bonds are cloned first, and the loop below then redirects the cloned
		// references from the originals to the clones.
		for (Enumeration e = atoms.elements(); e.hasMoreElements();)
			mg.atoms.addElement (((MolNode)e.nextElement()).clone());
		mg.bonds.removeAllElements();
		for (Enumeration e = bonds.elements(); e.hasMoreElements();)
			mg.bonds.addElement (((EndPair)e.nextElement()).clone());

		// re-link the cloned atoms and the cloned bonds to each other
		int natoms = atoms.size();
		for (int i = 0; i < natoms; i++) {
			MolNode ma0 = (MolNode)atoms.elementAt (i);
			MolNode ma1 = (MolNode)mg.atoms.elementAt (i);
			for (int cf, n = 0; n < ma0.bonds.size(); n++) {
				EndPair lk0 = (EndPair)ma0.bonds.elementAt (n);
				if ((cf = bonds.indexOf (lk0)) >= 0) {
					EndPair lk1 = (EndPair)mg.bonds.elementAt (cf);
					// Replaces entry n of the clone's bond list with the cloned bond at the same
					// index in this graph's list. Bonds not listed here keep their original
					// references.
					ma1.bonds.setElementAt (lk1, n);
					// Ends are compared with the original atom, so a cloned bond points to both
					// clones only after both of its atoms have been visited.
					if (lk1.endA == ma0) lk1.endA = ma1;
					if (lk1.endB == ma0) lk1.endB = ma1;
				}
			}
		}
	}

	protected synchronized void  assignTo (MoleculeGraph mg)
	{
		mg.parent = parent;
		Vector[] src = new Vector[4];

		src[0] = mg.atoms;
		src[1] = mg.bonds;
		src[2] = atoms;
		src[3] = bonds;

		// Here slot i is the destination. Element references are copied without cloning, so both
		// graphs end up holding the same atom and bond objects.
		for (int i = 0; i < 2; i++) {
			src[i].removeAllElements();
			for (Enumeration e = src[2+ i].elements(); e.hasMoreElements();)
				 src[i].addElement (e.nextElement());
		}
	}

	public Object  clone()
	{
		// Always builds a plain MoleculeGraph; Molecule overrides this to keep its own type.
		MoleculeGraph mg = new MoleculeGraph();
		copyTo (mg);
		return mg;
	}
}
