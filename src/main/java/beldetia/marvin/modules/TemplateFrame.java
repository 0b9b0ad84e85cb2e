package beldetia.marvin.modules;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.util.Vector;

import unnamed.CommandHandler;
import unnamed.MarvinSketchApplet;
import unnamed.RotaryButton;

/**
 * The window of a template group laid out in more than one row. The command is a Vector [group
 * name, the Panel of template buttons, the MarvinSketchApplet, the group's chooser button]. Clicks
 * on the template buttons go on to the sketcher, as for the groups shown in the tool bar.
 */
public class TemplateFrame extends Frame implements CommandHandler {

	private MarvinSketchApplet sketcher;
	private RotaryButton chooser;

	public Object handleCommand(Object command) {
		Vector params = (Vector) command;
		setTitle((String) params.elementAt(0));
		add((Component) params.elementAt(1));
		sketcher = (MarvinSketchApplet) params.elementAt(2);
		chooser = (RotaryButton) params.elementAt(3);
		pack();
		sketcher.showFrame(this);
		return null;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			sketcher.hideFrame(this);
			chooser.setPressed(false);
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean mouseEnter(Event event, int x, int y) {
		return sketcher.mouseEnter(event, x, y);
	}

	public boolean mouseUp(Event event, int x, int y) {
		return sketcher.mouseUp(event, x, y);
	}
}
