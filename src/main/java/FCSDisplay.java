/*
 * Hosts a plot of the data in gd.cSymph.fs and supplies its popup menus and numeric helpers. The
 * constructor fills one popup with a row per data parameter and another with dot sizes and, on a
 * DOTPLOT, a grid toggle. A popup click inside one of the three parArea rectangles opens the
 * parameter menu for that axis; a click elsewhere opens the other menu. Each menu choice changes
 * show, dotSize or gd.parameter and ends in fullRepaint, which sets fullPaint before repaint.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FCSDisplay extends JPanel
											implements ActionListener, MouseMotionListener, MouseListener {
	public static final float DEG_TO_RAD = (float) .0174533;		/* convert degrees to radians */
	public static final float THETA_H    = (float) 5.4977894;		/* 315 degrees in radians */
	public static final float PHI_H      = (float) .52359897;		/* 30 degrees in radians */
	public static final float AXISTICKS  = 25.F;								/* number of ticks on any Fcs axis */
	public static final int SPLITTICKS = 5;									/* number of split ticks */

	public static final int IVRY        = 5;									/* width of vertical axis */
	public static final int FOOT  = 30;	                			/* height of Horizontal axis */
	public static final int HEAD        = 10;                 /* top margin of plot area */
	public static final int L_MARGIN    = 35;                 /* left margin */
	public static final int R_MARGIN    = 10;                 /* right margin */
	public static final int PERCENT_LN  = 5;                  /* spacing of % lables in marker ln/<+spac> */
	public static final int	PERCENT_PLACE = 2;              /* decimal places */
	public static final int STATSTA_HT  = 10;                 /* xtra ht for status labels */
	public static final int STATSTA_WD  = 78;
	public static final int NAME_WD	  = 12;
	public static final int PARWIDTH  = 30;               /* let parameter be this wide */
	public static final int MAXDOTSIZE= 4;                /* maximum dot size */
	public static final int DEFDOTSIZE= 2;                /* default dot size */
	public static final int DOTSCALE	= 100;              /* full scale */
	public static final int SDBANNER	= 26;               /* height of top banner line */
	/**
	 * Bit flag within show; actionPerformed flips it with XOR, so each grid choice toggles grids
	 * and leaves other bits alone.
	 */
	public static final int GRIDS     = 4;                /* grid display flag in show */

	/** Popup ID */
	private static final String DOT_SIZE	= "Dot Size";
	private static final String SHOW_GRIDS = "Grids On/Off";
	private static final String PRINT     = "Print..";

	public static final int PARX          = 0;								/* fcs parameter X */	
	public static final int PARY          = 1;								/* fcs parameter Y */	
	public static final int PARZ          = 2;								/* fcs parameter Z */	
	public static final int UP				  = 1;
	public static final int DOWN			  = -1;
	public static final int MAX			  = 0;
	public static final Color SPLITBGND= new Color(224,224,255);

	JPopupMenu parPum;
	JPopupMenu pum;
	/**
	 * Axis index recorded by maybeShowPopup when the parameter menu opens, and read by
	 * changeParameter.
	 */
	private int changeAxis;
	JMenuItem miGrids;
	JMenu miDots;
	JMenuItem[] miPar;
  JMenuItem[] miDotSize;
  
	/**
	 * Count of items now in parPum; miPar[i] for i below it selects parameter i.
	 */
	private int parPumItems;
	
	GDisplay gd;
	Plotter p;

	//	This represents the buffered image we're drawing into.
	Dimension offDimension  = null;
	Image offImage          = null;
	Graphics offGraphics    = null;

	public int show;
	public int dotSize;

	/* buffered repianting state control */
	public boolean partialDrawing;
	public boolean newMove;
	public boolean fullyRepainted;
	public boolean fullPaint;

	public boolean firstReport  = true;
	public int oldX, oldY;
	public int newX, newY;

	private String requestedPath;
	public int imageID;
	
	public boolean isSetting;

	/**
	 * Hit areas of the X, Y and Z labels; starting at x -1 with zero size they contain no point,
	 * so the parameter menu stays closed until they are set.
	 */
	public Rectangle[] parArea;

	private int              dfPatternWidth   = 0;
	private int              dfPatternPlaces  = 0;
	private DecimalFormat df;

	public FCSDisplay(GDisplay gd) {
		super();
		this.gd = gd;
		this.p = new Plotter(gd);
		parArea = new Rectangle[3];
		int i;
		for (i = 0; i < 3; i++) parArea[i] = new Rectangle(-1,0,0,0);
		show = 0;
		dotSize = DEFDOTSIZE;
		df = new DecimalFormat();

		// popup menu
		parPum             = new JPopupMenu();
		parPumItems = 0;
    // miPar holds FileSpec.MAXPARS slots, so nPars must not exceed that here or in
    // updatePumParameters.
    miPar = new JMenuItem[FileSpec.MAXPARS];
    for (i = 0; i < gd.cSymph.fs.nPars; i++) {
    	miPar[i] = parPum.add(getParName(PARX, i, NAME_WD));
    	parPumItems++;
    	miPar[i].addActionListener(this);
    }

		pum             = new JPopupMenu();
		// dot size
		miDots = new JMenu(DOT_SIZE);
		// Item index equals the dot size that actionPerformed sets.
		miDotSize = new JMenuItem[MAXDOTSIZE+1];
		for (i = 0; i <= MAXDOTSIZE; i++) {
			miDotSize[i] = new JMenuItem(String.valueOf(i));
			miDotSize[i].addActionListener(this);
			miDots.add(miDotSize[i]);
		}
		pum.add(miDots);

		// Grids on/off
    miGrids  = new JMenuItem(SHOW_GRIDS);
    miGrids.addActionListener(this);
    // The grids item is always built and listened to, but it is only offered on a DOTPLOT.
    if (gd.mode == CellSymphony.DOTPLOT) pum.add(miGrids);

		addMouseMotionListener(this);
		addMouseListener(this);

		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setLocation(new Point(0,0));
    newMove =  false;
	}

	public void scaleUp(int up) {
		/*	PLACE HOLDER FOR SOMETHING NOT USED YET */ 
	}

	/**
	 * Relabels existing rows, appends missing ones with a listener, and removes surplus rows from
	 * the end; going from 6 to 4 parameters removes items 5 then 4.
	 */
	public void updatePumParameters() {
		int i;
		for (i = 0; i < gd.cSymph.fs.nPars; i++) {
			if (i < parPumItems) {
				miPar[i].setText(getParName(PARX, i, NAME_WD));
			} else {
				miPar[i] = parPum.add(getParName(PARX, i, NAME_WD));
				miPar[i].addActionListener(this);
				parPumItems++;
			}
		}
		while (parPumItems > gd.cSymph.fs.nPars) parPum.remove(--parPumItems);
		parPum.pack();
	}

	/* Steps the increment through 0.2, 0.5, 1, 2, 5, 10, ...
	 * until at most SPLITTICKS increments fit in min.
	 */

	public double getSplitEvry(double min) {
		// For min 12, steps 0.2, 0.5, 1 and 2 leave 60, 24, 12 and 6 steps, while 5 leaves 2, so 5
		// is returned; a min of zero or less returns 0.2.
		double inc;
		for (inc = 0.2; (int)( min / inc ) > SPLITTICKS;  inc*=2.) {
							{ inc *= 2.5; if ((int)( min / inc ) <= SPLITTICKS) break; }
							{ inc *= 2.;  if ((int)( min / inc ) <= SPLITTICKS) break; }
		}
		return inc;
	}

	/**
	 * ev runs through about 0.16, 0.2, 0.4, 0.5, 1, 1.6, 2, 4, 5, 10 and so on, stopping once
	 * AXISTICKS times ev times that step's factor exceeds res. The floors on ev rule out stopping
	 * at 0.16 or 0.5. For res 11, 0.2 gives 10 and 0.4 gives 12.5, so about 0.4 is returned.
	 */
	public float getEvry(float res) {
		float ev;

		for (ev = .1F ; !((AXISTICKS*ev*1.6F > res) && (ev>.11F)); ev *= 2.F) {
								 { ev *= 1.6F ;  if ((AXISTICKS*ev*1.25F > res) && (ev>.161F)) break; }
								 { ev *= 1.25F;  if (AXISTICKS*ev*2.F   > res)         break; }
								 { ev *= 2.F  ;  if (AXISTICKS*ev*1.25F > res)        break; }
								 { ev *= 1.25F;  if ((AXISTICKS*ev*2.F   > res) && (ev>.51F))  break; }
		}
		return ev;
	}

	/**
	 * f_num plays no part in the result.
	 */
	String getParName(int f_num, int p_num, int width) {
		return stringPad(gd.cSymph.fs.parname[p_num], width);
	}

	void drawParLabel(int f_num, int p_num, int justify) {
		drawParLabel(f_num, p_num, justify, 0, null, null);
	}

	void drawParLabel(int f_num, int p_num, int justify, Rectangle rect) {
		drawParLabel(f_num, p_num, justify, 0, rect, null);
	}

	void drawParLabel(int f_num, int p_num, int justify, int rotation, Rectangle rect) {
		drawParLabel(f_num, p_num, justify, rotation, rect, null);
	}

	/**
	 * Width -1 makes stringPad trim the name; with instrName the label becomes the name, a colon
	 * and instrName.
	 */
	void drawParLabel(int f_num, int p_num, int justify, int rotation, Rectangle rect, String instrName) {
		String label;

		if (instrName != null) {
			label = getParName( f_num, p_num, -1 ) + ": " + instrName;
		} else {
			label = getParName(f_num, p_num, -1);
		}

		p.drwtxt(label, 1, justify, rotation, rect);
	}

	/**
	 * "FSC" at width 5 gives "FSC" plus two spaces; a longer string is cut to width characters.
	 */
	public String stringPad(String str, int width) {
		int length;
		if ((width==0) || (str==null)) return null;
		if (width < 0) { return str.trim();  }
		if ((length = str.length()) >= width) return str.substring(0,width);
		StringBuffer fstr = new StringBuffer(width);
		// pad 
		fstr.append(str);
		for (int padR = width - length; padR > 0; padR--)
			fstr.append(' ');
		return fstr.toString();
	}

	/**
	 * Format a double to a string represented by
	 * width total characters with places number of 
	 * decimal places and total of TABWIDTH characters
	 * See java.text.DecimalFormat.
	 */
	public String stringFormat(double x, int width, int places) {
		final int TABWIDTH = 8;
		StringBuffer pattern  = null;
		String str;
		int index    = 0;
		// For width 7 and places 2 this is 4, giving pattern 0000.## whose # drops trailing zeros.
		int leading  = width-(places+1);   // => # @ front + '.' 
		int trailing = places;
		boolean pad  = (leading > 0);

		// df keeps the last pattern applied, so it is rebuilt only when width or places change.
		if ( (dfPatternWidth  != width) || 
			 (dfPatternPlaces != places) ) {
			pattern = new StringBuffer();
			if ( !pad ) pattern.append('#');    // integer part
			while (leading-- > 0) { pattern.append('0'); } 
			if ( trailing >= 0 ) pattern.append('.');
			while (trailing-- > 0) { pattern.append('#'); }

			df.applyPattern(pattern.toString());
			dfPatternWidth  = width;
			dfPatternPlaces = places;
		}

		// When padding, the sign stripped here is written back below.
		if (x < 0) str = df.format(-x); 
		else       str = df.format( x);

		// 3.14159 at width 7, places 2 formats as 0003.14 and becomes three spaces then 3.14; for
		// -3.14159 the last blanked space becomes the minus sign.
		if (pad) {
 			pattern = new StringBuffer(str);
			index = 0 ;
			while ((index < (width - places - 2))  ) { 
				if (pattern.charAt(index) == '0') {
					pattern.setCharAt(index++,' ');
				} else { 
					break; 
				}
			}
			if ((index > 0) && (x < 0)) {  // negative number
				pattern.setCharAt(index-1,'-');  
			} else if (x < 0) {
				pattern.insert(0,'-');
			}
			str = pattern.toString();
		}

		// Results of eight or more characters keep only the integer part when the point sits at
		// index 8 or later, and otherwise only their first seven characters.
		if (str.length() < TABWIDTH) return str;
		if ((index = str.indexOf(".")) >= TABWIDTH) {
			width = index;
		} else { 
			width = TABWIDTH-1;
		}
		str = str.substring(0,width);
		return str;
	}
	
	public void fullRepaint() {
		fullPaint = true;
		repaint();
	}

	/**
	 * A 400 by 300 panel leaves 355 by 260.
	 */
	public Dimension getDspSize() {
		Dimension d = getSize();
		return new Dimension(d.width-L_MARGIN-R_MARGIN,
		                     d.height-HEAD-FOOT);
	}

	/**
	 * Only the first call resizes to the preferred size and repacks gd; every call then copies
	 * gd's bounds into its fields and stores the plot area in dspWidth and dspHeight.
	 */
	public void reportPaint() {
		Rectangle rv = null;
		Dimension d;
		Dimension me = getPreferredSize();
		int prefH = me.height;
		int prefW = me.width;
		me = getSize();
		if (firstReport && (me.height != prefH || me.width != prefW)) {
			setSize(getPreferredSize());
			gd.pack();
		}
		firstReport = false;

		rv = gd.getBounds(rv);
		gd.x = rv.x;
		gd.y = rv.y;
		gd.width = rv.width;
		gd.height = rv.height;
		this.setPreferredSize(getSize());
		d = getDspSize();
		gd.dspWidth = d.width;
		gd.dspHeight = d.height;
	}

	public void actionPerformed(ActionEvent e) {
		boolean repaint = false;
		Object target = e.getSource();
		if (target == miGrids) {
			show ^= GRIDS;
			repaint = true;
		} else {
			int i;
			for (i = 0; i <= MAXDOTSIZE; i++) {
				if (target == miDotSize[i]) {
					dotSize = i;
					repaint = true;
					break;
				}
			}
			for (i = 0; i < parPumItems; i++) {
				if (target == miPar[i]) {
					changeParameter(i);
					break;
				}
			}
		}
		if (repaint) fullRepaint();
	}

	public void mouseDragged(MouseEvent me) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mousePressed(MouseEvent evt) {
		maybeShowPopup(evt);
	}

	public void mouseReleased(MouseEvent evt) {
		maybeShowPopup(evt);
	}

	public void maybeShowPopup(MouseEvent evt) {
		if (evt.isPopupTrigger()) {
			int x = evt.getX();
			int y = evt.getY();
			int axis;
			// The clicked axis is saved for changeParameter, which runs when a row of this menu is
			// chosen.
			if ((axis = clickedPar(x, y)) >= 0) {
				changeAxis = axis;
				parPum.show(evt.getComponent(), x, y);
			} else {
				pum.show(evt.getComponent(), x, y);
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	private int clickedPar(int x, int y) {
		for (int i = 0; i < 3; i++) {
			if (parArea[i].contains(x,y)) return i;
		}
		return -1;
	}

	private void changeParameter(int par) {
		// Choosing the current parameter, or one beyond nPars, changes nothing.
		if (par != gd.parameter[changeAxis] && par < gd.cSymph.fs.nPars) {
			gd.parameter[changeAxis] = par;
			gd.instrName[changeAxis] = null;
			// If readData throws, the new parameter stays set and no repaint is requested.
			try {
				gd.cSymph.fs.readData(gd);
				fullRepaint();
			} catch (Exception e) {}
		}
	}

	public void dragDisplay(int deltaX, int deltaY) {
		int rot = gd.cSymph.fs.scale[FileSpec.ROT];
		int tilt = gd.cSymph.fs.scale[FileSpec.TILT];
		// Java's % keeps the sign, so 10 minus 30 gives -20; rotation stays between -359 and 359.
		rot = (rot+deltaX) % 360;
		tilt += deltaY;
		tilt = tilt < 0 ? 0 : tilt;
		tilt = tilt > 90 ? 90 : tilt;
		gd.cSymph.fs.scale[FileSpec.ROT] = rot;
		gd.cSymph.fs.scale[FileSpec.TILT] = tilt;
		fullRepaint();
		// The last position advances by the applied delta, so the next drag is measured from here.
		oldX += deltaX;
		oldY += deltaY;
	}
}
