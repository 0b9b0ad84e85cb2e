/*
 * Tests molfile input and output as the applets use them. It covers the mol parameter, setMol and
 * getMol round trips in the mol and csmol formats, pieces, copy, cut and paste, and template
 * groups. It also covers viewer cells, errors naming the line, and copying between cells. read
 * parses one molecule through the loader's format sniffing. describe turns a molecule into a
 * string so that two molecules can be compared with one assertEquals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Menu;
import java.awt.event.InputEvent;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Reading and writing molecules through the mol modules, as the applets use them.
 */
public class MolFilesTest {

	/** Atom list, alias, charges, a wedge, a query bond and a ring bond. */
	static final String QUERY_MOL = "query\n                    2D\n\n"
			+ "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 L   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.5000    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
			+ "    2.2500    1.2990    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
			+ "    2.2500   -1.2990    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  6  0  0  1  0\n"
			+ "  2  3  1  1  0  0  0\n"
			+ "  2  4  8  0  0  2  0\n"
			+ "M  ALS   1  2 T O   S   \n"
			+ "A    4\nPh\n"
			+ "M  END\n";

	@After
	public void close() {
		Pages.closeAll();
	}

	/**
	 * Asserts that a molecule was read, so a caller never silently gets an empty result.
	 */
	static Molecule read(String text) throws Exception {
		MoleculeImporter importer = MoleculeLoader.createImporter(
				new FormatSniffingStream(new java.io.ByteArrayInputStream(text.getBytes("UTF-8"))));
		Molecule mol = new Molecule();
		assertTrue(importer.readMolecule(mol));
		return mol;
	}

	/** Atoms (symbol, charge, list, label) and bonds (ends, packed style), in a comparable form. */
	static String describe(Molecule mol) {
		// Each atom gives type/charge/list/label and each bond endA-endB:style by atom index; a
		// plain carbon reads "6/0/null/null ".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mol.getAtomCount(); i++) {
			Atom a = mol.getAtom(i);
			sb.append(a.getType()).append('/').append(a.getCharge()).append('/')
					.append(java.util.Arrays.toString(a.getAtomList())).append('/').append(a.getLabel()).append(' ');
		}
		for (int i = 0; i < mol.getBondCount(); i++) {
			Bond b = mol.getBond(i);
			// Bond ends are written as indices, so the text matches whenever the atoms come in the
			// same order.
			sb.append(mol.indexOfItem(b.getEndA())).append('-').append(mol.indexOfItem(b.getEndB()))
					.append(':').append(b.getStyle()).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void molParameterLoadsAtStart() throws Exception {
		// The page's mol parameter loads alanine, whose first atom has charge +1 and last atom -1.
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		Molecule mol = Pages.canvas(sketch).molecule;
		assertEquals("alanine.mol relative to the page", 6, mol.getAtomCount());
		assertEquals(1, mol.getAtom(0).getCharge());
		assertEquals(-1, mol.getAtom(5).getCharge());
		assertEquals("wedge", Bond.packStyle(1, 1, 0), mol.getBond(1).getStyle());
		Pages.closeAll();

		// Molfile text in the parameter, with \ for the line ends.
		sketch = Pages.sketch("mol", QUERY_MOL.replace('\n', '\\'));
		// The parameter form, with '\' for each line end, must load the same molecule as the plain
		// text.
		assertEquals(describe(read(QUERY_MOL)), describe(Pages.canvas(sketch).molecule));
	}

	@Test
	public void getMolGivesBackWhatSetMolShows() throws Exception {
		MSketch sketch = Pages.sketch();
		sketch.setMol(QUERY_MOL);
		Pages.settle();
		// QUERY_MOL's first atom reads as a NOT list of oxygen and sulfur, the charge codes 3 and
		// 5 give +1 and -1, and the alias makes the last atom's label Ph.
		String expected = describe(read(QUERY_MOL));
		assertTrue(expected, expected.startsWith(Atom.NOT_LIST_ATOM + "/0/[8, 16]/null 7/1/null/null 8/-1/null/null 6/0/null/Ph "));
		assertEquals(expected, describe(Pages.canvas(sketch).molecule));
		// Each format written by getMol must read back to the same description.
		for (String format : new String[] {"mol", "csmol"}) {
			String text = sketch.getMol(format);
			sketch.setMol(text);
			Pages.settle();
			assertEquals(format, expected, describe(Pages.canvas(sketch).molecule));
		}
		assertTrue(sketch.getMol("csmol").contains("\nC W0ZAV-hj\n"));

		// Empty text clears the sketch.
		sketch.setMol("");
		Pages.settle();
		assertEquals(0, Pages.canvas(sketch).molecule.getAtomCount());

		// A piece is held as the pending molecule rather than added to the sketch, and getPiece
		// returns it.
		sketch.setPiece(QUERY_MOL);
		Pages.settle();
		assertEquals(4, Pages.canvas(sketch).getPendingMolecule().getAtomCount());
		assertEquals(expected, describe(read(sketch.getPiece("mol"))));
	}

	@Test
	public void sketchCopyCutPaste() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		StructureCanvas canvas = Pages.canvas(sketch);
		selectAll(canvas);
		// Characters 3, 24 and 22 with Ctrl are the control codes of Ctrl-C, Ctrl-X and Ctrl-V.
		Pages.key(canvas, (char) 3, InputEvent.CTRL_DOWN_MASK);
		assertEquals(6, read(MolAppletBase.getApplicationName()).getAtomCount());

		selectAll(canvas);
		Pages.key(canvas, (char) 24, InputEvent.CTRL_DOWN_MASK);
		assertEquals("cut", 0, canvas.molecule.getAtomCount());
		Pages.key(canvas, (char) 22, InputEvent.CTRL_DOWN_MASK);
		assertEquals("pasted", 6, canvas.molecule.getAtomCount());

		// The same through the popup menu: Cut empties, Paste into the empty sketch restores.
		selectAll(canvas);
		Pages.choose(canvas.cutItem);
		assertEquals(0, canvas.molecule.getAtomCount());
		// Right-clicking the canvas opens the popup; Paste is found in the same menu as the Copy
		// item.
		Pages.rightClick(canvas, 300, 250);
		Pages.choose(Pages.item((Menu) canvas.copyItem.getParent(), "Paste"));
		assertEquals(6, canvas.molecule.getAtomCount());
	}

	static void selectAll(StructureCanvas canvas) throws Exception {
		Pages.rightClick(canvas, 300, 250);
		Pages.choose(Pages.item((Menu) canvas.copyItem.getParent(), "Select All"));
	}

	@Test
	public void templatesFromTheGroupParameters() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		StructureCanvas canvas = Pages.canvas(sketch);
		RotaryButton hexagon = null;
		// The visible "6" button is the hexagon of the template group loaded at start.
		for (RotaryButton b : Pages.find(sketch, RotaryButton.class))
			if ("6".equals(b.getLabel()) && b.isShowing())
				hexagon = b;
		assertNotNull("group 0 loaded at start", hexagon);
		assertEquals("cyclohexane [Ctrl-4]", hexagon.getActiveLabel());
		Pages.click(hexagon);
		Pages.click(canvas, 100, 250);
		// Alanine's six atoms plus the six of the placed ring.
		assertEquals(6 + 6, canvas.molecule.getAtomCount());

		RotaryButton chooser = null, groups = null;
		// " < " opens the group chooser, and choosing Groups replaces the templates shown.
		for (RotaryButton b : Pages.find(sketch, RotaryButton.class))
			if (" < ".equals(b.getLabel()))
				chooser = b;
		Pages.click(chooser);
		for (RotaryButton b : Pages.find(sketch, RotaryButton.class))
			if ("Groups".equals(b.getLabel()) && b.isShowing())
				groups = b;
		Pages.click(groups);
		Vector<String> shown = new Vector<String>();
		for (RotaryButton b : Pages.find(sketch, RotaryButton.class))
			if (b.isShowing())
				shown.add(b.getLabel());
		assertTrue(shown.toString(), shown.contains("COOH") && shown.contains("NO2") && !shown.contains("6"));
	}

	@Test
	public void viewCellsLoadAndChange() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		assertEquals(6, read(view.getM(0, "mol")).getAtomCount());
		Molecule pyridine = read(view.getM(1, "mol"));
		// Cell 1 comes from a gzipped file, and its first atom is the pyridine nitrogen.
		assertEquals("gzipped file by URL", 6, pyridine.getAtomCount());
		assertEquals(7, pyridine.getAtom(0).getType());

		view.setM(2, QUERY_MOL);
		Pages.settle();
		assertEquals(describe(read(QUERY_MOL)), describe(read(view.getM(2, "mol"))));
		// Text of only whitespace empties the cell.
		view.setM(2, " ");
		Pages.settle();
		assertEquals(0, read(view.getM(2, "mol")).getAtomCount());
	}

	@Test
	public void unreadableMolfilesNameTheLine() throws Exception {
		String head = "bad\n\n\n";
		String[][] cases = {
			{head + "  1  0  0  0  0  0  0  0  0  0999 V2000\n    0.0000    x.0000    0.0000 C   0  0\n", "line 5"},
			{head + "  2  0  0  0  0  0  0  0  0  0999 V2000\n    0.0000    0.0000    0.0000 C   0  0\n", "line 6"},
			{head + "  1  1  0  0  0  0  0  0  0  0999 V2000\n    0.0000    0.0000    0.0000 C   0  0\n  1  9  1  0\nM  END\n", "line 6"},
		};
		for (String[] c : cases) {
			try {
				read(c[0]);
				throw new AssertionError("read: " + c[0]);
			} catch (java.io.IOException ex) {
				// Each message starts with the line number, then a colon.
				assertTrue(ex.getMessage(), ex.getMessage().startsWith(c[1] + ":"));
			}
		}
	}

	@Test
	public void viewCopyAndPasteBetweenCells() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		Vector<MoleculeCanvas> cells = Pages.cells(view);
		// A cell takes a loaded molecule when it paints, which the window's first expose may not
		// have done yet.
		MoleculeCanvas first = cells.get(0);
		java.awt.EventQueue.invokeAndWait(() -> first.update(first.getGraphics()));
		first.action(new java.awt.Event(new java.awt.MenuItem("Copy"), 0, null), null);
		cells.get(3).action(new java.awt.Event(new java.awt.MenuItem("Paste"), 0, null), null);
		Pages.settle();
		assertEquals(view.getM(0, "mol"), view.getM(3, "mol"));

		// A cell with no molecule loaded copies, and reads, as an empty molecule.
		view = Pages.view("cell0", "|alanine.mol", "cell1", "|", "cols", "2");
		cells = Pages.cells(view);
		cells.get(1).action(new java.awt.Event(new java.awt.MenuItem("Copy"), 0, null), null);
		cells.get(0).action(new java.awt.Event(new java.awt.MenuItem("Paste"), 0, null), null);
		Pages.settle();
		assertEquals(0, read(view.getM(0, "mol")).getAtomCount());
		assertEquals(0, read(view.getM(1, "mol")).getAtomCount());
	}
}
