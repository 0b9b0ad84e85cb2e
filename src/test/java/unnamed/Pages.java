package unnamed;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import stubs.AppletHost;

/**
 * Starts applets the way a page does, through the stand-in browser, and waits for their work.
 */
@SuppressWarnings({"removal", "deprecation"})
final class Pages {

	static AppletHost host;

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
		host = new AppletHost(page).start(false);
		settle();
		return (Applet) host.getApplets().nextElement();
	}

	static MSketch sketch(String... params) throws Exception {
		return (MSketch) open("unnamed.MSketch", 560, 420, params);
	}

	static MView view(String... params) throws Exception {
		return (MView) open("unnamed.MView", 400, 400, params);
	}

	/** Waits until no molecule loader runs and the event queue is empty. */
	static void settle() throws Exception {
		for (int round = 0; round < 2; round++) {
			for (boolean busy = true; busy; ) {
				busy = false;
				for (Thread t : Thread.getAllStackTraces().keySet())
					busy |= t.getName().startsWith("MolLoader") && t.isAlive();
				if (busy)
					Thread.sleep(20);
			}
			EventQueue.invokeAndWait(() -> { });
		}
	}

	static void closeAll() {
		if (host != null)
			host.closeAll();
		host = null;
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
