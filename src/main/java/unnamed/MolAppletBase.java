package unnamed;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base panel for molecule viewer and editor applets: applet parameters,
 * display option menus, frame handling and background molfile loading.
 */

public abstract class MolAppletBase extends Panel implements CommandHandler, Runnable {

  /** loading state counter */
  private int loadStage;

  /** version string */
  public static final String VERSION = "2.2";

  /** the embedding applet */
  protected Applet applet;

  /** debug message level */
  protected int debugLevel;

  /** molecule view magnification */
  protected double magnification;

  /** scale factor for sphere atom shapes */
  protected double atomSize = 0.4;

  /** bond length */
  protected double bondLength = 1;

  /** molecule view background color */
  protected Color molBackground;

  /** current display options: bits 0-1 implicit H, bit 2 explicit H, bits 3-5 dimension */
  protected int displayOptions = 22;

  /** molfile format */
  private String molFormat = "mol";

  /**
   * Bits 3-5 (56 = 7<<3) hold the dimension; the default displayOptions 22 = 16|4|2 decodes as
   * dimension 2, explicit H on, implicit H value 2.
   */
  protected static final int DIM_MASK = 56;

  /** implicit H menus */
  protected Hashtable hydrogenMenus = new Hashtable();

  /** explicit H menus */
  protected Hashtable explicitMenus = new Hashtable();

  /** dimension menus */
  protected Hashtable dimMenus = new Hashtable();

  /** number of parallel busy operations */
  private int busyCount;

  /** cursor type passed to run() */
  private int cursorType;

  /** pending frames awaiting for a cursor change */
  private Vector pendingFrames = new Vector();

  /** visibility counts of the managed frames */
  private Hashtable frameVisibility = new Hashtable();

  /** URL of the help document */
  protected URL documentUrl;


  /** text being parsed by nextWord() */
  protected String molText;

  /** parse position in molText */
  protected int textPos;

  /** true for old Microsoft (java 1.0, 1.1) or Netscape (java 1.0, 1.1.2) VMs */
  protected static boolean legacyVm;

  /** true for Microsoft VM 1.1 */
  protected static boolean msVm11;


  /** thread list for MoleculeLoader background loading */
  protected Vector loadThreads = new Vector();

  /** application name */
  private static String applicationName = null;


  static {
    String vendor = System.getProperty("java.vendor");
    String version = System.getProperty("java.version");
    legacyVm = (vendor.equals("Microsoft Corp.")&&(version.startsWith("1.0")||version.equals("1.1")))
            || (vendor.equals("Netscape Communications Corporation")&&(version.startsWith("1.0")||version.equals("1.1.2")));
    msVm11 = vendor.equals("Microsoft Corp.")&&version.equals("1.1");
  }


  /** Called at the second startApplet() call; subclasses may override it. */
  protected void onLoad() {
  }


  /**
   * Stage 0 reads parameters and stage 1 runs onLoad(); later calls only advance the stage and
   * toggle the busy count.
   */
  public void startApplet(Applet par) {

    // Paired with endBusy() below; every Throwable is caught, so the pair always completes.
    beginBusy();

    // set applet, background, fonts
    if (loadStage==0) {
      applet = par;
      // Without an applet, the panel's own background becomes the molecule background.
      molBackground = (par==null) ? getBackground() : par.getBackground();

      setFont(new Font("Helvetica",Font.PLAIN,12));
    }

    // load applet parameters
    Throwable ex = null;
    String exMsg = null;

    try {
      switch (loadStage) {
        case 0:
          readParameters();
          break;
        case 1:
          onLoad();
          break;
      }
    } catch (NumberFormatException lex) {
      // Only number format failures get a message; for other throwables exMsg stays null and the
      // exception frame receives null first.
      exMsg = "cannot read an applet parameter: \"".concat(lex.getMessage()).concat("\" is not a number");
      ex = lex;
    } catch (Throwable lex) {
      ex = lex;
    }
    
    if (ex!=null) {
      // remove the components of the panel before showing the exception
      removeAll();

      CommandHandler exceptionFrame = (CommandHandler)ModuleBase.createModule("ExceptionFrame");
      exceptionFrame.handleCommand(exMsg);
      exceptionFrame.handleCommand(ex);
    }

    // The stage advances even after a failure, so a failed stage is not retried.
    loadStage++;
    endBusy();
  }


  //-- frame handling --------------------------------------------------

  /** show a frame and record it as visible */
  public void showFrame(Frame frame) {
    synchronized(frameVisibility) {
      // Level 1 means shown, 0 or below means hidden; see updateFrameVisibility().
      frameVisibility.put(frame, new Integer(1));
      frame.show();
      frame.requestFocus();
    }
  }

  public void hideFrame(Frame frame) {
    synchronized(frameVisibility) {
      frameVisibility.put(frame, new Integer(0));
      frame.hide();
    }
  }

  /** step the visibility count of all frames back or forward; frames at level 1 are shown, the others hidden */
  public void updateFrameVisibility(boolean stepBack) {
    synchronized(frameVisibility) {

      Frame fw;
      for (Enumeration en=frameVisibility.keys(); en.hasMoreElements(); ) {
        // Levels are capped at 1 but have no floor, so hiding steps stack. A shown frame stepped
        // back twice (1, 0, -1) needs two forward steps to show again.
        int lvl = ((Integer)frameVisibility.get(fw=(Frame)en.nextElement())).intValue();
        if (stepBack) --lvl; else ++lvl;
        if (lvl>1) lvl = 1;
        frameVisibility.put(fw, new Integer(lvl));
        fw.show(lvl==1);
      }
    }
  }

  private static void disposeFrame(Frame frame) {
    clearContainer(frame);
    frame.dispose();
  }

  public void removeFrame(Frame frame) {
    synchronized(frameVisibility) {
      // Dropping the frame from the table keeps later visibility updates from showing it again.
      frameVisibility.remove(frame);
      clearContainer(frame);
      frame.dispose();
    }
  }

  public void disposeAllFrames() {
    synchronized(frameVisibility) {
      Frame fw;
      for (Enumeration en=frameVisibility.keys(); en.hasMoreElements(); ) {
        disposeFrame(fw=(Frame)en.nextElement());
      }
      // The table is cleared after the loop, once every frame has been disposed.
      frameVisibility.clear();
    }
  }

  public Applet getApplet() {
    return applet;
  }

  /** value of an applet parameter */
  protected String getParameter(String name) {
    return applet.getParameter(name);
  }

  public Color getMolBackground() {
    return molBackground;
  }


  /** Called to get all the applet-specific parameters. */
  protected void readParameters() throws Throwable {

    // debug level
    String str;
    // Parse errors here and below surface as NumberFormatException, which startApplet() catches.
    if ( (str=getParameter("debug")) != null && (debugLevel=Integer.parseInt(str)) != 0) System.out.println("molInit()");

    // set background color
    if ( (str=getParameter("bgcolor")) != null && str.charAt(0)=='#')
      setBackground(new Color(Integer.parseInt(str.substring(1),16)));

    // Colors are "#" followed by hex RGB, so "#ff8000" gives 0xff8000; values not starting with
    // "#" are ignored.
    if ( (str=getParameter("molbg")) != null && str.charAt(0)=='#') molBackground = new Color(Integer.parseInt(str.substring(1),16));
    if ( (str=getParameter("mag")) != null) magnification = Double.valueOf(getParameter("mag")).doubleValue();
    if ( (str=getParameter("atomsize")) != null) atomSize = Double.valueOf(str).doubleValue();
    if ( (str=getParameter("bondlen")) != null) bondLength = Double.valueOf(str).doubleValue();

    if ( (str=getParameter("molformat"))!=null) molFormat = str;

    String moduleName;
    if ( (str=getParameter("preload"))!=null) {
      // The leading comma makes nextWord() use ',' as separator: "a,b" becomes ",a,b" and yields
      // "a" then "b".
      molText = ",".concat(str);
      textPos = 0;
      while ( (moduleName=nextWord()) != null)
        if (ModuleBase.createModule(moduleName)==null) System.err.println("Cannot preload module: ".concat(moduleName));
    }

    // A missing dispopts parameter leaves the default options.
    setDisplayOptions(getParameter("dispopts"));
  }


  /** show the label of the button under the mouse in the status line */
  @Override
  public final boolean mouseEnter(Event evt, int x, int y) {
    if (evt.target instanceof RotaryButton) showStatus( ((RotaryButton)evt.target).getActiveLabel() );
    return true;
  }


  // --- MolText parsing ---

  protected final void setMolText(String str) {
    molText = str;
    textPos = 0;
  }

  /** returns the next word between separators; the first character of the text is the separator */
  protected final String nextWord() {
    if (molText==null) return null;
    // For example, ",ab,c" from textPos 0 gives "ab" and textPos 3. The next call finds no
    // separator, maps end -1 to length 5, returns "c" and sets molText to null.
    int start = textPos + 1;
    int end = molText.indexOf(molText.charAt(0),start);
    boolean atend;
    if (atend=(end==-1)) end = molText.length();
    String word = molText.substring(start,textPos=end);

    // remove CR and LF unless the word is an MDL molfile
    if (word.indexOf("M  END")==-1) {
      StringBuffer nline = new StringBuffer();
      char ch;
      for (int i=0; i<word.length(); i++) if ((ch=word.charAt(i))!='\n' && ch!='\r') nline.append(ch);
      word = nline.toString();
    }
    // From now on nextWord() returns null.
    if (atend) molText = null; // the last word was read

    if (debugLevel>1) {
      System.out.print("word at char ");
      System.out.print(start);
      System.out.print(": \"");
      // Words longer than 60 characters are printed as the first 40, "..." and the last 20.
      if (word.length()>60) {
        System.out.print(word.substring(0,40));
        System.out.print("...");
        System.out.print(word.substring(word.length()-20));
      } else {
        System.out.print(word);
      }
      System.out.println('"');
    }
    return word;
  }

  /** returns the next trimmed word */
  protected final String nextTrimmedWord() {
    String word = nextWord();
    return word==null ? null : word.trim();
  }

  /** returns the next trimmed word, or the default if it is missing or empty */
  protected final String nextWordOr(String def) {
    String word = nextTrimmedWord();
    return (word==null || word.length()==0) ? def : word;
  }

  /** returns the next trimmed word, the default if it is empty, or null at the end of the text */
  protected final String nextWordOrNull(String def) {
    String word = nextTrimmedWord();
    return (word==null) ? null : (word.length()==0) ? def : word;
  }

  /** step back to the previous separator so that nextWord() returns the last word again */
  protected final void unreadWord() {
    // For example, after "ab" is read from ",ab,c", textPos is 3. Walking back stops at the
    // separator at index 0, so the next nextWord() returns "ab" again.
    String text = molText;
    // After the last word molText is null, so that word cannot be unread.
    if (text==null) return;
    while (text.charAt(--textPos) != text.charAt(0)) ;
  }

  /** parse display options such as "implicitH=hetero,explicitH=off,dim=3" */
  public void setDisplayOptions(String displayString) {

    if (displayString==null) return;
    int dispopts = displayOptions;

    // '=' and ',' both separate, so tokens alternate between attribute and value; a trailing
    // attribute with no value makes nextToken() throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(displayString.toLowerCase(),",= \t\r\n");
    String attrib, value;
    while (st.hasMoreTokens()) {
      attrib = st.nextToken();
      value = st.nextToken();
      if (attrib.equals("explicith")) {
        if (value.equals("off")) dispopts &= ~4;
        else if (value.equals("all")) dispopts |= 4;
      } else if (attrib.equals("implicith")) {
        // Implicit H values map to bits 0-1: off 0, hetero 1, heteroterm 2, all 3. Unknown values
        // leave the bits unchanged.
        if (value.equals("off")) dispopts &= ~3;
        else if (value.equals("heteroterm")) dispopts = dispopts & ~3 | 2;
        else if (value.equals("hetero")) dispopts = dispopts & ~3 | 1;
        else if (value.equals("all")) dispopts |= 3;
      } else if (attrib.equals("dim")) {
        // "dim=3" stores 3<<3 = 24, and any other value stores 2<<3 = 16.
        dispopts = (dispopts & ~DIM_MASK) | ((value.equals("3") ? 3 : 2) << 3);
      }
    }

    // updateMenuChecks() also stores the new value in displayOptions.
    updateMenuChecks(dispopts);
  }

  public int getDisplayOptions() {
    return displayOptions;
  }

  /** set the display options and update the check states of the menus */
  public synchronized void updateMenuChecks(int dispopts) {
    // The old options pick the item to uncheck, and the new ones the item to check.
    int dispopchg = displayOptions;

    // implicit hydrogens menus
    MenuItem[] rbuts;
    for (Enumeration en=hydrogenMenus.keys(); en.hasMoreElements(); ) {
      Object omenu = en.nextElement();
      rbuts = (MenuItem[])hydrogenMenus.get(omenu);
      int hydOpt = dispopchg & 3;
      // Array indices equal the implicit H value 0-3; the "Implicit:" label item is not in the
      // array.
      if (rbuts[0]!=null) { ((CheckboxMenuItem)rbuts[hydOpt]).setState(false); ((CheckboxMenuItem)rbuts[dispopts & 3]).setState(true); }
    }

    // explicit hydrogens menu
    CheckboxMenuItem ehitem;
    for (Enumeration en=explicitMenus.keys(); en.hasMoreElements(); ) {
      Object noobj = en.nextElement();
      ehitem = (CheckboxMenuItem)explicitMenus.get(noobj);
      if (ehitem!=null) ehitem.setState((dispopts & 4)==4);
    }

    // dimension menu
    for (Enumeration en=dimMenus.keys(); en.hasMoreElements(); ) {
      Object dimobj = en.nextElement();
      // Dimension bits index the items built by addDimMenu(): 2 checks "Rotate" and 3 checks
      // "Rotate in 3D".
      MenuItem[] items = (MenuItem[])dimMenus.get(dimobj);
      ((CheckboxMenuItem)items[(dispopchg>>3)&7]).setState(false);
      ((CheckboxMenuItem)items[(dispopts>>3)&7]).setState(true);
    }

    // store the new options
    displayOptions = dispopts;

  }

  /** set the molfile format */
  public void setMolFormat(String molFormat) {
    this.molFormat = molFormat;
  }

  /** Starts loading a molecule document in a background MoleculeLoader. */
  public final void loadMolfile(String molDoc, long molId) {
    beginBusy();
    Thread ml;
    try {
      ml = new MoleculeLoader(applet.getDocumentBase(), molDoc, molId, this, "ExceptionFrame");
    } catch (MalformedURLException mex) {
      CommandHandler exceptionFrame = (CommandHandler)ModuleBase.createModule("ExceptionFrame");
      exceptionFrame.handleCommand("Cannot form valid URL for molfile loading task " + molId + ": \"" + molDoc + "\"");
      exceptionFrame.handleCommand(mex);
      endBusy();
      return;
    }
    // Blank documents are not loaded, and the busy count taken above is released.
    if (molDoc==null || molDoc.trim().length()==0) { endBusy(); return; }

    synchronized(loadThreads) {
      // Counts loaders already running. The new one is not started yet, so at most two run at once
      // and the rest wait in the list.
      int opThreads = 0;
      loadThreads.addElement(ml);
      for (Enumeration en=loadThreads.elements(); en.hasMoreElements(); ) {
        if ( ((MoleculeLoader)en.nextElement()).isAlive() ) ++opThreads;
      }
      if (opThreads<2) ml.start(); // start now only if fewer than two loaders are running
    }

  }


  /** MoleculeLoader callback for finished loading: start the next waiting loader */
  public Object handleCommand(Object command) {
    if (command instanceof MoleculeLoader) {
      synchronized(loadThreads) {
        // Starts the first listed loader that is not running, so waiting loaders start in the
        // order they were added.
        loadThreads.removeElement(command); // discard reference to the finished Thread
        for (Enumeration en=loadThreads.elements(); en.hasMoreElements(); ) {
          Thread loader = (MoleculeLoader)en.nextElement();
          if (!loader.isAlive()) {
            loader.start();
            break;
          }
        }
      }
    }
    return null;
  }


  public static void setApplicationName(String appname) {
    applicationName = appname;
  }

  public static String getApplicationName() {
    return applicationName;
  }

  public abstract String getAppletName();

  public URL getDocumentUrl() {
    return documentUrl;
  }

  public void updateScrollRange() {
  }

  /** adds one menu item per '/'-separated choice and records the items for the menu */
  private void buildMenu(Hashtable table, boolean checkBoxItem, Menu menu, String itemChoices) {

    // count items
    int i=0;
    // StringTokenizer skips empty tokens, so "a//b" counts 2; the four-choice dimension string
    // gives 4.
    for (StringTokenizer st=new StringTokenizer(itemChoices,"/"); st.hasMoreTokens(); st.nextToken(),i++) ;

    MenuItem[] rbuts = new MenuItem[i];
    // The array is stored under the menu; an item's index is its option value.
    table.put(menu, rbuts);

    StringTokenizer choices = new StringTokenizer(itemChoices,"/");
    for (int j=0; j<i; j++) {
      MenuItem menuItem;
      if (checkBoxItem) menuItem = new CheckboxMenuItem(choices.nextToken()); else menuItem = new MenuItem(choices.nextToken());
      rbuts[j] = menuItem;
      menu.add(menuItem);
    }
  }

  public void addHydrogenMenu(Menu menu) {
    Menu self;
    menu.add(self=new Menu("Show Hydrogens"));
    // This plain item is added before the choices, so index 0 of the array is "Off".
    self.add(new MenuItem("Implicit:"));
    buildMenu(hydrogenMenus, true, self, "Off/On heteroatoms/On hetero or terminal/All");
    // "-" is a separator; ComponentEventHandler adds no action listener to it.
    self.add(new MenuItem("-"));
    CheckboxMenuItem explicitItem;
    self.add(explicitItem=new CheckboxMenuItem("Explicit"));
    explicitMenus.put(self, explicitItem);
    updateMenuChecks(displayOptions);
  }

  public void addEditMenu(Menu menu) {
    menu.add(new MenuItem("Undo"));
    menu.add(new MenuItem("Redo"));
    menu.add(new MenuItem("-"));
    menu.add(new MenuItem("Cut"));
    menu.add(new MenuItem("Copy"));
    menu.add(new MenuItem("Paste"));
    menu.add(new MenuItem("Select All"));
    menu.add(new MenuItem("-"));
    menu.add(new MenuItem("Molecule File"));
  }

  public void addDimMenu(Menu menu) {
    buildMenu(dimMenus, true, menu, "Translate/Zoom/Rotate/Rotate in 3D");
    updateMenuChecks(displayOptions);
  }

  /** check the corresponding state in a menu choice set; returns the item index or -1 */
  private int applyMenuSelection (Object menuItem, Hashtable menuMap, int shiftCount, int bitMask) {
    int dispopts = displayOptions;
    for (Enumeration en=menuMap.keys(); en.hasMoreElements(); ) {
      MenuItem[] rbuts = (MenuItem[])menuMap.get(en.nextElement());
      for (int i=0; i<rbuts.length; ++i) if (menuItem==rbuts[i]) {
        // The item index is shifted into the option bits: "Rotate in 3D" (index 3) in the
        // dimension menu gives 3<<3 = 24.
        updateMenuChecks((dispopts & ~bitMask) | (i<<shiftCount));
        return i;
      }
    }
    return -1;
  }

  /** react to menu selections; returns true if the selection was handled */
  public boolean handleMenuAction(Molecule molecule, Object source, int molfileChoice) {

    if (source instanceof MenuItem) {
      String menuEntry = ((MenuItem)source).getLabel();
      // Labels are matched by prefix.
      if (menuEntry.startsWith("Molecule File")) {
        CommandHandler molfileEditor = (CommandHandler)ModuleBase.createModule("EditMolfileFrame");
        molfileEditor.handleCommand(this);
        molfileEditor.handleCommand(new Integer(molfileChoice));
        molfileEditor.handleCommand(molFormat);
        molfileEditor.handleCommand(molecule);
        return true;
      }
      if (menuEntry.startsWith("Help")) {
        showAbout(false);
        return true;
      }
      if (menuEntry.startsWith("About")) {
        showAbout(true);
        return true;
      }
    }

    // Hydrogen and dimension choices are tried before the explicit H checkbox.
    if (applyMenuSelection(source, hydrogenMenus, 0, 3) != -1) return true;
    if (applyMenuSelection(source, dimMenus, 3, DIM_MASK) != -1) return true;

    synchronized(this) {
      int toggle = displayOptions;
      for (Enumeration en=explicitMenus.keys(); en.hasMoreElements(); ) {
        CheckboxMenuItem checkBox = (CheckboxMenuItem)explicitMenus.get(en.nextElement());
        // The checkbox's own current state decides the explicit H bit.
        if (source==checkBox) { updateMenuChecks((toggle & ~4) | (checkBox.getState() ? 4 : 0)); return true; }
      }
    }

    return false;
  }


  public void showStatus (String message) {
    applet.showStatus(message);
  }

  /** show the About box, or open the help document in a new browser window */
  public void showAbout(boolean executeBuiltIn) {

    beginBusy();

    if (executeBuiltIn) {
      CommandHandler about = (CommandHandler)ModuleBase.createModule("About");
      about.handleCommand(this);
      about.handleCommand(documentUrl);
    } else
      applet.getAppletContext().showDocument(documentUrl,"_blank");
    endBusy();

  }

  /** recursively remove all components of a container */
  public static void clearContainer(Container cont) {
    Component[] acomp = cont.getComponents();
    for (int i=0; i<acomp.length; ++i) {
      // Nested containers are emptied before their parent.
      if (acomp[i] instanceof Container) clearContainer( (Container)acomp[i] );
    }
    cont.removeAll();
  }


  /** update the busy cursor of the frame containing this panel */
  protected void refreshCursor() {
    setBusyCursor(this);
  }

  /** set the cursor of the frame containing the component to WAIT or DEFAULT, in a background thread */
  protected final synchronized void setBusyCursor(Component container) {
    // Walks up to the enclosing Frame; without one no cursor is set.
    for (;container!=null && !(container instanceof Frame);container=container.getParent()) ;
    if (container==null) return;
    // The cursor type goes into a field that run() reads when it executes, and the frame is
    // queued.
    cursorType = (busyCount>0) ? Frame.WAIT_CURSOR : Frame.DEFAULT_CURSOR;
    pendingFrames.addElement(container);
    
    (new Thread(this)).start();
  }

  /** count a busy operation and show the wait cursor */
  public final synchronized void beginBusy() {
    // Operations nest: two beginBusy() calls and one endBusy() leave the count at 1, so the wait
    // cursor stays.
    ++busyCount;
    refreshCursor();
  }

  public final synchronized void endBusy() {
    --busyCount;
    refreshCursor();
  }

  // run in a background thread
  public final void run() {
    // Each thread applies cursorType to the oldest queued frame, first in, first out.
    synchronized(pendingFrames) {
      ((Frame)pendingFrames.elementAt(0)).setCursor(cursorType);
      pendingFrames.removeElementAt(0);
    }
  }

}
