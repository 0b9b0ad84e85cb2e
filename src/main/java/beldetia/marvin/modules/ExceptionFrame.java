package beldetia.marvin.modules;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.CommandHandler;

/**
 * The error window. The first command is the message (it may be null), the second the Throwable:
 * then the message and the stack trace are shown, and printed to standard error.
 */
public class ExceptionFrame extends Frame implements CommandHandler {

	private String message;
	private TextArea textArea;
	private Button closeButton;

	public ExceptionFrame() {
		setTitle("Error");
		setLayout(new BorderLayout());
		add("Center", textArea = new TextArea(15, 70));
		textArea.setEditable(false);
		Panel buttons = new Panel();
		buttons.add(closeButton = new Button("Close"));
		add("South", buttons);
	}

	public Object handleCommand(Object command) {
		if (command instanceof Throwable) {
			StringWriter trace = new StringWriter();
			PrintWriter out = new PrintWriter(trace);
			if (message != null)
				out.println(message);
			((Throwable) command).printStackTrace(out);
			out.flush();
			System.err.print(trace);
			textArea.setText(trace.toString());
			pack();
			show();
		} else {
			message = (String) command;
		}
		return null;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			dispose();
			return true;
		}
		return super.handleEvent(event);
	}

	public boolean action(Event event, Object arg) {
		if (event.target == closeButton) {
			dispose();
			return true;
		}
		return false;
	}
}
