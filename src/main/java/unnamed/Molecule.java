/*
 * Extends the atom and bond graph with an origin point, a dimension and a string property table,
 * and adds geometry on atom positions: translation, rotation about an axis through a point,
 * scaling, centring and a median bond length. Atom coordinates are kept relative to the origin, so
 * addAtomAt and merge subtract origins when atoms enter this molecule. copyTo gives the target
 * cloned atoms, bonds and properties, while assignTo makes it share them. exportAs picks an export
 * module from the format string and runs it while holding this molecule's lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Molecule extends MoleculeGraph
{
	/**
	 * Origin the stored atom positions are measured from; the constructor copies it from the
	 * parent, and addAtomAt and merge subtract it.
	 */
	protected double originX, originY, originZ;
	/**
	 * String table that starts with an empty "name"; copyTo gives the target a clone of it,
	 * assignTo hands over this same object.
	 */
	private Properties properties = new Properties();
	/**
	 * When this is 0, getMedianBondLength returns 1.0 without looking at any bond.
	 */
	private int dimension = 2;


	/**
	 * natoms and nbonds are only the initial list capacities; with a parent, the origin is copied
	 * so atoms added later by coordinate share the parent's frame.
	 */
	public Molecule (Molecule parent, int natoms, int nbonds)
	{
		super (parent, natoms, nbonds);
		if (parent != null) setOrigin (parent.getOrigin());
		properties.put ("name", "");
	}

	public Molecule (Molecule parent, Atom atom)
	{
		this (parent, 1, 0);
		addAtom (atom);
		return;
	}

	public Molecule (Molecule parent, Bond bond)
	{
		// Through MoleculeGraph.addBond, the bond is hooked into its end atoms only when parent is
		// null.
		this (parent, 0, 1);
		addBond (bond);
		return;
	}

	public Molecule (Molecule parent)
	{
		this (parent, 32, 32);
	}

	public Molecule ()
	{
		this (null);
	}


	public void  setDimension (int dim)
	{
		dimension = dim;
	}

	public int  getDimension()
	{
		return dimension;
	}

	public void  setProperty (String key, String value)
	{
		properties.put (key, value);
	}

	public String  getProperty (String key)
	{
		return properties.getProperty (key);
	}

	public Properties  getProperties()
	{
		return properties;
	}

	public synchronized void  addAtomAt (Atom atom, double x, double y)
	{
		// Converts the given point into this origin's frame and adds it to any offset the atom
		// already has. Example: originX 2, posX 0, x 5 gives posX 3. posZ is left as it was.
		atom.posX += x - originX;
		atom.posY += y - originY;
		atoms.addElement (atom);
	}

	public synchronized void  merge (MoleculeGraph mg)
	{
		Atom atom;

		// mg must be a Molecule. Its atoms are changed in place to this origin. Example: its
		// originX 5, ours 2, posX 1 becomes 4; Y and Z likewise.
		Molecule mol = (Molecule)mg;
		for (Enumeration e = mol.atoms.elements(); e.hasMoreElements();) {
			atom = (Atom)e.nextElement();
			atom.posX += mol.originX - originX;
			atom.posY += mol.originY - originY;
			atom.posZ += mol.originZ - originZ;
		}
		super.merge (mol);
	}

	public synchronized double  getMedianBondLength()
	{
		// Median via insertion sort. Example: lengths 3,1,2,4 sort to 1,2,3,4; idx is 2, so the
		// result is (2+3)/2 = 2.5. With 3 bonds, idx 1 picks the middle one.
		int nbonds = bonds.size();
		if (nbonds == 0 || dimension == 0)
			return 1.0;

		double[] lengths = new double[nbonds];
		// The first length seeds the sorted prefix that each later length is inserted into.
		lengths[0] = getBond (0).bondLength();

		// sorted insertion of the bond lengths
		for (int i1 = 1; i1 < nbonds; i1++) {
			double l = getBond (i1).bondLength();
			lengths[i1] = l;
			for (int j1 = 0; j1 < i1; j1++)
				if (l < lengths[j1]) {
					// Shifts the larger entries one place right to free slot j1. If no entry is
					// larger, l simply stays at i1, the end of the prefix.
					System.arraycopy (lengths, j1, lengths, j1 +1, i1 - j1);
					lengths[j1] = l;
					break;
				}
		}

		double med;
		int idx = (nbonds >> 1);
		if ((nbonds & 1) == 0 && idx > 0)
			med = (lengths[idx -1] + lengths[idx]) / 2.0;
		else
			med = lengths[idx];

		return med;
	}

	public synchronized void  scale (double scf)
	{
		// Multiplies the stored coordinates, so the scaling centre is the zero of this molecule's
		// frame, which is its origin.
		for (Enumeration e = atoms.elements(); e.hasMoreElements();) {
			Atom atom = (Atom)e.nextElement();
			atom.posX *= scf;
			atom.posY *= scf;
			atom.posZ *= scf;
		}
	}

	public synchronized void  flagAtoms (Vector subs)
	{
		// With subs, only those atoms and their direct neighbours are processed. Without subs,
		// every atom of this molecule is processed and neighbours are not visited.
		Vector vat = (subs != null)?  subs : atoms;
		Vector bAtoms = (subs != null)?  new Vector() : null;

		for (int i = 0; i < vat.size(); i++) {
			Atom atom = (Atom)vat.elementAt (i);
			atom.assignHydrogens();

			if (bAtoms != null) {
				bAtoms.addElement (atom);

				Vector ratoms = atom.getBonds();
				for (int j = ratoms.size() -1; j >= 0; j--) {
					Atom atom2 = (Atom)((Bond)ratoms.elementAt (j)).otherEnd (atom);
					// Skips missing ends. It also skips atoms already handled and atoms in vat,
					// since the outer loop reaches those itself. Each neighbour therefore gets
					// assignHydrogens at most once.
					if (atom2 == null || bAtoms.contains (atom2) || vat.contains (atom2)) continue;

					atom2.assignHydrogens();		// side effect
					bAtoms.addElement (atom2);
				}
			}
		}
	}

	public synchronized void  resetAtoms (Vector subs)
	{
		// Runs validateValence on the given atoms, or on all atoms when subs is null.
		for (Enumeration e = (subs != null)?  subs.elements() : atoms.elements(); e.hasMoreElements();)
			((Atom)e.nextElement()).validateValence();
	}

	public synchronized boolean  hasOneAtom()
	{
		return (atoms.size() != 1)?  false : true;
	}

	public synchronized boolean  isSimpleBond()
	{
		// True for a lone bond, whether it has no atoms (as the Bond constructor builds it) or
		// both of its atoms.
		return (bonds.size() == 1 && (atoms.size() == 0 || atoms.size() == 2))?  true : false;
	}

	public synchronized int  getAtomCount()
	{
		return atoms.size();
	}

	public synchronized Atom  getAtom (int idx)
	{
		return (Atom)atoms.elementAt (idx);
	}

	public synchronized int  indexOfItem (Object item)
	{
		// Atoms are looked up in the atom list and anything else in the bond list; -1 when absent.
		return (item instanceof Atom) ?  atoms.indexOf (item) :  bonds.indexOf (item);
	}

	public synchronized int  getBondCount()
	{
		return bonds.size();
	}

	public synchronized Bond  getBond (int idx)
	{
		return (Bond)bonds.elementAt (idx);
	}

	public Enumeration  atomEnumeration()
	{
		// Both enumerations walk the live lists without taking this molecule's lock.
		return atoms.elements();
	}

	public Enumeration  bondEnumeration()
	{
		return bonds.elements();
	}

	public synchronized void  getCenterInto (Point3D out)
	{
		double x = 0, y = 0, z = 0;
		int natoms = 0, idx;

		synchronized (atoms) {
			for (idx = atoms.size() -1; idx >= 0; idx--) {
				Atom atom = (Atom)atoms.elementAt (idx);
				x += atom.posX;
				y += atom.posY;
				z += atom.posZ;
				natoms += 1;
			}
		}

		// With no atoms, out keeps its values, so getCenter then returns (0,0,0).
		if (natoms != 0) {
			out.x = x / natoms;
			out.y = y / natoms;
			out.z = z / natoms;
		}
	}

	public Point3D  getCenter()
	{
		Point3D cen = new Point3D (0.0, 0.0, 0.0);
		getCenterInto (cen);
		return cen;
	}

	public synchronized Point3D  getOrigin()
	{
		return new Point3D (originX, originY, originZ);
	}

	public synchronized void  setOrigin (Point3D orig)
	{
		originX = orig.x;
		originY = orig.y;
		originZ = orig.z;
	}

	public synchronized void  translate (double x, double y, double z)
	{
		for (int idx = atoms.size() -1; idx >= 0; idx--) {
			Atom atom = (Atom)atoms.elementAt (idx);
			atom.posX += x;
			atom.posY += y;
			atom.posZ += z;
		}
	}

	public synchronized void  rotate (double angle, Point3D point, int axis)
	{
		double sa = Math.sin (angle), ca = Math.cos (angle);
		double pvx = point.x, pvy = point.y, pvz = point.z;
		// These locals shadow the origin fields: they hold the pivot moved into the stored frame.
		// Axis 0, 1 and 2 turn about x, y and z by angle radians; any other axis value leaves
		// every atom unchanged.
		double originX = pvx - this.originX, originY = pvy - this.originY, originZ = pvz - this.originZ;

		for (int idx = atoms.size() -1; idx >= 0; idx--) {
			Atom atom = (Atom)atoms.elementAt (idx);
			// Example: axis 2, angle π/2, atom at (1,0) from the pivot ends at (0,1).
			double x = atom.posX - originX, y = atom.posY - originY, z = atom.posZ - originZ;

			switch (axis) {
				case 0 :
					// Both coordinates are computed from the old values kept in y and z, so the
					// new posY does not feed into posZ.
					atom.posY = originY + y * ca - z * sa;
					atom.posZ = originZ + y * sa + z * ca;
					break;
				case 1 :
					atom.posZ = originZ + z * ca - x * sa;
					atom.posX = originX + z * sa + x * ca;
					break;
				case 2 :
					atom.posX = originX + x * ca - y * sa;
					atom.posY = originY + x * sa + y * ca;
			}
		}
	}

	public synchronized void  copyTo (MoleculeGraph mg)
	{
		super.copyTo (mg);
		if (mg instanceof Molecule) {
			Molecule mol = (Molecule)mg;
			mol.originX = originX;
			mol.originY = originY;
			mol.originZ = originZ;
			mol.dimension = dimension;
			// A cloned table, so a later setProperty on either molecule does not show in the
			// other.
			mol.properties = (Properties)properties.clone();
		}
	}

	public synchronized void  assignTo (MoleculeGraph mg)
	{
		super.assignTo (mg);
		if (mg instanceof Molecule) {
			Molecule mol = (Molecule)mg;
			mol.originX = originX;
			mol.originY = originY;
			mol.originZ = originZ;
			mol.dimension = dimension;
			// The same table is shared, so property changes on either molecule are seen by both.
			mol.properties = properties;
		}
	}

	public synchronized Object  clone()
	{
		// Capacities are sized to the current counts before copyTo fills the lists.
		Molecule mol = new Molecule ((Molecule)parent, atoms.size(), bonds.size());
		copyTo (mol);
		return mol;
	}

	public String  getFormula()
	{
		// Counts atoms per type slot (type & 127) and adds both the "H" attribute and
		// getHydrogenCount into slot 1. Symbols are written in ascending slot order, with the
		// count left out when it is 1. Example: one type-6 atom with hydrogen count 4 gives
		// symbolOf(1)+"4" followed by symbolOf(6).
		int[] elCounts = new int[128];

		for (int ai = 0; ai < atoms.size(); ai++) {
			Atom atom = (Atom)atoms.elementAt (ai);
			elCounts[atom.getType() & 127] += 1;

			Integer implH = (Integer)atom.getAttribute ("H");
			if (implH != null) elCounts[1] += implH.intValue();

			elCounts[1] += atom.getHydrogenCount();
		}

		StringBuffer sb = new StringBuffer();
		for (int ei = 0; ei < elCounts.length; ei++)
			if (elCounts[ei] > 0) {
				sb.append (Atom.symbolOf (ei));
				if (elCounts[ei] != 1) sb.append (elCounts[ei]);
			}
		return sb.toString();
	}

	public String exportAs (String format)
	{
		String result = null;
		// "csmol" maps to MolExport. Other formats get their first letter uppercased and
		// everything from the first ':' cut off, so "sdf:v3" becomes SdfExport. An empty format
		// returns null.
		String fm = format.toLowerCase();

		if (fm.equals ("csmol"))
			fm = "Mol";
		else if (fm.length() > 0) {
			String basename = fm.substring (0, 1).toUpperCase() +(fm.substring (1));
			int pos = basename.indexOf (':');
			if (pos >= 0) basename = basename.substring (0, pos);
			fm = basename;
		} else
			return null;

		String moduleName = fm + "Export";
		try {
			ModuleBase helper;

			// Null when the module cannot be created; the module is passed the full lowercased
			// format, options included.
			if ((helper = (ModuleBase)ModuleBase.createModule (moduleName)) == null) return null;
			Object[] args = new Object[2];
			args[0] = this;
			args[1] = format.toLowerCase();

			// Holding this molecule's lock keeps the synchronized mutators out while the exporter
			// reads it.
			synchronized (this) { result = (String)helper.execute (args); }
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return result;
	}
}
