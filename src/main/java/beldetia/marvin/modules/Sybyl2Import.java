/*
 * Reads one mol2 molecule per call. It skips to a @<TRIPOS>MOLECULE line and takes the name and
 * the atom and bond counts from the next two lines. It then reads ATOM and BOND lines up to the
 * next MOLECULE header or the end of input, ignoring other records. Atoms are stored by their
 * 1-based id so that bond lines can refer to them.
 */
package beldetia.marvin.modules;

import java.io.IOException;
import java.util.StringTokenizer;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.Molecule;

/**
 * Reads Tripos mol2 files: one @&lt;TRIPOS&gt;MOLECULE record per readMolecule() call, with its
 * ATOM and BOND records; other record types are skipped.
 */
public class Sybyl2Import extends LineImporter {

	public boolean readMolecule(Molecule molecule) throws IOException {
		String line;
		while ((line = nextLine()) != null && !line.trim().equalsIgnoreCase("@<TRIPOS>MOLECULE"))
			;
		if (line == null)
			return false;
		molecule.setProperty("name", required().trim());
		StringTokenizer counts = new StringTokenizer(required());
		Atom[] atoms = new Atom[integer(counts)];
		int nbonds = counts.hasMoreTokens() ? integer(counts) : 0;
		boolean threeD = false;
		String record = "";
		while ((line = nextLine()) != null && !line.trim().equalsIgnoreCase("@<TRIPOS>MOLECULE")) {
			StringTokenizer st = new StringTokenizer(line);
			if (line.startsWith("@<TRIPOS>")) {
				// Drops the nine characters of "@<TRIPOS>", leaving for example "ATOM".
				record = line.trim().substring(9).toUpperCase();
			} else if (!st.hasMoreTokens()) {
				continue;
			} else if (record.equals("ATOM")) {
				int id = integer(st);
				if (id < 1 || id > atoms.length)
					throw error("no atom " + id);
				word(st);
				double x = real(st), y = real(st), z = real(st);
				String type = word(st);
				// A SYBYL type such as "C.ar" gives the element "C"; "Cl" has no dot and is used
				// whole.
				int dot = type.indexOf('.');
				atoms[id - 1] = new Atom(Atom.elementIndex(dot < 0 ? type : type.substring(0, dot)), x, y, z);
				molecule.addAtom(atoms[id - 1]);
				threeD |= z != 0;
			} else if (record.equals("BOND") && nbonds-- > 0) {
				integer(st);
				Atom a = atom(atoms, st), b = atom(atoms, st);
				String type = word(st);
				molecule.addBond(new Bond(a, b, type.equals("2") ? 2 : type.equals("3") ? 3 : type.equals("ar") ? 4 : 1));
			}
		}
		// The next record's first line is read again by the next call.
		next = line;
		for (int i = 0; i < atoms.length; i++)
			if (atoms[i] == null)
				throw error("atom " + (i + 1) + " is missing");
		molecule.setDimension(threeD ? 3 : 2);
		return true;
	}

	private double real(StringTokenizer st) throws IOException {
		return real(word(st));
	}
}
