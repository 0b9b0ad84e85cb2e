/*
 * AWT canvas that draws one molecule in an applet grid cell and handles its mouse and popup-menu
 * input. Other threads hand over a molecule and a pair of renderers through queueMolecule, and the
 * next update adopts the newest triple. It then paints through the renderer chosen by viewMode (0
 * fits the drawing to the canvas, 1 scales by targetSize) into an off-screen image. Mouse drags
 * rotate, move or zoom according to the renderer's draw mode and modifier keys, clicks select the
 * cell, and menu actions go to the editor. Popup-menu and cursor changes are sent as message
 * objects to a reflectively created CommandHandler.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.util.Vector;

public final class MoleculeCanvas extends Canvas implements CommandHandler {
    private Molecule molecule;
    private Menu popupMenu;
    private CommandHandler commandHandler;
    /**
     * 0 or 1; indexes both renderers and zoomFactors, and mode 1 counts as a single view.
     */
    private int viewMode;
    private MenuItem separatorItem;
    private MenuItem openWindowItem;
    private CheckboxMenuItem rotateItem;
    private MoleculeGridApplet editor;
    private int viewIndex;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    // Queued (molecule, 2D renderer, 3D renderer) triples; only the latest one is applied.
    private Vector pendingUpdates = new Vector();
    /**
     * Set by mouseDrag, then read and cleared by mouseUp to tell a click from the end of a drag.
     */
    private boolean dragging = false;
    private double targetSize;
    private Dimension canvasSize;
    private boolean readError;
    private MoleculeRenderer[] renderers = new MoleculeRenderer[2];
    /**
     * Last pointer position; mouseDrag moves it on each event, so drag deltas are incremental.
     */
    private int pressX;
    private int pressY;
    /**
     * Per-view-mode zoom, multiplied into the computed scale; both start at 1.
     */
    private double[] zoomFactors = new double[2];

    MoleculeCanvas() {
        double[] factors = this.zoomFactors;
        this.zoomFactors[1] = 1.0d;
        factors[0] = 1.0d;
    }

    MoleculeCanvas(MoleculeGridApplet ed, int index) {
        this.editor = ed;
        this.viewIndex = index;
        double[] factors = this.zoomFactors;
        this.zoomFactors[1] = 1.0d;
        factors[0] = 1.0d;
        setBackground(Color.lightGray);
        setForeground(Color.black);
        try {
            Menu viewmenu;
            // Loading by name lets the canvas build without these classes: any failure is
            // swallowed, leaving commandHandler and openWindowItem null, so later code checks them
            // and the popup-menu steps are skipped.
            this.popupMenu = (Menu) Class.forName("java.awt.PopupMenu").newInstance();
            this.commandHandler = (CommandHandler) Class.forName("beldetia.marvin.awt10.ComponentEventHandler").newInstance();
            this.commandHandler.handleCommand(this);
            this.commandHandler.handleCommand(this.popupMenu);
            viewmenu = this.popupMenu;
            // When msVm11 is set, the view items go into a View submenu and no separator follows
            // them.
            if (MolAppletBase.msVm11) {
                viewmenu = new Menu("View");
                this.popupMenu.add(viewmenu);
            }
            ed.addDimMenu(viewmenu);
            this.rotateItem = ed.addAnimateItem(viewmenu, index);
            if (!MolAppletBase.msVm11) {
                viewmenu.add(new MenuItem("-"));
            }
            ed.addHydrogenMenu(this.popupMenu);
            Menu editMenu = new Menu("Edit");
            this.popupMenu.add(editMenu);
            // Message format for the handler: a verb (add or rm), the target menu, then the items.
            Vector v = new Vector();
            v.addElement("add");
            v.addElement(editMenu);
            v.addElement(new MenuItem("Copy"));
            v.addElement(new MenuItem("Paste"));
            v.addElement(new MenuItem("-"));
            MenuItem structureItem = new MenuItem("Structure");
            v.addElement(structureItem);
            // Structure is enabled only when the editor's editable value is nonzero.
            structureItem.enable(ed.getEditable() != 0);
            v.addElement(new MenuItem("Molecule File"));
            this.commandHandler.handleCommand(v);
            this.separatorItem = new MenuItem("-");
            this.openWindowItem = new MenuItem("View in New Window");
            // Mode 0 adds the separator and the View in New Window item to the popup.
            setViewMode(0);
        } catch (Exception e) {
        }
    }

    boolean isSingleView() {
        if (this.viewMode != 1) {
            return false;
        }
        return true;
    }

    synchronized void setViewMode(int mode) {
        if (this.openWindowItem != null) {
            Vector v = new Vector();
            v.addElement("rm");
            v.addElement(this.popupMenu);
            v.addElement(this.separatorItem);
            v.addElement(this.openWindowItem);
            // The separator and window item are always removed first, then re-added only for mode
            // 0, so they never appear twice and are absent in single view.
            this.commandHandler.handleCommand(v);
            if (mode == 0) {
                v.setElementAt("add", 0);
                this.commandHandler.handleCommand(v);
            }
        }
        this.viewMode = mode;
    }

    synchronized void setRenderer(MoleculeRenderer renderer, int viewmode) {
        this.renderers[viewmode] = renderer;
        // Only the 2D slot is sized and fitted to canvasSize here; the 3D scale is worked out at
        // paint time from targetSize.
        renderer.updateBounds(this.molecule, false);
        if (viewmode == 0) {
            renderer.setViewSize(this.canvasSize);
            renderer.setScale(renderer.getFitScale(this.canvasSize));
        }
    }

    MoleculeRenderer getRenderer(int viewmode) {
        return this.renderers[viewmode];
    }

    /**
     * rendererPair must hold at least two entries: index 0 becomes the 2D renderer and index 1 the
     * 3D one.
     */
    void queueMolecule(Molecule mol, MoleculeRenderer[] rendererPair) {
        synchronized (this.pendingUpdates) {
            this.pendingUpdates.addElement(mol);
            this.pendingUpdates.addElement(rendererPair[0]);
            this.pendingUpdates.addElement(rendererPair[1]);
        }
        repaint();
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        synchronized (this.pendingUpdates) {
            Dimension viewsize = this.canvasSize;
            // Only the last triple counts: after two queueMolecule calls the size is 6, so i is 3,
            // the second call's data is used and all six elements are dropped.
            int i = this.pendingUpdates.size() - 3;
            if (i >= 0) {
                Molecule mol = (Molecule) this.pendingUpdates.elementAt(i);
                MoleculeRenderer renderer2D = (MoleculeRenderer) this.pendingUpdates.elementAt(i + 1);
                MoleculeRenderer renderer3D = (MoleculeRenderer) this.pendingUpdates.elementAt(i + 2);
                this.molecule = mol;
                this.renderers[0] = renderer2D;
                renderer2D.updateBounds(mol, false);
                renderer2D.setViewSize(viewsize);
                renderer2D.setScale(renderer2D.getFitScale(viewsize));
                this.renderers[1] = renderer3D;
                renderer3D.updateBounds(mol, false);
                this.pendingUpdates.removeAllElements();
            }
        }
        MoleculeRenderer renderer = this.renderers[this.viewMode];
        Dimension size = size();
        // Nothing to draw: clear to the background color and skip the buffer.
        if (size.width == 0 || size.height == 0 || renderer == null || this.editor == null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);
            return;
        }
        double scale;
        // The back buffer is rebuilt only when the canvas size changes; the old image and its
        // Graphics are released first.
        if (this.offscreenImage == null || this.offscreenImage.getWidth(null) != size.width || this.offscreenImage.getHeight(null) != size.height) {
            if (this.offscreenImage != null) {
                this.offscreenImage.flush();
                this.offscreenGraphics.dispose();
            }
            this.offscreenImage = createImage(size.width, size.height);
            this.offscreenGraphics = this.offscreenImage.getGraphics();
        }
        Graphics bb = this.offscreenGraphics;
        Color bg = this.editor.molBackground;
        bb.setColor(bg);
        bb.fillRect(0, 0, size.width, size.height);
        // With readError set, a missing molecule means the molecule text failed to read, while a
        // present one means the applet parameters did.
        if (this.molecule == null || this.readError) {
            int y = bb.getFontMetrics().getAscent();
            int d = bb.getFontMetrics().getDescent();
            if (this.readError) {
                String str = this.molecule == null ? "cannot read molecule; invalid format" : "cannot read applet parameters";
                bb.drawString(str, 0, y);
                bb.drawString("see Java Console", 0, (2 * y) + d);
            } else {
                bb.drawString("no molecule found", 0, y);
            }
        } else {
            renderer.setViewSize(size);
            // View 0 fits the molecule to the canvas; view 1 divides targetSize by the 3D
            // renderer's scale factor, e.g. 40 / 2 = 20; either result is then multiplied by that
            // view's zoom factor.
            if (this.viewMode == 0) {
                scale = renderer.getFitScale(size);
            } else {
                scale = this.targetSize / this.renderers[1].getScaleFactor();
            }
            renderer.setScale(this.zoomFactors[this.viewMode] * scale);
            renderer.setBackground(bg);
            renderer.paint(bb, this.molecule);
        }
        // The selected cell gets corner marks, orange on dark backgrounds and blue on light: black
        // sums to 0 and gets orange, white sums to 765 and gets blue.
        if (this.editor.getSelectedCell() == this.viewIndex) {
            // Draw selection marks in the four corners.
            bb.setColor(bg.getRed() + (bg.getGreen() + bg.getBlue()) < 384 ? Color.orange : Color.blue);
            int ax = 1;
            int ay = 1;
            int bx = 1 + (size.width / 10);
            int by = 1 + (size.height / 10);
            // Each odd corner mirrors x and corner 2 mirrors y, so on a 100x50 canvas the marks
            // walk top-left (1,1), top-right (98,1), bottom-right (98,48) and bottom-left (1,48),
            // each arm about a tenth of the side.
            for (int corner = 0; corner < 4; corner++) {
                if ((corner & 1) == 1) {
                    ax = (size.width - 1) - ax;
                    bx = (size.width - 1) - bx;
                }
                if (corner == 2) {
                    ay = (size.height - 1) - ay;
                    by = (size.height - 1) - by;
                }
                bb.drawLine(ax, ay, bx, ay);
                bb.drawLine(ax, ay, ax, by);
            }
        }
        g.drawImage(this.offscreenImage, 0, 0, null);
    }

    public synchronized boolean mouseEnter(Event evt, int x, int y) {
        if (this.editor != null) {
            this.editor.applet.showStatus("Right click for menu");
        }
        return true;
    }

    public synchronized boolean mouseExit(Event evt, int x, int y) {
        if (this.editor != null) {
            this.editor.applet.showStatus("");
        }
        return true;
    }

    public synchronized boolean mouseDown(Event evt, int x, int y) {
        this.pressX = x;
        this.pressY = y;
        // A true Boolean in evt.arg, with a handler present, sends the handler Integer 0 and ends
        // the event.
        if (this.commandHandler != null && evt.arg != null && (evt.arg instanceof Boolean) && ((Boolean) evt.arg).booleanValue()) {
            this.commandHandler.handleCommand(new Integer(0));
            return true;
        } else if ((evt.modifiers & 4) != 0 || this.editor == null || evt.clickCount != 2) {
            return true;
        } else {
            // Reached only by a double click without META_MASK (bit 4, which old AWT also sets for
            // the right button). Editable value 2 calls openSketch for this cell; any other value
            // floats the cell via setCellFloating.
            this.editor.beginBusy();
            if (this.editor.getEditable() == 2) {
                this.editor.openSketch(this.viewIndex);
            } else {
                this.editor.setCellFloating(1, this.viewIndex);
            }
            this.editor.endBusy();
            return true;
        }
    }

    public synchronized boolean mouseUp(Event evt, int x, int y) {
        boolean wasDragging = this.dragging;
        // Cleared before any return, so a stale drag flag never reaches the next click.
        this.dragging = false;
        if (this.editor == null) {
            return false;
        }
        if (this.commandHandler != null && evt.arg != null && (evt.arg instanceof Boolean) && ((Boolean) evt.arg).booleanValue()) {
            this.commandHandler.handleCommand(new Integer(0));
            return true;
        }
        boolean mod = (evt.modifiers & 4) != 0;
        if (mod && this.commandHandler == null) {
            MolAppletBase indexPage = this.editor;
            String str = this.viewMode == 0 ? "Old browser: try double click" : "Old browser: try drag, Shift-drag, Ctrl-drag";
            indexPage.applet.showStatus(str);
            return true;
        } else if (mod || !(evt.clickCount == 1 || !wasDragging)) {
            // Reached for a META-modified release, or for a multi-click that ended a drag.
            return false;
        } else {
            // Selection runs when clickCount is 1 or no drag happened; clicking the selected cell
            // again deselects it with -1.
            int cell = this.viewIndex;
            if (this.editor.getSelectedCell() == this.viewIndex) {
                cell = -1;
            }
            this.editor.setSelectedCell(cell);
            return true;
        }
    }

    public synchronized boolean mouseDrag(Event evt, int x, int y) {
        this.dragging = true;
        if (this.editor == null) {
            return true;
        }
        if (this.molecule != null) {
            Dimension size = size();
            double scale = this.renderers[this.viewMode].getScale();
            Point3D center = this.molecule.getCenter();
            // Bits 3-5 of the draw mode pick the drag action, matching updateCursor: 0 moves, 1
            // zooms, 2 and 3 rotate.
            int mode = (this.renderers[this.viewMode].getDrawMode() >> 3) & 7;
            // Shift (bit 1) forces zoom and Ctrl (bit 2) forces a move, whatever the mode.
            if ((evt.modifiers & 1) == 0 && mode != 1) {
                if ((evt.modifiers & 2) == 0 && mode != 0) {
                    if (mode == 2) {
                        // The angle is half the pixel delta divided by the current scale, so the
                        // same drag turns less when zoomed in.
                        this.molecule.rotate((((double) (this.pressX - x)) * 0.5d) / scale, center, 2);
                    } else if (mode == 3) {
                        this.molecule.rotate((((double) (this.pressY - y)) * 0.5d) / scale, center, 0);
                        this.molecule.rotate((((double) (this.pressX - x)) * 0.5d) / scale, center, 1);
                        // Rotating about the first two axes also sets the molecule's dimension to
                        // 3.
                        this.molecule.setDimension(3);
                    }
                } else {
                    // Screen y grows downward, so the y delta is inverted.
                    this.molecule.translate(((double) (x - this.pressX)) / scale, ((double) (this.pressY - y)) / scale, 0.0d);
                }
            } else {
                // Vertical movement as a fraction of height, clamped to ±0.1 per event: on a
                // 200-pixel canvas a 40-pixel downward step gives 0.2, clamped to 0.1, so the zoom
                // factor grows by 10%.
                double d = ((double) (y - this.pressY)) / ((double) size.height);
                double ds = d;
                if (d > 0.1d) {
                    ds = 0.1d;
                }
                if (ds < -0.1d) {
                    ds = -0.1d;
                }
                double[] factors = this.zoomFactors;
                factors[this.viewMode] = factors[this.viewMode] * (1.0d + ds);
            }
            // Modes other than 0-3 leave the molecule unchanged but still advance the reference
            // point.
            this.pressX = x;
            this.pressY = y;
            repaint();
        }
        return false;
    }

    public boolean action(Event evt, Object arg) {
        Object target = evt.target;
        if (this.editor == null) {
            return false;
        }
        // Every path after beginBusy calls endBusy before returning.
        this.editor.beginBusy();
        if (target instanceof MenuItem) {
            String s = ((MenuItem) target).getLabel();
            // Labels are matched by prefix, ahead of the editor's own menu handling.
            if (s.startsWith("Copy")) {
                // Copy stores the molecule as mol text, a cell with none loaded as an empty one.
                // Paste reads it back; blank text clears the cell and null does nothing.
                MolAppletBase.setApplicationName((this.molecule == null ? new Molecule() : this.molecule).exportAs("mol"));
                this.editor.endBusy();
                return true;
            } else if (s.startsWith("Paste")) {
                s = MolAppletBase.getApplicationName();
                if (s != null) {
                    if (s.trim().length() != 0) {
                        this.editor.loadMolfile(s, this.viewIndex);
                    } else {
                        this.editor.setCellMolecule(null, this.viewIndex);
                    }
                }
                this.editor.endBusy();
                return true;
            }
        }
        boolean handled;
        if (target == this.openWindowItem) {
            this.editor.setCellFloating(1, this.viewIndex);
            handled = true;
        } else {
            handled = this.editor.handleMenuAction(this.molecule, target, this.viewIndex);
        }
        this.editor.endBusy();
        return handled;
    }

    public synchronized void setTargetSize(double target) {
        this.targetSize = target;
    }

    /**
     * Refits the 2D renderer to the new size; the 3D renderer is untouched.
     */
    public synchronized void setCanvasSize(Dimension size) {
        this.canvasSize = size;
        if (this.renderers[0] != null) {
            this.renderers[0].updateBounds(this.molecule, false);
            this.renderers[0].setViewSize(size);
            this.renderers[0].setScale(this.renderers[0].getFitScale(size));
        }
    }

    public Dimension minimumSize() {
        // View 1 asks the 3D renderer for the molecule's bounds at the unzoomed paint scale and
        // never reports less than 200 by 200.
        if (this.viewMode != 0) {
            double scale = this.targetSize / this.renderers[1].getScaleFactor();
            Rectangle bb = this.renderers[1].getBounds(this.molecule, scale);
            return new Dimension(bb.width < 200 ? 200 : bb.width, bb.height < 200 ? 200 : bb.height);
        }
        return this.canvasSize;
    }

    public Dimension preferredSize() {
        return minimumSize();
    }

    public void updateCursor(int mode) {
        // Acts only when the mode differs from the 2D renderer's; both renderers take it, and the
        // cursor name follows bits 3-5, matching mouseDrag's move and zoom cases.
        if (this.renderers[0] != null && mode != this.renderers[0].getDrawMode()) {
            this.renderers[0].setDrawMode(mode);
            if (this.renderers[1] != null) {
                this.renderers[1].setDrawMode(mode);
            }
            if (this.commandHandler != null) {
                Object cursorItem;
                switch ((mode >> 3) & 7) {
                    case 0:
                        cursorItem = "crsr_move";
                        break;
                    case 1:
                        cursorItem = "crsr_resize";
                        break;
                    default:
                        cursorItem = "crsr_default";
                        break;
                }
                this.commandHandler.handleCommand(cursorItem);
            }
            repaint();
        }
    }

    protected void finalize() throws Throwable {
        // Releases the back buffer that update created.
        if (this.offscreenImage != null) {
            this.offscreenImage.flush();
            this.offscreenGraphics.dispose();
        }
        super.finalize();
    }

    public Object handleCommand(Object cmd) {
        CommandHandler cellFrameHandler = (CommandHandler) this.editor.getCellFrame(this.viewIndex);
        CheckboxMenuItem rotitem = this.rotateItem;
        // Rotation commands set the rotate checkbox and are forwarded to this cell's frame when it
        // has one; getMol returns the molecule, and any other command returns the cell index.
        if (cmd.equals("startrot")) {
            if (rotitem != null) {
                rotitem.setState(true);
            }
            if (cellFrameHandler != null) {
                cellFrameHandler.handleCommand(cmd);
            }
        } else if (cmd.equals("stoprot")) {
            if (rotitem != null) {
                rotitem.setState(false);
            }
            if (cellFrameHandler != null) {
                cellFrameHandler.handleCommand(cmd);
            }
        } else if (cmd.equals("getMol")) {
            return this.molecule;
        } else {
            return new Integer(this.viewIndex);
        }
        return null;
    }
}
