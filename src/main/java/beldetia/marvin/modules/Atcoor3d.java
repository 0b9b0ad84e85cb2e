package beldetia.marvin.modules;

import java.util.Vector;

import unnamed.Atom;
import unnamed.Bond;
import unnamed.ModuleBase;
import unnamed.Molecule;

/**
 * Gives the atoms of a molecule read without coordinates x, y and z: bonded atoms about 1.5 apart,
 * atoms two bonds apart about 2.5, and no two atoms closer than that. The atoms start from a
 * placement that follows the bonds in atom order (nothing is random) and are relaxed by spring
 * steps.
 */
public class Atcoor3d extends ModuleBase {

	/** Bond length, the distance of atoms two bonds apart (a 120 degree angle), and the closest other atoms. */
	private static final double BOND = 1.5, NEXT = 2.6, APART = 2.5;

	public Object execute(Object source) {
		Molecule mol = (Molecule) source;
		int n = mol.getAtomCount();
		double[][] p = new double[n][3];
		boolean[] placed = new boolean[n];
		double[] heading = new double[n];
		int[] children = new int[n];
		// Each fragment grows from its first atom: an atom's neighbours go 1.5 away, turned 60, then
		// 120 degrees either side of the direction it was reached by, with a small alternating z.
		for (int root = 0; root < n; root++) {
			if (placed[root])
				continue;
			placed[root] = true;
			p[root][0] = 4 * BOND * root;
			Vector queue = new Vector();
			queue.addElement(mol.getAtom(root));
			while (!queue.isEmpty()) {
				Atom a = (Atom) queue.elementAt(0);
				queue.removeElementAt(0);
				int i = mol.indexOfItem(a);
				for (int k = 0; k < a.getBonds().size(); k++) {
					Atom b = (Atom) ((Bond) a.getBonds().elementAt(k)).otherEnd(a);
					int j = mol.indexOfItem(b);
					if (placed[j])
						continue;
					placed[j] = true;
					double angle = heading[i] + (++children[i] % 2 == 1 ? -1 : 1) * Math.PI / 3 * ((children[i] + 1) / 2);
					heading[j] = angle;
					p[j][0] = p[i][0] + BOND * Math.cos(angle);
					p[j][1] = p[i][1] + BOND * Math.sin(angle);
					p[j][2] = j % 2 == 0 ? 0.05 : -0.05;
					queue.addElement(b);
				}
			}
		}

		// Bonds between two atoms: 1, 2, or more (0 stands for "further").
		int[][] steps = new int[n][n];
		for (int k = 0; k < mol.getBondCount(); k++) {
			Bond b = mol.getBond(k);
			int i = mol.indexOfItem(b.getEndA()), j = mol.indexOfItem(b.getEndB());
			steps[i][j] = steps[j][i] = 1;
		}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				for (int k = 0; k < n && steps[i][j] == 1; k++)
					if (k != i && steps[j][k] == 1 && steps[i][k] != 1)
						steps[i][k] = steps[k][i] = 2;

		for (int step = 0; step < 2000; step++) {
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					double target = steps[i][j] == 1 ? BOND : steps[i][j] == 2 ? NEXT : APART;
					double dx = p[j][0] - p[i][0], dy = p[j][1] - p[i][1], dz = p[j][2] - p[i][2];
					double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// Bonded and next-but-one atoms are pulled to their distance; the others only pushed apart.
					if (steps[i][j] == 0 && d >= target)
						continue;
					double f = d < 1e-9 ? 0.1 : 0.1 * (d - target) / d;
					if (d < 1e-9)
						dx = 1;
					for (int c = 0; c < 3; c++) {
						double move = f * (c == 0 ? dx : c == 1 ? dy : dz);
						p[i][c] += move;
						p[j][c] -= move;
					}
				}
			}
		}
		for (int i = 0; i < n; i++) {
			Atom a = mol.getAtom(i);
			a.posX = p[i][0];
			a.posY = p[i][1];
			a.posZ = p[i][2];
		}
		mol.setDimension(3);
		return mol;
	}
}
