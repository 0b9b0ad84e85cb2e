/*
 * Tests the module windows. Errors from parameters, URLs and unreadable molfiles must open the
 * error window. The molecule file editor must apply to the sketch or to one viewer cell, and the
 * About box and Help must open the help page. The static helpers find components through Pages and
 * drive them, and FormatsTest reuses text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import beldetia.marvin.modules.About;
import beldetia.marvin.modules.EditMolfileFrame;
import beldetia.marvin.modules.ExceptionFrame;

/**
 * The error window, the molfile editor, the About box and Help.
 */
public class ModuleWindowsTest {

	@After
	public void close() {
		Pages.closeAll();
	}

	static String text(Container frame) {
		// The first TextArea holds the message or molfile shown.
		return Pages.find(frame, TextArea.class).get(0).getText();
	}

	static void press(Container frame, String label) throws Exception {
		// Posts an action for every button with that label, not just the first.
		for (Button b : Pages.find(frame, Button.class))
			if (b.getLabel().equals(label))
				Pages.post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	static RotaryButton button(Container root, String activeLabel) {
		// Matches the active label, for the hexagon "cyclohexane [Ctrl-4]" rather than its face
		// label "6".
		for (RotaryButton b : Pages.find(root, RotaryButton.class))
			if (activeLabel.equals(b.getActiveLabel()))
				return b;
		return null;
	}

	static MenuItem menu(MenuBar bar, String label) {
		// Searches each menu of the bar in turn and returns the first match, or null.
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (Pages.item(bar.getMenu(i), label) != null)
				return Pages.item(bar.getMenu(i), label);
		return null;
	}

	/** Detaches the sketcher into its own window with the detach button, and returns that window. */
	static MarvinSketchFrame detach(MSketch sketch) throws Exception {
		Pages.click(button(sketch, "Move sketchboard to new window"));
		return Pages.frame(MarvinSketchFrame.class);
	}

	@Test
	public void errorsOpenTheErrorWindow() throws Exception {
		// A "mag" value that is not a number must open the error window and leave the applet's
		// panel empty.
		MSketch sketch = Pages.sketch("mag", "abc");
		ExceptionFrame error = Pages.frame(ExceptionFrame.class);
		assertTrue(text(error), text(error).startsWith("cannot read an applet parameter: \"For input string: \"abc\"\" is not a number\njava.lang.NumberFormatException"));
		assertEquals("the panel is emptied", 0, ((Container) sketch.getComponent(0)).getComponentCount());
		Pages.closeAll();

		sketch = Pages.sketch();
		sketch.setMol("nosuchscheme://x.mol");
		error = Pages.frame(ExceptionFrame.class);
		assertTrue(text(error), text(error).startsWith("Cannot form valid URL for molfile loading task 0: \"nosuchscheme://x.mol\"\njava.net.MalformedURLException"));
		press(error, "Close");
		assertNull(Pages.frame(ExceptionFrame.class));

		// The bad number is in the second atom's line, the sixth of QUERY_MOL, after three header
		// lines, the counts line and the first atom.
		sketch.setMol(MolFilesTest.QUERY_MOL.replace("1.5000", "1.5x00"));
		Pages.settle();
		error = Pages.frame(ExceptionFrame.class);
		assertTrue(text(error), text(error).startsWith("Cannot load molfile for task 0\njava.io.IOException: line 6:"));
	}

	@Test
	public void moleculeFileEditsTheSketch() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		MarvinSketchFrame window = detach(sketch);
		Pages.choose(menu(window.getMenuBar(), "Molecule File"));
		EditMolfileFrame editor = Pages.frame(EditMolfileFrame.class);
		assertEquals("mol", editor.getTitle());
		String text = text(editor);
		assertEquals(sketch.getMol("mol"), text);
		// Once Apply is pressed, replacing " N   0" changes the first atom, nitrogen, to
		// phosphorus, type 15.
		Pages.find(editor, TextArea.class).get(0).setText(text.replace(" N   0", " P   0"));
		press(editor, "Apply");
		assertEquals(15, Pages.canvas(window).molecule.getAtom(0).getType());
		press(editor, "Close");
		assertNull(Pages.frame(EditMolfileFrame.class));
	}

	@Test
	public void moleculeFileEditsTheRightCell() throws Exception {
		MView view = (MView) Pages.start("examples/view.html");
		String alanine = view.getM(0, "mol");
		// Opens the editor from cell 1's menu command, so Apply must change cell 1 and leave cell
		// 0 as it was.
		Pages.cells(view).get(1).action(new Event(new MenuItem("Molecule File"), 0, null), null);
		EditMolfileFrame editor = Pages.frame(EditMolfileFrame.class);
		Pages.find(editor, TextArea.class).get(0).setText(text(editor).replace(" N   0", " P   0"));
		press(editor, "Apply");
		assertEquals(15, MolFilesTest.read(view.getM(1, "mol")).getAtom(0).getType());
		assertEquals(alanine, view.getM(0, "mol"));
	}

	@Test
	public void aboutAndHelp() throws Exception {
		MSketch sketch = (MSketch) Pages.start("examples/sketch.html");
		Pages.click(button(sketch, "Help"));
		About about = Pages.frame(About.class);
		assertNotNull(about);
		assertEquals("MarvinSketch 2.2", Pages.find(about, Label.class).get(0).getText());
		press(about, "Help");
		String shown = Pages.printed.toString();
		int at = shown.indexOf("showDocument: ");
		// Takes the URL between "showDocument: " (14 characters) and the next space; the target
		// after it must be _blank.
		String url = shown.substring(at + 14, shown.indexOf(' ', at + 14));
		assertTrue(shown, url.endsWith("/beldetia/marvin/help/sketch.html") && shown.contains(url + " _blank"));
		// Opening the URL checks that the help page exists.
		new URL(url).openStream().close();
		press(about, "OK");
		assertNull(Pages.frame(About.class));

		Pages.printed.reset();
		// The Help menu of the detached window must show the same page.
		Pages.choose(menu(detach(sketch).getMenuBar(), "Help"));
		assertTrue(Pages.printed.toString().contains("showDocument: " + url + " _blank"));
	}
}
