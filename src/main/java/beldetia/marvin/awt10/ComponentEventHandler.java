package beldetia.marvin.awt10;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import unnamed.CommandHandler;

/**
 * Forwards listener-model events (mouse, key, menu and window events)
 * to the old-style Event handler methods of a component and its parents.
 */
public class ComponentEventHandler implements CommandHandler,
       MouseListener, MouseMotionListener,
       KeyListener, ActionListener, ItemListener, WindowListener {

	/** the tracked component */
	private Component component;

	/** popup menus added to the component */
	private Vector popupMenus = new Vector();

	/** id of the last forwarded event */
	private int lastEventId;
    
	/** position of the last mouse press, used to place popup menus */
	private int pressX, pressY;

	/** last mouse position */
	private int lastX, lastY;

    /**
     * Receives commands to set up the event handler:
     * <pre> 
     * Component instance                       // starts tracking this component
     * PopupMenu instance                       // adds a popup menu to the component
     * Vector ("add" or "rm", menu, items...)   // adds or removes items of a menu
     * "crsr_move", "crsr_resize", "crsr_..."   // sets the cursor of the component
     * "hallga"                                 // registers key and window listeners on the component and its parents
     * "fuldugasz"                              // removes all listeners
     * Integer                                  // shows the popup menu with this index
     * </pre>
     */
	public synchronized Object handleCommand(Object arg) {

		// set the component
		if (arg instanceof Component) {
			component = (Component)arg;
			// Removing before adding keeps a single registration when the same component is passed
			// again, since an AWT listener added twice receives each event twice.
			component.removeMouseListener(this); // just in case
			component.addMouseListener(this);
			component.removeMouseMotionListener(this); // just in case
			component.addMouseMotionListener(this);
			// Key and window listeners also go on the ancestors of the new component.
			handleCommand("hallga");

		// add another popup menu
		} else if (arg instanceof PopupMenu) {
			PopupMenu mnu = (PopupMenu)arg;
			popupMenus.addElement(mnu);
			// A component must have been set first; the menu's position in the list is the index
			// used by the Integer command.
			component.add(mnu);

		// add or remove child items under a menu
		} else if (arg instanceof Vector) {
            Vector vec = (Vector)arg;
			// An empty vector makes elementAt throw; an operation other than "add" or "rm" is
			// ignored.
			Object op = vec.elementAt(0);
			boolean isRemove = op.equals("rm");
			if (op.equals("add") || isRemove) {
				Menu main = (Menu)vec.elementAt(1);
				for (int i=2;i<vec.size();i++) {
					MenuItem mit = (MenuItem)vec.elementAt(i);
					if (isRemove) main.remove(mit); else main.add(mit);
				}
                return null;
			}
			
        // cursor and listener commands
		} else if (arg instanceof String) {
			String call = (String)arg;
			if (call.startsWith("crsr_")) {
				// Strips the five-character "crsr_" prefix; any type other than "move" or "resize"
				// gives the default cursor.
				String ctype = call.substring(5);
                int cursorId = Cursor.DEFAULT_CURSOR;
				if (ctype.equals("move")) cursorId = Cursor.MOVE_CURSOR;
				else if (ctype.equals("resize")) cursorId = Cursor.N_RESIZE_CURSOR;
				component.setCursor(Cursor.getPredefinedCursor(cursorId));
			} else if (call.equals("hallga")) {
				Component comp = component;
				while (comp != null) {
					comp.removeKeyListener(this); // just in case
					comp.addKeyListener(this);
					// Window listeners are added only on Frame ancestors.
					if (comp instanceof Frame) {
						Window win = (Frame)comp;
						win.removeWindowListener(this); // just in case
						win.addWindowListener(this);
					}
					comp = comp.getParent();
				}
                return null;
			} else if (call.equals("fuldugasz")) {
				// Passing true removes the action and item listeners from every item of every
				// added popup menu, sub-menus included.
				for (int i=0;i<popupMenus.size();i++) setMenuListeners((Menu)popupMenus.elementAt(i), true);
				Component comp = component;
                comp.removeMouseListener(this);
				comp.removeMouseMotionListener(this);
				// key and window listeners of the component and its ancestors
				while (comp != null) {
					comp.removeKeyListener(this);
					if (comp instanceof Frame) ((Frame)comp).removeWindowListener(this);
					comp = comp.getParent();
				}
                return null;
			}

		// show popup menu
		} else if (arg instanceof Integer) {
			int mid = ((Integer)arg).intValue();
			// Indices at or past the number of added popup menus are ignored.
			if (mid<popupMenus.size()) showPopup((PopupMenu)popupMenus.elementAt(mid));
		}
		return null;
	}

	// convert a MouseEvent or KeyEvent to an old-style Event
	private static Event toAwtEvent(InputEvent inev) {
		// Key events carry x and y of 0, and mouse events a key character of 0.
		char keyChar = 0;
		if (inev instanceof KeyEvent) keyChar = ((KeyEvent)inev).getKeyChar();

		int x=0, y=0;
        if (inev instanceof MouseEvent) {
			x = ((MouseEvent)inev).getX();
			y = ((MouseEvent)inev).getY();
		}
		// arg starts as null; the mouse handlers may set it afterwards.
		Event ev = new Event(inev.getSource(), inev.getWhen(), inev.getID(), x, y, keyChar, inev.getModifiers(), null);
		if (inev instanceof MouseEvent) ev.clickCount = ((MouseEvent)inev).getClickCount();
		return ev;
	}

	// removes (available is true) or adds listeners for the items of a menu and its sub-menus
    private void setMenuListeners(Menu menu, boolean available) {
        for (int i=0; i<menu.getItemCount(); i++) {
            MenuItem mitem = menu.getItem(i);
            String label = mitem.getLabel();
            // A null label is treated like an empty one, so such items get no action listener.
            if (label == null) label = "";
            if (mitem instanceof Menu) setMenuListeners((Menu)mitem, available);
            else if (mitem instanceof CheckboxMenuItem) {
                CheckboxMenuItem ci = (CheckboxMenuItem)mitem;
                if (available) ci.removeItemListener(this); else ci.addItemListener(this);
            } else if (label.length()>0 && !label.equals("-")) {
                if (available) mitem.removeActionListener(this); else mitem.addActionListener(this);
            }
        }
    }

	// show a popup menu at the last mouse press coordinates
	private void showPopup(PopupMenu mnu) {
		component.repaint();
		// re-register the menu listeners
		setMenuListeners(mnu, true);
		setMenuListeners(mnu, false);
		// pressX and pressY hold the last press, or the last release if one followed it.
		mnu.show(component, pressX, pressY);
	}

	// forward to mouseDown()
    public void mousePressed(MouseEvent ev) {
		lastX = pressX = ev.getX();
		lastY = pressY = ev.getY();
		Event awtev = toAwtEvent(ev);
		if (ev.isPopupTrigger() && popupMenus.size()>0) awtev.arg = new Boolean(true); // tell the handler to show a popup menu
        // Offers the event to the component, then to each parent, until a mouseDown() returns
        // true.
        for (Component co=component; (co!=null && !co.mouseDown(awtev,pressX,pressY)); co=co.getParent());
        lastEventId = MouseEvent.MOUSE_PRESSED;
    }

	// forward to mouseUp()
    public void mouseReleased(MouseEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		Event awtev = toAwtEvent(ev);
		if (ev.isPopupTrigger() && popupMenus.size()>0) awtev.arg = new Boolean(true); else awtev.arg = new Boolean(false);
		for (Component co=component; (co!=null && !co.mouseUp(awtev,lastX,lastY)); co=co.getParent());
        // Moves the popup anchor to the release point, so a popup shown after the release opens
        // there.
        pressX = lastX; pressY = lastY;
        lastEventId = MouseEvent.MOUSE_RELEASED;
    }

    /**
     * Clicks are not forwarded; mouseDown() and mouseUp() already cover them.
     */
    public void mouseClicked(MouseEvent ev) {}

	// forward to mouseEnter()
    public void mouseEntered(MouseEvent ev) {
		// Enter and exit go to the component only, not to its parents.
		component.mouseEnter(toAwtEvent(ev), lastX=ev.getX(), lastY=ev.getY());
        lastEventId = MouseEvent.MOUSE_ENTERED;
    }
	
	// forward to mouseExit()
    public void mouseExited(MouseEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		component.mouseExit(toAwtEvent(ev),lastX,lastY);
        lastEventId = MouseEvent.MOUSE_EXITED;
    }
	
	// forward to mouseMove() only if the position changed
    public void mouseMoved(MouseEvent ev) {
		int x=ev.getX(), y=ev.getY();
		// Events at the last forwarded position are dropped; press, release, enter and exit also
		// set lastX and lastY, so a move at the press point is not forwarded.
		if (x!=lastX || y!=lastY) {
			lastX = x;
			lastY = y;
			component.mouseMove(toAwtEvent(ev),lastX,lastY);
			lastEventId = MouseEvent.MOUSE_MOVED;
		}
    }

	// forward to mouseDrag() only if the position changed
    public void mouseDragged(MouseEvent ev) {
		int x=ev.getX(), y=ev.getY();
		if (x!=lastX || y!=lastY) {
			lastX = x;
			lastY = y;
			component.mouseDrag(toAwtEvent(ev),lastX,lastY);
			lastEventId = MouseEvent.MOUSE_DRAGGED;
		}
    }

    public void keyTyped(KeyEvent e) {}

	// forward to keyDown()
    public void keyPressed(KeyEvent ev) {
        // A new Event is built for each component tried.
        for (Component co=component; (co!=null && !co.keyDown(toAwtEvent(ev),ev.getKeyChar())); co=co.getParent());
        lastEventId = KeyEvent.KEY_PRESSED;
    }

	// forward to keyUp()
    public void keyReleased(KeyEvent ev) {
        for (Component co=component; (co!=null && !co.keyUp(toAwtEvent(ev),ev.getKeyChar())); co=co.getParent());
        lastEventId = KeyEvent.KEY_RELEASED;
    }

	// react to menu selections
    public void actionPerformed(ActionEvent ev) {
		Component co = component;
        // The Event has id 0 and a null arg; handlers find the menu item through the Event target.
        Event awtev = new Event(ev.getSource(), 0, null);
        for (;(co!=null && !co.action(awtev,awtev.arg));co=co.getParent()) ;
        lastEventId = ActionEvent.ACTION_PERFORMED;
    }
	
	// react to checkbox menu item state changes
    public void itemStateChanged(ItemEvent ev) {
		Component co = component;
		Event awtev = new Event(ev.getSource(), 0, null);
		for (;(co!=null && !co.action(awtev,awtev.arg));co=co.getParent()) ;
        // Checkbox item changes are recorded with the same id as menu actions.
        lastEventId = ActionEvent.ACTION_PERFORMED;
    }

	public void windowOpened(WindowEvent ev) {}

	// forward as a WINDOW_DESTROY event
	public void windowClosing(WindowEvent ev) {
        Component co = component;
        // The target is the closing window; a handleEvent() returning true stops the walk up the
        // parents.
        Event awtev = new Event(ev.getSource(), Event.WINDOW_DESTROY , null);
		for (;(co!=null && !co.handleEvent(awtev));co=co.getParent()) ;
	}
	public void windowClosed(WindowEvent ev) {}
	public void windowIconified(WindowEvent ev) {}
	public void windowDeiconified(WindowEvent ev) {}
	public void windowActivated(WindowEvent ev) {}
	public void windowDeactivated(WindowEvent ev) {}

}
