package unnamed;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import stubs.AppletHost;

/**
 * Starts applets the way a page does, through the stand-in browser, and waits for their work.
 */
@SuppressWarnings({"removal", "deprecation"})
final class Pages {

	/** The pages started since the last closeAll(). */
	static Vector<AppletHost> hosts = new Vector<AppletHost>();

	/** What the applets print to standard output (the stand-in browser's status and documents). */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
	}

	/** Writes a page beside examples/ with one applet and the given name, value pairs, and starts it. */
	static Applet open(String code, int width, int height, String... params) throws Exception {
		StringBuilder page = new StringBuilder("<html><body><applet code=\"" + code
				+ "\" codebase=\"../target/classes/\" width=\"" + width + "\" height=\"" + height + "\">\n");
		for (int i = 0; i < params.length; i += 2)
			page.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1].replace("&", "&amp;")
					.replace("\"", "&quot;") + "\">\n");
		page.append("</applet></body></html>\n");
		File file = new File("examples/test-page.html");
		FileWriter out = new FileWriter(file);
		out.write(page.toString());
		out.close();
		try {
			return start(file.getPath());
		} finally {
			file.delete();
		}
	}

	/** Starts the applet of a page. */
	static Applet start(String page) throws Exception {
		AppletHost host = new AppletHost(page).start(false);
		hosts.add(host);
		settle();
		return (Applet) host.getApplets().nextElement();
	}

	static MSketch sketch(String... params) throws Exception {
		return (MSketch) open("unnamed.MSketch", 560, 420, params);
	}

	static MView view(String... params) throws Exception {
		return (MView) open("unnamed.MView", 400, 400, params);
	}

	/** Waits until no molecule loader runs and the event queue is empty, paint events included. */
	static void settle() throws Exception {
		EventQueue queue = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
		for (int round = 0; round < 2; round++) {
			for (boolean busy = true; busy; ) {
				busy = false;
				for (Thread t : Thread.getAllStackTraces().keySet())
					busy |= t.getName().startsWith("MolLoader") && t.isAlive();
				if (busy)
					Thread.sleep(20);
			}
			do
				EventQueue.invokeAndWait(() -> { });
			while (queue.peekEvent() != null);
		}
	}

	/** Delivers an event to its component on the event thread, as AWT does, and waits for the work it starts. */
	static void post(final java.awt.AWTEvent event) throws Exception {
		EventQueue.invokeAndWait(() -> ((Component) event.getSource()).dispatchEvent(event));
		settle();
	}

	/** A left click (press and release) at x, y; clicks 2 makes it the second click of a double click. */
	static void click(Component c, int x, int y, int clicks) throws Exception {
		long when = System.currentTimeMillis();
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when, 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	static void click(Component c, int x, int y) throws Exception {
		click(c, x, y, 1);
	}

	/** A click in the middle of a component. */
	static void click(Component c) throws Exception {
		click(c, c.getWidth() / 2, c.getHeight() / 2);
	}

	/** A press that opens the component's popup menu. */
	static void rightClick(Component c, int x, int y) throws Exception {
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
	}

	/** A key typed and released at the component; modifiers as in InputEvent (CTRL_DOWN_MASK). */
	static void key(Component c, char ch, int modifiers) throws Exception {
		post(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, ch));
		post(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, ch));
	}

	/** Chooses a menu item whose menu is shown. */
	static void choose(final MenuItem item) throws Exception {
		EventQueue.invokeAndWait(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
		settle();
	}

	/** The drawing canvas of a sketch applet. */
	static StructureCanvas canvas(Container sketch) {
		return find(sketch, StructureCanvas.class).get(0);
	}

	/** The molecule canvases of the grid's cells, without the canvases that draw the borders. */
	static Vector<MoleculeCanvas> cells(Container view) {
		Vector<MoleculeCanvas> cells = new Vector<MoleculeCanvas>();
		for (MoleculeCanvas c : find(view, MoleculeCanvas.class))
			if (c.getWidth() > 10 && c.getHeight() > 10)
				cells.add(c);
		return cells;
	}

	/** The item of a menu, or of its submenus, with the given label. */
	static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = item instanceof Menu ? item((Menu) item, label) : null;
			if (found != null || label.equals(item.getLabel()))
				return found != null ? found : item;
		}
		return null;
	}

	/** The newest showing window of the given class. */
	static <T> T frame(Class<T> type) {
		T found = null;
		for (Frame f : Frame.getFrames())
			if (type.isInstance(f) && f.isShowing())
				found = type.cast(f);
		return found;
	}

	/** Closes the page's applets and every window they left. */
	static void closeAll() {
		for (AppletHost host : hosts)
			host.closeAll();
		hosts.clear();
		for (Frame f : Frame.getFrames())
			f.dispose();
		printed.reset();
	}

	/** All components of the given class under a container, in tree order. */
	static <T> Vector<T> find(Container root, Class<T> type) {
		Vector<T> found = new Vector<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}
}
