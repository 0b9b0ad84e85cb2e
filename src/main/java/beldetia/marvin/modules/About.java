/*
 * Lays out the About window from two commands in order, the applet and then the help URL, and
 * hands the frame to the applet to show. Both the close box and OK give the frame back through
 * removeFrame rather than disposing it.
 */
package beldetia.marvin.modules;

import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.net.URL;
import java.util.StringTokenizer;

import unnamed.CommandHandler;
import unnamed.MolAppletBase;

/**
 * The About box: the applet's own information and the help document's URL, with Help (opens the
 * document through the page) and OK. Commands, in order: the applet panel, the help URL.
 */
public class About extends Frame implements CommandHandler {

	private MolAppletBase applet;
	private Button helpButton, okButton;

	public Object handleCommand(Object command) {
		if (command instanceof MolAppletBase) {
			applet = (MolAppletBase) command;
		} else {
			// Needs the applet command to have come first, since applet is used here without a
			// check.
			setTitle("About " + applet.getAppletName());
			Panel text = new Panel();
			StringTokenizer lines = new StringTokenizer(applet.getApplet().getAppletInfo(), "\n");
			// One grid row per info line plus one for the URL; for info "A\nB" there are three
			// rows.
			text.setLayout(new GridLayout(lines.countTokens() + 1, 1));
			while (lines.hasMoreTokens())
				text.add(new Label(lines.nextToken()));
			text.add(new Label(String.valueOf((URL) command)));
			add("Center", text);
			Panel buttons = new Panel();
			buttons.add(helpButton = new Button("Help"));
			buttons.add(okButton = new Button("OK"));
			add("South", buttons);
			pack();
			applet.showFrame(this);
		}
		return null;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			applet.removeFrame(this);
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean action(Event event, Object arg) {
		if (event.target == helpButton) {
			applet.showAbout(false);
		} else if (event.target == okButton) {
			applet.removeFrame(this);
		} else {
			// Returning false lets the AWT 1.0 event model pass other actions on to the containing
			// component.
			return false;
		}
		return true;
	}
}
