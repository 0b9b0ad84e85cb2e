/*
 * Tests the viewer's extra modules: a cell floated into its own window, a cell edited in a
 * sketcher, the animation switch, depth sorting and colouring, and js: actions. Shared helpers
 * post a click pair, a press-drag-release sequence, or an item event for a checkbox menu item, so
 * the tests drive the applet as AWT would. Threedim is exercised two ways: on drawables and a
 * colour, and on command strings sent to canvas handlers. Each test reads results from the grid's
 * molecules, the frames that open, or the captured printed output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import beldetia.marvin.modules.MViewFrame;
import beldetia.marvin.modules.Threedim;

/**
 * The viewer's modules: a cell in its own window, a cell edited in a sketcher, depth colours and
 * animation, and "js:" actions.
 */
public class ViewerModulesTest {

	@After
	public void close() {
		Pages.closeAll();
	}

	static MoleculeGridApplet grid(MView view) {
		// Returns the first MoleculeGridApplet inside the view; the tests expect a view to hold
		// one.
		return Pages.find(view, MoleculeGridApplet.class).get(0);
	}

	static void doubleClick(MoleculeCanvas cell) throws Exception {
		// A click with count 1 followed by one with count 2 forms a double click, which opens the
		// cell's window.
		Pages.click(cell, 50, 50, 1);
		Pages.click(cell, 50, 50, 2);
	}

	static void drag(java.awt.Component c, int x0, int y0, int x1, int y1) throws Exception {
		// All three events share one timestamp; the press and the drag carry BUTTON1_DOWN_MASK,
		// and the release carries none.
		long when = System.currentTimeMillis();
		Pages.post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
		Pages.post(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, when, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
		Pages.post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

	static void check(CheckboxMenuItem item, boolean state) throws Exception {
		// setState alone notifies no listener, so the item event is dispatched by hand on the
		// event thread, and Pages.settle then lets the applet finish reacting.
		item.setState(state);
		java.awt.EventQueue.invokeAndWait(() -> item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item,
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED)));
		Pages.settle();
	}

	@Test
	public void cellInItsOwnWindow() throws Exception {
		MView view = Pages.view("cell0", "|alanine.mol", "cell1", "|pyridine.mol.gz", "cols", "2");
		MoleculeCanvas cell = Pages.cells(view).get(0);
		Container panel = cell.getParent();
		Point place = cell.getLocation();
		// The double click moves the cell itself into an MViewFrame titled with the molecule's
		// name, so the cell's parent becomes that window.
		doubleClick(cell);
		MViewFrame window = Pages.frame(MViewFrame.class);
		assertEquals("L-alanine", window.getTitle());
		assertSame(window, cell.getParent());

		Atom a = grid(view).getMolecule(0).getAtom(0);
		double x = a.posX;
		// The floating window's menus act on the grid's own molecule, so a Translate drag moves
		// atom 0 of molecule 0.
		check((CheckboxMenuItem) ModuleWindowsTest.menu(window.getMenuBar(), "Translate"), true);
		drag(cell, 50, 50, 80, 50);
		assertTrue("dragged to the right", a.posX > x + 0.5);

		// Close returns the cell to its old panel at its old location.
		Pages.choose(ModuleWindowsTest.menu(window.getMenuBar(), "Close"));
		assertFalse(window.isShowing());
		assertSame(panel, cell.getParent());
		assertEquals(place, cell.getLocation());
	}

	@Test
	public void structureEditsTheCell() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		doubleClick(Pages.cells(view).get(1));
		MarvinSketchFrame window = Pages.frame(MarvinSketchFrame.class);
		assertNotNull(window);
		StructureCanvas canvas = Pages.canvas(window);
		// Cell 1 starts with six atoms; adding one carbon and closing the sketcher writes seven
		// atoms back into the cell's mol text.
		assertEquals(6, canvas.molecule.getAtomCount());
		Pages.click(SketcherWindowsTest.labelled(window, "C"));
		Pages.click(canvas, 40, 60);
		assertEquals(7, canvas.molecule.getAtomCount());
		Pages.post(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isShowing());
		assertEquals(7, MolFilesTest.read(view.getM(1, "mol")).getAtomCount());

		// The page's detach parameter reaches the cell's sketcher, which has its own window anyway.
		view = Pages.view("cell0", "|alanine.mol", "editable", "2", "detach", "show");
		doubleClick(Pages.cells(view).get(0));
		assertNull(Pages.frame(beldetia.marvin.modules.ExceptionFrame.class));
		assertEquals(6, Pages.canvas(Pages.frame(MarvinSketchFrame.class)).molecule.getAtomCount());
	}

	@Test
	public void animationTurnsTheCellUntilToggledOff() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		MoleculeGridApplet grid = grid(view);
		assertTrue("the animate parameter starts cell 2", grid.isAnimated(2));
		Atom a = grid.getMolecule(2).getAtom(0);
		double x = a.posX;
		// Waits 300 ms, long enough that an animating cell must have moved atom 0.
		Thread.sleep(300);
		assertNotEquals(x, a.posX, 1e-6);

		// stop ends the animation and start resumes it, as leaving and returning to a page would.
		view.stop();
		assertFalse(grid.isAnimated(2));
		view.start();
		assertTrue("start resumes it", grid.isAnimated(2));

		Pages.click(Pages.cells(view).get(2), 50, 50, 1);
		// Floating cell 2 opens its MViewFrame, whose Animate checkbox mirrors the grid's
		// animation state.
		grid.setCellFloating(1, 2);
		MViewFrame window = Pages.frame(MViewFrame.class);
		CheckboxMenuItem animate = (CheckboxMenuItem) ModuleWindowsTest.menu(window.getMenuBar(), "Animate");
		assertTrue(animate.getState());
		check(animate, false);
		assertFalse(grid.isAnimated(2));
		assertFalse(animate.getState());
		// After unchecking Animate, atom 0 must stay exactly in place across another 300 ms wait.
		x = a.posX;
		Thread.sleep(300);
		assertEquals(x, a.posX, 0);
	}

	@Test
	public void depthOrderAndColours() {
		// Three carbons at z 1, -1 and 0, with a bond between the two outer ones.
		Atom near = new Atom(6, 0, 0, 1), far = new Atom(6, 0, 0, -1), middle = new Atom(6, 0, 0, 0);
		Bond bond = new Bond(near, far);
		Object[] objects = {far, bond, near, middle};
		Threedim depth = new Threedim();
		// Given a Color, the module takes it as the base colour; given an array, it sorts that
		// array in place by depth.
		depth.execute(Color.black);
		depth.execute(objects);
		assertSame("nearest first, drawn last", near, objects[0]);
		assertSame(far, objects[3]);
		// Colours blend from the base at the nearest z to gray at the farthest: z 1 gives black, z
		// -1 gives gray (128 each), and z 0 gives the halfway value 64.
		assertEquals(Color.black, depth.process(near));
		assertEquals(Color.gray, depth.process(far));
		assertEquals(new Color(64, 64, 64), depth.process(middle));
	}

	@Test
	public void animateParametersStartAndStopOneCell() {
		// Each handler answers getMol with null and records every other command with its cell
		// index, so the order of start and stop calls can be checked.
		Vector<CommandHandler> canvases = new Vector<CommandHandler>();
		final Vector<String> said = new Vector<String>();
		for (int i = 0; i < 2; i++) {
			final int cell = i;
			canvases.add(cmd -> cmd.equals("getMol") ? null : said.add(cmd + " " + cell) ? null : null);
		}
		Threedim anim = new Threedim();
		anim.execute(canvases);
		// Traced against the recorded list: animate 1 sends startrot 1, the first animate -1 sends
		// nothing, animate 0 sends stoprot 1 then startrot 0, and the last animate -1 sends
		// stoprot 0.
		anim.execute("animate off");
		assertEquals(null, anim.process("getAnimated"));
		anim.execute("animate 1");
		assertEquals("1", anim.process("getAnimated"));
		anim.execute("animate -1");
		assertEquals("stopping another cell does nothing", Boolean.TRUE, anim.process(new Integer(1)));
		anim.execute("animate 0");
		assertEquals(Boolean.FALSE, anim.process(new Integer(1)));
		anim.execute("animate -1");
		assertEquals(null, anim.process("getAnimated"));
		assertEquals("[startrot 1, stoprot 1, startrot 0, stoprot 0]", said.toString());
	}

	@Test
	public void buttonAndCheckboxActionsReachThePage() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		Pages.click(SketcherWindowsTest.labelled(view, "Hello"));
		Pages.click(SketcherWindowsTest.labelled(view, "blue"));
		Pages.click(SketcherWindowsTest.labelled(view, "Web"));
		String shown = Pages.printed.toString();
		// Each click prints a showDocument line; the checkbox click prints red's off action before
		// blue's on action.
		assertTrue(shown, shown.contains("showDocument: javascript:alert('hello') _self\n"
				+ "showDocument: javascript:off('red') _self\nshowDocument: javascript:on('blue') _self\n"));
		assertTrue(shown, shown.contains("showDocument: http://www.example.com/search?boxes=2 _blank\n"));
	}

	@Test
	public void aMoleculeIn3DIsCentredInItsCell() throws Exception {
		MView view = Pages.view("param0", ":M:300:300", "cell0", "|chair.mol");
		java.awt.image.BufferedImage picture = ViewerJobsTest.picture(Pages.cells(view).get(0));
		// The bottom-left pixel is taken as the background; left and right collect the outermost
		// columns holding any other colour.
		int background = picture.getRGB(0, picture.getHeight() - 1), left = picture.getWidth(), right = 0;
		for (int x = 0; x < picture.getWidth(); x++)
			for (int y = 0; y < picture.getHeight(); y++)
				if (picture.getRGB(x, y) != background) {
					left = Math.min(left, x);
					right = x;
				}
		// The blank margins on the two sides must match within 4 pixels.
		assertEquals("left and right margins", left, picture.getWidth() - 1 - right, 4);
	}
}
