/*
 * Stand-in for the web browser that hosts the applets: no applet host from the registries runs on
 * this JDK, so this one reads an HTML page and plays the browser's part. For each <applet> tag it
 * loads the class from the code base, hands it its <param> values, an AppletStub and an
 * AppletContext, puts it in a window of the tag's size and calls init() and start(); closing a
 * window calls stop() and destroy(). What a browser would show (the status line, other documents)
 * is printed to standard output, one line each.
 *
 * Run: java -cp target/classes stubs/AppletHost.java examples/sketch.html
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"removal", "deprecation", "unchecked"})
public class AppletHost implements AppletContext {

	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final URL page;
	private final Vector applets = new Vector();
	private final Vector names = new Vector();
	private final Vector frames = new Vector();

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes stubs/AppletHost.java <page.html>");
			System.exit(2);
		}
		new AppletHost(args[0]).start(true);
	}

	/** Reads the page; start() then brings up its applets. */
	public AppletHost(String page) throws Exception {
		this.page = page.indexOf(':') > 1 ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
	}

	/** Starts every applet of the page in its own window; exitOnClose ends the program with the last one. */
	public AppletHost start(final boolean exitOnClose) throws Exception {
		Matcher m = APPLET.matcher(read(page));
		while (m.find()) {
			final Map attributes = attributes(m.group(1));
			final Map params = new HashMap();
			for (Matcher p = PARAM.matcher(m.group(2)); p.find(); ) {
				Map a = attributes(p.group(1));
				if (a.get("name") != null)
					params.put(((String) a.get("name")).toLowerCase(), a.get("value"));
			}
			String code = (String) attributes.get("code");
			if (code.endsWith(".class"))
				code = code.substring(0, code.length() - 6);
			String codebase = (String) attributes.get("codebase");
			final URL codeBase = codebase != null ? new URL(page, codebase.endsWith("/") ? codebase : codebase + "/")
					: new URL(page, ".");
			ClassLoader loader = new URLClassLoader(new URL[] {codeBase}, AppletHost.class.getClassLoader());
			final Applet applet = (Applet) Class.forName(code.replace('/', '.'), true, loader).newInstance();
			int width = Integer.parseInt((String) attributes.get("width"));
			int height = Integer.parseInt((String) attributes.get("height"));
			applet.setStub(new AppletStub() {
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return page; }
				public URL getCodeBase() { return codeBase; }
				public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
				public AppletContext getAppletContext() { return AppletHost.this; }
				public void appletResize(int w, int h) { applet.setSize(w, h); }
			});
			final Frame frame = new Frame(code);
			frame.add(applet);
			frame.addNotify();
			Insets in = frame.getInsets();
			frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
			applet.setSize(width, height);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close(applet);
					if (exitOnClose && frames.isEmpty())
						System.exit(0);
				}
			});
			applets.addElement(applet);
			names.addElement(attributes.get("name"));
			frames.addElement(frame);
			applet.init();
			frame.setVisible(true);
			frame.validate();
			applet.start();
		}
		return this;
	}

	/** Stops, destroys and closes one applet, as leaving the page does. */
	public void close(Applet applet) {
		int i = applets.indexOf(applet);
		Frame frame = (Frame) frames.elementAt(i);
		applet.stop();
		applet.destroy();
		frame.dispose();
		applets.removeElementAt(i);
		names.removeElementAt(i);
		frames.removeElementAt(i);
	}

	/** Closes every applet of the page. */
	public void closeAll() {
		while (!applets.isEmpty())
			close((Applet) applets.elementAt(0));
	}

	private static String read(URL url) throws Exception {
		InputStream in = url.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static Map attributes(String tag) {
		Map map = new HashMap();
		for (Matcher a = ATTRIBUTE.matcher(tag); a.find(); ) {
			String v = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
			map.put(a.group(1).toLowerCase(), v.replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
		}
		return map;
	}

	// AppletContext: the browser's part.

	public Applet getApplet(String name) {
		int i = names.indexOf(name);
		return i < 0 ? null : (Applet) applets.elementAt(i);
	}

	public Enumeration getApplets() {
		return ((Vector) applets.clone()).elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	private final Map streams = new HashMap();

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}
