/*
 * Checks SMILES and mol2 reading end to end: through the sketcher and viewer applets, directly
 * through MoleculeLoader's format sniffing, and with Atcoor3d generating coordinates for SMILES
 * input. readAll and distance are the shared helpers, and each test's windows are closed
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import beldetia.marvin.modules.Atcoor3d;
import beldetia.marvin.modules.ExceptionFrame;

/**
 * SMILES with generated coordinates, and Tripos mol2 files.
 */
public class FormatsTest {

	@After
	public void close() {
		Pages.closeAll();
	}

	/**
	 * Reads every molecule in the text, using a fresh Molecule per call because readMolecule fills
	 * the one it is given; empty text gives an empty array.
	 */
	static Molecule[] readAll(String text) throws Exception {
		MoleculeImporter importer = MoleculeLoader.createImporter(new FormatSniffingStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
		java.util.Vector<Molecule> all = new java.util.Vector<Molecule>();
		for (Molecule m = new Molecule(); importer.readMolecule(m); m = new Molecule())
			all.add(m);
		return all.toArray(new Molecule[0]);
	}

	static double distance(Atom a, Atom b) {
		double dx = a.posX - b.posX, dy = a.posY - b.posY, dz = a.posZ - b.posZ;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Test
	public void smilesInTheSketchAndTheGrid() throws Exception {
		// Lower-case ring atoms with no bond symbols make all six bonds aromatic, and the
		// generated coordinates put neighbours about 1.5 apart.
		MSketch sketch = Pages.sketch();
		sketch.setMol("c1ccccc1 benzene");
		Pages.settle();
		Molecule shown = Pages.canvas(sketch).molecule;
		assertEquals(6, shown.getBondCount());
		for (int i = 0; i < 6; i++)
			assertEquals("aromatic", 4, shown.getBond(i).getType());
		Molecule mol = MolFilesTest.read(sketch.getMol("mol"));
		assertEquals("benzene", mol.getProperty("name"));
		assertEquals(6, mol.getAtomCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(6, mol.getAtom(i).getType());
			assertEquals(1.5, distance(mol.getAtom(i), mol.getAtom((i + 1) % 6)), 0.05);
		}

		sketch.setMol("CC(=O)O");
		Pages.settle();
		shown = Pages.canvas(sketch).molecule;
		assertEquals(4, shown.getAtomCount());
		// Bonds come in input order: C-C, then C=O in the branch, then the last O bonded back to
		// the branch point as single.
		assertEquals(2, shown.getBond(1).getType());
		assertEquals(1, shown.getBond(2).getType());
		assertEquals(3, shown.getDimension());

		MView view = Pages.view();
		view.setM(0, "CCO ethanol");
		Pages.settle();
		assertEquals(3, MolFilesTest.read(view.getM(0, "mol")).getAtomCount());
	}

	@Test
	public void unreadableSmilesNamesThePosition() throws Exception {
		MSketch sketch = Pages.sketch();
		sketch.setMol("C1CC");
		Pages.settle();
		String text = ModuleWindowsTest.text(Pages.frame(ExceptionFrame.class));
		// Ring 1 is opened at character 2 and never closed.
		assertTrue(text, text.startsWith("Cannot load molfile for task 0\njava.io.IOException: position 2: unclosed ring"));
	}

	@Test
	public void smilesRules() throws Exception {
		// Covers a two-digit %10 ring, a skipped blank line, charged bracket atoms in two
		// fragments and an aromatic [nH].
		Molecule[] mols = readAll("CC(C)(C)C%10CC%10 first\n\n[NH4+].[O-2] second\nc1cc[nH]c1 pyrrole\n");
		assertEquals(3, mols.length);
		assertEquals("first", mols[0].getProperty("name"));
		// %10 closes the ring just as 1 does.
		assertEquals(MolFilesTest.describe(readAll("CC(C)(C)C1CC1")[0]), MolFilesTest.describe(mols[0]));
		assertEquals(4, mols[0].getAtom(1).getBonds().size());
		assertEquals("two fragments", 0, mols[1].getBondCount());
		assertEquals(1, mols[1].getAtom(0).getCharge());
		assertEquals(-2, mols[1].getAtom(1).getCharge());
		for (int i = 0; i < 5; i++)
			assertEquals(4, mols[2].getBond(i).getType());
		// Atom 3 is the [nH] nitrogen.
		assertEquals(7, mols[2].getAtom(3).getType());
		assertEquals("false", mols[2].getProperty("atoms_have_coordinates"));
		// Blank lines in CRLF text come back as empty strings.
		FormatSniffingStream lines = new FormatSniffingStream(new ByteArrayInputStream("C\r\n\r\nN\r\n".getBytes()));
		assertEquals("C", lines.readLine());
		assertEquals("", lines.readLine());
		assertEquals("N", lines.readLine());
		assertEquals("a CR LF at the end ends the lines", null, lines.readLine());

		// Each expected position is traced through parse: X at 2, the string length 4 for the open
		// branch, ')' at 2 and '[' at 2.
		String[][] bad = {{"CXC", "position 2: unknown atom 'X'"}, {"CC(C", "position 4: unclosed branch"},
			{"C)C", "position 2: ')' without '('"}, {"C[Qq]", "position 2: unknown atom in [Qq]"}};
		for (String[] b : bad) {
			try {
				readAll(b[0]);
				throw new AssertionError(b[0]);
			} catch (IOException ex) {
				assertEquals(b[1], ex.getMessage());
			}
		}
	}

	@Test
	public void coordinatesKeepBondsAndDistances() throws Exception {
		// Read twice to check that coordinate generation gives the same result for the same input.
		Molecule caffeine = readAll("Cn1cnc2c1c(=O)n(c(=O)n2C)C")[0];
		Molecule again = readAll("Cn1cnc2c1c(=O)n(c(=O)n2C)C")[0];
		new Atcoor3d().execute(caffeine);
		new Atcoor3d().execute(again);
		assertEquals(3, caffeine.getDimension());
		int n = caffeine.getAtomCount();
		boolean depth = false;
		for (int i = 0; i < n; i++) {
			Atom a = caffeine.getAtom(i);
			assertEquals("the same input gives the same picture", a.posX, again.getAtom(i).posX, 0);
			depth |= Math.abs(a.posZ) > 0.01;
			for (int j = i + 1; j < n; j++) {
				Atom b = caffeine.getAtom(j);
				boolean bonded = false;
				for (Object o : a.getBonds())
					bonded |= ((Bond) o).otherEnd(a) == b;
				if (bonded)
					assertEquals(1.5, distance(a, b), 0.1);
				else
					assertTrue(i + "-" + j + " " + distance(a, b), distance(a, b) > 2.35);
			}
		}
		assertTrue(depth);
	}

	@Test
	public void mol2ByUrlIn3D() throws Exception {
		MSketch sketch = Pages.sketch();
		sketch.setMol("acetic-acid.mol2");
		Pages.settle();
		Molecule mol = Pages.canvas(sketch).molecule;
		assertEquals(8, mol.getAtomCount());
		assertEquals(2, mol.getBond(1).getType());
		assertEquals(3, mol.getDimension());
		Pages.closeAll();

		MView view = (MView) Pages.start("examples/view.html");
		mol = MolFilesTest.read(view.getM(3, "mol"));
		assertEquals("acetic acid", mol.getProperty("name"));
		assertEquals(8, mol.getAtomCount());
		assertEquals(3, mol.getDimension());
	}

	@Test
	public void mol2Records() throws Exception {
		// The first molecule has a SUBSTRUCTURE record to skip and all z at 0, so it is 2D; the
		// second starts right after it, which checks that the reader hands its header back.
		String mol2 = "@<TRIPOS>MOLECULE\nfirst\n 2 1\n@<TRIPOS>ATOM\n1 C1 0 0 0 C.ar\n2 N1 1.4 0 0 N.am\n"
				+ "@<TRIPOS>BOND\n1 1 2 ar\n@<TRIPOS>SUBSTRUCTURE\n1 X 1\n"
				+ "@<TRIPOS>MOLECULE\nsecond\n 1 0\n@<TRIPOS>ATOM\n1 Cl 0 0 0 Cl\n";
		Molecule[] mols = readAll(mol2);
		assertEquals(2, mols.length);
		assertEquals("6/0/null/null 7/0/null/null 0-1:4 ", MolFilesTest.describe(mols[0]));
		assertEquals(2, mols[0].getDimension());
		assertEquals("second", mols[1].getProperty("name"));
		assertEquals(17, mols[1].getAtom(0).getType());
		try {
			// The counts allow one atom, so the bond to atom 2 fails on the seventh line of the
			// text.
			readAll("@<TRIPOS>MOLECULE\nbad\n 1 1\n@<TRIPOS>ATOM\n1 C 0 0 0 C\n@<TRIPOS>BOND\n1 1 2 1\n");
			throw new AssertionError();
		} catch (IOException ex) {
			assertEquals("line 7: no atom 2", ex.getMessage());
		}
		assertFalse(readAll("").length > 0);
	}
}
