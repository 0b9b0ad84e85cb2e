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

/**
 * Canvas for editing one molecule: hover and rubber-band selection, dragging, bond drawing and
 * erasing, fragment placement and an undo history. Editing state is guarded by the host's monitor.
 * The recent-structure lists and menus are static, shared by every canvas, and guarded by
 * recentMolecules.
 */
public final class StructureCanvas extends Canvas
{

	/**
	 * Maps menu items to their command keys.
	 */
	private Hashtable commandMap = new Hashtable();
	private MarvinSketchApplet host;
	private Bond selectedBond;
	private CommandHandler popupHelper;
	MenuItem undoItem;
	MenuItem redoItem;
	MenuItem cutItem;
	MenuItem copyItem;
	private Vector recentItems = new Vector();
	private Menu typeMenu;
	private Menu recentMenu;
	private Menu moreMenu;
	/**
	 * Parallel to recentMenus and moreMenus: position k in all three belongs to the same canvas,
	 * and removeMenus removes all three at one index. Each item list keeps the order of
	 * recentMolecules, so an item's index picks its molecule.
	 */
	private static Vector recentItemLists = new Vector();
	/**
	 * Newest first. The menus show the first five entries directly and the rest in a "More"
	 * submenu.
	 */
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
	 * Atom spacing given to every new renderer.
	 */
	private double baseScale;
	/**
	 * marginX times scaleFactor is the model-unit pick distance for atoms and bonds and the
	 * closeness passed to FragmentAligner. marginY is scaled the same way.
	 */
	private double marginX;
	private double marginY;
	/**
	 * Display mode; updateScale treats 1, 2 and 3 differently.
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
	 * undoIndex is the current snapshot and undoTop the last one redo can reach; both are -1 while
	 * empty. setUndoSize must run before anything that calls pushUndo.
	 */
	private Molecule[] undoStack;
	private int undoIndex;
	private int undoTop;
	/**
	 * Molecule to be placed with the next button click.
	 */
	private Molecule pendingMolecule;
	/**
	 * True while a new bond is attached to the pointer; dragMolecule and backupMolecule are
	 * non-null whenever it is set.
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
	private boolean hasRingPending;
	private boolean pointerInside;
	private boolean isDragging;
	/**
	 * Number of valid entries in recentPoints, never above its length.
	 */
	private int trailLength;
	/**
	 * Last pointer positions in model coordinates, newest at index 0.
	 */
	private Point3D[] recentPoints = new Point3D[100];
	private double prevX;
	private double prevY;
	double mouseX;
	double mouseY;
	/**
	 * Direction of recent pointer motion in radians, used to orient a pending bond.
	 */
	private double dragAngle;
	private Atom hoverAtom;
	private Bond hoverBond;
	int moveCount;
	private Molecule dragMolecule;
	/**
	 * Copy of the bond being drawn whose free end snaps to 15 degree steps at length scaleFactor;
	 * dragMolecule follows the pointer exactly.
	 */
	private Molecule backupMolecule;
	/**
	 * Set once a drag actually moved dragMolecule, so release commits a move instead of toggling
	 * selection.
	 */
	private boolean bondChanged;
	/**
	 * Pointer is in the outer ring around the selection center; a press rotates the selection.
	 */
	private boolean hoverAtomFlag;
	/**
	 * Pointer is in the inner disc around the selection center; a press moves the selection.
	 */
	private boolean hoverBondFlag;
	private boolean ringDragFlag;
	private boolean chainDragFlag;
	private double dragRadius;
	private double dragCenterX;
	private double dragCenterY;
	/**
	 * Total rotation of the current rotation drag, used to draw the ring handle.
	 */
	private double dragAngleSum;
	/*
	 * Off-screen buffer.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;

	/**
	 * The undo history is not set up here; setUndoSize must be called before any edit that records
	 * undo.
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

	void onFocus()
	{
		if ( popupHelper != null )
		{
			popupHelper.handleCommand( "hallga" );
		}
		requestFocus();
	}

	/**
	 * Label for recent entries and the key for removing duplicates: the "name" property, else the
	 * single atom's SMARTS, else the formula. Distinct structures with the same formula therefore
	 * share one entry.
	 */
	private static String getMoleculeName( Molecule mol )
	{
		String j = mol.getProperty( "name" );
		return ( ( j == null ) || j.equals( "" ) )
			   ? 
			   ( mol.hasOneAtom() ? mol.getAtom( 0 ).toSmarts( 2 )
								: mol.getFormula() )
			   : j;
	}

	/**
	 * index1 is how many entries show directly in the menus, and index2 is the list position to
	 * remove. Positions before index1 come out of the direct menus, the rest out of "More" at
	 * index2 - index1. With index1 5 and index2 7, "More" loses its third item.
	 */
	private static void removeRecentAt( int index1, int index2 )
	{
		for ( int j = 0; j < recentItemLists.size(); j++ )
		{
			( (Vector) recentItemLists.elementAt( j ) ).removeElementAt( index2 );
		}
		recentMolecules.removeElementAt( index2 );
		if ( index2 < index1 )
		{
			for ( int j = 0; j < recentMenus.size(); j++ )
			{
				( (Menu) recentMenus.elementAt( j ) ).remove( index2 );
			}
		}
		else
		{
			for ( int j = 0; j < moreMenus.size(); j++ )
			{
				( (Menu) moreMenus.elementAt( j ) ).remove( index2 - index1 );
			}
		}
	}

	/**
	 * Rebuilds this canvas's popup menus from the shared recent list and the bond type
	 * description. The popup menus are created through Class.forName, so a class that cannot be
	 * loaded surfaces as the declared checked exceptions.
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
			// Old items are discarded; the loop below refills this list in recentMolecules order.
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
			int j = 0;
			for ( ; j < recentMolecules.size(); j++ )
			{
				Molecule mol = (Molecule) recentMolecules.elementAt( j );
				MenuItem item = new MenuItem( getMoleculeName( mol ) );
				// The first five entries go straight into the menu; "More" is added once, when the
				// sixth is reached.
				if ( j < 5 )
				{
					recentMenu.add( item );
				}
				else
				{
					if ( j == 5 )
					{
						recentMenu.add( moreMenu );
					}
					moreMenu.add( item );
				}
				recentItems.addElement( item );
			}
			Vector j1 = new Vector();
			j1.addElement( "add" );
			j1.addElement( recentMenu );
			j1.addElement( new MenuItem( "-" ) );
			j1.addElement( undoItem = new MenuItem( "Undo" ) );
			j1.addElement( redoItem = new MenuItem( "Redo" ) );
			j1.addElement( new MenuItem( "-" ) );
			j1.addElement( cutItem = new MenuItem( "Cut" ) );
			j1.addElement( copyItem = new MenuItem( "Copy" ) );
			j1.addElement( new MenuItem( "Paste" ) );
			j1.addElement( new MenuItem( "Select All" ) );
			popupHelper.handleCommand( j1 );
			// Mirrors canUndo and canRedo.
			undoItem.enable( undoIndex > 0 );
			redoItem.enable( undoIndex < undoTop );
			boolean p = !workingMolecule.isEmpty();
			copyItem.enable( p );
			cutItem.enable( p );
		}
		commandMap.clear();
		/*
		 * Parse bond structure menu description, and store command keys into commandMap hash table.
		 */
		StringTokenizer j2 = new StringTokenizer( "Single:kot1:1:0:0:" +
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
		// Each entry is label:command:type:position:mode, and "-" moves on to the next of these
		// three submenus, so the description may hold at most two "-" tokens.
		Menu j3[] = new Menu[3];
		// Without a separate submenu, the first group goes into typeMenu itself, and the loop
		// below skips it.
		j3[0] = Build.useTypeSubmenu ? new Menu( "Type" ) : typeMenu;
		j3[1] = new Menu( "More" );
		j3[2] = new Menu( "Topology" );
		int index3 = 0;
		while ( j2.hasMoreTokens() )
		{
			String s = j2.nextToken();
			if ( s.equals( "-" ) )
			{
				index3++;
			}
			else
			{
				String j4 = j2.nextToken();
				// Type in bits 0-2, position in bits 3-5, mode in bits 6-7. "Wedge Down" packs to
				// 1 | 6 << 3 = 49 and "In ring" to 1 | 1 << 6 = 65; action decodes the same
				// layout.
				int j5 = (Integer.parseInt( j2.nextToken() ) & 7) |
						 ( (Integer.parseInt( j2.nextToken() ) & 7) << 3 ) |
						 ( (Integer.parseInt( j2.nextToken() ) & 3) << 6 );
				Molecule mol = FragmentAligner.createBondMolecule( j5 );
				// Only bond kinds the host allows get a menu item.
				if ( host.isAllowed( mol ) )
				{
					CheckboxMenuItem j7 = new CheckboxMenuItem( s );
					commandMap.put( j7, j4 );
					j3[index3].add( j7 );
				}
			}
		}
		for ( index3 = 0; index3 < j3.length; index3++ )
		{
			if ( j3[index3] != typeMenu )
			{
				// Groups with no allowed entries are left out.
				if ( j3[index3].countItems() > 0 )
				{
					typeMenu.add( j3[index3] );
				}
			}
		}
		typeMenu.add( new MenuItem( "-" ) );
		MenuItem item = new MenuItem( "Remove" );
		typeMenu.add( item );
		// "kotrm" is the only plain, non-checkbox item in commandMap.
		commandMap.put( item, "kotrm" );
	}

	/**
	 * Removes this canvas's entries from the three parallel shared lists at one index and drops
	 * the popup helper. The mouse handlers open popups only while popupHelper is non-null.
	 */
	void removeMenus()
	{
		synchronized ( recentMolecules )
		{
			if ( recentMenu != null )
			{
				int j = recentMenus.indexOf( recentMenu );
				if ( j >= 0 )
				{
					recentMenus.removeElementAt( j );
					moreMenus.removeElementAt( j );
					recentItemLists.removeElementAt( j );
				}
				popupHelper.handleCommand( "fuldugasz" );
				typeMenu = recentMenu = moreMenu = null;
				popupHelper = null;
			}
		}
	}

	/**
	 * Allocates room for j snapshots and records the current molecule as the first one.
	 */
	void setUndoSize( int j )
	{
		undoStack = new Molecule[j];
		undoIndex = undoTop = -1;
		pushUndo();
	}

	/**
	 * Null loads an empty molecule. For a non-empty one the renderer is rebuilt with the same
	 * background, and setMode recomputes the scale from the new median bond length.
	 */
	void setMolecule( Molecule j )
	{
		synchronized ( host )
		{
			molecule = j;
			if ( j == null )
			{
				j = molecule = new Molecule();
			}
			workingMolecule = new Molecule( j );
			selectionMolecule = new Molecule( j );
			if ( !j.isEmpty() )
			{
				Color j1 = renderer.getBackground();
				renderer = new MoleculeRenderer( 0.0, 0.0, 0.0, 0.0 );
				renderer.setAtomSpacing( baseScale );
				renderer.setShowAllLabels( true );
				renderer.setBackground( j1 );
				setMode( mode );
			}
			resetState();
			// When the history holds only its first snapshot, it restarts, so the loaded molecule
			// becomes that first snapshot.
			if ( undoTop == 0 )
			{
				undoIndex = undoTop = -1;
			}
			pushUndo();
		}
	}

	/**
	 * Modes 1 and 2 take the median bond length as scaleFactor; other modes take zoom. Mode 2
	 * scales the renderer by lengthScale * zoom / median: median 1.5, zoom 1 and lengthScale 30
	 * give 20.
	 */
	private void updateScale()
	{
		if ( molecule != null )
		{
			int f = mode;
			double d = molecule.getMedianBondLength();
			scaleFactor = (f == 1) ||
						  ( f == 2 )
						  ? d
						  : zoom;
			renderer.setScaleFactor( scaleFactor );
			double d1 = zoom / d;
			renderer.setScale( ( f == 2 ) ? lengthScale * d1
						   : lengthScale );
			// Mode 3 rescales the molecule's coordinates in place by zoom / median, and each call
			// applies this again to the current coordinates.
			if ( f == 3 )
			{
				molecule.scale( d1 );
			}
			repaint();
		}
	}

	/**
	 * Sets display mode.
	 */
	void setMode( int j )
	{
		synchronized ( host )
		{
			mode = j;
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
	void setScale( double j )
	{
		synchronized ( host )
		{
			lengthScale = j;
			updateScale();
		}

	}

	/**
	 * Sets the zoom factor.
	 * @param j Zoom factor expressed in terms of "bond length"
	 * 			rendering units.
	 * @see #setScale
	 */
	public void setZoom( double j )
	{
		synchronized ( host )
		{
			zoom = j;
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
	 * Replaces the selection with the whole molecule.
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
	public void setBackgroundColor( Color j )
	{
		synchronized ( host )
		{
			setBackground( j );
			renderer.setBackground( j );
		}
	}

	/**
	 * Gets molecule bounding box in screen units.
	 * @return Bounding rectangle or null if the molecule has no atoms.
	 */
	Rectangle getBoundsRect()
	{
		if ( molecule.getAtomCount() == 0 )
		{
			return null;
		}
		Enumeration j2 = molecule.atomEnumeration();
		Atom a1 = (Atom) j2.nextElement();
		double j = a1.posX;
		double d = a1.posY;
		double d1 = a1.posX;
		double d2 = a1.posY;
		while ( j2.hasMoreElements() )
		{
			Atom j4 = (Atom) j2.nextElement();
			if ( j4.posX < j )
			{
				j = j4.posX;
			}
			else if ( j4.posX > d1 )
			{
				d1 = j4.posX;
			}
			if ( j4.posY < d )
			{
				d = j4.posY;
			}
			else if ( j4.posY > d2 )
			{
				d2 = j4.posY;
			}
		}
		double j3 = renderer.getScale();
		return new Rectangle( (int) ( j3 * j ),
							  (int) ( ( -j3 * d2 ) ),
							  (int) ( ( j3 * ( d1 - j ) ) + .5 ),
							  (int) ( ( j3 * ( d2 - d ) ) + .5 ) );
	}


	/**
	 * Sets the view's pan offset.
	 */
	void setOffset( int j, int j1 )
	{
		synchronized ( host )
		{
			renderer.setPanOffset( new Point( j, j1 ) );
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

	void setDrawMode( int j )
	{
		synchronized ( host )
		{
			if ( drawMode != j )
			{
				drawMode = j;
				repaint();
			}
		}
	}

	/**
	 * Drops drag, selection and hover state and disables edit actions; the molecule itself is
	 * kept.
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

	private void clearSelectionState()
	{
		selectionMolecule.clear();
		hoverAtom = null;
		if ( hoverBond != null )
		{
			hoverBond = null;
			// hasRingPending is cleared only together with the hover bond, as at every place that
			// bond changes.
			hasRingPending = false;
		}
		selectionRect = null;
		lassoPolygon = null;
		moveCount = 0;
		hoverBondFlag = false;
		chainDragFlag = false;
		hoverAtomFlag = false;
		ringDragFlag = false;
		focusAtom = null;
		isDragging = false;
		repaint();
		host.onStop();
	}

	/**
	 * Clears workspace.
	 */
	void resetMolecule()
	{
		synchronized ( host )
		{
			molecule.isEmpty();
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
			// Undo is recorded only if the removal changed the atom or bond count.
			if ( !workingMolecule.isEmpty() )
			{
				int j = molecule.getAtomCount();
				int d = molecule.getBondCount();
				molecule.removeGraph( workingMolecule );
				resetState();
				if ( ( molecule.getAtomCount() != j ) ||
					 ( molecule.getBondCount() != d ) )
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
		// Records a new snapshot and discards redo states. When a non-empty fragment other than a
		// single bond is pending, it also moves that fragment to the front of the shared recent
		// list.
		synchronized ( host )
		{
			// An empty current snapshot, other than the first, is overwritten instead of kept.
			if ( ( undoIndex > 0 ) &&
				 undoStack[undoIndex].isEmpty() )
			{
				undoIndex--;
			}
			if ( undoIndex < ( undoStack.length - 1 ) )
			{
				undoStack[++undoIndex] = (Molecule) ( molecule.clone() );
			}
			else
			{
				// History full: the oldest snapshot drops out. With length 3 and undoIndex 2,
				// slots 1 and 2 move to 0 and 1, the new clone goes into slot 2, and undoIndex
				// stays 2.
				System.arraycopy( undoStack, 1,
								  undoStack, 0, undoStack.length - 1 );
				undoStack[undoStack.length - 1] = (Molecule) ( molecule.clone() );
			}
			undoTop = undoIndex;
			host.enableUndo( undoIndex > 0 );
			host.enableRedo( false );
			host.enableEditActions( !workingMolecule.isEmpty() );
			if ( ( pendingMolecule != null ) &&
				 ( pendingMolecule.getAtomCount() > 0 ) &&
				 !pendingMolecule.isSimpleBond() )
			{

				synchronized ( recentMolecules )
				{
					if ( maxRecent > 0 )
					{

						String j = getMoleculeName( pendingMolecule );
						int size = recentMolecules.size();

						// Number of entries shown directly in the menu, at most 5.
						int index1 = ( size < 5 ) ? size : 5;

						// The new entry goes first, so the direct count and the size each grow by
						// one before the menus are fixed up.
						recentMolecules.insertElementAt( pendingMolecule.clone(), 0 );
						index1++;
						size++;

						for ( int j4 = 0; j4 < recentMenus.size(); j4++ )
						{
							Vector j2 = (Vector) recentItemLists.elementAt( j4 );
							Menu j3 = (Menu) recentMenus.elementAt( j4 );
							MenuItem p = new MenuItem( j );
							j3.insert( p, 0 );
							j2.insertElementAt( p, 0 );
						}
						// Removes older entries with the same name, so each name appears once.
						// index2 stays put after a removal because later entries shift down.
						for ( int index2 = 1 , j5 = 1; j5 < size; j5++ )
						{
							if ( getMoleculeName( (Molecule) recentMolecules.elementAt( index2 ) ).
								 equals( j ) )
							{
								removeRecentAt( index1, index2 );
								if ( index2 < index1 )
								{
									index1--;
								}
								size--;
							}
							else
							{
								index2++;
							}
						}
						// Each surplus last direct item moves to the head of "More", and "More" is
						// inserted after the direct items while it is still empty. Five direct
						// entries plus a new one give index1 6, and item 5 moves into "More".
						for ( ; index1 > 5; index1-- )
						{
							for ( int j6 = 0; j6 < recentMenus.size(); j6++ )
							{
								Menu j7 = (Menu) recentMenus.elementAt( j6 );
								Menu j8 = (Menu) moreMenus.elementAt( j6 );
								if ( j8.countItems() == 0 )
								{
									j7.insert( j8, index1 );
								}
								MenuItem item = j7.getItem( index1 - 1 );
								j7.remove( index1 - 1 );
								j8.insert( item, 0 );
							}
						}
						// Trims from the end to at most maxRecent entries.
						for ( ; size > maxRecent; size-- )
						{
							removeRecentAt( index1, size - 1 );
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

	void undo()
	{
		synchronized ( host )
		{
			if ( undoIndex > 0 )
			{
				// Leaving an empty molecule also drops that state from redo. Snapshots are cloned,
				// so later edits never change the stored ones.
				boolean j = molecule.isEmpty();
				molecule = (Molecule) ( undoStack[--undoIndex].clone() );
				resetState();
				if ( j )
				{
					undoTop = undoIndex;
				}
				host.enableRedo( !j );
			}
			host.enableUndo( undoIndex > 0 );
		}
	}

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
	 * Stores a clone of p as the tool for the next clicks; null clears it. With flag, the tool is
	 * also applied to the current selection. Undo is recorded only when selected bonds or atoms
	 * were touched.
	 */
	void setPendingMolecule( Molecule p, boolean flag )
	{
		synchronized ( host )
		{
			int j = 0;
			if ( p == null )
			{
				pendingMolecule = null;
			}
			else
			{
				pendingMolecule = (Molecule) ( p.clone() );
				// A bond tool is laid along the x axis with length scaleFactor.
				if ( p.isSimpleBond() )
				{
					Atom atom3 = pendingMolecule.getAtom( 0 );
					Atom atom4 = pendingMolecule.getAtom( 1 );
					atom3.posX = 0.0;
					atom3.posY = 0.0;
					atom4.posX = scaleFactor;
					atom4.posY = 0.0;
					/*
					 * Apply the chosen bond type to every
					 * bond in the working selection.
					 */
					if ( flag )
					{
						// A style of Integer.MIN_VALUE is the eraser; with flag it deletes the
						// selection instead of retyping it.
						if ( p.getBond( 0 ).getStyle() != Integer.MIN_VALUE )
						{
							j = workingMolecule.getBondCount();
							for ( int index2 = j - 1; index2 >= 0; index2-- )
							{
								workingMolecule.getBond( index2 ).setType( p.getBond( 0 ).getType() );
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
						Atom atom5 = p.getAtom( 0 );
						j = workingMolecule.getAtomCount();
						for ( int index1 = j - 1; index1 >= 0; index1-- )
						{
							Atom atom6 = workingMolecule.getAtom( index1 );
							int atomType = atom5.getType();
							// Atom type 0 leaves the selected atoms unchanged.
							if ( atomType != 0 )
							{
								atom6.setType( atomType );
								atom6.setAtomList( atom5.getAtomList() );
							}
						}
					}
				}
				else
				{
					// Other fragments are scaled so their median bond length equals scaleFactor:
					// median 1.54 and scaleFactor 0.77 give a factor of 0.5.
					pendingMolecule.scale( scaleFactor / p.getMedianBondLength() );
				}
			}
			if ( j != 0 )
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

	public void paint( Graphics j )
	{
		update( j );
	}

	/**
	 * Draws into an off-screen image and copies it in one step; the image is recreated whenever
	 * the component size changes.
	 */
	public void update( Graphics j )
	{
		synchronized ( host )
		{
			double j1 = marginX * scaleFactor;
			double d1 = marginY * scaleFactor;
			Dimension dim = size();
			// Nothing is drawn until the canvas has a non-zero size.
			if ( ( dim.width <= 0 ) || ( dim.height <= 0 ) )
			{
				return;
			}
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
				if ( ringDragFlag ||
					 ( hoverAtomFlag && !chainDragFlag ) )
				{
					// Benzene ring.
					renderer.drawBenzeneRing( dragCenterX, dragCenterY, dragRadius,
											  dragAngleSum, offscreenGraphics );
				}
				if ( chainDragFlag
					 || ( hoverBondFlag && !ringDragFlag )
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
			Molecule v = null;
			// The aromatic field of every atom is reset on each paint, and the loop below sets it
			// for atoms in the working and rubber-band selections, overwriting any earlier value.
			for ( int index2 = molecule.getAtomCount() - 1; index2 >= 0; index2-- )
			{
				molecule.getAtom( index2 ).aromatic = false;
			}
			if ( !workingMolecule.isEmpty() || !selectionMolecule.isEmpty() )
			{
				v = new Molecule( molecule,
								  workingMolecule.getAtomCount(),
								  workingMolecule.getBondCount() );
				workingMolecule.assignTo( v );
				if ( pointerInside || isDragging )
				{
					v.merge( selectionMolecule );
				}
				/*
				 * Flag the selected atoms for rendering.
				 */
				for ( int index3 = v.getAtomCount() - 1; index3 >= 0; index3-- )
				{
					v.getAtom( index3 ).aromatic = true;
				}
			}
			// The canvas draw mode applies to this call only; the renderer's own mode is restored
			// afterwards.
			int j3 = renderer.getDrawMode();
			renderer.setDrawMode( drawMode );
			renderer.paint( offscreenGraphics, molecule );
			renderer.setDrawMode( j3 );
			if ( pointerInside || isDragging )
			{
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
				// No alignment preview while a bond tool is idle; the hovered atom or bond is
				// marked instead.
				if ( pendingForAlign != null &&
					 !( ( pendingMolecule != null ) && pendingMolecule.isSimpleBond()
						&& !( ( dragMolecule != null ) && dragMolecule.isSimpleBond() ) ) )
				{
					aligner = new FragmentAligner( molecule, pendingForAlign,
												   j1, d1, focusAtom );
				}
				if ( dragMolecule == null )
				{
					if ( ( pendingMolecule == null ) || pendingMolecule.isSimpleBond() )
					{
						if ( hoverAtom != null )
						{
							renderer.drawCircle( molecule,
												 hoverAtom, j1, offscreenGraphics );
						}
						else if ( hoverBond != null )
						{
							renderer.drawArcBond( molecule,
												  hoverBond, j1, offscreenGraphics );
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
					// aligner is non-null here because the pending and dragged molecules are both
					// single bonds. If the free bond has no anchor, or is anchored by its own
					// start atom, the snapped backup is shown instead.
					FragmentAligner aligner2 = new FragmentAligner( molecule,
							backupMolecule,
							j1, d1, focusAtom );
					Atom atom3[] = aligner.getAnchorAtoms();
					Atom atom4[] = aligner2.getAnchorAtoms();
					if ( ( atom3 == null ) ||
						 ( atom3.length == 2 ) && ( atom3[1] == pendingForAlign.getAtom( 0 ) ) )
					{
						pendingForAlign = backupMolecule;
						aligner = aligner2;
						atom3 = atom4;
					}
					Atom j5 = pendingForAlign.getAtom( 0 );
					double x0 = mouseX - j5.posX;
					double y0 = mouseY - j5.posY;
					// With the pointer within pick distance of the start atom, only that atom is
					// circled and no bond is previewed.
					if ( x0 * x0 + y0 * y0 < j1 * j1 )
					{
						renderer.drawCircle( molecule, j5, j1,
											 offscreenGraphics );
						aligner = null;
					}
					else
					{
						renderer.paint( offscreenGraphics, pendingForAlign );
					}
					j5 = pendingForAlign.getAtom( 1 );
					if ( ( atom3 == null ) || ( atom3.length == 2 ) && ( atom3[1] != j5 ) )
					{
						x0 = mouseX - j5.posX;
						y0 = mouseY - j5.posY;
						// The squared pointer distance is compared with a quarter of the bond
						// length, as in finishBondDrag's commit test.
						if ( x0 * x0 + y0 * y0 < 0.25 *
							 ( pendingForAlign.getBond( 0 ).bondLength() ) )
						{
							renderer.drawCircle( molecule, j5, j1, offscreenGraphics );
						}
					}
				}
				if ( aligner != null )
				{
					aligner.draw( renderer, molecule, pendingForAlign, j1, offscreenGraphics );
				}
				renderer.setShowAllLabels( true );
			}
			j.drawImage( offscreenImage, 0, 0, null );
		} // end of synchronized region
	}

	/**
	 * Three tools: with no pending molecule a press selects and moves, a single-bond tool draws or
	 * erases, and any other pending molecule is placed.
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
				// A true Boolean in event.arg opens the popup. The hovered bond, or the bond being
				// drawn, becomes the menu's target.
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
			// Alt and Meta presses are left to other handlers.
			if ( ( event.modifiers & ( Event.META_MASK | Event.ALT_MASK ) ) != 0 )
			{
				return false;
			}
			double j = marginX * scaleFactor;
			bondChanged = false;
			if ( pendingMolecule == null )
			{
				// Inside the selection handles the whole selection is dragged; dangling bonds are
				// dropped first.
				if ( hoverBondFlag || hoverAtomFlag )
				{
					/*
					 * Start dragging the selected structure.
					 */
					ringDragFlag = hoverAtomFlag;
					chainDragFlag = hoverBondFlag;
					workingMolecule.removeDanglingBonds();
					dragMolecule = new Molecule( molecule,
												 workingMolecule.getAtomCount(),
												 workingMolecule.getBondCount() );
					workingMolecule.assignTo( dragMolecule );
				}
				else if ( hoverAtom != null )
				{
					// A hovered atom is dragged with all its bonds; a hovered bond is dragged with
					// both ends and all their bonds.
					dragMolecule = new Molecule( molecule, hoverAtom );
					Enumeration til = hoverAtom.getBonds().elements();
					while ( til.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) til.nextElement() );
					}
				}
				else if ( hoverBond != null )
				{
					dragMolecule = new Molecule( molecule, hoverBond );
					MolNode v6 = hoverBond.getEndA();
					MolNode v7 = hoverBond.getEndB();
					dragMolecule.addAtom( v6 );
					Enumeration til = v6.getBonds().elements();
					while ( til.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) til.nextElement() );
					}
					dragMolecule.addAtom( v7 );
					til = v7.getBonds().elements();
					while ( til.hasMoreElements() )
					{
						dragMolecule.addBond( (Bond) til.nextElement() );
					}
				}
				else
				{
					clearHover();
				}
				// A double click cancels any drag or rubber band just started and adds the whole
				// fragment under the pointer to the selection.
				if ( event.clickCount == 2 )
				{
					hoverBondFlag = hoverAtomFlag = false;
					ringDragFlag = chainDragFlag = false;
					backupMolecule = dragMolecule = null;
					lassoPolygon = null;
					selectionRect = null;
					MolNode v5 = null;
					if ( ( v5 = FragmentAligner.findAtomNear( molecule, mouseX, mouseY, j ) ) == null )
					{
						EndPair v10 = null;
						if ( ( v10 = FragmentAligner.findBondNear( molecule, mouseX, mouseY, j ) ) != null )
						{
							v5 = v10.getEndA();
						}
					}
					if ( v5 != null )
					{
						workingMolecule.addFragment( molecule, v5 );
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
				chainDragFlag = ringDragFlag = false;
				Bond hoverBond = pendingMolecule.getBond( 0 );
				// Eraser. Removing a bond also removes ends left without bonds.
				if ( hoverBond.getStyle( ) == Integer.MIN_VALUE )
				{
					if ( this.hoverBond != null )
					{
						MolNode t0 = this.hoverBond.getEndA();
						MolNode t1 = this.hoverBond.getEndB();
						molecule.removeBond( this.hoverBond );
						workingMolecule.removeBond( this.hoverBond );
						if ( this.hoverBond != null )
						{
							this.hoverBond = null;
							hasRingPending = false;
						}
						if ( t0.getBonds().size() == 0 )
						{
							molecule.removeAtom( t0 );
							workingMolecule.removeAtom( t0 );
						}
						if ( t1.getBonds().size() == 0 )
						{
							molecule.removeAtom( t1 );
							workingMolecule.removeAtom( t1 );
						}
						pushUndo();
						host.onStop();
					}
					else if ( hoverAtom != null )
					{
						// Neighbours are collected before the atom is removed; those left with no
						// bonds are removed too.
						Enumeration til = hoverAtom.getBonds().elements();
						Vector v7 = new Vector();
						while ( til.hasMoreElements() )
						{
							Bond v6 = (Bond) ( til.nextElement( ) );
							MolNode v8 = v6.getEndA();
							if ( v8 == hoverAtom )
							{
								v8 = v6.getEndB();
							}
							if ( v8 != null )
							{
								v7.addElement( v8 );
							}
						}
						molecule.removeAtom( hoverAtom );
						workingMolecule.removeAtom( hoverAtom );
						hoverAtom = null;
						til = v7.elements();
						while ( til.hasMoreElements() )
						{
							Atom v8 = (Atom) ( til.nextElement( ) );
							if ( v8.getBonds().size() == 0 )
							{
								molecule.removeAtom( v8 );
								workingMolecule.removeAtom( v8 );
							}
						}
						pushUndo();
						host.onStop();
					}
					else
					{
						clearHover();
					}
				}
				else if ( dragMolecule == null )
				{
					if ( this.hoverBond != null )
					{
						int u0 = hoverBond.getType();
						int u1 = hoverBond.getPosition();
						int u2 = hoverBond.getMode();
						int u10 = this.hoverBond.getType();
						int u11 = this.hoverBond.getPosition();
						int u12 = this.hoverBond.getMode();
						// A wedge tool flips a wedge of its own kind or turns the bond into that
						// wedge, and a ring or chain tool toggles that mode. Otherwise repeated
						// clicks raise the order: with the single tool a single bond goes 1, 2, 3,
						// then back to 1. hasRingPending carries the sequence until the hover bond
						// changes.
						if ( u1 != 0 )
						{
							if ( u11 == u1 )
							{
								this.hoverBond.swapEnds();
							}
							else
							{
								this.hoverBond.setType( 1 );
								this.hoverBond.setPosition( u1 );
							}
						}
						else if ( u2 != 0 )
						{
							this.hoverBond.setMode( ( u12 == u2 ) ? 0 : u2 );
						}
						else if ( ( hasRingPending || ( u10 == u0 ) ) &&
								  ( u10 >= 1 ) && ( u10 < 3 ) )
						{
							this.hoverBond.setType( u10 + 1 );
							this.hoverBond.setPosition( 0 );
						}
						else
						{
							this.hoverBond.setType( u0 );
							this.hoverBond.setPosition( 0 );
						}
						if ( u0 == 1 )
						{
							hasRingPending = true;
						}
						pushUndo();
					}
					else
					{
						// Starts a new bond at the pointer, or at the hovered atom.
						startBondCreation( null );
					}
				}
				else
				{
					// A bond is already attached to the pointer from an earlier click, and this
					// press commits it.
					finishBondDrag( anchors );
				}
			}
			else
			{
				beginDrag();
			}
			repaint();
			return true;
		} // End Synchronized
	}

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
					// Moved: align and commit, record undo, then hover the moved piece unless it
					// was already selected.
					if ( bondChanged )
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
								hasRingPending = false;
							}
						}
						else
						{
							hoverAtom = dragMolecule.hasOneAtom()
										? (Atom) ( dragMolecule.getAtom( 0 ) )
										: null;
							Bond j2 = dragMolecule.isSimpleBond()
									  ? (Bond) ( dragMolecule.getBond( 0 ) )
									  : null;
							if ( j2 != hoverBond )
							{
								hoverBond = j2;
								hasRingPending = false;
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
				chainDragFlag = ringDragFlag = hoverBondFlag = hoverAtomFlag = false;
			}
			else if ( pendingMolecule.isSimpleBond() )
			{
				if ( pendingMolecule.getBond( 0 ).getStyle() == Integer.MIN_VALUE )
				{
					// Eraser: everything inside the rubber band is deleted.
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
				chainDragFlag = ringDragFlag = false;
				focusAtom = null;
				// Fragment tool: undo is recorded on every release, which also moves the fragment
				// to the front of the recent list.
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
			// Discards positions from before the pointer left, so they do not set the direction.
			trailLength = 1;
			pointerInside = true;
			hoverAtom = null;
			if ( hoverBond != null )
			{
				hoverBond = null;
				hasRingPending = false;
			}
			repaint();
			return true;
		}
	}

	public boolean mouseExit( Event event, int x, int y )
	{
		synchronized ( host )
		{
			trackMouse( x, y, 4 );
			pointerInside = false;
			hoverAtom = null;
			if ( hoverBond != null )
			{
				hoverBond = null;
				hasRingPending = false;
			}
			repaint();
			return true;
		}
	}

	public boolean mouseMove( Event event, int x, int y )
	{
		synchronized ( host )
		{
			boolean j = trackMouse( x, y, 0 );
			if ( pendingMolecule != null )
			{
				j = true;
				if ( pendingMolecule.isSimpleBond() && ( dragMolecule != null ) &&
					 dragMolecule.isSimpleBond() )
				{
					updateBondAngle();
				}
			}
			// An open lasso grows with plain pointer movement, not only while dragging.
			if ( lassoPolygon != null )
			{
				if ( !workingMolecule.isEmpty() )
				{
					workingMolecule.clear();
					host.enableEditActions( false );
					j = true;
				}
				j |= updateSelection();
			}
			if ( j )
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
			boolean flag = trackMouse( x, y, 0 );
			double d = mouseX - prevX;
			double d1 = mouseY - prevY;
			if ( ( d != 0.0 ) || ( d1 != 0.0 ) )
			{
				boolean flag1 = ( pendingMolecule != null ) &&
								pendingMolecule.isSimpleBond();
				if ( ( dragMolecule != null ) && !flag1 )
				{
					if ( ringDragFlag )
					{
						// Rotates by the change in angle around the center: moving from (1,0) to
						// (0,1) around the origin turns by pi/2.
						double j = Math.atan2( mouseY - dragCenterY,
											   mouseX - dragCenterX ) -
								   Math.atan2( prevY - dragCenterY,
											   prevX - dragCenterX );
						dragMolecule.rotate( j, new Point3D( dragCenterX, dragCenterY, 0.0 ),
											 2 );
						dragAngleSum += j;
					}
					else
					{
						dragMolecule.translate( d, d1, 0.0 );
						dragCenterX += d;
						dragCenterY += d1;
					}
					bondChanged = flag = true;
					host.onStop();
				}
				// The rubber band applies with no tool or with the eraser.
				if ( ( pendingMolecule == null ) || flag1 &&
					 ( pendingMolecule.getBond( 0 ).getStyle() == Integer.MIN_VALUE ) )
				{
					if ( ( dragMolecule == null ) && ( selectionRect != null ) )
					{
						if ( !workingMolecule.isEmpty() )
						{
							workingMolecule.clear();
							host.enableEditActions( false );
							flag = true;
						}
						flag |= updateSelection();
					}
				}
				else if ( flag1 && ( dragMolecule != null ) && dragMolecule.isSimpleBond() )
				{
					flag |= updateBondAngle();
				}
				isDragging = true;
				if ( flag )
				{
					repaint();
				}
				return true;
			}
			return true;
		}
	}
	/**
	 * Position 0 checks the plain type item, and positions 1 and 6 check the wedge items; other
	 * positions leave type checks as they are. Ring and chain items follow the bond mode.
	 */
	private void updateMenuChecks( Bond j )
	{
		int i3 = j.getType();
		int i4 = j.getPosition();
		int i6 = j.getMode();
		Enumeration enumeration = commandMap.keys();
		while ( enumeration.hasMoreElements( ) )
		{
			MenuItem j2 = (MenuItem) enumeration.nextElement( );
			String j1 = (String) commandMap.get( j2 );
			if ( !( j2 instanceof CheckboxMenuItem ) )
			{
				continue;
			}
			CheckboxMenuItem checkboxmenuitem = (CheckboxMenuItem) j2;
			if ( i4 == 0 )
			{
				checkboxmenuitem.setState( j1.equals( "kot" + i3 ) );
			}
			else if ( i4 == 1 )
			{
				checkboxmenuitem.setState( j1.equals( "kotup" ) );
			}
			else if ( i4 == 6 )
			{
				checkboxmenuitem.setState( j1.equals( "kotdn" ) );
			}
			if ( j1.equals( "kotrng" ) )
			{
				checkboxmenuitem.setState( i6 == 1 );
				continue;
			}
			if ( j1.equals( "kotchn" ) )
			{
				checkboxmenuitem.setState( i6 == 2 );
			}
		}
	}

	/**
	 * Recent-structure items go to host.selectFragment first and otherwise become the pending
	 * tool. Bond items apply to selectedBond and are ignored when it is null.
	 */
	public boolean action( Event evt, Object what )
	{
		Object source = evt.target;
		int s;
		if ( !( source instanceof MenuItem ) )
		{
			return false;
		}
		if ( ( ( s = recentItems.indexOf( source ) ) ) >= 0 )
		{
			Molecule j2 = (Molecule) recentMolecules.elementAt( s );
			j2.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
			if ( !host.selectFragment( j2, false ) )
			{
				setPendingMolecule( j2, false );
			}
			return true;
		}
		String j1 = (String) commandMap.get( source );
		if ( selectedBond != null && j1 != null )
		{
			if ( ( source instanceof CheckboxMenuItem ) )
			{
				CheckboxMenuItem checkboxmenuitem = (CheckboxMenuItem) source;
				int j4 = selectedBond.getStyle();
				int j5 = -1;
				int j6 = -1;
				Bond j7 = ( ( backupMolecule != null ) && backupMolecule.isSimpleBond() )
						  ? (Bond) ( backupMolecule.getBond( 0 )
									 )
						  : null;
				if ( j1.equals( "kotrng" ) )
				{
					j6 = 1;
				}
				else if ( j1.equals( "kotchn" ) )
				{
					j6 = 2;
				}
				else if ( j1.equals( "kot0" ) )
				{
					j5 = 0;
				}
				else if ( j1.equals( "kot1" ) )
				{
					j5 = 1;
				}
				else if ( j1.equals( "kot2" ) )
				{
					j5 = 2;
				}
				else if ( j1.equals( "kot3" ) )
				{
					j5 = 3;
				}
				else if ( j1.equals( "kot4" ) )
				{
					j5 = 4;
				}
				else if ( j1.equals( "kot5" ) )
				{
					j5 = 5;
				}
				else if ( j1.equals( "kot6" ) )
				{
					j5 = 6;
				}
				else if ( j1.equals( "kot7" ) )
				{
					j5 = 7;
				}
				else if ( j1.equals( "kotup" ) )
				{
					j5 = 9;
				}
				else if ( j1.equals( "kotdn" ) )
				{
					j5 = 49;
				}
				// Same packing as buildMenus: 49 decodes to type 1, position 6.
				if ( j5 != -1 )
				{
					selectedBond.setType( j5 & 7 );
					selectedBond.setPosition( ( j5 >> 3 ) & 7 );
					// The snapped copy of a bond being drawn is kept in step.
					if ( j7 != null )
					{
						j7.setType( j5 & 7 );
						j7.setPosition( ( j5 >> 3 ) & 7 );
					}
				}
				if ( j6 != -1 )
				{
					// Unchecking clears the mode only if it is the bond's current one.
					if ( !checkboxmenuitem.getState( ) )
					{
						j6 = ( j6 == selectedBond.getMode( ) ) ? 0 : -1;
					}
					if ( j6 != -1 )
					{
						selectedBond.setMode( j6 );
						if ( j7 != null )
						{
							j7.setMode( j6 );
						}
					}
				}
				if ( j4 != selectedBond.getStyle( ) )
				{
					pushUndo( );
				}
				// The chosen style also becomes the bond tool.
				Molecule p = FragmentAligner.createBondMolecule( selectedBond.getStyle( ) );
				p.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
				setPendingMolecule( p, false );
			}
			else if ( source instanceof MenuItem )
			{
				MenuItem item = (MenuItem) source;
				if ( ( j1 != null ) && j1.equals( "kotrm" ) )
				{
					backupMolecule = dragMolecule = null;
					hasPendingBond = false;
					// Only bonds in the molecule are removed; a bond still being drawn is just
					// dropped.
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
		// Returns true when hover state changed and a repaint is needed.
		boolean needsRepaint = false;
		// Shifts the trail by one slot, and the oldest point falls off.
		System.arraycopy( (Object) ( recentPoints ), 0,
						  (Object) ( recentPoints ), 1, ( recentPoints.length ) - 1 );
		if ( trailLength < ( recentPoints.length ) )
		{
			trailLength++;
		}
		recentPoints[0] = renderer.screenToModel( x, y );
		prevX = mouseX;
		prevY = mouseY;
		mouseX = recentPoints[0].x;
		mouseY = recentPoints[0].y;
		if ( eventType != 3 )
		{
			int j;
			// dragAngle points from the most recent trail point more than one model unit away to
			// the current point.
			for ( j = 1; j < trailLength; j++ )
			{
				double i0 = mouseX - recentPoints[j].x;
				double i1 = mouseY - recentPoints[j].y;
				if ( i0 * i0 + i1 * i1 > 1 )
				{
					dragAngle = Math.atan2( i1, i0 );
					break;
				}
			}
			// With no point that far away, the direction from the oldest trail point is used, and
			// only if both offsets are non-zero.
			if ( ( j == trailLength ) && ( trailLength > 1 ) )
			{
				double j1 = mouseX - recentPoints[trailLength - 1].x;
				double d = mouseY - recentPoints[trailLength - 1].y;
				if ( ( j1 != 0.0 ) && ( d != 0.0 ) )
				{
					dragAngle = Math.atan2( d, j1 );
				}
			}
		}
		if ( pendingMolecule == null )
		{
			needsRepaint |= updateHover( true );
		}
		else
		{
			pendingMolecule.setOrigin( new Point3D( mouseX, mouseY, 0.0 ) );
			hoverBondFlag = hoverAtomFlag = false;
			if ( pendingMolecule.isSimpleBond() )
			{
				if ( eventType != 4 )
				{
					needsRepaint |= updateHover( false );
				}
			}
		}
		// Keeps the bond being drawn at the tool's type; when the tool is no longer a bond, that
		// bond is dropped.
		if ( hasPendingBond )
		{
			if ( ( pendingMolecule != null ) &&
				 pendingMolecule.isSimpleBond() )
			{
				int j2 = pendingMolecule.getBond( 0 ).getType();
				Bond j3 = dragMolecule.getBond( 0 );
				if ( j3.getType() != j2 )
				{
					needsRepaint = true;
					backupMolecule.getBond( 0 ).setType( j2 );
					j3.setType( j2 );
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

	private void beginDrag()
	{
		if ( pendingMolecule == null )
		{
			return;
		}
		// Merges a clone of the pending fragment at the pointer. With one anchor pair the drag
		// rotates about the anchor; otherwise it translates about the center.
		dragMolecule = (Molecule) ( pendingMolecule.clone() );

		Atom bondSource = null;
		FragmentAligner aligner = new FragmentAligner( molecule, dragMolecule,
				marginX * scaleFactor,
				marginY * scaleFactor,
				focusAtom );
		Atom dragAtoms[] = aligner.getAnchorAtoms();
		boolean singleAtom = pendingMolecule.hasOneAtom();
		// A type 0 single atom with nothing to attach to is not placed.
		if ( singleAtom && ( pendingMolecule.getAtom( 0 ).getType()
							 == 0 ) && ( dragAtoms == null ) )
		{
			dragMolecule = null;
			return;
		}
		bondSource = ( ( dragMolecule != null ) && singleAtom )
					 ? (Atom) ( dragMolecule.getAtom( 0 ) )
					 : null;

		// Merges or aligns dragMolecule to current molecule.
		if ( !aligner.commitAlignment( dragMolecule, workingMolecule ) &&
			 ( bondSource != null ) )
		{
			bondSource.assignHydrogens();
		}
		Point3D j1 = molecule.getOrigin();
		dragMolecule.setOrigin( j1 );
		chainDragFlag = false;
		ringDragFlag = false;
		if ( ( dragAtoms != null ) && !dragMolecule.hasOneAtom() )
		{
			Object params[] = computeCentroid( dragMolecule );
			chainDragFlag = !( ringDragFlag = ( dragAtoms.length == 2 ) );
			if ( ringDragFlag )
			{
				Atom a = dragAtoms[1];
				dragCenterX = a.posX + j1.x;
				dragCenterY = a.posY + j1.y;
				dragAngleSum = 0.0;
				focusAtom = a;
			}
			else if ( params[0] instanceof Point3D )
			{
				dragCenterX = ( (Point3D) ( params[0] ) ).x;
				dragCenterY = ( (Point3D) ( params[0] ) ).y;
			}
			// computeCentroid gives a radius only for more than one atom, which the hasOneAtom
			// test ensures.
			dragRadius = (Double) ( params[1] );
		}
		host.onStop();
	}

	protected void finalize() throws Throwable
	{
		if ( offscreenImage != null )
		{
			offscreenImage.flush();
			offscreenGraphics.dispose();
		}
		super.finalize();
	}

	private boolean updateHover( boolean isSelectable )
	{
		// Atoms win over bonds, and nothing is picked during a rotation, translation or rubber
		// band. Returns true if any hover state or handle geometry changed.
		double closeness = marginX * scaleFactor;
		boolean changed = false;
		boolean prevAtomFlag = hoverAtomFlag;
		boolean prevBondFlag = hoverBondFlag;
		double prevAngleSum = dragAngleSum;
		double prevRadius = dragRadius;
		double prevCenterX = dragCenterX;
		double prevCenterY = dragCenterY;
		Atom prevAtom = hoverAtom;
		Bond prevBond = hoverBond;
		hoverBondFlag = hoverAtomFlag = false;
		hoverAtom = null;
		Bond newBond = null;
		if ( !ringDragFlag && !chainDragFlag &&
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
					double j1 = mouseX - dragCenterX;
					double d1 = mouseY - dragCenterY;
					double d2 = j1 * j1 + d1 * d1;
					dragRadius = (Double) ( first[1] );
					double squareRadius = dragRadius * dragRadius;
					hoverBondFlag = ( d2 < .5 * squareRadius );
					hoverAtomFlag = ( d2 < squareRadius ) && !hoverBondFlag;
					if ( hoverAtomFlag || hoverBondFlag )
					{
						newBond = null;
					}
				}
			}
		}
		if ( ( prevAtom != hoverAtom ) ||
			 ( prevBond != newBond ) ||
			 ( prevAtomFlag != hoverAtomFlag ) ||
			 ( prevBondFlag != hoverBondFlag ) ||
			 ( prevAngleSum != dragAngleSum ) ||
			 ( prevCenterX != dragCenterX ) ||
			 ( prevCenterY != dragCenterY ) ||
			 ( prevRadius != dragRadius ) )
		{
			changed = true;
		}
		if ( newBond != hoverBond )
		{
			hoverBond = newBond;
			hasRingPending = false;
		}
		return changed;
	}

	private void startBondCreation( Atom j )
	{
		// Both atoms start at the pointer in molecule coordinates, and the start moves onto j or
		// else onto the hovered atom. backupMolecule starts as an identical clone.
		Point3D j1 = molecule.getOrigin();
		double x0 = mouseX - j1.x;
		double d1 = mouseY - j1.y;
		Atom a1 = new Atom( 0, x0, d1, 0.0 );
		Atom a2 = new Atom( 0, x0, d1, 0.0 );
		if ( j != null )
		{
			a1.posX = j.posX;
			a1.posY = j.posY;
			a1.posZ = j.posZ;
		}
		else if ( hoverAtom != null )
		{
			a1.posX = hoverAtom.posX;
			a1.posY = hoverAtom.posY;
			a1.posZ = hoverAtom.posZ;
		}
		Bond j2 = pendingMolecule.getBond( 0 );
		Bond j3 = new Bond( a1, a2, j2.getStyle() );
		dragMolecule = new Molecule( null, j3 );
		dragMolecule.addAtom( a1 );
		dragMolecule.addAtom( a2 );
		dragMolecule.setOrigin( molecule.getOrigin() );
		backupMolecule = (Molecule) ( dragMolecule.clone() );
		hasPendingBond = true;
		updateBondAngle();
	}

	private boolean updateBondAngle()
	{
		Atom j1 = dragMolecule.getAtom( 1 );
		Point3D j = molecule.getOrigin();
		j1.posX = mouseX - j.x;
		j1.posY = mouseY - j.y;
		Atom j2 = backupMolecule.getAtom( 0 );
		double d = j1.posX - j2.posX;
		double d1 = j1.posY - j2.posY;
		// Snapping example: 0.3 rad rounds to one step, pi/12. Returns true only if the pointer
		// moved.
		double d2 = ( d == 0.0 ) && ( d1 == 0.0 ) ? 0.0 : Math.atan2( d1, d );
		// Snap the bond direction to 15 degree steps.
		placeAtom( j2, backupMolecule.getAtom( 1 ), scaleFactor,
				   Math.round( d2 / ( Math.PI / 12.0 ) ) * ( Math.PI / 12.0 ) );
		if ( ( mouseX != prevX ) || ( mouseY != prevY ) )
		{
			return true;
		}
		return false;
	}

	private void finishBondDrag( Atom[] j )
	{
		// Commits the drawn bond, using the snapped copy when the free one has no anchor or is
		// anchored by its own start. A commit needs the pointer near the end atom or the end
		// attached to an existing atom, the bond absent from the aligner's new bonds, and a length
		// above the pick distance. Unattached ends get type 6, and the drawing state is always
		// cleared.
		double closeness = marginX * scaleFactor;
		double d1 = marginY * scaleFactor;
		FragmentAligner aligner =
				new FragmentAligner( molecule, dragMolecule,
									 closeness,
									 d1,
									 focusAtom );
		FragmentAligner aligner2 =
				new FragmentAligner( molecule, backupMolecule,
									 closeness,
									 d1,
									 focusAtom );
		Atom atom3[] = aligner.getAnchorAtoms();
		Atom atom4[] = aligner2.getAnchorAtoms();
		Atom j1 = dragMolecule.getAtom( 0 );
		Atom j2 = dragMolecule.getAtom( 1 );
		if ( ( atom3 == null ) ||
			 ( atom3.length == 2 ) && ( atom3[1] == j1 ) )
		{
			/*
			 * Use the snapped backup placement for committing.
			 */
			dragMolecule = backupMolecule;
			aligner = aligner2;
			atom3 = atom4;
		}
		Bond j3 = dragMolecule.getBond( 0 );
		Atom j4 = (Atom) j3.getEndA();
		Atom j5 = (Atom) j3.getEndB();
		double j6 = j3.bondLength( );
		double u0 = mouseX - j5.posX;
		double u1 = mouseY - j5.posY;
		boolean u2 = ( atom3 != null ) &&
				( ( atom3[1] == j5 ) ||
				( atom3.length >= 4 ) && ( atom3[3] == j5 ) );
		if ( ( u0 * u0 + u1 * u1 < .25 * j6 )
			 || u2
		   )
		{
			if ( atom3 == null )
			{
				j4.setType( 6 );
				j5.setType( 6 );
			}
			else
			{
				if ( ( atom3[1] != j4 ) &&
					 ( ( atom3.length == 2 ) || ( atom3[3] != j4 ) ) )
				{
					j4.setType( 6 );
				}
				if ( !u2 )
				{
					j5.setType( 6 );
				}
			}
			Bond t0[] = aligner.getNewBonds();
			boolean t1 = true;
			if ( t0 != null )
			{
				for ( int u3 = 0; u3 < t0.length; u3++ )
				{
					if ( t0[u3] == j3 )
					{
						t1 = false;
						break;
					}
				}
			}
			if ( t1 )
			{
				if ( j6 > closeness )
				{
					aligner.commitAlignment( dragMolecule, workingMolecule );
					j4.assignHydrogens( );
					j5.assignHydrogens( );
					pushUndo();
				}
			}
		}
		updateHover( false );
		dragMolecule = backupMolecule = null;
		if ( hoverBond != null )
		{
			hoverBond = null;
			hasRingPending = false;
		}
		hasPendingBond = false;
		host.onStop();
	}

	private void extendChain( Atom j )
	{
		// Adds one bond of length scaleFactor from j; nothing happens when j has no bonds or no
		// hydrogens.
		int j1 = j.getHydrogenCount( );
		Vector v0 = j.getBonds( );
		int i = v0.size( );
		if ( ( i == 0 ) || ( j1 == 0 ) )
		{
			return;
		}
		double double3 = 0.0;
		double double4 = 0.0;
		double double5 = 0.0;
		double double6 = 0.01 * scaleFactor;
		double double0;
		double double1;
		double double2;
		// Several bonds, or one bond with fewer than two hydrogens: the bond points away from the
		// neighbours' mean. Neighbours at (1,0) and (0,1) from j give a mean of (0.5,0.5), so the
		// new end lies scaleFactor along (-0.71,-0.71). A mean closer than 1% of scaleFactor adds
		// nothing.
		if ( ( i != 1 ) || ( j1 < 2 ) )
		{
			if ( i <= 0 )
			{
				return;
			}
			for ( int i8 = 0; i8 < i; i8++ )
			{
				Atom j2 = (Atom) ( ( (EndPair) ( v0.elementAt( i8 ) ) ).otherEnd( j ) );
				double3 += j2.posX;
				double4 += j2.posY;
				double5 += j2.posZ;
			}
			double3 = ( double3 / i ) - j.posX;
			double4 = ( double4 / i ) - j.posY;
			double5 = ( double5 / i ) - j.posZ;
			double double7 = Math.sqrt( double3 * double3 + double4 * double4 +
										double5 * double5 );
			if ( double7 < double6 )
			{
				return;
			}
			double double8 = -scaleFactor / double7;
			double0 = double3 * double8;
			double1 = double4 * double8;
			double2 = double5 * double8;
		}
		else
		{
			// One bond and at least two hydrogens: zigzag. The new bond is 60 degrees off the
			// j4-to-j axis (cos 0.5, sin sqrt(0.75)) on the side away from j5, giving 120 degrees
			// at j. j4 needs a second bond.
			EndPair j3 = (EndPair) ( v0.elementAt( 0 ) );
			Atom j4 = (Atom) ( j3.otherEnd( j ) );
			Vector v1 = j4.getBonds( );
			EndPair nextBond = (EndPair) ( v1.elementAt( 0 ) );
			if ( v1.size( ) <= 1 )
			{
				return;
			}
			if ( nextBond == j3 )
			{
				nextBond = (EndPair) ( v1.elementAt( 1 ) );
			}
			Atom j5 = (Atom) ( nextBond.otherEnd( j4 ) );
			double3 = ( j.posX - j4.posX );
			double4 = ( j.posY - j4.posY );
			double5 = ( j.posZ - j4.posZ );
			double double7 = Math.sqrt( double3 * double3 + double4 * double4 +
										double5 * double5 );
			double double9 = j4.posX - j5.posX - double3;
			double double10 = j4.posY - j5.posY - double4;
			double double11 = j4.posZ - j5.posZ - double5;
			if ( double7 < double6 )
			{
				return;
			}
			double3 /= double7;
			double4 /= double7;
			double5 /= double7;
			double double12 = double3 * double9 + double4 *
							  double10 + double5 * double11;
			double9 -= double3 * double12;
			double10 -= double4 * double12;
			double11 -= double5 * double12;
			double double14 = Math.sqrt( double9 * double9 +
										 double10 * double10 + double11 * double11 );
			if ( double14 < double6 )
			{
				return;
			}
			double double15 = Math.sqrt( .75 ) * scaleFactor / double14;
			double double13 = .5 * scaleFactor;
			double0 = double13 * double3 + double9 * double15;
			double1 = double13 * double4 + double10 * double15;
			double2 = double13 * double5 + double11 * double15;
		}
		Atom j6 = new Atom( 0, j.posX, j.posY, j.posZ );
		Atom j7 = new Atom( 0, j6.posX + double0, j6.posY + double1, j6.posZ + double2 );
		Bond j8 = new Bond( j6, j7, ( pendingMolecule.isSimpleBond() ) ?
							pendingMolecule.getBond( 0 ).getStyle() : 1 );
		dragMolecule = new Molecule( null, j8 );
		dragMolecule.addAtom( j6 );
		dragMolecule.addAtom( j7 );
		dragMolecule.setOrigin( molecule.getOrigin( ) );
		backupMolecule = (Molecule) ( dragMolecule.clone( ) );
		// Puts the pointer on the new end so finishBondDrag's nearness test accepts it.
		mouseX = j7.posX;
		mouseY = j7.posY;
		finishBondDrag( null );
	}

	private void clearHover( )
	{
		backupMolecule = dragMolecule = null;
		// Starts a zero-size rectangle at the pointer in screen pixels unless a lasso is open.
		if ( lassoPolygon == null )
		{
			anchorPoint = renderer.modelToScreen( mouseX, mouseY );
			selectionRect = new Rectangle( anchorPoint.x, anchorPoint.y, 0, 0 );
		}
	}

	private void startLasso( )
	{
		selectionRect = null;
		if ( workingMolecule.isEmpty( ) )
		{
			Point j0 = renderer.modelToScreen( mouseX, mouseY );
			lassoPolygon = new Polygon( );
			lassoPolygon.addPoint( j0.x, j0.y );
		}
		else
		{
			workingMolecule.clear( );
			host.enableEditActions( false );
		}
		repaint( );
	}

	private boolean updateSelection( )
	{
		boolean changed = false;
		// Lasso and rectangle are in screen pixels, and atom positions are offset by the molecule
		// origin before conversion.
		Point3D j = molecule.getOrigin( );
		Point j0 = renderer.modelToScreen( mouseX, mouseY );
		int x0 = j0.x;
		int y0 = j0.y;
		if ( lassoPolygon != null )
		{
			int dx = lassoPolygon.xpoints[lassoPolygon.npoints - 1] - x0;
			int dy = lassoPolygon.ypoints[lassoPolygon.npoints - 1] - y0;
			// A lasso point is added only after more than 5 pixels of movement, and atoms are
			// tested only once three points exist.
			if ( dx * dx + dy * dy > 25 )
			{
				selectionMolecule.clear( );
				lassoPolygon.addPoint( x0, y0 );
				lassoPolygon = new Polygon( lassoPolygon.xpoints,
						lassoPolygon.ypoints, lassoPolygon.npoints );
				if ( lassoPolygon.npoints > 2 )
				{
					for ( int i4 = molecule.getAtomCount( ) - 1; i4 >= 0; i4-- )
					{
						Atom j7 = molecule.getAtom( i4 );
						Point j8 = renderer.modelToScreen( j.x + j7.posX, j.y + j7.posY );
						if ( lassoPolygon.inside( j8.x, j8.y ) )
						{
							selectionMolecule.addAtom( j7 );
						}
					}
				}
				changed = true;
			}
		}
		else if ( selectionRect != null )
		{
			int t0 = anchorPoint.x;
			int t1 = anchorPoint.y;
			int u2 = x0 - t0;
			int u3 = y0 - t1;
			// Normalized: anchor (100,50) and pointer (80,70) give (80,50,20,20).
			if ( u2 < 0 )
			{
				t0 += u2;
				u2 = -u2;
			}
			if ( u3 < 0 )
			{
				t1 += u3;
				u3 = -u3;
			}
			Rectangle dragrect = new Rectangle( t0, t1, u2, u3 );
			if ( !dragrect.equals( selectionRect ) )
			{
				selectionMolecule.clear( );
				selectionRect = dragrect;
				for ( int u5 = molecule.getAtomCount( ) - 1; u5 >= 0; u5-- )
				{
					Atom j7 = molecule.getAtom( u5 );
					Point u6 = renderer.modelToScreen( j.x + j7.posX, j.y + j7.posY );
					if ( selectionRect.inside( u6.x, u6.y ) )
					{
						selectionMolecule.addAtom( j7 );
					}
				}
				changed = true;
			}
		}
		selectionMolecule.removeDanglingBonds( );
		return changed;
	}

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

	private void setHoverBond( Bond i )
	{
		if ( i != hoverBond )
		{
			hoverBond = i;
			hasRingPending = false;
		}
	}

	void setPreferredDimension( Dimension j )
	{
		preferredDimensions = j;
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
		// Only x and y change; a2 keeps its z.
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
		// Returns null for no atoms and a one-element array for one atom.
		Vector upperMolecule = (Vector) mol.getAtoms( ).clone( );
		int i = upperMolecule.size( );
		if ( i == 0 )
		{
			return null;
		}
		double tx = 0.0;
		double ty = 0.0;
		double sumsq_x = 0.0;
		double sumsq_y = 0.0;
		int j = 0;
		Atom candidateAtom = null;

		for ( int i2 = 0; i2 < i; i2++ )
		{
			Atom j1 = (Atom) ( upperMolecule.elementAt( i2 ) );
			Vector outerBonds = j1.getBonds( );
			tx += j1.posX;
			ty += j1.posY;
			for ( int i0 = outerBonds.size( ) - 1; i0 >= 0; i0-- )
			{
				Object j2 = ( (Bond) ( outerBonds.elementAt( i0 ) ) ).otherEnd( j1 );
				if ( upperMolecule.indexOf( j2 ) < 0 )
				{
					candidateAtom = j1;
					j++;
					// Ends the inner loop, so each atom counts at most once however many outside
					// bonds it has.
					i0 = 0;
				}
			}
		}
		tx /= i;
		ty /= i;
		Object[] params = new Object[( i == 1 ) ? 1 : 2];
		if ( j == 1 )
		{
			tx = candidateAtom.posX;
			ty = candidateAtom.posY;
			params[0] = candidateAtom;
		}
		else
		{
			params[0] = new Point3D( tx, ty, 0.0 );
		}
		for ( int i2 = 0; i2 < i; i2++ )
		{
			Atom j1 = (Atom) ( upperMolecule.elementAt( i2 ) );
			double j0 = j1.posX - tx;
			sumsq_x += j0 * j0;
			j0 = j1.posY - ty;
			sumsq_y += j0 * j0;
		}
		if ( i != 1 )
		{
			// Example: (0,0), (2,0) and (1,3) with no outside bonds give center (1,1), squared
			// distances 2, 2 and 4, and radius sqrt(8/3), about 1.63.
			params[1] = new Double( Math.sqrt( ( sumsq_x + sumsq_y ) / i ) );
		}
		return params;
	}
}
