/*
 * Displays a molecule and edits it with the mouse: it holds the edited molecule, a working
 * selection and a transient lasso or rectangle selection, and paints them through a
 * MoleculeRenderer into an off-screen image. Mouse press, drag and release place fragments, draw
 * or change bonds, erase, select, and move or rotate the selection, depending on the pending tool
 * molecule and on what the pointer hovers. Edits that change the molecule call pushUndo, which
 * stores a clone in a bounded undo array and, when a fragment other than a single bond is pending,
 * adds it to a recent-fragment list. That list is shared by all canvases through static vectors,
 * whose entries feed each canvas's popup menu and are kept parallel under a lock on
 * recentMolecules. Most entry points lock the host applet, so mouse handlers, painting and setters
 * called from the host do not interleave; buildMenus must run before the popup works, and
 * removeMenus unregisters it.
 */
package unnamed;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class StructureCanvas extends Canvas
{

	/**
	 * Maps menu items to their command keys.
	 */
	private Hashtable commandMap = new Hashtable();
	/**
	 * Host applet, used as the lock for the editing state and told when undo, redo and edit
	 * actions become available.
	 */
	private MarvinSketchApplet host;
	/**
	 * Bond the popup was opened for; action applies the chosen menu command to it and then clears
	 * it.
	 */
	private Bond selectedBond;
	/**
	 * Created by reflection in buildMenus and null before that and after removeMenus, so the popup
	 * code checks it first.
	 */
	private CommandHandler popupHelper;
	/**
	 * Popup items whose enabled state buildMenus sets from the undo position and the working
	 * selection.
	 */
	MenuItem undoItem;
	MenuItem redoItem;
	MenuItem cutItem;
	MenuItem copyItem;
	/**
	 * This canvas's recent-fragment menu items in list order, parallel to recentMolecules; action
	 * finds a clicked item's index here.
	 */
	private Vector recentItems = new Vector();
	private Menu typeMenu;
	private Menu recentMenu;
	private Menu moreMenu;
	/**
	 * recentItemLists, recentMenus and moreMenus hold one entry per canvas at the same index,
	 * while recentMolecules holds one entry per recent fragment, newest first.
	 */
	private static Vector recentItemLists = new Vector();
	private static Vector recentMolecules = new Vector();
	private static Vector recentMenus = new Vector();
	private static Vector moreMenus = new Vector();
	/**
	 * Index of the first entry that goes in the submenu.
	 */
	public final int menuSplitIndex = 5;
	/**
	 * Maximum number of recent items to store.
	 */
	int maxRecent = 20;
	/**
	 * Graphical rendering flags. 
	 */
	private int drawMode;
	/**
	 * Length scale factor. Resulting lengths are the product of this
	 * value and model coordinates. 
	 */
	private double lengthScale = 1.0;
	/**
	 * Zoom factor. Resulting lengths are the product of this factor and
	 * the resulting values of <code>lengthScale</code>.
	 */
	private double zoom = 1.0;
	/**
	 * Current display scale factor. This factor depends on the
	 * display mode, the molecule's median bond length and <code>zoom</code>.
	 */
	private double scaleFactor;
	/**
	 * Atom spacing given to the renderer in the constructor and whenever setMolecule rebuilds it.
	 */
	private double baseScale;
	/**
	 * Multiplied by scaleFactor, marginX gives the pick distance used for hovering and alignment,
	 * and marginY the alignment threshold.
	 */
	private double marginX;
	private double marginY;
	/**
	 * Display mode; the values 1, 2 and 3 choose how updateScale derives scaleFactor and the
	 * renderer scale.
	 */
	private int mode;
	/*
	 * Preferred size.
	 */
	private Dimension preferredDimensions = new Dimension(430, 350);
	/**
	 * Molecule renderer object.
	 */
	MoleculeRenderer renderer;
	private static final Font labelFont = new Font("Helvetica", Font.PLAIN, 12);
	/**
	 * Molecule being edited.
	 */
	Molecule molecule;
	/**
	 * Snapshots of the molecule; undoIndex is the current one and undoTop the newest that redo can
	 * reach, both -1 before the first push.
	 */
	private Molecule[] undoStack;
	private int undoIndex;
	private int undoTop;
	/**
	 * Molecule to be placed with the next button click.
	 */
	private Molecule pendingMolecule;
	/**
	 * Set while a bond is being drawn; while set, trackMouse keeps the drawn bond's type equal to
	 * the tool's.
	 */
	private boolean hasPendingBond;
	/**
	 * Contains the selected part of the molecule. 
	 */
	private Molecule workingMolecule;
	/**
	 * Anchor atom to which next click is attached. 
	 */
	private Atom focusAtom;
	/**
	 * Atoms currently inside the lasso or rectangle; finishSelection merges them into
	 * workingMolecule.
	 */
	private Molecule selectionMolecule;
	/**
	 * Lasso. 
	 */
	private Polygon lassoPolygon;
	/**
	 * Selection rectangle. 
	 */
	private Rectangle selectionRect;
	/**
	 * Selector anchor point. 
	 */
	private Point anchorPoint;
	/**
	 * Set after a single bond was clicked on the hovered bond; further clicks
	 * then raise the bond order.
	 */
	private boolean raisingOrder;
	/**
	 * Hover markers, handles, the band and the pending preview are painted only while the pointer
	 * is inside or a drag is running.
	 */
	private boolean pointerInside;
	/**
	 * Set by mouseDrag after a movement and cleared at release, so mouseUp can tell a click from a
	 * drag.
	 */
	private boolean isDragging;
	/**
	 * Number of valid entries in recentPoints; reset to 1 on entry so old positions do not steer
	 * dragAngle.
	 */
	private int trailLength;
	/**
	 * Pointer trail in model coordinates, newest first, capped at 100 points.
	 */
	private Point3D[] recentPoints = new Point3D[100];
	/**
	 * Pointer position before the latest event, in model coordinates; drags use the difference.
	 */
	private double prevX;
	private double prevY;
	/**
	 * Latest pointer position in model coordinates.
	 */
	double mouseX;
	double mouseY;
	/**
	 * Direction of recent pointer movement; a pending bond preview is laid out along dragAngle +
	 * PI, trailing the movement.
	 */
	private double dragAngle;
	private Atom hoverAtom;
	private Bond hoverBond;
	int moveCount;
	/**
	 * Fragment being moved or placed, or the bond being drawn.
	 */
	private Molecule dragMolecule;
	/**
	 * Copy of a drawn bond whose free end is snapped to 15 degree steps at length scaleFactor,
	 * used in place of dragMolecule when the drawn bond anchors poorly.
	 */
	private Molecule backupMolecule;
	/**
	 * Tells mouseUp whether the dragged fragment moved; if not, the release toggles its selection
	 * instead of committing a move.
	 */
	private boolean dragMoved;
	/**
	 * Pointer lies in the ring (rotate) or the inner area (move) around the selection center.
	 */
	private boolean overRotateHandle;
	private boolean overMoveHandle;
	/**
	 * Handle chosen at press, kept for the whole drag.
	 */
	private boolean rotateDrag;
	private boolean moveDrag;
	/**
	 * Root mean square distance of the selection atoms from the drag center, from computeCentroid;
	 * it sizes the handles.
	 */
	private double dragRadius;
	private double dragCenterX;
	private double dragCenterY;
	/**
	 * Total rotation of the current drag, passed to the ring drawing.
	 */
	private double dragAngleSum;
	/*
	 * Off-screen buffer.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;

	/**
	 * Starts with an empty molecule; setMode runs updateScale, so scaleFactor is set before any
	 * event; the host must be non-null because setMode locks it.
	 */
	StructureCanvas( MarvinSketchApplet applet, 
					double scale,
					double marginX, 
					double marginY )
	{
		host = applet;
		molecule = new Molecule();
		baseScale = scale;
		this.marginX = marginX;
		this.marginY = marginY;
		renderer = new MoleculeRenderer( 0.0, 0.0, 0.0, 0.0 );
		renderer.setAtomSpacing( scale );
		renderer.setShowAllLabels( true );
		setMode( 2 );
		workingMolecule = new Molecule( molecule );
		selectionMolecule = new Molecule( molecule );
	}

	/**
	 * Sends a fixed command string to the popup helper when there is one, then asks for keyboard
	 * focus.
	 */
	void onFocus()
	{
		if ( popupHelper != null )
		{
			popupHelper.handleCommand( "hallga" );
		}
		requestFocus();
	}

	/**
	 * Gives the menu label and the key for removing duplicate recent entries: the name property if
	 * non-empty, otherwise the single atom's toSmarts(2) string, otherwise the formula.
	 */
	private static String getMoleculeName( Molecule mol )
	{
		String name = mol.getProperty( "name" );
		return ( ( name == null ) || name.equals( "" ) )
			   ? 
			   ( mol.hasOneAtom() ? mol.getAtom( 0 ).toSmarts( 2 )
								: mol.getFormula() )
			   : name;
	}

	/**
	 * directCount is how many entries show directly in the menus, and index is the list position to
	 * remove. Positions before directCount come out of the direct menus, the rest out of "More" at
	 * index - directCount. With directCount 5 and index 7, "More" loses its third item.
	 */
	private static void removeRecentAt( int directCount, int index )
	{
		// Every canvas's item list is parallel to recentMolecules, so the same index is dropped
		// from each.
		for ( int j = 0; j < recentItemLists.size(); j++ )
		{
			( (Vector) recentItemLists.elementAt( j ) ).removeElementAt( index );
		}
		recentMolecules.removeElementAt( index );
		// directCount must match what the menus currently show directly, or the wrong menu entry
		// is removed.
		if ( index < directCount )
		{
			for ( int j = 0; j < recentMenus.size(); j++ )
			{
				( (Menu) recentMenus.elementAt( j ) ).remove( index );
			}
		}
		else
		{
			for ( int j = 0; j < moreMenus.size(); j++ )
			{
				( (Menu) moreMenus.elementAt( j ) ).remove( index - directCount );
			}
		}
	}

	/**
	 * Rebuilds this canvas's popup menus: it replaces its entries in the shared lists, fills the
	 * recent menu from the existing recent fragments and builds the bond type menu; the reflective
	 * loads throw if a class cannot be found or created.
	 */
	void buildMenus() throws ClassNotFoundException, InstantiationException,
			IllegalAccessException
	{
		synchronized ( recentMolecules )
		{
			// This canvas's old entries leave all three lists at their common index, and the new
			// ones are appended to all three, so the lists stay parallel.
			int old = recentMenus.indexOf( recentMenu );
			if ( old >= 0 )
			{
				recentMenus.removeElementAt( old );
				moreMenus.removeElementAt( old );
				recentItemLists.removeElementAt( old );
			}
			recentItemLists.addElement( recentItems );
			// recentItems is the same Vector just registered, emptied because its old items
			// belonged to the replaced menu.
			recentItems.setSize( 0 );
			Class menuClass = Class.forName( "java.awt.PopupMenu" );
			recentMenus.addElement( recentMenu = (Menu) menuClass.newInstance() );
			typeMenu = (Menu) menuClass.newInstance();
			moreMenus.addElement( moreMenu = new Menu() );
			( popupHelper = (CommandHandler) Class.forName( "beldetia.marvin.awt10.ComponentEventHandler" ).
					newInstance() ).handleCommand( this );
			popupHelper.handleCommand( recentMenu );
			popupHelper.handleCommand( typeMenu );
			moreMenu.setLabel( "More" );
			// The first menuSplitIndex fragments go directly into the menu and "More" is added
			// once, holding the rest; seven recent fragments give five direct items and two under
			// "More".
			int j = 0;
			for ( ; j < recentMolecules.size(); j++ )
			{
				Molecule mol = (Molecule) recentMolecules.elementAt( j );
				MenuItem item = new MenuItem( getMoleculeName( mol ) );
				if ( j < menuSplitIndex )
				{
					recentMenu.add( item );
				}
				else
				{
					if ( j == menuSplitIndex )
					{
						recentMenu.add( moreMenu );
					}
					moreMenu.add( item );
				}
				recentItems.addElement( item );
			}
			// Item list passed to the helper: the string "add", the recent menu, separators and
			// the edit items.
			Vector popupItems = new Vector();
			popupItems.addElement( "add" );
			popupItems.addElement( recentMenu );
			popupItems.addElement( new MenuItem( "-" ) );
			popupItems.addElement( undoItem = new MenuItem( "Undo" ) );
			popupItems.addElement( redoItem = new MenuItem( "Redo" ) );
			popupItems.addElement( new MenuItem( "-" ) );
			popupItems.addElement( cutItem = new MenuItem( "Cut" ) );
			popupItems.addElement( copyItem = new MenuItem( "Copy" ) );
			popupItems.addElement( new MenuItem( "Paste" ) );
			popupItems.addElement( new MenuItem( "Select All" ) );
			popupHelper.handleCommand( popupItems );
			// Undo is enabled past the first snapshot, redo when behind undoTop, cut and copy when
			// the working selection is non-empty.
			undoItem.enable( undoIndex > 0 );
			redoItem.enable( undoIndex < undoTop );
			boolean hasSelection = !workingMolecule.isEmpty();
			copyItem.enable( hasSelection );
			cutItem.enable( hasSelection );
		}
		commandMap.clear();
		/*
		 * Parse bond structure menu description, and store command keys into commandMap hash table.
		 */
		StringTokenizer tokens = new StringTokenizer( "Single:kot1:1:0:0:" +
						"Double:kot2:2:0:0:" +
						"Triple:kot3:3:0:0:" +
						"Aromatic:kot4:4:0:0:" +
						"-:" +
						"Wedge Up:kotup:1:1:0:" +
						"Wedge Down:kotdn:1:6:0:" +
						"Single or Double:kot5:5:0:0:" +
						"Single or Aromatic:kot6:6:0:0:" +
						"Double or Aromatic:kot7:7:0:0:" +
						"Any:kot0:0:0:0:" +
						"-:" +
						"In ring:kotrng:1:0:1:" +
						"In chain:kotchn:1:0:2",
						":" );
		// The first group goes straight into typeMenu unless Build.useTypeSubmenu puts it in a
		// "Type" submenu; the other groups become the "More" and "Topology" submenus.
		Menu groups[] = new Menu[3];
		groups[0] = Build.useTypeSubmenu ? new Menu( "Type" ) : typeMenu;
		groups[1] = new Menu( "More" );
		groups[2] = new Menu( "Topology" );
		int group = 0;
		while ( tokens.hasMoreTokens() )
		{
			String s = tokens.nextToken();
			if ( s.equals( "-" ) )
			{
				group++;
			}
			else
			{
				String command = tokens.nextToken();
				// The three integers are combined by Bond.packStyle into one style value.
				int style = Bond.packStyle( Integer.parseInt( tokens.nextToken() ),
											Integer.parseInt( tokens.nextToken() ),
											Integer.parseInt( tokens.nextToken() ) );
				Molecule mol = FragmentAligner.createBondMolecule( style );
				// An entry is added only when the host allows a sample molecule made of one such
				// bond.
				if ( host.isAllowed( mol ) )
				{
					CheckboxMenuItem checkItem = new CheckboxMenuItem( s );
					commandMap.put( checkItem, command );
					groups[group].add( checkItem );
				}
			}
		}
		// Only non-empty submenus are attached; when group 0 is typeMenu itself it is not added to
		// itself.
		for ( group = 0; group < groups.length; group++ )
		{
			if ( groups[group] != typeMenu )
			{
				if ( groups[group].countItems() > 0 )
				{
					typeMenu.add( groups[group] );
				}
			}
		}
		typeMenu.add( new MenuItem( "-" ) );
		MenuItem item = new MenuItem( "Remove" );
		typeMenu.add( item );
		// Remove is a plain item, so updateMenuChecks skips it while action still finds its
		// command.
		commandMap.put( item, "kotrm" );
	}

	/**
	 * Unregisters this canvas from the shared lists, sends a fixed command string to the helper
	 * and drops its menus; a second call does nothing because recentMenu is then null.
	 */
	void removeMenus()
	{
		synchronized ( recentMolecules )
		{
			if ( recentMenu != null )
			{
				int index = recentMenus.indexOf( recentMenu );
				if ( index >= 0 )
				{
					recentMenus.removeElementAt( index );
					moreMenus.removeElementAt( index );
					recentItemLists.removeElementAt( index );
				}
				popupHelper.handleCommand( "fuldugasz" );
				typeMenu = recentMenu = moreMenu = null;
				popupHelper = null;
			}
		}
	}

	/**
	 * Allocates room for size snapshots and records the current molecule as the first one.
	 */
	void setUndoSize( int size )
	{
		// Discards the previous history.
		undoStack = new Molecule[size];
		// Starting at -1 lets pushUndo's pre-increment put the first snapshot in slot 0.
		undoIndex = undoTop = -1;
		pushUndo();
	}

	/**
	 * Replaces the edited molecule, with null giving an empty one, resets selections and drags,
	 * and records an undo snapshot.
	 */
	void setMolecule( Molecule mol )
	{
		synchronized ( host )
		{
			molecule = mol;
			if ( mol == null )
			{
				mol = molecule = new Molecule();
			}
			workingMolecule = new Molecule( mol );
			selectionMolecule = new Molecule( mol );
			// The renderer is rebuilt only for a non-empty molecule, keeping the background, and
			// setMode re-derives the scale from the new molecule's median bond length.
			if ( !mol.isEmpty() )
			{
				Color background = renderer.getBackground();
				renderer = new MoleculeRenderer( 0.0, 0.0, 0.0, 0.0 );
				renderer.setAtomSpacing( baseScale );
				renderer.setShowAllLabels( true );
				renderer.setBackground( background );
				setMode( mode );
			}
			resetState();
			// With only one snapshot stored, history restarts so the loaded molecule becomes the
			// first snapshot instead of an undoable step.
			if ( undoTop == 0 )
			{
				undoIndex = undoTop = -1;
			}
			pushUndo();
		}
	}

	/**
	 * Modes 1 and 2 use the median bond length as scaleFactor, other modes the zoom; mode 2 scales
	 * the renderer by lengthScale * zoom / median, mode 3 rescales the molecule by zoom / median.
	 * With median 1.5, zoom 3 and lengthScale 20, mode 2 gives scaleFactor 1.5 and renderer scale
	 * 40.
	 */
	private void updateScale()
	{
		if ( molecule != null )
		{
			double median = molecule.getMedianBondLength();
			scaleFactor = (mode == 1) ||
						  ( mode == 2 )
						  ? median
						  : zoom;
			renderer.setScaleFactor( scaleFactor );
			double ratio = zoom / median;
			renderer.setScale( ( mode == 2 ) ? lengthScale * ratio
						   : lengthScale );
			if ( mode == 3 )
			{
				molecule.scale( ratio );
			}
			repaint();
		}
	}

	/**
	 * Sets display mode.
	 */
	void setMode( int newMode )
	{
		synchronized ( host )
		{
			mode = newMode;
			updateScale();
		}
	}

	int getMode()
	{
		return mode;
	}

	/**
	 * Sets the length scale factor.
	 */
	void setScale( double scale )
	{
		synchronized ( host )
		{
			lengthScale = scale;
			updateScale();
		}

	}

	/**
	 * Sets the zoom factor.
	 * @param factor Zoom factor expressed in terms of "bond length"
	 * 			rendering units.
	 * @see #setScale
	 */
	public void setZoom( double factor )
	{
		synchronized ( host )
		{
			zoom = factor;
			updateScale();
		}
	}

	/**
	 * Returns current zoom factor.
	 */
	public double getZoom()
	{
		synchronized ( host )
		{
			return zoom;
		}
	}

	/**
	 * Returns edited molecule.
	 */
	public Molecule getMolecule()
	{

		return molecule;

	}

	Molecule getWorkingMolecule()
	{
		return workingMolecule;
	}

	/**
	 * Makes the working selection the whole molecule and empties the transient selection.
	 */
	void commitWorking()
	{
		synchronized ( host )
		{
			selectionMolecule.clear();
			workingMolecule.clear();
			workingMolecule.merge( molecule );
			host.enableEditActions( !workingMolecule.isEmpty() );
			repaint();
		}
	}

	/**
	 * Sets background color. Calls the <code>setBackground</code> method of
	 * the component class.
	 */
	public void setBackgroundColor( Color color )
	{
		synchronized ( host )
		{
			setBackground( color );
			renderer.setBackground( color );
		}
	}

	/**
	 * Gets molecule bounding box in screen units.
	 * @return Bounding rectangle or null if the molecule has no atoms.
	 */
	Rectangle getBoundsRect()
	{
		// Returning null for no atoms keeps the first-atom read below from failing.
		if ( molecule.getAtomCount() == 0 )
		{
			return null;
		}
		Enumeration atoms = molecule.atomEnumeration();
		Atom first = (Atom) atoms.nextElement();
		double xMin = first.posX;
		double yMin = first.posY;
		double xMax = first.posX;
		double yMax = first.posY;
		while ( atoms.hasMoreElements() )
		{
			Atom atom = (Atom) atoms.nextElement();
			// else-if is enough because min and max both start at the first atom, so one value
			// cannot pass both bounds.
			if ( atom.posX < xMin )
			{
				xMin = atom.posX;
			}
			else if ( atom.posX > xMax )
			{
				xMax = atom.posX;
			}
			if ( atom.posY < yMin )
			{
				yMin = atom.posY;
			}
			else if ( atom.posY > yMax )
			{
				yMax = atom.posY;
			}
		}
		double scale = renderer.getScale();
		// Model y grows upward and screen y downward, so the top edge comes from yMax: y from 1 to
		// 3 at scale 10 gives top -30 and height 20; the pan offset is not included.
		return new Rectangle( (int) ( scale * xMin ),
							  (int) ( ( -scale * yMax ) ),
							  (int) ( ( scale * ( xMax - xMin ) ) + .5 ),
							  (int) ( ( scale * ( yMax - yMin ) ) + .5 ) );
	}


	/**
	 * Sets the view's pan offset.
	 */
	void setOffset( int x, int y )
	{
		synchronized ( host )
		{
			renderer.setPanOffset( new Point( x, y ) );
			repaint();
		}
	}

	Point getOffset()
	{
		synchronized ( host )
		{
			return renderer.getPanOffset();
		}
	}

	void setDrawMode( int newMode )
	{
		synchronized ( host )
		{
			// Repaints only when the mode actually changes.
			if ( drawMode != newMode )
			{
				drawMode = newMode;
				repaint();
			}
		}
	}

	/**
	 * Ends any drag or bond drawing, empties the working selection and disables edit actions, then
	 * clears the transient state.
	 */
	void resetState()
	{
		backupMolecule = null;
		dragMolecule = null;
		hasPendingBond = false;
		workingMolecule.clear();
		host.enableEditActions( false );
		clearSelectionState();
	}

	/**
	 * Clears the transient selection, hover targets, band, handles and focus atom, then repaints
	 * and has the host update its scroll range.
	 */
	private void clearSelectionState()
	{
		selectionMolecule.clear();
		hoverAtom = null;
		if ( hoverBond != null )
		{
			hoverBond = null;
			// raisingOrder is cleared only together with the hover bond, as at every place that
			// bond changes.
			raisingOrder = false;
		}
		selectionRect = null;
		lassoPolygon = null;
		moveCount = 0;
		overMoveHandle = false;
		moveDrag = false;
		overRotateHandle = false;
		rotateDrag = false;
		focusAtom = null;
		isDragging = false;
		repaint();
		host.updateScrollRange();
	}

	/**
	 * Clears workspace.
	 */
	void resetMolecule()
	{
		synchronized ( host )
		{
			molecule.clear();
			resetState();
			pushUndo();
		}
	}

	/**
	 * Removes the selected part from the molecule.
	 */
	void applyWorking()
	{
		synchronized ( host )
		{
			if ( !workingMolecule.isEmpty() )
			{
				int atomCount = molecule.getAtomCount();
				int bondCount = molecule.getBondCount();
				molecule.removeGraph( workingMolecule );
				resetState();
				if ( ( molecule.getAtomCount() != atomCount ) ||
					 ( molecule.getBondCount() != bondCount ) )
				{
					pushUndo();
				}
			}
		}
	}

	/**
	 * Saves current molecule state for Undo operation.
	 */
	private void pushUndo()
	{
		// Stores a clone of the molecule as the newest snapshot, discards redo, updates the host's
		// enable states and may add the pending fragment to the recent list.
		synchronized ( host )
		{
			// An empty current snapshot past the first is overwritten, so an empty state between
			// edits does not stay as its own undo step.
			if ( ( undoIndex > 0 ) &&
				 undoStack[undoIndex].isEmpty() )
			{
				undoIndex--;
			}
			// When full, the oldest snapshot is dropped by shifting left: with three slots [A, B,
			// C] and index 2, pushing D gives [B, C, D] at index 2.
			if ( undoIndex < ( undoStack.length - 1 ) )
			{
				undoStack[++undoIndex] = (Molecule) ( molecule.clone() );
			}
			else
			{
				System.arraycopy( undoStack, 1,
								  undoStack, 0, undoStack.length - 1 );
				undoStack[undoStack.length - 1] = (Molecule) ( molecule.clone() );
			}
			// A new snapshot discards everything redo could reach.
			undoTop = undoIndex;
			host.enableUndo( undoIndex > 0 );
			host.enableRedo( false );
			host.enableEditActions( !workingMolecule.isEmpty() );
			// Only non-empty fragments other than a single bond, including single atoms, are
			// recorded as recent.
			if ( ( pendingMolecule != null ) &&
				 ( pendingMolecule.getAtomCount() > 0 ) &&
				 !pendingMolecule.isSimpleBond() )
			{

				synchronized ( recentMolecules )
				{
					if ( maxRecent > 0 )
					{

						String name = getMoleculeName( pendingMolecule );
						int size = recentMolecules.size();

						// Number of entries shown directly in the menu, at most 5.
						int directCount = ( size < menuSplitIndex ) ? size : menuSplitIndex;

						// The clone goes to the head of the list; directCount and size are
						// incremented to count it.
						recentMolecules.insertElementAt( pendingMolecule.clone(), 0 );
						directCount++;
						size++;

						for ( int i = 0; i < recentMenus.size(); i++ )
						{
							Vector items = (Vector) recentItemLists.elementAt( i );
							Menu menu = (Menu) recentMenus.elementAt( i );
							MenuItem p = new MenuItem( name );
							menu.insert( p, 0 );
							items.insertElementAt( p, 0 );
						}
						// Removes older entries with the same name, so each name appears once.
						// index stays put after a removal because later entries shift down.
						for ( int index = 1 , k = 1; k < size; k++ )
						{
							if ( getMoleculeName( (Molecule) recentMolecules.elementAt( index ) ).
								 equals( name ) )
							{
								removeRecentAt( directCount, index );
								if ( index < directCount )
								{
									directCount--;
								}
								size--;
							}
							else
							{
								index++;
							}
						}
						// Each surplus last direct item moves to the head of "More", and "More" is
						// inserted after the direct items while it is still empty. Five direct
						// entries plus a new one give directCount 6, and item 5 moves into "More".
						for ( ; directCount > menuSplitIndex; directCount-- )
						{
							for ( int i = 0; i < recentMenus.size(); i++ )
							{
								Menu menu = (Menu) recentMenus.elementAt( i );
								Menu more = (Menu) moreMenus.elementAt( i );
								if ( more.countItems() == 0 )
								{
									menu.insert( more, directCount );
								}
								MenuItem item = menu.getItem( directCount - 1 );
								menu.remove( directCount - 1 );
								more.insert( item, 0 );
							}
						}
						// Trims the oldest entries beyond maxRecent; entry 20 of 21 lies under
						// "More" because directCount is at most 5 here.
						for ( ; size > maxRecent; size-- )
						{
							removeRecentAt( directCount, size - 1 );
						}
					}
				}
			}
		}
	}

	boolean canUndo()
	{
		if ( undoIndex <= 0 )
		{
			return false;
		}
		return true;
	}

	boolean canRedo()
	{
		synchronized ( host )
		{
			return undoIndex < undoTop;
		}
	}

	/**
	 * Steps back one snapshot and restores a clone of it, keeping the stored snapshot apart from
	 * later edits.
	 */
	void undo()
	{
		synchronized ( host )
		{
			if ( undoIndex > 0 )
			{
				boolean wasEmpty = molecule.isEmpty();
				molecule = (Molecule) ( undoStack[--undoIndex].clone() );
				resetState();
				// Undoing from an empty molecule moves undoTop down, so redo cannot return to the
				// empty state.
				if ( wasEmpty )
				{
					undoTop = undoIndex;
				}
				host.enableRedo( !wasEmpty );
			}
			host.enableUndo( undoIndex > 0 );
		}
	}

	/**
	 * Steps forward one snapshot when one exists and restores a clone of it.
	 */
	void redo()
	{
		synchronized ( host )
		{
			if ( undoIndex < undoTop )
			{
				molecule = (Molecule) ( undoStack[++undoIndex].clone() );
				resetState();
				host.enableUndo( true );
			}
			host.enableRedo( undoIndex < undoTop );
		}
	}

	/**
	 * Sets the tool molecule; with flag set, a bond or atom tool is also applied to the working
	 * selection, and an erase tool deletes it.
	 */
	void setPendingMolecule( Molecule p, boolean flag )
	{
		synchronized ( host )
		{
			int count = 0;
			if ( p == null )
			{
				pendingMolecule = null;
			}
			else
			{
				pendingMolecule = (Molecule) ( p.clone() );
				// A bond tool is laid from the origin along +x with length scaleFactor, matching
				// bonds drawn on screen.
				if ( p.isSimpleBond() )
				{
					Atom start = pendingMolecule.getAtom( 0 );
					Atom end = pendingMolecule.getAtom( 1 );
					start.posX = 0.0;
					start.posY = 0.0;
					end.posX = scaleFactor;
					end.posY = 0.0;
					/*
					 * Apply the chosen bond type to every
					 * bond in the working selection.
					 */
					if ( flag )
					{
						// A style of Integer.MIN_VALUE marks the erase tool; any other bond tool
						// sets the type of every working bond.
						if ( p.getBond( 0 ).getStyle() != Integer.MIN_VALUE )
						{
							count = workingMolecule.getBondCount();
							for ( int i = count - 1; i >= 0; i-- )
							{
								workingMolecule.getBond( i ).setType( p.getBond( 0 ).getType() );
							}
						}
						else
						{
							hasPendingBond = false;
							backupMolecule = null;
							dragMolecule = null;
							applyWorking();
						}
					}
				}
				else if ( p.hasOneAtom() )
				{
					if ( flag )
					{
						Atom toolAtom = p.getAtom( 0 );
						count = workingMolecule.getAtomCount();
						for ( int i = count - 1; i >= 0; i-- )
						{
							Atom atom = workingMolecule.getAtom( i );
							int atomType = toolAtom.getType();
							// An atom tool of type 0 leaves the selected atoms unchanged.
							if ( atomType != 0 )
							{
								atom.setType( atomType );
								atom.setAtomList( toolAtom.getAtomList() );
							}
						}
					}
				}
				else
				{
					// Other fragments are scaled so their median bond equals scaleFactor: median
					// 1.0 with scaleFactor 1.5 scales by 1.5.
					pendingMolecule.scale( scaleFactor / p.getMedianBondLength() );
				}
			}
			// Undo is recorded only when tool settings were applied to selected items; the erase
			// path records its own through applyWorking.
			if ( count != 0 )
			{
				pushUndo();
			}
			clearSelectionState();
		}
	}

	public Molecule getPendingMolecule()
	{
		return pendingMolecule;
	}

	public void paint( Graphics g )
	{
		update( g );
	}

	/**
	 * Paints into an off-screen image and copies it to the screen, so paint draws in one step.
	 */
	public void update( Graphics g )
	{
		synchronized ( host )
		{
			double closeness = marginX * scaleFactor;
			double threshold = marginY * scaleFactor;
			Dimension dim = size();
			// A zero-sized canvas returns before createImage, which could not make an image of
			// that size.
			if ( ( dim.width <= 0 ) || ( dim.height <= 0 ) )
			{
				return;
			}
			// The buffer is recreated only when the size changes, releasing the old image and
			// graphics first.
			if ( ( offscreenImage == null )
				 || ( offscreenImage.getWidth( null ) != dim.width )
				 || ( offscreenImage.getHeight( null ) != dim.height ) )
			{
				if ( offscreenImage != null )
				{
					offscreenImage.flush();
					offscreenGraphics.dispose();
				}
				offscreenImage = createImage( dim.width, dim.height );
				offscreenGraphics = offscreenImage.getGraphics();
			}
			/*
			 * Clear background.
			 */
			offscreenGraphics.setColor( renderer.getBackground() );
			offscreenGraphics.fillRect( 0, 0, dim.width, dim.height );
			/*
			 * Draw drag ring/square.
			 */
			if ( pointerInside || isDragging )
			{
				// The ring is drawn while rotating or hovering the rotate handle without a move
				// drag; the square below mirrors this for moving.
				if ( rotateDrag ||
					 ( overRotateHandle && !moveDrag ) )
				{
					// Benzene ring.
					renderer.drawBenzeneRing( dragCenterX, dragCenterY, dragRadius,
											  dragAngleSum, offscreenGraphics );
				}
				if ( moveDrag
					 || ( overMoveHandle && !rotateDrag )
				   )
				{
					// Square.
					renderer.drawSquare( dragCenterX, dragCenterY, dragRadius, offscreenGraphics );
				}
				if ( lassoPolygon != null )
				{
					renderer.drawShape( lassoPolygon, offscreenGraphics );
				}
				if ( selectionRect != null )
				{
					renderer.drawShape( selectionRect, offscreenGraphics );
				}
			}
			Molecule selected = null;
			// The per-atom flag serves as the selection marker for rendering, so it is reset on
			// every atom before the selected ones are marked again.
			for ( int i = molecule.getAtomCount() - 1; i >= 0; i-- )
			{
				molecule.getAtom( i ).aromatic = false;
			}
			if ( !workingMolecule.isEmpty() || !selectionMolecule.isEmpty() )
			{
				// selected gathers the working selection and, while the pointer is over the canvas
				// or dragging, the atoms under the lasso or rectangle.
				selected = new Molecule( molecule,
								  workingMolecule.getAtomCount(),
								  workingMolecule.getBondCount() );
				workingMolecule.assignTo( selected );
				if ( pointerInside || isDragging )
				{
					selected.merge( selectionMolecule );
				}
				/*
				 * Flag the selected atoms for rendering.
				 */
				for ( int i = selected.getAtomCount() - 1; i >= 0; i-- )
				{
					selected.getAtom( i ).aromatic = true;
				}
			}
			// The canvas draw mode applies only to the main molecule; the renderer's own mode is
			// restored afterwards.
			int savedMode = renderer.getDrawMode();
			renderer.setDrawMode( drawMode );
			renderer.paint( offscreenGraphics, molecule );
			renderer.setDrawMode( savedMode );
			if ( pointerInside || isDragging )
			{
				// Overlays are drawn without the full labels; they are turned back on at the end.
				renderer.setShowAllLabels( false );
				Molecule pendingForAlign = null;
				if ( dragMolecule != null )
				{
					pendingForAlign = dragMolecule;
				}
				else if ( pendingMolecule != null )
				{
					pendingForAlign = pendingMolecule;
				}
				FragmentAligner aligner = null;
				// No alignment preview is built when the bond tool is active but no bond is being
				// drawn.
				if ( pendingForAlign != null &&
					 !( ( pendingMolecule != null ) && pendingMolecule.isSimpleBond()
						&& !( ( dragMolecule != null ) && dragMolecule.isSimpleBond() ) ) )
				{
					aligner = new FragmentAligner( molecule, pendingForAlign,
												   closeness, threshold, focusAtom );
				}
				// Without a drag, the hover marker shows only with no tool or a bond tool, and the
				// tool preview follows the pointer only over empty space; the erase tool is not
				// drawn.
				if ( dragMolecule == null )
				{
					if ( ( pendingMolecule == null ) || pendingMolecule.isSimpleBond() )
					{
						if ( hoverAtom != null )
						{
							renderer.drawCircle( molecule,
												 hoverAtom, closeness, offscreenGraphics );
						}
						else if ( hoverBond != null )
						{
							renderer.drawArcBond( molecule,
												  hoverBond, closeness, offscreenGraphics );
						}
					}
					if ( ( pendingMolecule != null ) &&
						 ( hoverAtom == null ) &&
						 ( hoverBond == null ) )
					{
						if ( pendingMolecule.isSimpleBond() )
						{
							placeAtom( pendingMolecule.getAtom( 0 ),
									   pendingMolecule.getAtom( 1 ),
									   scaleFactor, dragAngle + Math.PI );
						}
						if ( !pendingMolecule.isSimpleBond() ||
							 ( pendingMolecule.getBond( 0 ).getStyle() != Integer.MIN_VALUE ) )
						{
							renderer.paint( offscreenGraphics, pendingMolecule );
						}
					}
				}
				else if ( ( pendingMolecule != null ) && pendingMolecule.isSimpleBond()
						  && dragMolecule.isSimpleBond() )
				{
					FragmentAligner aligner2 = new FragmentAligner( molecule,
							backupMolecule,
							closeness, threshold, focusAtom );
					Atom dragAnchors[] = aligner.getAnchorAtoms();
					Atom backupAnchors[] = aligner2.getAnchorAtoms();
					if ( ( dragAnchors == null ) ||
						 ( dragAnchors.length == 2 )
						 && ( dragAnchors[1] == pendingForAlign.getAtom( 0 ) ) )
					{
						pendingForAlign = backupMolecule;
						aligner = aligner2;
						dragAnchors = backupAnchors;
					}
					Atom atom = pendingForAlign.getAtom( 0 );
					double dx = mouseX - atom.posX;
					double dy = mouseY - atom.posY;
					// Near the start atom only a circle is drawn and the alignment preview is
					// skipped.
					if ( dx * dx + dy * dy < closeness * closeness )
					{
						renderer.drawCircle( molecule, atom, closeness,
											 offscreenGraphics );
						aligner = null;
					}
					else
					{
						renderer.paint( offscreenGraphics, pendingForAlign );
					}
					atom = pendingForAlign.getAtom( 1 );
					if ( ( dragAnchors == null ) ||
						 ( dragAnchors.length == 2 ) && ( dragAnchors[1] != atom ) )
					{
						dx = mouseX - atom.posX;
						dy = mouseY - atom.posY;
						// The squared pointer distance is compared with a quarter of the bond
						// length: length 1.5 circles the end within about 0.61.
						if ( dx * dx + dy * dy < 0.25 *
							 ( pendingForAlign.getBond( 0 ).bondLength() ) )
						{
							renderer.drawCircle( molecule, atom, closeness, offscreenGraphics );
						}
					}
				}
				if ( aligner != null )
				{
					aligner.draw( renderer, molecule, pendingForAlign, closeness,
								  offscreenGraphics );
				}
				renderer.setShowAllLabels( true );
			}
			g.drawImage( offscreenImage, 0, 0, null );
		} // end of synchronized region
	}

	/**
	 * Records the press, opens the popup on a popup trigger, and otherwise starts the action for
	 * the current tool and hover target.
	 */
	public boolean mouseDown( Event event, int x, int y )
	{
		synchronized ( host )
		{
			/*
			 * Ensure focus will be acquired.
			 */

			requestFocus();
			trackMouse( x, y, 1 );

			/*
			 * Show popup menu when the event carries a popup flag.
			 */
			if ( popupHelper != null
				 && ( event.arg instanceof Boolean )
				 && ( (Boolean) event.arg ).booleanValue() )
			{
				Bond bond = hoverBond;
				if ( ( dragMolecule != null ) && dragMolecule.isSimpleBond() )
				{
					bond = dragMolecule.getBond( 0 );
				}
				if ( bond != null )
				{
					selectedBond = bond;
					updateMenuChecks( bond );
				}

				popupHelper.handleCommand( new Integer( ( bond != null ) ? 1 : 0 ) );
				return true;
			}
			// Presses with Meta or Alt return false and are left unhandled.
			if ( ( event.modifiers & ( Event.META_MASK | Event.ALT_MASK ) ) != 0 )
			{
				return false;
			}
			double closeness = marginX * scaleFactor;
			dragMoved = false;
			// With no tool, a handle press copies the working selection for dragging, an atom
			// press takes the atom with its bonds, a bond press takes the bond, both ends and
			// their bonds, and a press on empty space starts a rectangle.
			if ( pendingMolecule == null )
			{
				if ( overMoveHandle || overRotateHandle )
				{
					/*
					 * Start dragging the selected structure.
					 */
					rotateDrag = overRotateHandle;
					moveDrag = overMoveHandle;
					workingMolecule.removeDanglingBonds();
					dragMolecule = new Molecule( molecule,
												 workingMolecule.getAtomCount(),
												 workingMolecule.getBondCount() );
					workingMolecule.assignTo( dragMolecule );
				}
				else if ( hoverAtom != null )
				{
					dragMolecule = new Molecule( molecule, hoverAtom );
					Enumeration e = hoverAtom.getBonds().elements();
					while ( e.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) e.nextElement() );
					}
				}
				else if ( hoverBond != null )
				{
					dragMolecule = new Molecule( molecule, hoverBond );
					MolNode endA = hoverBond.getEndA();
					MolNode endB = hoverBond.getEndB();
					dragMolecule.addAtom( endA );
					Enumeration e = endA.getBonds().elements();
					while ( e.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) e.nextElement() );
					}
					dragMolecule.addAtom( endB );
					e = endB.getBonds().elements();
					while ( e.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) e.nextElement() );
					}
				}
				else
				{
					clearHover();
				}
				// A double click cancels drags and bands and adds the fragment reached from the
				// atom, or the bond's first end, near the pointer to the working selection.
				if ( event.clickCount == 2 )
				{
					overMoveHandle = overRotateHandle = false;
					rotateDrag = moveDrag = false;
					backupMolecule = dragMolecule = null;
					lassoPolygon = null;
					selectionRect = null;
					MolNode node = null;
					if ( ( node = FragmentAligner.findAtomNear( molecule, mouseX, mouseY, closeness ) ) == null )
					{
						EndPair bond = null;
						if ( ( bond = FragmentAligner.findBondNear( molecule, mouseX, mouseY, closeness ) ) != null )
						{
							node = bond.getEndA();
						}
					}
					if ( node != null )
					{
						workingMolecule.addFragment( molecule, node );
						host.enableEditActions( !workingMolecule.isEmpty() );
					}
				}

			}
			else if ( pendingMolecule.isSimpleBond() )
			{
				/*
				 * Placing a bond: in erase mode remove the hovered bond or atom,
				 * otherwise change the hovered bond or start a new one.
				 */
				Atom[] anchors = new Atom[1];
				moveDrag = rotateDrag = false;
				Bond toolBond = pendingMolecule.getBond( 0 );
				// The erase tool removes the hovered bond and any end left without bonds, or the
				// hovered atom and any neighbour left without bonds.
				if ( toolBond.getStyle( ) == Integer.MIN_VALUE )
				{
					if ( hoverBond != null )
					{
						MolNode endA = hoverBond.getEndA();
						MolNode endB = hoverBond.getEndB();
						molecule.removeBond( hoverBond );
						workingMolecule.removeBond( hoverBond );
						if ( hoverBond != null )
						{
							hoverBond = null;
							raisingOrder = false;
						}
						if ( endA.getBonds().size() == 0 )
						{
							molecule.removeAtom( endA );
							workingMolecule.removeAtom( endA );
						}
						if ( endB.getBonds().size() == 0 )
						{
							molecule.removeAtom( endB );
							workingMolecule.removeAtom( endB );
						}
						pushUndo();
						host.updateScrollRange();
					}
					else if ( hoverAtom != null )
					{
						Enumeration e = hoverAtom.getBonds().elements();
						Vector neighbours = new Vector();
						while ( e.hasMoreElements() )
						{
							Bond bond = (Bond) ( e.nextElement( ) );
							MolNode neighbour = bond.getEndA();
							if ( neighbour == hoverAtom )
							{
								neighbour = bond.getEndB();
							}
							if ( neighbour != null )
							{
								neighbours.addElement( neighbour );
							}
						}
						molecule.removeAtom( hoverAtom );
						workingMolecule.removeAtom( hoverAtom );
						hoverAtom = null;
						e = neighbours.elements();
						while ( e.hasMoreElements() )
						{
							Atom neighbour = (Atom) ( e.nextElement( ) );
							if ( neighbour.getBonds().size() == 0 )
							{
								molecule.removeAtom( neighbour );
								workingMolecule.removeAtom( neighbour );
							}
						}
						pushUndo();
						host.updateScrollRange();
					}
					else
					{
						clearHover();
					}
				}
				else if ( dragMolecule == null )
				{
					if ( hoverBond != null )
					{
						int toolType = toolBond.getType();
						int toolPosition = toolBond.getPosition();
						int toolMode = toolBond.getMode();
						int bondType = hoverBond.getType();
						int bondPosition = hoverBond.getPosition();
						int bondMode = hoverBond.getMode();
						// A wedge tool flips a wedge of its own kind or turns the bond into that
						// wedge, and a ring or chain tool toggles that mode. Otherwise repeated
						// clicks raise the order: with the single tool a single bond goes 1, 2, 3,
						// then back to 1. raisingOrder carries the sequence until the hover bond
						// changes.
						if ( toolPosition != 0 )
						{
							if ( bondPosition == toolPosition )
							{
								hoverBond.swapEnds();
							}
							else
							{
								hoverBond.setType( Bond.SINGLE );
								hoverBond.setPosition( toolPosition );
							}
						}
						else if ( toolMode != 0 )
						{
							hoverBond.setMode( ( bondMode == toolMode ) ? 0 : toolMode );
						}
						else if ( ( raisingOrder || ( bondType == toolType ) ) &&
								  ( bondType >= 1 ) && ( bondType < 3 ) )
						{
							hoverBond.setType( bondType + 1 );
							hoverBond.setPosition( 0 );
						}
						else
						{
							hoverBond.setType( toolType );
							hoverBond.setPosition( 0 );
						}
						if ( toolType == Bond.SINGLE )
						{
							raisingOrder = true;
						}
						pushUndo();
					}
					else
					{
						startBondCreation( null );
					}
				}
				else
				{
					// A press while a bond is being drawn, as after a click that started one,
					// completes it.
					finishBondDrag( anchors );
				}
			}
			else
			{
				// Any other fragment tool is placed and aligned at once; holding the button then
				// moves or rotates it.
				beginDrag();
			}
			repaint();
			return true;
		} // End Synchronized
	}

	/**
	 * Finishes the action begun at press: ends selections, commits moved fragments, completes
	 * drawn bonds, or records a placed fragment, then clears the drag flag.
	 */
	public boolean mouseUp( Event event, int x, int y )
	{
		synchronized ( host )
		{
			trackMouse( x, y, 2 );
			/*
			 * Show popup menu when the event carries a popup flag.
			 */
			if ( popupHelper != null
				 && ( event.arg instanceof Boolean )
				 && ( (Boolean) event.arg ).booleanValue() )
			{
				Bond bond = hoverBond;
				if ( ( dragMolecule != null ) && dragMolecule.isSimpleBond() )
				{
					bond = dragMolecule.getBond( 0 );
				}
				if ( bond != null )
				{
					selectedBond = bond;
					updateMenuChecks( bond );
				}
				popupHelper.handleCommand( new Integer( ( bond != null ) ? 1 : 0 ) );
				return true;
			}
			if ( ( event.modifiers
				   & ( Event.ALT_MASK | Event.META_MASK ) ) != 0 )
			{
				return false;
			}
			if ( pendingMolecule == null )
			{
				// A rectangle released after a drag finishes the selection; released without
				// dragging it starts lasso mode, which a later release finishes.
				if ( dragMolecule == null )
				{
					/*
					 * If mouse dragging rubber band was started,
					 * finish selection.
					 */
					if ( ( lassoPolygon != null )
						 || ( ( selectionRect != null ) && isDragging ) )
					{
						finishSelection();
					}
					else if ( !isDragging && ( selectionRect != null ) )
					{
						startLasso();
					}
				}
				else
				{
					// A moved fragment is aligned into the molecule and recorded; hover then moves
					// to the moved atom or bond unless it was part of the working selection.
					if ( dragMoved )
					{
						new FragmentAligner( molecule, dragMolecule,
											 marginX * scaleFactor,
											 marginY * scaleFactor,
											 focusAtom ).commitAlignment( dragMolecule, workingMolecule );
						pushUndo();
						if ( workingMolecule.containsAll( dragMolecule ) )
						{
							hoverAtom = null;
							if ( hoverBond != null )
							{
								hoverBond = null;
								raisingOrder = false;
							}
						}
						else
						{
							hoverAtom = dragMolecule.hasOneAtom()
										? dragMolecule.getAtom( 0 )
										: null;
							Bond movedBond = dragMolecule.isSimpleBond()
									  ? dragMolecule.getBond( 0 )
									  : null;
							if ( movedBond != hoverBond )
							{
								hoverBond = movedBond;
								raisingOrder = false;
							}
						}
					}
					else
					{
						/*
						 * If no aligning took place, explicitly
						 * toggle selection existence.
						 */
						if ( workingMolecule.containsAll( dragMolecule ) )
						{
							workingMolecule.removeGraph( dragMolecule );
						}
						else
						{
							workingMolecule.merge( dragMolecule );
						}
						host.enableEditActions( !workingMolecule.isEmpty() );
						repaint();
					}
					backupMolecule = null;
					dragMolecule = null;
				}
				moveDrag = rotateDrag = overMoveHandle = overRotateHandle = false;
			}
			else if ( pendingMolecule.isSimpleBond() )
			{
				// With the erase tool, a finished rectangle or lasso deletes everything selected.
				if ( pendingMolecule.getBond( 0 ).getStyle() == Integer.MIN_VALUE )
				{
					if ( ( lassoPolygon != null )
						 || ( ( selectionRect != null ) && isDragging ) )
					{
						finishSelection();
						applyWorking();
					}
					else if ( !isDragging && ( selectionRect != null ) )
					{
						startLasso();
					}
				}
				else if ( dragMolecule != null )
				{
					// A release after dragging completes the bond, while a click without dragging
					// on an atom adds a chain bond from it.
					if ( isDragging )
					{
						finishBondDrag( null );
					}
					else if ( hoverAtom != null )
					{
						extendChain( hoverAtom );
					}
				}
			}
			else
			{
				// A fragment tool release commits the drag if the pointer moved and always records
				// an undo snapshot.
				if ( isDragging && ( dragMolecule != null ) )
				{
					new FragmentAligner( molecule, dragMolecule,
										 marginX * scaleFactor,
										 marginY * scaleFactor,
										 focusAtom )
							.commitAlignment( dragMolecule, workingMolecule );
				}
				backupMolecule = null;
				dragMolecule = null;
				moveDrag = rotateDrag = false;
				focusAtom = null;
				pushUndo();
			}
			isDragging = false;
			host.repaint();
			return false;
		} // End of synchronized region
	}

	public boolean mouseEnter( Event event, int x, int y )
	{
		synchronized ( host )
		{
			trackMouse( x, y, 3 );
			// Resetting the trail means positions from before the pointer left cannot set
			// dragAngle.
			trailLength = 1;
			pointerInside = true;
			hoverAtom = null;
			if ( hoverBond != null )
			{
				hoverBond = null;
				raisingOrder = false;
			}
			repaint();
			return true;
		}
	}

	public boolean mouseExit( Event event, int x, int y )
	{
		synchronized ( host )
		{
			// Event type 4 makes trackMouse skip the bond hover update.
			trackMouse( x, y, 4 );
			pointerInside = false;
			hoverAtom = null;
			if ( hoverBond != null )
			{
				hoverBond = null;
				raisingOrder = false;
			}
			repaint();
			return true;
		}
	}

	public boolean mouseMove( Event event, int x, int y )
	{
		synchronized ( host )
		{
			// With a tool, the preview follows the pointer, so a repaint is always needed; a bond
			// started by a click follows the pointer until the next press.
			boolean changed = trackMouse( x, y, 0 );
			if ( pendingMolecule != null )
			{
				changed = true;
				if ( pendingMolecule.isSimpleBond() && ( dragMolecule != null ) &&
					 dragMolecule.isSimpleBond() )
				{
					updateBondAngle();
				}
			}
			// In lasso mode, moving adds points and replaces the working selection.
			if ( lassoPolygon != null )
			{
				if ( !workingMolecule.isEmpty() )
				{
					workingMolecule.clear();
					host.enableEditActions( false );
					changed = true;
				}
				changed |= updateSelection();
			}
			if ( changed )
			{
				repaint();
			}
			moveCount = 0;
			return true;
		}
	}

	public boolean mouseDrag( Event event, int x, int y )
	{
		synchronized ( host )
		{
			// Events with no movement in model coordinates are ignored.
			boolean changed = trackMouse( x, y, 0 );
			double dx = mouseX - prevX;
			double dy = mouseY - prevY;
			if ( ( dx != 0.0 ) || ( dy != 0.0 ) )
			{
				boolean bondTool = ( pendingMolecule != null ) &&
								pendingMolecule.isSimpleBond();
				if ( ( dragMolecule != null ) && !bondTool )
				{
					if ( rotateDrag )
					{
						// The rotation is the change of pointer angle around the drag center: from
						// (1, 0) to (0, 1) around (0, 0) rotates by PI / 2.
						double angle = Math.atan2( mouseY - dragCenterY,
											   mouseX - dragCenterX ) -
								   Math.atan2( prevY - dragCenterY,
											   prevX - dragCenterX );
						dragMolecule.rotate( angle, new Point3D( dragCenterX, dragCenterY, 0.0 ),
											 2 );
						dragAngleSum += angle;
					}
					else
					{
						dragMolecule.translate( dx, dy, 0.0 );
						dragCenterX += dx;
						dragCenterY += dy;
					}
					dragMoved = changed = true;
					host.updateScrollRange();
				}
				// With no tool or with the erase tool, dragging stretches the rectangle; with the
				// bond tool, the drawn bond follows the pointer.
				if ( ( pendingMolecule == null ) || bondTool &&
					 ( pendingMolecule.getBond( 0 ).getStyle() == Integer.MIN_VALUE ) )
				{
					if ( ( dragMolecule == null ) && ( selectionRect != null ) )
					{
						if ( !workingMolecule.isEmpty() )
						{
							workingMolecule.clear();
							host.enableEditActions( false );
							changed = true;
						}
						changed |= updateSelection();
					}
				}
				else if ( bondTool && ( dragMolecule != null ) && dragMolecule.isSimpleBond() )
				{
					changed |= updateBondAngle();
				}
				isDragging = true;
				if ( changed )
				{
					repaint();
				}
				return true;
			}
			return true;
		}
	}
	/**
	 * Sets each check item to match the bond: a plain bond checks the item whose command is the
	 * fixed prefix plus its type, a wedge checks the matching wedge item, and the ring and chain
	 * items follow the bond mode.
	 */
	private void updateMenuChecks( Bond bond )
	{
		int type = bond.getType();
		int position = bond.getPosition();
		int bondMode = bond.getMode();
		Enumeration enumeration = commandMap.keys();
		while ( enumeration.hasMoreElements( ) )
		{
			MenuItem item = (MenuItem) enumeration.nextElement( );
			String command = (String) commandMap.get( item );
			if ( !( item instanceof CheckboxMenuItem ) )
			{
				continue;
			}
			CheckboxMenuItem checkboxmenuitem = (CheckboxMenuItem) item;
			if ( position == 0 )
			{
				checkboxmenuitem.setState( command.equals( "kot" + type ) );
			}
			else if ( position == 1 )
			{
				checkboxmenuitem.setState( command.equals( "kotup" ) );
			}
			else if ( position == 6 )
			{
				checkboxmenuitem.setState( command.equals( "kotdn" ) );
			}
			if ( command.equals( "kotrng" ) )
			{
				checkboxmenuitem.setState( bondMode == Bond.IN_RING );
				continue;
			}
			if ( command.equals( "kotchn" ) )
			{
				checkboxmenuitem.setState( bondMode == Bond.IN_CHAIN );
			}
		}
	}

	/**
	 * Handles popup items: a recent fragment becomes a selection or the pending tool, and a type
	 * item changes the popup's bond, which also becomes the bond tool; returns false when no bond
	 * is targeted.
	 */
	public boolean action( Event evt, Object what )
	{
		Object source = evt.target;
		int index;
		if ( !( source instanceof MenuItem ) )
		{
			return false;
		}
		if ( ( ( index = recentItems.indexOf( source ) ) ) >= 0 )
		{
			Molecule mol = (Molecule) recentMolecules.elementAt( index );
			// The recent fragment is set at the pointer, and it becomes the pending tool only when
			// the host does not take it through selectFragment.
			mol.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
			if ( !host.selectFragment( mol, false ) )
			{
				setPendingMolecule( mol, false );
			}
			return true;
		}
		String command = (String) commandMap.get( source );
		if ( selectedBond != null && command != null )
		{
			if ( ( source instanceof CheckboxMenuItem ) )
			{
				CheckboxMenuItem checkboxmenuitem = (CheckboxMenuItem) source;
				int oldStyle = selectedBond.getStyle();
				int style = -1;
				int newMode = -1;
				Bond backupBond = ( ( backupMolecule != null ) && backupMolecule.isSimpleBond() )
						  ? backupMolecule.getBond( 0 )
						  : null;
				if ( command.equals( "kotrng" ) )
				{
					newMode = Bond.IN_RING;
				}
				else if ( command.equals( "kotchn" ) )
				{
					newMode = Bond.IN_CHAIN;
				}
				else if ( command.equals( "kot0" ) )
				{
					style = 0;
				}
				else if ( command.equals( "kot1" ) )
				{
					style = 1;
				}
				else if ( command.equals( "kot2" ) )
				{
					style = 2;
				}
				else if ( command.equals( "kot3" ) )
				{
					style = 3;
				}
				else if ( command.equals( "kot4" ) )
				{
					style = 4;
				}
				else if ( command.equals( "kot5" ) )
				{
					style = 5;
				}
				else if ( command.equals( "kot6" ) )
				{
					style = 6;
				}
				else if ( command.equals( "kot7" ) )
				{
					style = 7;
				}
				else if ( command.equals( "kotup" ) )
				{
					style = 9;
				}
				else if ( command.equals( "kotdn" ) )
				{
					style = 49;
				}
				if ( style != -1 )
				{
					// The style value is split by Bond.extractType and Bond.extractPosition, and
					// the snapped copy of a bond being drawn is kept in step.
					selectedBond.setType( Bond.extractType( style ) );
					selectedBond.setPosition( Bond.extractPosition( style ) );
					if ( backupBond != null )
					{
						backupBond.setType( Bond.extractType( style ) );
						backupBond.setPosition( Bond.extractPosition( style ) );
					}
				}
				if ( newMode != -1 )
				{
					// The item state has already toggled; unchecking clears the mode only when the
					// bond has that mode.
					if ( !checkboxmenuitem.getState( ) )
					{
						newMode = ( newMode == selectedBond.getMode( ) ) ? 0 : -1;
					}
					if ( newMode != -1 )
					{
						selectedBond.setMode( newMode );
						if ( backupBond != null )
						{
							backupBond.setMode( newMode );
						}
					}
				}
				// Undo is recorded only when the style actually changed.
				if ( oldStyle != selectedBond.getStyle( ) )
				{
					pushUndo( );
				}
				Molecule p = FragmentAligner.createBondMolecule( selectedBond.getStyle( ) );
				p.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
				setPendingMolecule( p, false );
			}
			else if ( source instanceof MenuItem )
			{
				if ( ( command != null ) && command.equals( "kotrm" ) )
				{
					backupMolecule = dragMolecule = null;
					hasPendingBond = false;
					// The bond is removed only if it still belongs to the molecule.
					if ( molecule.contains( selectedBond ) )
					{
						molecule.removeBond( selectedBond );
						pushUndo( );
					}
				}
			}
			selectedBond = null;
			return true;
		}
		return false;
	}

	/**
	 * Records the pointer position. eventType is 0 for move and drag,
	 * 1 for press, 2 for release, 3 for enter and 4 for exit.
	 */
	private boolean trackMouse( int x, int y, int eventType )
	{
		boolean needsRepaint = false;
		// Shifts the trail one step older; the oldest point falls off.
		System.arraycopy( recentPoints, 0,
						  recentPoints, 1, recentPoints.length - 1 );
		if ( trailLength < ( recentPoints.length ) )
		{
			trailLength++;
		}
		recentPoints[0] = renderer.screenToModel( x, y );
		prevX = mouseX;
		prevY = mouseY;
		mouseX = recentPoints[0].x;
		mouseY = recentPoints[0].y;
		// On entry the trail holds only the new point, so no direction is computed.
		if ( eventType != 3 )
		{
			int j;
			// The direction comes from the newest point more than one model unit away: at (3, 0)
			// with older points (2.5, 0) then (1, 0), the second gives angle 0.
			for ( j = 1; j < trailLength; j++ )
			{
				double dx = mouseX - recentPoints[j].x;
				double dy = mouseY - recentPoints[j].y;
				if ( dx * dx + dy * dy > 1 )
				{
					dragAngle = Math.atan2( dy, dx );
					break;
				}
			}
			// With no point that far away, the direction from the oldest trail point is used, and
			// only if both offsets are non-zero.
			if ( ( j == trailLength ) && ( trailLength > 1 ) )
			{
				double dx = mouseX - recentPoints[trailLength - 1].x;
				double dy = mouseY - recentPoints[trailLength - 1].y;
				if ( ( dx != 0.0 ) && ( dy != 0.0 ) )
				{
					dragAngle = Math.atan2( dy, dx );
				}
			}
		}
		// With no tool the hover includes the selection handles; a bond tool hovers atoms and
		// bonds only, except on exit; other tools clear the handles and leave hover alone.
		if ( pendingMolecule == null )
		{
			needsRepaint |= updateHover( true );
		}
		else
		{
			pendingMolecule.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
			overMoveHandle = overRotateHandle = false;
			if ( pendingMolecule.isSimpleBond() )
			{
				if ( eventType != 4 )
				{
					needsRepaint |= updateHover( false );
				}
			}
		}
		// While a bond is drawn its type follows the tool; if the tool is no longer a bond, the
		// drawing is dropped.
		if ( hasPendingBond )
		{
			if ( ( pendingMolecule != null ) &&
				 pendingMolecule.isSimpleBond() )
			{
				int type = pendingMolecule.getBond( 0 ).getType();
				Bond bond = dragMolecule.getBond( 0 );
				if ( bond.getType() != type )
				{
					needsRepaint = true;
					backupMolecule.getBond( 0 ).setType( type );
					bond.setType( type );
				}
			}
			else
			{
				hasPendingBond = false;
				backupMolecule = null;
				dragMolecule = null;
			}
		}
		return needsRepaint;
	}

	/**
	 * Places a clone of the pending fragment, aligning it to the molecule, and prepares a rotate
	 * or move drag for it.
	 */
	private void beginDrag()
	{
		if ( pendingMolecule == null )
		{
			return;
		}
		dragMolecule = (Molecule) ( pendingMolecule.clone() );

		Atom bondSource = null;
		FragmentAligner aligner = new FragmentAligner( molecule, dragMolecule,
				marginX * scaleFactor,
				marginY * scaleFactor,
				focusAtom );
		Atom dragAtoms[] = aligner.getAnchorAtoms();
		boolean singleAtom = pendingMolecule.hasOneAtom();
		// A single atom of type 0 that would not anchor to anything is not placed.
		if ( singleAtom && ( pendingMolecule.getAtom( 0 ).getType()
							 == 0 ) && ( dragAtoms == null ) )
		{
			dragMolecule = null;
			return;
		}
		bondSource = ( ( dragMolecule != null ) && singleAtom )
					 ? dragMolecule.getAtom( 0 )
					 : null;

		// Merges or aligns dragMolecule to current molecule.
		if ( !aligner.commitAlignment( dragMolecule, workingMolecule ) &&
			 ( bondSource != null ) )
		{
			bondSource.assignHydrogens();
		}
		Point3D origin = molecule.getOrigin();
		dragMolecule.setOrigin( origin );
		moveDrag = false;
		rotateDrag = false;
		// A multi-atom fragment with two anchors rotates around the second anchor, which becomes
		// the focus atom; otherwise it moves around its center.
		if ( ( dragAtoms != null ) && !dragMolecule.hasOneAtom() )
		{
			Object params[] = computeCentroid( dragMolecule );
			moveDrag = !( rotateDrag = ( dragAtoms.length == 2 ) );
			if ( rotateDrag )
			{
				Atom a = dragAtoms[1];
				dragCenterX = a.posX + origin.x;
				dragCenterY = a.posY + origin.y;
				dragAngleSum = 0.0;
				focusAtom = a;
			}
			else if ( params[0] instanceof Point3D )
			{
				dragCenterX = ( (Point3D) ( params[0] ) ).x;
				dragCenterY = ( (Point3D) ( params[0] ) ).y;
			}
			dragRadius = (Double) ( params[1] );
		}
		host.updateScrollRange();
	}

	/**
	 * Releases the off-screen image and graphics when the canvas is collected.
	 */
	protected void finalize() throws Throwable
	{
		if ( offscreenImage != null )
		{
			offscreenImage.flush();
			offscreenGraphics.dispose();
		}
		super.finalize();
	}

	/**
	 * Recomputes the hovered atom or bond and the selection handles, and returns true when any of
	 * them, or the handle geometry, changed.
	 */
	private boolean updateHover( boolean isSelectable )
	{
		double closeness = marginX * scaleFactor;
		boolean changed = false;
		boolean prevAtomFlag = overRotateHandle;
		boolean prevBondFlag = overMoveHandle;
		double prevAngleSum = dragAngleSum;
		double prevRadius = dragRadius;
		double prevCenterX = dragCenterX;
		double prevCenterY = dragCenterY;
		Atom prevAtom = hoverAtom;
		Bond prevBond = hoverBond;
		overMoveHandle = overRotateHandle = false;
		hoverAtom = null;
		Bond newBond = null;
		// Nothing is hovered during a handle drag or band selection, and a hovered atom takes
		// priority over bonds and handles.
		if ( !rotateDrag && !moveDrag &&
			 ( lassoPolygon == null ) && ( selectionRect == null ) &&
			 ( ( hoverAtom = FragmentAligner.findAtomNear( molecule, mouseX, mouseY, closeness ) ) == null ) )
		{
			newBond = FragmentAligner.findBondNear( molecule, mouseX, mouseY, closeness );
			if ( isSelectable && !isDragging )
			{
				// With at least two selected atoms, the squared pointer distance d2 from the
				// selection center is tested against the square of the radius r = first[1]. Below
				// r * r / 2 is the move handle, below r * r the rotate handle: with r = 2, d2 = 1
				// moves and d2 = 3 rotates.
				Object first[] = computeCentroid( workingMolecule );
				// A two-element result requires at least two atoms in the working selection.
				if ( ( first != null ) && ( first.length == 2 ) )
				{
					dragAngleSum = 0.0;
					if ( first[0] instanceof Point3D )
					{
						Point3D pt = (Point3D) first[0];
						dragCenterX = pt.x;
						dragCenterY = pt.y;
						focusAtom = null;
					}
					else if ( first[0] instanceof Atom )
					{
						Atom pt = (Atom) first[0];
						dragCenterX = pt.posX;
						dragCenterY = pt.posY;
						focusAtom = pt;
					}
					double dx = mouseX - dragCenterX;
					double dy = mouseY - dragCenterY;
					double d2 = dx * dx + dy * dy;
					dragRadius = (Double) ( first[1] );
					double squareRadius = dragRadius * dragRadius;
					overMoveHandle = ( d2 < .5 * squareRadius );
					overRotateHandle = ( d2 < squareRadius ) && !overMoveHandle;
					if ( overRotateHandle || overMoveHandle )
					{
						newBond = null;
					}
				}
			}
		}
		if ( ( prevAtom != hoverAtom ) ||
			 ( prevBond != newBond ) ||
			 ( prevAtomFlag != overRotateHandle ) ||
			 ( prevBondFlag != overMoveHandle ) ||
			 ( prevAngleSum != dragAngleSum ) ||
			 ( prevCenterX != dragCenterX ) ||
			 ( prevCenterY != dragCenterY ) ||
			 ( prevRadius != dragRadius ) )
		{
			changed = true;
		}
		// raisingOrder resets whenever the hovered bond changes.
		if ( newBond != hoverBond )
		{
			hoverBond = newBond;
			raisingOrder = false;
		}
		return changed;
	}

	private void startBondCreation( Atom anchor )
	{
		// Both atoms start at the pointer in molecule coordinates, and the start moves onto anchor
		// or else onto the hovered atom. backupMolecule starts as an identical clone.
		Point3D origin = molecule.getOrigin();
		double x = mouseX - origin.x;
		double y = mouseY - origin.y;
		Atom a1 = new Atom( 0, x, y, 0.0 );
		Atom a2 = new Atom( 0, x, y, 0.0 );
		if ( anchor != null )
		{
			a1.posX = anchor.posX;
			a1.posY = anchor.posY;
			a1.posZ = anchor.posZ;
		}
		else if ( hoverAtom != null )
		{
			a1.posX = hoverAtom.posX;
			a1.posY = hoverAtom.posY;
			a1.posZ = hoverAtom.posZ;
		}
		Bond toolBond = pendingMolecule.getBond( 0 );
		Bond bond = new Bond( a1, a2, toolBond.getStyle() );
		dragMolecule = new Molecule( null, bond );
		dragMolecule.addAtom( a1 );
		dragMolecule.addAtom( a2 );
		dragMolecule.setOrigin( molecule.getOrigin() );
		backupMolecule = (Molecule) ( dragMolecule.clone() );
		hasPendingBond = true;
		updateBondAngle();
	}

	/**
	 * Puts the drawn bond's free end exactly at the pointer and the snapped copy's end at distance
	 * scaleFactor in the nearest 15 degree direction; returns true when the pointer moved.
	 */
	private boolean updateBondAngle()
	{
		Atom end = dragMolecule.getAtom( 1 );
		Point3D origin = molecule.getOrigin();
		end.posX = mouseX - origin.x;
		end.posY = mouseY - origin.y;
		Atom start = backupMolecule.getAtom( 0 );
		double dx = end.posX - start.posX;
		double dy = end.posY - start.posY;
		// A zero-length bond gets angle 0, since atan2 would be meaningless; 20 degrees rounds to
		// 15 and 23 degrees to 30.
		double angle = ( dx == 0.0 ) && ( dy == 0.0 ) ? 0.0 : Math.atan2( dy, dx );
		// Snap the bond direction to 15 degree steps.
		placeAtom( start, backupMolecule.getAtom( 1 ), scaleFactor,
				   Math.round( angle / ( Math.PI / 12.0 ) ) * ( Math.PI / 12.0 ) );
		if ( ( mouseX != prevX ) || ( mouseY != prevY ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Completes a drawn bond: it chooses the drawn or snapped version, sets unanchored end atoms
	 * to type 6, commits the bond if it is new and long enough, then ends the bond drawing.
	 */
	private void finishBondDrag( Atom[] anchors )
	{
		double closeness = marginX * scaleFactor;
		double threshold = marginY * scaleFactor;
		FragmentAligner aligner =
				new FragmentAligner( molecule, dragMolecule,
									 closeness,
									 threshold,
									 focusAtom );
		FragmentAligner aligner2 =
				new FragmentAligner( molecule, backupMolecule,
									 closeness,
									 threshold,
									 focusAtom );
		Atom dragAnchors[] = aligner.getAnchorAtoms();
		Atom backupAnchors[] = aligner2.getAnchorAtoms();
		Atom start = dragMolecule.getAtom( 0 );
		Atom end = dragMolecule.getAtom( 1 );
		// The snapped copy is used when the drawn bond has no anchors or its anchor pair has the
		// start atom second.
		if ( ( dragAnchors == null ) ||
			 ( dragAnchors.length == 2 ) && ( dragAnchors[1] == start ) )
		{
			/*
			 * Use the snapped backup placement for committing.
			 */
			dragMolecule = backupMolecule;
			aligner = aligner2;
			dragAnchors = backupAnchors;
		}
		Bond bond = dragMolecule.getBond( 0 );
		Atom endA = (Atom) bond.getEndA();
		Atom endB = (Atom) bond.getEndB();
		double length = bond.bondLength( );
		double dx = mouseX - endB.posX;
		double dy = mouseY - endB.posY;
		boolean endAnchored = ( dragAnchors != null ) &&
				( ( dragAnchors[1] == endB ) ||
				( dragAnchors.length >= 4 ) && ( dragAnchors[3] == endB ) );
		// The bond is committed only when the pointer lies near its end, with squared distance
		// below a quarter of its length, or the end is anchored.
		if ( ( dx * dx + dy * dy < .25 * length )
			 || endAnchored
		   )
		{
			if ( dragAnchors == null )
			{
				endA.setType( 6 );
				endB.setType( 6 );
			}
			else
			{
				if ( ( dragAnchors[1] != endA ) &&
					 ( ( dragAnchors.length == 2 ) || ( dragAnchors[3] != endA ) ) )
				{
					endA.setType( 6 );
				}
				if ( !endAnchored )
				{
					endB.setType( 6 );
				}
			}
			// No commit happens when the aligner lists this bond itself among its new bonds.
			Bond newBonds[] = aligner.getNewBonds();
			boolean isNew = true;
			if ( newBonds != null )
			{
				for ( int i = 0; i < newBonds.length; i++ )
				{
					if ( newBonds[i] == bond )
					{
						isNew = false;
						break;
					}
				}
			}
			if ( isNew )
			{
				// A bond no longer than the pick distance is not committed.
				if ( length > closeness )
				{
					aligner.commitAlignment( dragMolecule, workingMolecule );
					endA.assignHydrogens( );
					endB.assignHydrogens( );
					pushUndo();
				}
			}
		}
		updateHover( false );
		dragMolecule = backupMolecule = null;
		if ( hoverBond != null )
		{
			hoverBond = null;
			raisingOrder = false;
		}
		hasPendingBond = false;
		host.updateScrollRange();
	}

	/**
	 * Builds one new bond from atom in a geometric direction and completes it through
	 * finishBondDrag, as if drawn by hand.
	 */
	private void extendChain( Atom atom )
	{
		// Adds one bond of length scaleFactor from atom; nothing happens when atom has no bonds or
		// no hydrogens.
		int hCount = atom.getHydrogenCount( );
		Vector bonds = atom.getBonds( );
		int i = bonds.size( );
		if ( ( i == 0 ) || ( hCount == 0 ) )
		{
			return;
		}
		double dx = 0.0;
		double dy = 0.0;
		double dz = 0.0;
		double minLength = 0.01 * scaleFactor;
		double stepX;
		double stepY;
		double stepZ;
		// Several bonds, or one bond with fewer than two hydrogens: the bond points away from the
		// neighbours' mean. Neighbours at (1,0) and (0,1) from atom give a mean of (0.5,0.5), so
		// the new end lies scaleFactor along (-0.71,-0.71). A mean closer than 1% of scaleFactor
		// adds nothing.
		if ( ( i != 1 ) || ( hCount < 2 ) )
		{
			if ( i <= 0 )
			{
				return;
			}
			for ( int k = 0; k < i; k++ )
			{
				Atom neighbour = (Atom) ( ( (EndPair) ( bonds.elementAt( k ) ) ).otherEnd( atom ) );
				dx += neighbour.posX;
				dy += neighbour.posY;
				dz += neighbour.posZ;
			}
			dx = ( dx / i ) - atom.posX;
			dy = ( dy / i ) - atom.posY;
			dz = ( dz / i ) - atom.posZ;
			double length = Math.sqrt( dx * dx + dy * dy +
										dz * dz );
			if ( length < minLength )
			{
				return;
			}
			double factor = -scaleFactor / length;
			stepX = dx * factor;
			stepY = dy * factor;
			stepZ = dz * factor;
		}
		else
		{
			// One bond and at least two hydrogens: zigzag. The new bond is 60 degrees off the
			// neighbour-to-atom axis (cos 0.5, sin sqrt(0.75)) on the side away from outer, giving
			// 120 degrees at atom. neighbour needs a second bond.
			EndPair bond = (EndPair) ( bonds.elementAt( 0 ) );
			Atom neighbour = (Atom) ( bond.otherEnd( atom ) );
			Vector neighbourBonds = neighbour.getBonds( );
			// The neighbour's list holds at least the bond to atom, so reading its first entry is
			// valid before the size check.
			EndPair nextBond = (EndPair) ( neighbourBonds.elementAt( 0 ) );
			if ( neighbourBonds.size( ) <= 1 )
			{
				return;
			}
			if ( nextBond == bond )
			{
				nextBond = (EndPair) ( neighbourBonds.elementAt( 1 ) );
			}
			Atom outer = (Atom) ( nextBond.otherEnd( neighbour ) );
			dx = ( atom.posX - neighbour.posX );
			dy = ( atom.posY - neighbour.posY );
			dz = ( atom.posZ - neighbour.posZ );
			double length = Math.sqrt( dx * dx + dy * dy +
										dz * dz );
			double px = neighbour.posX - outer.posX - dx;
			double py = neighbour.posY - outer.posY - dy;
			double pz = neighbour.posZ - outer.posZ - dz;
			if ( length < minLength )
			{
				return;
			}
			dx /= length;
			dy /= length;
			dz /= length;
			double dot = dx * px + dy *
							  py + dz * pz;
			px -= dx * dot;
			py -= dy * dot;
			pz -= dz * dot;
			double perpLength = Math.sqrt( px * px +
										 py * py + pz * pz );
			if ( perpLength < minLength )
			{
				return;
			}
			// outer (0, 0), neighbour (0.5, 0.87), atom (1.5, 0.87) and scaleFactor 1 give a step
			// of (0.5, 0.87).
			double sideFactor = Math.sqrt( .75 ) * scaleFactor / perpLength;
			double along = .5 * scaleFactor;
			stepX = along * dx + px * sideFactor;
			stepY = along * dy + py * sideFactor;
			stepZ = along * dz + pz * sideFactor;
		}
		Atom start = new Atom( 0, atom.posX, atom.posY, atom.posZ );
		Atom end = new Atom( 0, start.posX + stepX, start.posY + stepY, start.posZ + stepZ );
		// The bond uses the bond tool's style, or a single bond when another tool is pending.
		Bond newBond = new Bond( start, end, ( pendingMolecule.isSimpleBond() ) ?
							pendingMolecule.getBond( 0 ).getStyle() : Bond.SINGLE );
		dragMolecule = new Molecule( null, newBond );
		dragMolecule.addAtom( start );
		dragMolecule.addAtom( end );
		dragMolecule.setOrigin( molecule.getOrigin( ) );
		backupMolecule = (Molecule) ( dragMolecule.clone( ) );
		// Putting the pointer at the new end lets finishBondDrag's end proximity test pass.
		mouseX = end.posX;
		mouseY = end.posY;
		finishBondDrag( null );
	}

	/**
	 * A press on empty space drops any drag and, unless a lasso is in progress, starts a zero-size
	 * rectangle at the pointer in screen coordinates.
	 */
	private void clearHover( )
	{
		backupMolecule = dragMolecule = null;
		if ( lassoPolygon == null )
		{
			anchorPoint = renderer.modelToScreen( mouseX, mouseY );
			selectionRect = new Rectangle( anchorPoint.x, anchorPoint.y, 0, 0 );
		}
	}

	/**
	 * A click without dragging starts a lasso when nothing is selected; otherwise it only clears
	 * the selection.
	 */
	private void startLasso( )
	{
		selectionRect = null;
		if ( workingMolecule.isEmpty( ) )
		{
			Point p = renderer.modelToScreen( mouseX, mouseY );
			lassoPolygon = new Polygon( );
			lassoPolygon.addPoint( p.x, p.y );
		}
		else
		{
			workingMolecule.clear( );
			host.enableEditActions( false );
		}
		repaint( );
	}

	/**
	 * Recomputes the transient selection from the lasso or rectangle in screen coordinates and
	 * returns true when the shape changed.
	 */
	private boolean updateSelection( )
	{
		boolean changed = false;
		Point3D origin = molecule.getOrigin( );
		Point p = renderer.modelToScreen( mouseX, mouseY );
		int x0 = p.x;
		int y0 = p.y;
		if ( lassoPolygon != null )
		{
			int dx = lassoPolygon.xpoints[lassoPolygon.npoints - 1] - x0;
			int dy = lassoPolygon.ypoints[lassoPolygon.npoints - 1] - y0;
			// A lasso point is added only beyond 5 pixels from the previous one, and atoms are
			// tested only once the polygon has three points.
			if ( dx * dx + dy * dy > 25 )
			{
				selectionMolecule.clear( );
				lassoPolygon.addPoint( x0, y0 );
				lassoPolygon = new Polygon( lassoPolygon.xpoints,
						lassoPolygon.ypoints, lassoPolygon.npoints );
				if ( lassoPolygon.npoints > 2 )
				{
					for ( int i = molecule.getAtomCount( ) - 1; i >= 0; i-- )
					{
						Atom atom = molecule.getAtom( i );
						Point q = renderer.modelToScreen( origin.x + atom.posX,
												   origin.y + atom.posY );
						if ( lassoPolygon.inside( q.x, q.y ) )
						{
							selectionMolecule.addAtom( atom );
						}
					}
				}
				changed = true;
			}
		}
		else if ( selectionRect != null )
		{
			// The rectangle is normalized from the anchor: anchor (50, 40) and pointer (20, 60)
			// give left 20, top 40, width 30, height 20.
			int left = anchorPoint.x;
			int top = anchorPoint.y;
			int width = x0 - left;
			int height = y0 - top;
			if ( width < 0 )
			{
				left += width;
				width = -width;
			}
			if ( height < 0 )
			{
				top += height;
				height = -height;
			}
			Rectangle dragrect = new Rectangle( left, top, width, height );
			if ( !dragrect.equals( selectionRect ) )
			{
				selectionMolecule.clear( );
				selectionRect = dragrect;
				for ( int i = molecule.getAtomCount( ) - 1; i >= 0; i-- )
				{
					Atom atom = molecule.getAtom( i );
					Point q = renderer.modelToScreen( origin.x + atom.posX, origin.y + atom.posY );
					if ( selectionRect.inside( q.x, q.y ) )
					{
						selectionMolecule.addAtom( atom );
					}
				}
				changed = true;
			}
		}
		// Runs after every update, whether or not the shape changed.
		selectionMolecule.removeDanglingBonds( );
		return changed;
	}

	/**
	 * Takes a final reading of the band, merges it into the working selection and ends the band.
	 */
	private void finishSelection( )
	{
		updateSelection( );
		workingMolecule.merge( selectionMolecule );
		selectionMolecule.clear( );
		lassoPolygon = null;
		selectionRect = null;
		host.enableEditActions( !workingMolecule.isEmpty( ) );
		repaint( );
	}

	/**
	 * Changes the hovered bond with the same raisingOrder reset used elsewhere.
	 */
	private void setHoverBond( Bond bond )
	{
		if ( bond != hoverBond )
		{
			hoverBond = bond;
			raisingOrder = false;
		}
	}

	void setPreferredDimension( Dimension size )
	{
		preferredDimensions = size;
	}

	public Dimension preferredSize()
	{
		return preferredDimensions;
	}

	/**
	 * Places second atom to supplied distance toward azimuth from first one.
	 */
	private static void placeAtom( Atom a1, Atom a2, double distance,
								   double azimuth )
	{
		a2.posX = a1.posX + distance * Math.cos( azimuth );
		a2.posY = a1.posY + distance * Math.sin( azimuth );
	}

	/**
	 * Returns the drag center (the single atom bonded outside the structure,
	 * or the centroid) and, for more than one atom, the mean square distance
	 * from it.
	 */
	private Object[] computeCentroid( Molecule mol )
	{
		// Finds the drag center and radius used by the handles; returns null for an empty
		// molecule.
		Vector atoms = (Vector) mol.getAtoms( ).clone( );
		int i = atoms.size( );
		if ( i == 0 )
		{
			return null;
		}
		double tx = 0.0;
		double ty = 0.0;
		double sumsq_x = 0.0;
		double sumsq_y = 0.0;
		int outsideCount = 0;
		Atom candidateAtom = null;

		for ( int k = 0; k < i; k++ )
		{
			Atom atom = (Atom) ( atoms.elementAt( k ) );
			Vector outerBonds = atom.getBonds( );
			tx += atom.posX;
			ty += atom.posY;
			// Each atom counts at most once as bonded outside the set, because the inner loop ends
			// at the first outside bond.
			for ( int n = outerBonds.size( ) - 1; n >= 0; n-- )
			{
				Object other = ( (Bond) ( outerBonds.elementAt( n ) ) ).otherEnd( atom );
				if ( atoms.indexOf( other ) < 0 )
				{
					candidateAtom = atom;
					outsideCount++;
					n = 0;
				}
			}
		}
		tx /= i;
		ty /= i;
		Object[] params = new Object[( i == 1 ) ? 1 : 2];
		// When exactly one atom bonds outside the set, it becomes the center; otherwise the
		// centroid is used.
		if ( outsideCount == 1 )
		{
			tx = candidateAtom.posX;
			ty = candidateAtom.posY;
			params[0] = candidateAtom;
		}
		else
		{
			params[0] = new Point3D( tx, ty, 0.0 );
		}
		for ( int k = 0; k < i; k++ )
		{
			Atom atom = (Atom) ( atoms.elementAt( k ) );
			double d = atom.posX - tx;
			sumsq_x += d * d;
			d = atom.posY - ty;
			sumsq_y += d * d;
		}
		if ( i != 1 )
		{
			// The radius is the root of the mean squared distance: atoms (0, 0) and (2, 0) give
			// center (1, 0) and radius 1, so updateHover moves below a squared distance of 0.5 and
			// rotates below 1.
			params[1] = new Double( Math.sqrt( ( sumsq_x + sumsq_y ) / i ) );
		}
		return params;
	}
}
