package beldetia.marvin.modules;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import unnamed.ModuleBase;

/**
 * Hands the "js:" actions of buttons and checkboxes to the page's JavaScript, as an applet can: as
 * a javascript: URL to showDocument. execute(Applet) gives the applet, execute(String) a script.
 */
public class JavaScripter extends ModuleBase {

	/** java.net.URL has no handler for javascript:; this one opens nothing. */
	private static final URLStreamHandler NO_CONNECTION = new URLStreamHandler() {
		protected URLConnection openConnection(URL url) {
			return null;
		}
	};

	private Applet applet;

	public Object execute(Object source) {
		if (source instanceof Applet) {
			applet = (Applet) source;
			return null;
		}
		String script = (String) source;
		try {
			applet.getAppletContext().showDocument(new URL(null, "javascript:" + script.substring(3), NO_CONNECTION));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
