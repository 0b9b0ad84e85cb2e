package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * AWT 1.0 event model: a handler that returns true consumes the event, and one that returns false
 * lets it continue to the parent container.
 */
public final class RotaryButton extends Canvas {

	// Appearance flags.
	public final static int
		NO_MOUSE=1,	// disable any mouse effects
		HOVER_SHADE=2;	// hover shade (gray/white)

	// Decoration flags.
	public final static int
		// Up or down arrows are drawn when the button has neither an image
		// nor a structure.  The constant is used as a mask for the flags.
		ARROW_DOWN=12,
		ARROW_UP=4,
		ARROW_DOWN_ALT=ARROW_DOWN | 8;

	// State.
	public final static int
		PRESSED = 0x1,
		HOVER = 0x2,
		DISABLED = 0x4;

	// Random jitter for the check mark lines.
	private static Random random = new Random();

	// Fixed preferred size supplied by the client if not null,
	// e.g. when the button contains an icon and little text.
	private Dimension fixedSize;
	// Button appearance flags.
 	private int flags;
	// Labels returned by getActiveLabel() for the released and pressed state.
	private String[] altLabels = new String[2];
	/**
	 * Bit set of PRESSED, HOVER and DISABLED. The full value 0..7 indexes images. The low two bits
	 * 0..3 index labels, offsetX and offsetY.
	 */
	private int state;
	/**
	 * -1 never equals a real state, so the first state comparison always repaints.
	 */
	private int lastState = -1;
	private boolean wasPressed;
	// Location of the mouse.
	private int mouseX, mouseY;
	private int prevMouseX, prevMouseY;
	private int hoverX, hoverY;
	private boolean dragged;
	private int pressX, pressY;
	// Set on entry if the spin delay had elapsed.
	private boolean armed;
	// Whether the current press happened at the entry position while armed.
	private boolean clicked;
	// Mouse button held down.
	private boolean buttonDown;
	// End points of the check mark lines.
	private int[] noisePoints = new int[8];
	// Whether randomization of the check mark is required.
	private boolean pendingDots = false;

	// Border width.
	private static int border = 2;
	/**
	 * Side of the check box, labelHeight minus twice the border. It stays zero until the label is
	 * first measured, which keeps randomizeDots() pending.
	 */
	public int innerSize;
	private String[] labels = new String[4];
	private String label;
	private int labelHeight;
	private int labelAscent;
	private int labelWidth;
	private boolean hasLabel;
	// Toggle mode.  Stay depressed until the button is flipped again.
	private boolean toggleMode;
	// Images per button state.
	private Image[] images = new Image[8];
	// Molecule drawn and rotated by the button.
	private Molecule structure;
	// Center of rotation.
	private Point3D center;
	// Top-left corner of the drawing area.
	private int[] offsetX = new int[4];
	private int[] offsetY = new int[4];
	// Drawing area dimensions.
	private int width;
	/**
	 * Set by update(). updateMouse() and spin() use the values of the last paint, which are zero
	 * before it.
	 */
	private int height;
	// Renderer used to draw the structure.
	private MoleculeRenderer view;
	// Rotary button.
	private boolean spinEnabled;
	// Spin delay in milliseconds.  Less than zero disables spinning on mouse moves.
	private int spinDelay = -1;
	// Granularity of rotation, in radians.
	private double spinStep;
	// Time after which mouse moves may spin.
	private long lastClickTime;
	// Rotary button is actively spinning.
	private boolean spinning = false;
	// A spin repaint is due for the button.
	private boolean spinDirty;
	// Value of spinDirty as of the last mouse move or drag.
	private boolean spinWasDirty;
	// Performed spinning angle in radians.
	private double spinAngle;
	// Current angle in radians, relative to the grab.
	private double angle;
	// Angle at which the button was grabbed with the mouse.
	private double grabAngle;


	/**
	 * Creates the button out of the supplied label formatted over multiple lines
	 * where separated by newline characters ('\n').
	 */
	public RotaryButton(String label) {

		// Blank labels are drawn as null labels.
		if(label!=null && label.length()==0)
			label=null;

		// Normal and pressed-down labels are identical.
		this.label=labels[3]=labels[2]=labels[1]=labels[0]=label;

		// Use labels by default.
		hasLabel = label!=null && ! label.equals("");
	}

	/**
	 * Creates the button, optionally in toggle mode.
	 */
	public RotaryButton(String label,boolean toggleMode) {
		this(label);
		this.toggleMode=toggleMode;
	}

	/**
	 * Sets the labels returned by getActiveLabel().
	 */
	public void setAltLabels(String label,String labelAlt) {
		altLabels[0]=label;
		altLabels[1]=labelAlt;
	}

	/**
	 * Overrides setFont() to keep track of the label size.
	 */
	public void setFont(Font font) {
		super.setFont(font);
		measureLabel();
	}

	/**
	 * Sets the button's appearance flags.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Returns true if the button has an image, a structure or an arrow to draw.
	 */
	public boolean hasGraphic() {
		// Either bit of the ARROW_DOWN mask (4 or 8) counts as an arrow.
		return images[0]!=null ||
			structure!=null && view!=null ||
			(flags & ARROW_DOWN)!=0;
	}

	/**
	 * Returns the pressed state of the button.
	 */
	public boolean isPressed() {
		return (state & PRESSED)!=0;
	}

	/**
	 * Presses/unpresses the button without firing it.  Does not affect buttons
	 * that are not in toggle mode.
	 */
	public synchronized void setPressed(boolean pressed) {
		// Only a toggle button whose pressed bit differs from the request changes; otherwise this
		// returns without a repaint.
		if(toggleMode && ((state & PRESSED)!=0) != pressed)
			if(pressed) {
				state|=PRESSED;
				// Each new press gets a fresh check mark jitter.
				randomizeDots();
			}
			else
				state&=~PRESSED;
		else
			return;

		// Repaint on a state change.
		if(state!=lastState) {
			repaint();
			lastState=state;
		}
	}

	/**
	 * Enables or disables the button.
	 */
	public final synchronized void setEnabled(boolean enabled) {
		if(enabled)
			state&=~DISABLED;
		else
			state|=DISABLED;

		// Repaint on a state change.
		if(state!=lastState) {
			repaint();
			lastState=state;
		}
	}

	/**
	 * Sets the label for the given state.  The same label is also used for
	 * that state with the hover bit set.
	 */
	public void setLabel(int which,String label) {
		// Drop empty strings.
		if(label!=null && label.length()==0)
			label=null;

		// which must be 0..3. which | 2 copies the label into the hover variant, e.g. 1 also fills
		// 3.
		labels[which]=label;
		labels[which | 2]=label;

		// Only the normal and pressed labels decide whether text is drawn.
		hasLabel = labels[0]!=null || labels[1]!=null;
		if(which == 0) {
			// The label field drives measureLabel(), so only the normal label sizes the button.
			this.label = label;
			// Re-layout.
			invalidate();
		}
		repaint();
	}

	/**
	 * The not highlighted label.
	 * @see #setLabel
	 */
	public String getLabel() {
		return labels[0];
	}

	/**
	 * Returns the alternate label matching the toggle state.
	 */
	public synchronized String getActiveLabel() {
		// A non-toggle button always returns altLabels[0].
		return
			(state & PRESSED)!=0 && toggleMode ?
				altLabels[1]:
				altLabels[0];
	}

	public void setSpinDelay(int spinDelay) {
		this.spinDelay=spinDelay;
	}

	public void setSpinStep(double spinStep) {
		// Any call enables spinning, whatever the step.
		spinEnabled=true;
		this.spinStep=spinStep;
	}

	/**
	 * Overrides the deprecated minimumSize() to return the minimum size
	 * based on the label and icon if one has been supplied.
	 */
	public synchronized Dimension minimumSize() {

		int margin=2*border,width=0,height=0;

		// Must run first so labelHeight and innerSize match the current font.
		measureLabel();
		// Size comes from the label. Failing that, a plain toggle button takes margin + innerSize,
		// which equals labelHeight.
		if(hasLabel) {
			// Grab the label size.
			width=labelWidth;
			height=labelHeight;
		}
		else if(toggleMode && !hasGraphic())
			// Buttons with no graphic or label are drawn as plain square buttons.
			width=height=margin + innerSize;

		// Get the icon or structure size.  Only one is allowed.
		int imageWidth=0,imageHeight=0;
		// The image stacks under the label. Example: a 40x15 label with a 16x16 image gives 44
		// wide and 15+16+4 = 35 high.
		if(images[0]!=null) {
			imageWidth=images[0].getWidth(null);
			imageHeight=images[0].getHeight(null);
		}
		else if(structure!=null && view!=null) {
			Rectangle modelBounds=view.getModelBounds();
			imageWidth=modelBounds.width;
			imageHeight=modelBounds.height;
		}

		// The available area is the aggregate icon or label height.
		int required=height + imageHeight;

		// Ensure at least one line's worth of height, in case the button
		// is both iconified and labeled.
		if(required<labelHeight)
			required=labelHeight;

		// Return a fixed size if one is supplied.
		if(fixedSize!=null)
			return fixedSize;

		// Otherwise, return the minimum size.
		return new Dimension(
			(width>imageWidth ? width : imageWidth) + margin,
			required + margin);
	}

	/**
	 * Sets a fixed preferred size for the button.
	 */
	public synchronized void setFixedSize(Dimension fixedSize) {
		this.fixedSize=fixedSize;
	}

	/**
	 * Sets the images used for each button state.  Missing images fall back
	 * to the first one; states beyond the supplied array use the fifth.
	 */
	public void setImages(Image[] images) {

		// Null entries after the first fall back to images[0]. The array must be non-null and hold
		// at most 8 entries.
		for(int i=0;i<images.length;i++)
			this.images[i]=i==0 || images[i]!=null ? images[i] : images[0];
		// Entries past the supplied array copy entry 4 (DISABLED). With fewer than five supplied,
		// entry 4 keeps its earlier value and 5..7 share it.
		for(int i=images.length;i<8;i++)
			this.images[i]=this.images[4];
	}

	/**
	 * Assigns a molecule and the renderer that draws it in the button.
	 */
	public synchronized void attachStructure(Molecule structure,MoleculeRenderer view) {

		this.structure=structure;

		if(this.structure!=null) {
			// Use the molecule's center for rotations.
			center=structure.getCenter();

			// Enable a rotary button if the molecule declares a rotation step
			// in degrees.
			double spinRadians=0.0;
			try {
				// Degrees to radians, e.g. 15 becomes about 0.262. A missing or non-numeric
				// property throws and leaves spinRadians at 0.
				spinRadians=Double.valueOf(
					structure.getProperty("rotation.unit")).doubleValue() *
					(Math.PI / 180);
			}
			catch(Exception e) {}
			// Zero, negative or tiny steps leave the spin settings as they were.
			if(spinRadians > 1e-6) {
				spinEnabled=true;
				spinStep=spinRadians;
			}
		}

		// Assign a viewer and center the molecule.
		this.view=view;
		if(this.view!=null)
			this.view.setCentered(true);
	}

	/**
	 * Returns the molecule associated with the button.
	 */
	public Molecule getStructure() {
		return structure;
	}

	/**
	 * Overrides the deprecated preferredSize() to use the minimum size unless
	 * a fixed size has been set previously with setFixedSize().
	 */
	public synchronized Dimension preferredSize() {
		// Returns the stored Dimension itself, not a copy.
		if(fixedSize!=null)
			 return fixedSize;
		else
			return minimumSize();
	}

	/**
	 * Repaints everything.
	 */
	public void paint(Graphics g) {
		// update() is overridden to skip the default background clear; paint routes through it so
		// both paths draw the same buffer.
		update(g);
	}

	/**
	 * Repaints the button using double buffering.
	 */
	public void update(Graphics g) {

		// Get the button dimensions.
		Dimension buttonSize=size();
		int frameWidth=buttonSize.width;
		int frameHeight=buttonSize.height;

		// Return immediately if the button is too small.
		int width=frameWidth - (border << 1);
		int height=frameHeight - (border << 1);
		// Example: a 30x20 button leaves a 26x16 drawing area. A side of 4 pixels or less draws
		// nothing.
		if(width<=0 || height<=0)
			return;

		// Icons have images or the arrow keys as a graphic.
		boolean hasGraphic=hasGraphic();

		// Toggle buttons without graphic or label are drawn as a
		// small check box.
		boolean iconless=toggleMode && !hasGraphic && !hasLabel;

		measureLabel();
		// Snapshot for shading and offsets; the image lookup below reads the field again.
		int state=this.state;
		boolean enabled=(state & DISABLED)==0;
		Color backColor=getBackground();
		// The comparisons are exact, so PRESSED|HOVER and any disabled state keep the plain color.
		// Example: gray 200 becomes 166 when pressed and 240 when hovered.
		if((flags & NO_MOUSE)==0 && !iconless) {
			// Shade the background when pressed or hovered.
			if(state==PRESSED)
				backColor=scaleColor(backColor,0.83);
			else if((flags & HOVER_SHADE)!=0 && state==HOVER)
				backColor=scaleColor(backColor,1.2);
		}
		Color textColor=backColor.darker();
		// Create a double buffer.
		Image image=createImage(frameWidth,frameHeight);
		Graphics g2=image.getGraphics();

		// Assign a font.
		g2.setFont(getFont());

		// Draw the button background.
		g2.setColor(backColor);
		paintBackground(g2,frameWidth,frameHeight);

		// offsetY is reset to the border before the label advance below.
		int offset=state & 3;
		offsetX[offset]=offsetY[offset]=border;
		// These fields hand the drawing area to updateMouse() and spin(); this.height later loses
		// the label height.
		this.width=width;
		this.height=height;
		Dimension innerSize=new Dimension(width,height);

		// Draw the label if set.  It is centered vertically only in the
		// absence of a graphic; horizontally it follows the layout anchor.
		if(hasLabel) {
			// Make sure the text color is black for enabled button.
			g2.setColor(enabled ? Color.black : textColor);
			// Adjust the label start to center-justify vertically
			// in the absence of a graphic.
			int y=border + labelAscent;
			if(!hasGraphic)
				y+=(height - labelHeight)/2;
			FontMetrics fontMetrics=g2.getFontMetrics(getFont());
			// Lay out the label.
			if(labels[offset]!=null) {
				StringTokenizer labelLines=
					new StringTokenizer(labels[offset],"\n");
				while(labelLines.hasMoreTokens()) {
					// Align each line according to the current
					// layout policy.
					String line=labelLines.nextToken();
					int lineWidth=fontMetrics.stringWidth(line);
					// Center-justify by default.
					int alignment=GridBagConstraints.CENTER;
					Container parent=getParent();
					if(parent!=null) {
						LayoutManager layoutManager=
							parent.getLayout();
						if(layoutManager!=null &&
							layoutManager instanceof GridBagLayout)
							alignment=((GridBagLayout)layoutManager).
								getConstraints(this).anchor;
					}
					// Align toward the left, center or right if
					// toward the appropriate anchor.
					int xAlignment=border;
					// WEST-side and any other anchors keep the line at the left border.
					if(alignment==GridBagConstraints.SOUTH ||
						alignment==GridBagConstraints.NORTH ||
						alignment==GridBagConstraints.CENTER)
						xAlignment+=(this.width - lineWidth)/2;
					else if(alignment==GridBagConstraints.SOUTHEAST ||
						alignment==GridBagConstraints.NORTHEAST ||
						alignment==GridBagConstraints.EAST)
						xAlignment+=this.width - lineWidth;
					g2.drawString(line,xAlignment,y);
					y+=fontMetrics.getAscent() +
						fontMetrics.getDescent();
				}
			}
			// Advance the offset available for the icon.
			offsetY[offset]+=labelHeight;
			// The graphic gets the area below the label.
			this.height-=labelHeight;
		}

		if(iconless) {
			g2.setColor(enabled ? Color.black : textColor);
			// Draw the check box.
			g2.drawRect(
				border << 1,
				border << 1,
				this.innerSize - 1,
				this.innerSize - 1);
			// Draw the check mark when pressed.
			if((offset & 1)!=0) {
				if(enabled)
					g2.setColor(Color.blue);
				// Points 0..3 lie near the border and 4..7 near the far side, so the two lines
				// cross as an X.
				g2.drawLine(
					noisePoints[0],
					noisePoints[1],
					noisePoints[4],
					noisePoints[5]);
				g2.drawLine(
					noisePoints[6],
					noisePoints[2],
					noisePoints[3],
					noisePoints[7]);
			}
		}

		// Draw the icon if one is specified, or an arrow chevron if
		// an arrow is requested by the flags.
		if(hasGraphic) {

			// Determine which decoration flag is set.
			int decorationFlag=flags & ARROW_DOWN;
			// Move to the drawing area and clip to it.
			g2.translate(offsetX[offset],offsetY[offset]);
			g2.clipRect(0,0,this.width,this.height);

			// Indexed by the full state 0..7, so hover, pressed and disabled variants come from
			// setImages().
			if(images[this.state]!=null) {
				Image buttonImage=images[this.state];
				int imageWidth=buttonImage.getWidth(null);
				int imageHeight=buttonImage.getHeight(null);
				g2.drawImage(buttonImage,
					(this.width - imageWidth)/2,
					(this.height - imageHeight)/2,
					null);
			}

			else if(structure!=null && view!=null) {
				Rectangle modelBounds=view.getModelBounds();
				view.setViewSize(new Dimension(modelBounds.width,modelBounds.height));
				// Offset the graphics frame to center the molecule.
				g2.translate(
					(this.width - modelBounds.width)/2,
					(this.height - modelBounds.height)/2);
				// The sector overlay shows only while a spin repaint is due. The next enter, exit
				// or release clears spinDirty.
				if(spinDirty) {
					// Draw alternating sectors around the molecule center.
					int radius=this.width > this.height ?
						this.width : this.height;
					g2.setColor(textColor);
					int x, y;
					Point modelCenter;
					// Sectors are spinStep wide with equal gaps, starting at angle; e.g. a 30
					// degree step fills 6. radius is the larger side so they cover the area.
					// fillArc takes whole degrees.
					for(double drawAngle=angle;
						drawAngle<2*Math.PI + angle;
						drawAngle+=2*spinStep) {
						x=(int)Math.round(Math.cos(drawAngle) * radius);
						y=(int)Math.round(Math.sin(drawAngle) * radius);
						modelCenter=view.modelToScreen(
							center.x,center.y);
						g2.fillArc(modelCenter.x - radius,
							modelCenter.y - radius,
							2*radius,
							2*radius,
							(int)(drawAngle*(180.0/Math.PI)),
							(int)(spinStep*(180.0/Math.PI)));
					}
				}
				view.setBackground(backColor);
				view.paint(g2,structure);
			}

			// Draw the arrow if the button is to be iconified.
			else if(decorationFlag!=0) {
				// Center the arrow in the drawing area.
				int arrowWidth=(innerSize.width - 1)/2,double_width=2*arrowWidth;

				// Black when enabled, otherwise the dimmed color.
				g2.setColor(enabled ? Color.black : textColor);

				// Draw a centered box arrow.
				int x[]=new int[5];
				// innerSize here is the local drawing-area Dimension, not the check-box field.
				// Example: width 21 gives arrowWidth 10 and a pyramid 20 wide.
				int y[]=new int[5];
				// Define the arrow as a boxed pyramid.
				x[4]=x[2]=x[0]=arrowWidth;
				// fillPolygon uses points 0..3; point 4 only repeats point 0.
				x[1]=0;
				x[3]=2*arrowWidth;
				// Position the pyramid based on its type:  up or down.
				if(decorationFlag==ARROW_UP) {
					// Place the pyramid on the upper end.
					y[4]=y[0]=0;
					y[3]=y[1]=double_width;
					y[2]=arrowWidth;
				}
				else if(decorationFlag==ARROW_DOWN) {
					// Same thing, only reverse.
					y[0]=y[4]=innerSize.height-1;
					y[1]=y[3]=innerSize.height - double_width - 1;
					y[2]=innerSize.height - 1 - arrowWidth;
				}
				// Draw the stem.
				g2.drawLine(x[0],y[2],x[0],innerSize.height-1 - y[0]);
				// Draw the rest of the pyramid as a polygon.
				g2.fillPolygon(x,y,4);
			}
		}

		// The frame is copied in one step to avoid flicker.
		g.drawImage(image,0,0,null);
		g2.dispose();
	}

	/**
	 * Draws/fills the button background and frame.
	 */
	void paintBackground(Graphics g,int frameWidth,int frameHeight) {

		// Draw a 3D frame only when the flags and state call for one.
		int state=this.state;
		// A frame needs mouse effects on, the button enabled, and HOVER_SHADE set, pressed or
		// hovered. A plain check box gets one only while hovered and not held.
		boolean activeBorder=(flags & HOVER_SHADE)==0;
		boolean hasShade=(state & PRESSED)==0;
		boolean hasHover=(state & HOVER)!=0;
		boolean iconless=toggleMode && !hasGraphic() && !hasLabel;
		// Shadows the static border. It stays 0 when no frame is drawn, so the fill then covers
		// the whole button.
		int border=0;
		// The loop draws border + 1 nested rectangles, three for a border of 2.
		if((flags & NO_MOUSE)==0 && (state & DISABLED)==0 &&
			(!activeBorder || !hasShade || hasHover) &&
			(!iconless || !buttonDown && hasHover))
			for(int i=border=RotaryButton.border;i>=0;i--)
				g.draw3DRect(i,i,
					frameWidth - (i << 1),frameHeight - (i << 1),
					// Raised unless pressed.
					iconless || hasShade);
		g.fillRect(border,border,
			frameWidth - (border << 1),frameHeight - (border << 1));
	}

	/**
	 * Shades the button and passes the event to the containing panel or
	 * button bar.
	 */
	public boolean mouseEnter(Event event,int mouseX,int mouseY) {
		// Ignore mouse events for NO-MOUSE regions.
		if((state & DISABLED)!=0 || (flags & NO_MOUSE)!=0)
			return true;

		updateMouse(mouseX,mouseY);
		state|=HOVER;
		// Armed only if the previous delay ran out before this entry.
		armed=event.when >= lastClickTime;
		// An entry outside a drag restarts the spin delay, e.g. 500 ms before moves may spin.
		if(spinEnabled && !dragged)
			lastClickTime=event.when + spinDelay;
		hoverX=this.mouseX;
		hoverY=this.mouseY;
		// Repaint the button.
		if(spinDirty) {
			// Cleared first so the repaint drops the sector overlay; lastState is left as is on
			// this path.
			spinDirty=false;
			repaint();
		}
		else {
			repaint();
			lastState=state;
		}
		// false lets the parent see the entry.
		return false;
	}

	/**
	 * Passes the event to the parent button bar or dialog for processing.
	 */
	public boolean mouseExit(Event event,int mouseX,int mouseY) {
		// Ignore mouse events for NO-MOUSE regions.
		if((flags & NO_MOUSE)!=0)
			return true;

		updateMouse(mouseX,mouseY);
		state&=~HOVER;
		// Cancel a stationary spin.
		if(spinning && !dragged)
			spinning=false;
		// Repaint the button.
		if(spinDirty) {
			spinDirty=false;
			repaint();
		}
		else {
			repaint();
			lastState=state;
		}
		// Consumed only for a disabled button.
		return (state & DISABLED)!=0;
	}

	/**
	 * Depresses the button unless it is disabled.
	 */
	public boolean mouseDown(Event event,int mouseX,int mouseY) {
		// Ignore mouse events for NO-MOUSE regions.
		buttonDown=true;
		// buttonDown is set before this check, so paintBackground sees a held button even when the
		// button is disabled.
		if((state & DISABLED)!=0 || (flags & NO_MOUSE)!=0)
			return true;

		updateMouse(mouseX,mouseY);
		// Tells mouseUp whether a toggle was already down.
		wasPressed=(state & PRESSED)!=0;
		state|=PRESSED;
		pressX=this.mouseX;
		pressY=this.mouseY;
		// True only for a press at the exact point where the pointer entered while armed.
		clicked=armed && hoverX==pressX && hoverY==pressY;
		// Randomize the check mark when newly pressed.
		if(!wasPressed)
			randomizeDots();
		// Repaint the button.
		repaint();
		lastState=state;
		return false;
	}

	/**
	 * Shades the button again and passes the event to the containing panel or
	 * button bar.
	 */
	public boolean mouseUp(Event event,int mouseX,int mouseY) {
		buttonDown=false;
		// Ignore mouse events for NO-MOUSE regions.
		if((flags & NO_MOUSE)!=0)
			return true;

		updateMouse(mouseX,mouseY);
		// Non-toggle buttons always release. A toggle releases only if it was down before this
		// press and neither a drag nor a spin repaint happened, so one click latches it and the
		// next unlatches it.
		if((!toggleMode || (!spinWasDirty && !dragged)) &&
			(!toggleMode || wasPressed))
			state&=~PRESSED;
		dragged=false;
		spinning=false;
		// Restarts the spin delay so moves right after a click do not spin.
		lastClickTime=event.when + spinDelay;
		spinWasDirty=false;

		if(spinDirty) {
			spinDirty=false;
			repaint();
		}
		else {
			repaint();
			lastState=state;
		}
		return (state & DISABLED)!=0;
	}

	/**
	 * Notes the mouse position and passes the event to the containing panel.
	 */
	public boolean mouseMove(Event event,int mouseX,int mouseY) {
		// Ignore mouse events for NO-MOUSE regions.
		if((state & DISABLED)!=0 || (flags & NO_MOUSE)!=0)
			return true;

		// Moves spin only after the delay and only for a non-negative spinDelay; drags spin with
		// no delay.
		updateMouse(mouseX,mouseY);
		// Spin once the delay has elapsed, unless spinning is disabled.
		if(event.when >= lastClickTime && spinDelay >= 0)
			spin();
		spinWasDirty=spinDirty;
		// If the mouse was moved, it was not being dragged.
		dragged=false;
		// Moves never reach the parent.
		return true;
	}

	/**
	 * Notes the mouse position and passes the event up to the panel. The button
	 * is used to rotate a molecule about its center if the molecule was given
	 * a "rotation.unit" property of a nonzero value.
	 */
	public boolean mouseDrag(Event event,int mouseX,int mouseY) {
		// Ignore mouse events for NO-MOUSE regions.
		if((state & DISABLED)!=0 || (flags & NO_MOUSE)!=0)
			return true;

		updateMouse(mouseX,mouseY);
		// Ignore moves.
		if(this.mouseX==pressX && this.mouseY==pressY)
			return true;

		// Any drag away from the press point counts as a drag for mouseUp and enter.
		dragged=true;
		spin();
		spinWasDirty=spinDirty;
		return true;
	}

	/**
	 * Updates all the state variables based on the mouse location.
	 */
	protected void updateMouse(int mouseX,int mouseY) {
		int offset= state & 3;

		prevMouseX=this.mouseX;
		prevMouseY=this.mouseY;
		// Relative to the drawing-area center: positive mouseX is left of center, positive mouseY
		// is above it.
		this.mouseX=width/2 - mouseX + offsetX[offset];
		this.mouseY=height/2 - mouseY + offsetY[offset];
	}

	/**
	 * Repaints the button and keeps track of state changes induced by the mouse.
	 */
	private void refresh() {
		repaint();
		lastState=state;
	}

	/**
	 * Rotates the molecule in whole steps following the mouse around the
	 * button center.
	 */
	private void spin() {

		// Compute the new angle, in radians counterclockwise from the x axis.
		double newAngle=Math.atan2(-mouseY,mouseX);

		// Allow turns only with sufficient leverage to avoid excessive
		// sensitivity.
		int mouseDistance=
			(int)(Math.sqrt(
				mouseX*(double)mouseX + mouseY*(double)mouseY) + 0.5);
		// Example: a 40 pixel wide area ignores the pointer within 10 pixels of the center, where
		// the angle swings too fast.
		if(!spinEnabled || structure==null || mouseDistance < width/4)
			return;

		// Continue the spin if already spinning.
		if(spinning) {

			// Implement a dead zone of half the rotation unit.
			double grabMargin=spinStep / 2;

			// Snap the angle change to whole steps and normalize it
			// to (-PI,PI].
			angle=newAngle + spinAngle - grabAngle;
			// Whole steps: with a 15 degree step, a 20 degree move rounds to one step of 15.
			double angleDiff=(angle - spinAngle)/spinStep;
			angleDiff=
				Math.IEEEremainder(spinStep * Math.round(angleDiff),2*Math.PI);
			// IEEEremainder gives [-PI, PI]; these checks narrow it to (-PI, PI].
			if(angleDiff > Math.PI)
				angleDiff-=2*Math.PI;
			else if(angleDiff <= -Math.PI)
				angleDiff+=2*Math.PI;

			// Rotate the molecule once the change exceeds the dead zone.
			if(angleDiff > grabMargin || angleDiff < -grabMargin) {
				// angleDiff is a whole number of steps, so the half-step dead zone passes any
				// nonzero step.
				structure.rotate(angleDiff,center,2);
				spinAngle=Math.IEEEremainder(spinAngle + angleDiff,2*Math.PI);
				if(spinAngle > Math.PI)
					spinAngle-=2*Math.PI;
				else if(spinAngle <= -Math.PI)
					spinAngle+=2*Math.PI;
				// Moving the grab by the applied turn measures the next change from here.
				grabAngle+=angleDiff;
			}

			// Repaint the button.
			spinDirty=true;
			repaint();
		}

		// Start spinning if not already on.
		else {
			// The first call only records the grab; rotation starts with the next one.
			spinning=true;
			spinDirty=false;
			// Same grab angle as the current one.
			grabAngle=newAngle;
			// Starting animation and spin angles.
			angle=spinAngle;
		}
	}

	/**
	 * Updates the label text width, height and ascent from the current font.
	 */
	private void measureLabel() {
		FontMetrics fontMetrics=getFontMetrics(getFont());
		int labelAscent=fontMetrics.getAscent();
		int lineCount=0;
		// Grab the width of each item.
		if(label!=null) {
			this.labelAscent=labelAscent;
			labelWidth=0;
			// Calculate the text bounds.
			StringTokenizer labelLines=new StringTokenizer(label,"\n");
			while(labelLines.hasMoreTokens()) {
				int lineWidth=
					fontMetrics.stringWidth(labelLines.nextToken());
				if(lineWidth > labelWidth)
					labelWidth=lineWidth;
				lineCount++;
			}
		}
		// A null label still reserves one line. Example: ascent 11, descent 3 gives 15 for one
		// line and 29 for two, so innerSize is 11 or 25.
		if(lineCount==0)
			lineCount=1;
		// Calculate the height given the number of lines in the label.
		labelHeight=(labelAscent + fontMetrics.getDescent()) * lineCount + 1;
		// Size of the square check box.
		innerSize=labelHeight - (border << 1);

		// A press made before the first measurement is served here.
		if(pendingDots)
			randomizeDots();
	}

	/**
	 * Randomizes the end points of the check mark lines.
	 */
	private void randomizeDots() {
		// If the size is not yet known, keep the request pending.
		if (innerSize==0) {
			pendingDots=true;
			return;
		}
		// Randomize the dot positions.
		int position=border, mirror=position + innerSize;
		for (int i=0;i<8;i++) {
			// nextInt() % 2 lies in -1..1, so each point jitters one pixel. With innerSize 11,
			// points 0..3 fall in 1..3 and points 4..7 in 14..16.
			noisePoints[i]=position + random.nextInt() % position;
			if (i>=4)
				noisePoints[i]+=mirror;
		}
		// Clear the pending flag.
		pendingDots=false;
	}

	/**
	 * Returns a shade of the supplied color by the requested scale factor.
	 */
	private static Color scaleColor(Color color, double factor) {
		// Channels are truncated and capped at 255, and alpha is dropped; e.g. 220 * 1.2 = 264
		// becomes 255.
		return new Color(
			Math.min((int)(color.getRed()*factor),255),
			Math.min((int)(color.getGreen()*factor),255),
			Math.min((int)(color.getBlue()*factor),255));
	}

	/**
	 * Returns the dimension corresponding to the size of the button's inset
	 * given the button's outer dimensions.
	 */
	public static Dimension insetSize(Dimension buttonSize) {
		int margin=2*border;
		// Example: a 3x10 button gives 0x6.
		int innerWidth= buttonSize.width > margin ? buttonSize.width - margin : 0;
		int innerHeight= buttonSize.height > margin ? buttonSize.height - margin : 0;
		return new Dimension(innerWidth,innerHeight);
	}
}
