/*
 * Builds the molfile text in the module's shared textBuffer, emptied first, and returns a String
 * copy of it. Atom positions are written with the molecule's origin added, and the charge and bond
 * codes are the ones MolImport reads back.
 */
package beldetia.marvin.modules;

import java.util.Locale;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.ModuleBase;
import unnamed.Molecule;
import unnamed.Point3D;

/**
 * Writes a molecule as an MDL molfile (V2000). For "csmol" each atom line is the two-character
 * symbol followed by x, y (and z in 3D), each as 4 base-64 digits of round(1000 * c) + 8388608.
 */
public class MolExport extends ModuleBase {

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";

	public Object execute(Object source) {
		Object[] args = (Object[]) source;
		Molecule mol = (Molecule) args[0];
		boolean compressed = ((String) args[1]).startsWith("csmol");
		boolean threeD = mol.getDimension() == 3;
		Point3D origin = mol.getOrigin();
		int natoms = mol.getAtomCount();
		int nbonds = mol.getBondCount();
		String name = mol.getProperty("name");
		StringBuffer sb = textBuffer;
		sb.setLength(0);

		sb.append(name == null ? "" : name).append('\n');
		// The 20 spaces put 2D or 3D in columns 20 and 21, where MolImport looks for 3D.
		sb.append("                    ").append(threeD ? "3D" : "2D").append('\n');
		sb.append('\n');
		sb.append(format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", natoms, nbonds));
		for (int i = 0; i < natoms; i++) {
			Atom a = mol.getAtom(i);
			double x = origin.x + a.posX, y = origin.y + a.posY, z = origin.z + a.posZ;
			String symbol = Atom.symbolOf(a.getType());
			if (compressed) {
				sb.append(format("%-2s", symbol)).append(encode(x)).append(encode(y));
				if (threeD)
					sb.append(encode(z));
				sb.append('\n');
			} else {
				int charge = a.getCharge();
				// Charge is written as code 4 - charge, so +1 is 3, -1 is 5 and -3 is 7; zero and
				// charges outside -3..3 get 0, and every nonzero charge is also written in the M
				// CHG lines below.
				sb.append(format("%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0  0  0  0  0  0  0  0\n", x, y, z, symbol,
						charge != 0 && charge >= -3 && charge <= 3 ? 4 - charge : 0));
			}
		}
		for (int i = 0; i < nbonds; i++) {
			Bond b = mol.getBond(i);
			// Atom numbers are 1-based; bond type 0 is written as 8, which MolImport maps back to
			// 0.
			sb.append(format("%3d%3d%3d%3d  0%3d  0\n", mol.indexOfItem(b.getEndA()) + 1,
					mol.indexOfItem(b.getEndB()) + 1, b.getType() == 0 ? 8 : b.getType(), b.getPosition(), b.getMode()));
		}

		// Charges, eight to a line.
		StringBuffer charges = new StringBuffer();
		int count = 0;
		// Runs one step past the last atom so a last partial group is flushed: 10 charged atoms
		// give a line of 8 and then a line of 2.
		for (int i = 0; i <= natoms; i++) {
			if (i < natoms && mol.getAtom(i).getCharge() != 0) {
				charges.append(format(" %3d %3d", i + 1, mol.getAtom(i).getCharge()));
				count++;
			}
			if (count == 8 || i == natoms && count > 0) {
				sb.append(format("M  CHG%3d", count)).append(charges).append('\n');
				charges.setLength(0);
				count = 0;
			}
		}
		for (int i = 0; i < natoms; i++) {
			Atom a = mol.getAtom(i);
			int[] list = a.getAtomList();
			// The low 12 bits of the type pick list atoms; T marks the negated list only when the
			// whole type equals NOT_LIST_ATOM.
			if ((a.getType() & 0xFFF) == Atom.LIST_ATOM && list != null) {
				sb.append(format("M  ALS %3d%3d %s ", i + 1, list.length, a.getType() == Atom.NOT_LIST_ATOM ? "T" : "F"));
				for (int k = 0; k < list.length; k++)
					sb.append(format("%-4s", Atom.symbolOf(list[k])));
				sb.append('\n');
			}
			if (a.getLabel() != null)
				sb.append(format("A  %3d\n", i + 1)).append(a.getLabel()).append('\n');
		}
		sb.append("M  END\n");
		return sb.toString();
	}

	private static String format(String pattern, Object... args) {
		// Locale.US keeps a decimal point in the coordinates whatever the default locale.
		return String.format(Locale.US, pattern, args);
	}

	private static String encode(double c) {
		// Four digits hold 24 bits, so round(1000 * c) must lie within ±8388608; for c = 1.5, v =
		// 8390108 = 32*64^3 + 0*64^2 + 23*64 + 28, written as "W0NS".
		int v = (int) Math.round(c * 1000) + 8388608;
		char[] digits = new char[4];
		for (int i = 3; i >= 0; i--, v >>= 6)
			digits[i] = DIGITS.charAt(v & 63);
		return new String(digits);
	}
}
