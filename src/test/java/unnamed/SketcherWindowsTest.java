/*
 * Drives the sketcher applet's periodic table window and template group window through posted AWT
 * events, then checks what ends up on the canvas's molecule. Each test builds an applet through
 * Pages and finds buttons by their trimmed labels with labelled. It picks a tool in a window,
 * clicks the canvas, and reads back the last atom or a bond. The at helpers turn model coordinates
 * into screen points, so a click can hit a given atom or a bond's midpoint. The After method
 * closes every window opened, so no applet outlives its test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Test;

import beldetia.marvin.modules.PeriodicFrame;
import beldetia.marvin.modules.TemplateFrame;

/**
 * The periodic table window with its SMARTS and alias atoms, and the window of a multi-row
 * template group.
 */
public class SketcherWindowsTest {

	@After
	public void close() {
		// Runs after every test, failed ones included, so a window left open cannot be found by
		// the next test's frame lookups.
		Pages.closeAll();
	}

	/**
	 * Returns the first RotaryButton under root whose trimmed label equals label, or null when
	 * none does; a button with a null label never matches, since equals with null is false.
	 */
	static RotaryButton labelled(Container root, String label) {
		for (RotaryButton b : Pages.find(root, RotaryButton.class))
			if (label.equals(b.getLabel() == null ? null : b.getLabel().trim()))
				return b;
		return null;
	}

	/** Where an atom of the canvas's molecule is on the screen. */
	static Point at(StructureCanvas canvas, Atom a) {
		// Atom positions are relative to the molecule's origin, so the origin is added before the
		// renderer maps the model point to pixels.
		Point3D o = canvas.molecule.getOrigin();
		return canvas.renderer.modelToScreen(o.x + a.posX, o.y + a.posY);
	}

	/** Where the middle of a bond of the canvas's molecule is on the screen. */
	static Point at(StructureCanvas canvas, Bond b) {
		// The midpoint of the two end atoms' screen points uses integer division: ends at x 10 and
		// 21 give x 15.
		Point p = at(canvas, (Atom) b.getEndA()), q = at(canvas, (Atom) b.getEndB());
		return new Point((p.x + q.x) / 2, (p.y + q.y) / 2);
	}

	/**
	 * Clicks the tool bar's More button and returns the periodic table window that the click
	 * opens.
	 */
	static PeriodicFrame more(MSketch sketch) throws Exception {
		Pages.click(labelled(sketch, "More"));
		return Pages.frame(PeriodicFrame.class);
	}

	@Test
	public void periodicTablePicksAtomsAndBonds() throws Exception {
		MSketch sketch = Pages.sketch("mol", "alanine.mol", "anyatom", "true", "extrabonds", "arom");
		StructureCanvas canvas = Pages.canvas(sketch);
		PeriodicFrame table = more(sketch);
		assertTrue(labelled(sketch, "More").isPressed());
		RotaryButton thorium = labelled(table, "Th");
		// Posting MOUSE_ENTERED on an element button makes the applet report the element's full
		// name as status, which becomes the last line of the captured output.
		Pages.post(new java.awt.event.MouseEvent(thorium, java.awt.event.MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
		assertTrue("the element's name as status", Pages.printed.toString().endsWith("status: Thorium\n"));
		Pages.click(labelled(table, "N"));
		// An element tool clicked on empty canvas adds a new atom at the last index; 7 is
		// nitrogen's atomic number.
		Pages.click(canvas, 60, 250);
		Molecule mol = canvas.molecule;
		assertEquals(7, mol.getAtom(mol.getAtomCount() - 1).getType());

		Pages.click(labelled(table, "Hetero"));
		Pages.click(canvas, 480, 250);
		// Hetero places the query type NOT_HC rather than an element number.
		assertEquals(Atom.NOT_HC, mol.getAtom(mol.getAtomCount() - 1).getType());

		Pages.click(labelled(table, "Arom"));
		// Arom acts on a bond, so the click goes to bond 0's midpoint, and the bond's type becomes
		// 4.
		Point p = at(canvas, mol.getBond(0));
		Pages.click(canvas, p.x, p.y);
		assertEquals(4, mol.getBond(0).getType());

		// The tool bar and the window share one selection: choosing C in the bar presses C in the
		// window and releases N.
		Pages.click(labelled(sketch, "C"));
		assertTrue("C in the tool bar presses C in the window", labelled(table, "C").isPressed());
		assertFalse(labelled(table, "N").isPressed());

		// A closing event hides the window and also releases the tool bar's More button.
		Pages.post(new WindowEvent(table, WindowEvent.WINDOW_CLOSING));
		assertFalse(table.isShowing());
		assertFalse(labelled(sketch, "More").isPressed());
	}

	@Test
	public void filtersDisableTheButtonsTheyForbid() throws Exception {
		// Only C, N and O are allowed, so every other element and the query and bond tools must
		// refuse to be chosen.
		MSketch sketch = Pages.sketch("elements", "C,N,O");
		StructureCanvas canvas = Pages.canvas(sketch);
		PeriodicFrame table = more(sketch);
		Pages.click(labelled(table, "O"));
		// With O chosen, the pending molecule's first atom is oxygen, type 8.
		assertEquals(8, canvas.getPendingMolecule().getAtom(0).getType());
		// Each forbidden button stays unpressed and the pending atom stays oxygen, so a refused
		// click changes nothing.
		for (String forbidden : new String[] {"S", "Hetero", "Arom", "Up"}) {
			Pages.click(labelled(table, forbidden));
			assertFalse(forbidden, labelled(table, forbidden).isPressed());
			assertEquals(8, canvas.getPendingMolecule().getAtom(0).getType());
		}
	}

	@Test
	public void smartsAndAliasAtoms() throws Exception {
		MSketch sketch = Pages.sketch("mol", "alanine.mol", "queryatoms", "list,H", "atomstrings", "alias");
		StructureCanvas canvas = Pages.canvas(sketch);
		PeriodicFrame table = more(sketch);
		// The window's first text field holds the text that the SMARTS and Alias tools read when
		// they are pressed.
		TextField text = Pages.find(table, TextField.class).get(0);
		text.setText("[C,N;H1]");
		Pages.click(labelled(table, "SMARTS"));
		Pages.click(canvas, 60, 250);
		// A list query comes out as type LIST_ATOM and writes back exactly the SMARTS text it was
		// given.
		Atom query = canvas.molecule.getAtom(canvas.molecule.getAtomCount() - 1);
		assertEquals(Atom.LIST_ATOM, query.getType());
		assertEquals("[C,N;H1]", query.toSmarts(1));

		text.setText("Ph");
		Pages.click(labelled(table, "Alias"));
		// Alias acts on an existing atom, so the click goes to atom 4's screen point; the
		// assertions then expect the last atom to be an oxygen labelled Ph.
		Point p = at(canvas, canvas.molecule.getAtom(4));
		Pages.click(canvas, p.x, p.y);
		Atom alias = canvas.molecule.getAtom(canvas.molecule.getAtomCount() - 1);
		assertEquals("the oxygen takes the alias", 8, alias.getType());
		assertEquals("Ph", alias.getLabel());
		Pages.closeAll();

		// With atomstrings limited to smarts, Alias text is refused with a status message, and the
		// pending tool remains a simple bond.
		sketch = Pages.sketch("atomstrings", "smarts");
		table = more(sketch);
		Pages.find(table, TextField.class).get(0).setText("Ph");
		Pages.click(labelled(table, "Alias"));
		assertTrue(Pages.printed.toString().contains("status: \"Ph\" is not allowed here"));
		assertTrue("the bond tool stays", Pages.canvas(sketch).getPendingMolecule().isSimpleBond());
	}

	@Test
	public void smartsTextReadsBackAsWritten() {
		// Each of these texts must parse fully: no raw SMARTS is kept, and writing back gives the
		// same text.
		String[] texts = {"[*]", "[!H!C]", "[C,N,O]", "[!C!N]", "[H1]", "[R]", "[r5a]", "[v3]", "[N+]",
			"[O--]", "[Fe+3]", "[Cl-]", "[C;H+]", "[C;X3R2A]", "[C,N;H1+]", "[H]"};
		for (String text : texts) {
			Atom atom = new Atom(0);
			atom.setFromSmarts(text);
			assertNull(text, atom.getSmarts());
			assertEquals(text, atom.toSmarts(2));
		}
		// Text the parser cannot read is kept unchanged as raw SMARTS.
		Atom raw = new Atom(0);
		raw.setFromSmarts("[Zz]");
		assertEquals("unreadable text stays raw SMARTS", "[Zz]", raw.getSmarts());
	}

	@Test
	public void multiRowTemplateGroupWindow() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		StructureCanvas canvas = Pages.canvas(sketch);
		Pages.click(labelled(sketch, "<"));
		RotaryButton chains = labelled(sketch, "Chains");
		Pages.click(chains);
		// A template group opens a TemplateFrame titled with the group's label.
		TemplateFrame window = Pages.frame(TemplateFrame.class);
		assertNotNull(window);
		assertEquals("Chains", window.getTitle());
		Pages.click(labelled(window, "C3"));
		int atoms = canvas.molecule.getAtomCount();
		// Placing the C3 template on empty canvas adds exactly three atoms to the molecule.
		Pages.click(canvas, 80, 280);
		assertEquals(atoms + 3, canvas.molecule.getAtomCount());

		// Closing the template window releases the Chains button in the tool bar.
		Pages.post(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isShowing());
		assertFalse(chains.isPressed());
	}
}
