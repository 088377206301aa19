import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public

////////////////////////////////////////////////////////////
//////////////
//////////////   Plotting package for Java2D that
//////////////   emulates the GRP/GKS plotting package.
//////////////
////////////////////////////////////////////////////////////
class Plotter {


	////////////////////////////////////////
	////////////////////////////    GRP constants
		
	// line weights
	public static final int XW_FINE = 1;
	public static final int XW_THICK = 2;
	public static final float DEFAULTLINE = 1.0f;

	// line styles
	public static final int[][] DASH_LIST = {
		{ 2, 4, 2, 4 }, { 4, 4, 4, 4 }, { 8, 4, 8, 4 }, { 16, 4, 16, 4 },
		{ 12, 4, 2, 4 }, { 1, 7, 1, 7 }
	};

	public static final int XW_SOLID = 0;
 	public static final int XW_SPARSE = 6;

	// colours
	public static final int MAX_COLOUR = 16; 


	////////////////////////////////////////
	////////////////////////////    Private GRP constants      
	
	public static final int ARRAYSIZE = 1024;

	// markers 
	public static final int XW_MARK_LN = 1;
	public static final int XW_MARK_FAC = 2;

	// base line offsets
	public static final int OFF = 100;	// scaled inwards to outwards
	public static final int HOR = 100;	// scaled left to right
	public static final int VUD = 1000;	// scaled lower to upper

	// justification
	public static final int T_RIGHT = 0x01;		// right adjustment
	public static final int T_LEFT = 0x02;		// left adjustment
	public static final int T_CENTRE = 0x04;	// centred
	public static final int T_ABOVE = 0x08;		// above 
	public static final int T_ABOVE_A = 0x100;	// above ascender 
	public static final int T_BELOW = 0x10;		// below 
	public static final int T_BELOW_2 = 0x200;	// below 2x desc
	public static final int T_BELOW_A = 0x80;	// below ascender
	public static final int T_SUPER = 0x20;		// superscript
	public static final int T_SUB = 0x40;		// subscript

	public static final int ALL = -1;	// plot to all axes


	// constants for projection calculations 
	public static final float SCALE3D = 0.9f;	// from CD_XW0
	public static final float ROOT2 = 1.41421356f;	// fac in K_BASE3


	public static final double LOG10e = 0.434294482;
	public static final double DEFAULTLOGMIN = 0.0;
	public static final double D_WEHIRANGE = 256.0;

	public static final int SPLITIVRY = 5; // divide to gap logscale axes

	public static final int LBLPLACES = 4; // sig figs to lablel axes
	public static final int SPLITPLACES = 2; // sig figs on split scales


	////////////////////////////////////////
	////////////////////////////    Private XW0 stuff        

	//	logical otherwise
	private boolean w_clip;		// pixrel dis/en
	private int w_err;		// err flag 0,1,2

	// pixel 
	private int ixnow, iynow, ixmin, iymin, ixmax, iymax;
	private int ix_pix_now, iy_pix_now;
	private int ix_pix_drag, iy_pix_drag;

	// colour ---- table here, pixel no in main()
	private Color[] xwColour;
	public int maxColour;
	private int currentColour;
	
	// lines
	private int currentWeight;
	private LineStyle[] lineStyles;
	private int currentStyle;
	private int dot_size;
	

	// flags etc	
	private int xw_dragging;
	private int xw_drawing;
	private boolean xw_filling;
	private int xw_segging;
	private int xw_pointing;
	private int xw_recting;

	////////////////////////////////////////
	////////////////////////////    GRP values	

	// logical to clip round
	private float xmin, ymin, xmax, ymax;

	// for projections
	private float x3lo, x3rng, x3cntr;
	private float xscrnrng, xscrncntr;
	private float y3lo, y3rng, y3cntr;
	private float yscrnrng, yscrncntr;
	private float z3lo, z3rng, z3cntr;
	private float theta, phi;
	private float ct, st, cp, sp;
	private float xeye, yeye, zeye;


	//////////////////////////////////////// 
	////////////////////////////    Temporary values	

	private int xw_line_width;
	private int xw_line_style;


	//////////////////////////////////////// 
	////////////////////////////  temporary polyline array

	private int[] xArray;
	private int[] yArray;
	private int nArray;


	//////////////////////////////////////// 
	////////////////////////////  display screen panel

	private int pX, pY, pW, pH;
	private Color pBg, pFg;
	

	private boolean screenPaint;


/////////////////////////////////////////////////////////////////////
//////////////
//////////////   public
/////////////////




	public GDisplay gd;
	public Graphics2D g2;		// current gc : one for now, not plotlevel


//////////////////////////////////////////////////////////////////////      Constructor function
	
	public Plotter(GDisplay gd) {

		////////////////////////////////////////
		////////////////////////////    Init GRP values	

		this.gd = gd;


		////////////////////////////////////////
		////////////////////////////    Init internal values	

		// Internal Private XW_0 stuff 
		pH = 0;
		pW = 0;

		maxColour = MAX_COLOUR;
		xwColour = new Color[maxColour];
		setColours();

		xArray = new int[ARRAYSIZE];
		yArray = new int[ARRAYSIZE];

		// bare minimum join default stroke
		defStroke = new BasicStroke(DEFAULTLINE, BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_BEVEL);

		// create line styles
		lineStyles = new LineStyle[DASH_LIST.length + 1];
		lineStyles[0] = null;	// solid line
		for (int i = 1; i <= DASH_LIST.length; i++)
			lineStyles[i] = new LineStyle(DASH_LIST[i-1]);
	}


//////////////////////////////////////////////////////////////////////      Colour function setup

	
	public void setColours() {
	
		for (int i = 0; i < maxColour; i++) {
		if (i == 0) {
				xwColour[i] = Color.white;
		}
		else if (i == 1) {
				xwColour[i] = Color.black;
		}
		else if (i == 14) {
			xwColour[i] = Color.lightGray;
		}
		else if (i >= 15) {
				xwColour[i] = Color.darkGray;
		}

		else {
			// core colours
			float bright = 1.0f, sat = 1.0f, hue;
			// Colours 2..13 go round red, green and blue; each further group of three moves half a
			// step (yellow, aqua, violet) and from 8 on back three quarters of a step; e.g. i 5
			// gives hue 0.5/3, yellow.
			hue = (float)((i - 2) % 3);	// red green blue
			hue += .5f * (float)((i-2) / 3);	// yel aqu vio
			hue -= .75f * (float)((i - 2) / 6); // oran ----- crim
			hue /= (float)3; // now on 0-1 scale

			xwColour[i] = Color.getHSBColor(hue, sat, bright);
			}
		}
	}

	public Color get_colour(int icol) { return xwColour[icol]; }

	public void setHSBColour(float hue, float saturation, float brightness) {
		g2.setColor(Color.getHSBColor(hue, saturation, brightness));
	}

	public void setRGBColour(Color col) {
		g2.setColor(col);
	}

	public void setRGBColour(int r, int g, int b) {
		g2.setColor(new Color(r, g, b));
	}

	// need a Java setColour for when not a line style, and for vary

	// default stroke in add line
	public Stroke defStroke;

	// method called to pass graphics object and size of screen
	public void set(Graphics g) {

		Dimension d = gd.dsp.getSize();
		pX = 0;
		pY = 0;
		pW = d.width;
		pH = d.height;

		// get java2D graphics object
		g2 = (Graphics2D) g;
		g2.setStroke(defStroke);
		currentWeight = XW_FINE;	// the weight of defStroke, so linestyle sets any other

		// init colours
		set_background();
		set_colour(1);
	}	// end set method




//////////////////////////////////////////////////////////////////////      public access methods


	private float clipX(float x) {
		if (x < xmin || x > xmax)
			x = -1.0f;
		return x;
	}

	private float clipY(float y) {
		if (y < ymin || y > ymax)
			y = -1.0f;
		return y;
	}


	public float xMax() { return xmax; }	// primary Winplot
	public float yMax() { return ymax; }
	public float xMin() { return xmin; }
	public float yMin() { return ymin; }

	public int xAbs() { return pW; }
	public int yAbs() { return pH; }
	public int xPos() { return pX; }
	public int yPos() { return pY; }



//////////////////////////////////////////////////////////////////////      public GUI Plotter methods


	
	//////////////////////////////////////////////////////// 
	////////////////////////////  polylines	

	public void initPoly() {  nArray = 0;  }

	public void drawPoly(boolean fill) {
		if (fill)
			g2.fill(new Polygon(xArray, yArray, nArray));
		else
			g2.draw(new Polygon(xArray, yArray, nArray));
	}

	public GeneralPath makePolyline(int[] xA, int[] yA, int n) {

		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, n);
		// The first point is both the moveTo and the first lineTo, which adds a zero-length
		// segment; n must be at least 1 or xA[0] is read past the points in use.
		path.moveTo(xA[0],yA[0]);

		for (int i = 0; i < n; i++)
			path.lineTo(xA[i],yA[i]);

		return path;
	}

	// draws an array of n points
	public void drawLines() {

		// Dashed styles go through drawLine per segment so the pattern phase runs on; solid lines
		// are stroked as one path so joins use the stroke's bevel.
		if (currentStyle != 0) {
			for (int i = 1; i < nArray; i++)
				drawLine(xArray[i-1], yArray[i-1], xArray[i], yArray[i]);
		}
		else {	// plot it as a path

			g2.draw(makePolyline(xArray,yArray,nArray));
		}
	}


	public void drawLine(int x1, int y1, int x2, int y2) {

		if (currentStyle != 0) {	// scale, plotSegTriples
			LineStyle style = lineStyles[currentStyle];
			float len;

			// Dashed line state (seg, place) lives in the shared LineStyle, so a pattern carries
			// on across consecutive calls and polyline vertices instead of restarting at each one.
			while ((len = distance(x1,y1,x2,y2)) > 0f) {

				// remaining segment
				int remainder = (style.array[style.seg] - style.place);

				// When the rest of the line is longer than what remains of this dash element,
				// split at the element end; e.g. remainder 3 on a length 10 line puts the cut 30%
				// of the way along.
				if ((int) len > remainder) {

					// find end coords of segment
					int xx = x1 + Math.round((x2 - x1) * remainder / len);
					int yy = y1 + Math.round((y2 - y1) * remainder / len);

					// draw segment
					if ((style.seg & 1) == 0)	// on draw segment
						g2.draw(new Line2D.Double(x1, y1, xx, yy));

					// decrement the length
					x1 = xx;
					y1 = yy;

					// reset place and next segment
					style.place = 0;
					// Advancing to the next dash element wraps modulo nSegs; even indices are
					// pen-down, odd are gaps, so {2,4,2,4} draws 2 pixels on, 4 off.
					style.seg = ++style.seg % style.nSegs;	
				}
				else {
					// draw segment from current position
					if ((style.seg & 1) == 0)	// on draw segment
						g2.draw(new Line2D.Double(x1, y1, x2, y2));

					// increment place to next scheme
					style.place += (int) len;
					if (style.place >= style.array[style.seg]) {
						style.place = 0;
						style.seg = ++style.seg % style.nSegs;
					}
					return;
				}
			}
		}
		else {	// draw plain line

			int xlo, ylo, xhi, yhi;

			// order the end points consistently
			if ((y1 > y2) && x1 == x2 || (y1 == y2) && x1 > x2) {
				xlo = x2;
				ylo = y2;
				xhi = x1;
				yhi = y1;
			}
			else {
				xlo = x1;
				ylo = y1;
				xhi = x2;
				yhi = y2;
			}
			g2.draw(new Line2D.Double(xlo,ylo, xhi,yhi));
		}
	}


	// distance to jump to next line style part
	float distance(int i1, int j1, int i2, int j2) {
		return (float) Math.sqrt((i2-i1)*(i2-i1) + (j2-j1)*(j2-j1));
	}



	//////////////////////////////////////////////////////////      SQUIDS methods (old)

	public void newpag() { xw_filling = false; }	// reset filling

	public void owindo() {
		swindo(0,pW,0,pH);
		vwindo(0f,pW, 0f,pH);
		w_clip = true;
	} 

	public void fill() { xw_filling = true; }

	void drawa(float x, float y) { drawa(x, y, false); }

	void drawa(float x, float y, boolean defer) {
		int[] iA = rescal(x,y);
		drwabs(iA[0], iA[1], defer);
	}

	void drawr(float x, float y) { drawr(x, y, false); }

	void drawr(float x, float y, boolean defer) {

		int i, j;

		if (xmax == xmin || ymax == ymin)
			return;

		// convert screen real to pixel values
		i = (int)(  x * (ixmax-ixmin) / (xmax-xmin)  );
		j = (int)(  y * (iymax-iymin) / (ymax-ymin)  );

		// move to new real position follwing linear relationship
		drwrel(i, j, defer);
	}

	void drwabs(int i, int j) { drwabs(i, j, false); }

	void drwabs(int i, int j, boolean defer) {

		int old_w_err = w_err;

		// miss end point if clipped
		chkbnd(i, j);	// sets error
		// A segment is drawn only when both the previous and the new end point passed chkbnd, so
		// any clipped end drops the whole segment rather than cutting it.
		if ((w_err == 0) && (old_w_err == 0)) {

			// Deferred points are collected for a later drawPoly or drawLines; once ARRAYSIZE
			// points are held, further points are drawn immediately instead.
			if (defer  && nArray < ARRAYSIZE) {
				xArray[nArray] = i;
				// Stored y is flipped to Java2D downward pixels; logical j counts up from the
				// bottom of the panel.
				yArray[nArray] = pH - j;
				nArray++;
			}
			else
				drawLine(ix_pix_now, iy_pix_now, i, pH - j);
		}

		// if legal so far, update pixnow and do simple drawabs
		if (w_err <= 1) {
			ixnow = i;
			iynow = j;
			pixabs(i,j);
		}
	}

	void pixabs(int i, int j) {
		ix_pix_now = i;
		ix_pix_drag = i;
		iy_pix_now = pH - j;
		iy_pix_drag = iy_pix_now;
	}

	void drwrel(int i, int j) { drwrel(i, j, false); }

	void drwrel(int i, int j, boolean defer) {
		drwabs(i + ixnow, j + iynow, defer);
	}


	void movrel(int i, int j) {
		movabs(i + ixnow, j + iynow);
	}

	void movea(float x, float y) {
		int[] iA = rescal(x,y);
		movabs(iA[0], iA[1]);
	}

	void movabs(int i, int j) {

		chkbnd(i, j);

		// Off-panel moves park the pen at the panel origin rather than keeping an out-of-range
		// position.
		if (w_err > 1) {
			j = 0;
			i = 0;
		}
		ixnow = i;
		iynow = j;
		pixabs(i, j);
	}


	void pointa(float x, float y) { pointa(x, y, 0); }

	void pointa(float x, float y, int size) {
		int[] iA = rescal(x,y);	// scales current x point
		pntabs(iA[0], iA[1], size);
	}

	void pntabs(int i, int j) { pntabs(i, j, 0); }

	void pntabs(int i, int j, int wt) {

		int weight;
		boolean circle;

		// at end of pointed line segments etc
		chkbnd(i, j); 

		// reject if clipped
		if (w_err > 0)
			return;

		// Without a size, a square mark is used, sized from the line weight and held to 1..4
		// pixels; an explicit size gives a circle.
		if (wt < 1) {
			weight = currentWeight < 1 ? 1 : currentWeight;
			weight = weight > 4 ? 4 : weight;
			circle = false;
		}
		else {
			weight = wt;
			circle = true;
		}


		// Centres the mark on the point; weight 4 gives adjust 1, so the square runs from i-1 to
		// i+2.
		int adjust = (weight-1)/2;
		if (circle)
			g2.fill(new Ellipse2D.Float(i - adjust, pH - j - adjust, weight, weight));
		else
			g2.fill(new Rectangle(i - adjust, pH - j - adjust, weight, weight));


		// update pixnow
		ixnow = i;
		iynow = j;
		pixabs(i,j);
	}



	///////////////////////////////////////////////////////////////////      3D methods


	// is normal vector to face towards viewpoint
	public float projection3D(float x0, float y0, float z0, float vx, float vy, float vz) {

		float x = xeye - x0;
		float y = yeye - y0;
		float z = zeye - z0;


		float dot = (x*vx + y*vy + z*vz)
		/((float) Math.sqrt(x*x + y*y + z*z) * (float) Math.sqrt(vx*vx + vy*vy + vz*vz));

		return(dot);
	}



	
	/**
	 * Returns pixel coordinates with y counting upward, as drwabs and movabs expect.
	 */
	public int[] perspective(float x, float y, float z) {

		// normalise using x3cntr and x3rng to cntr(0.5)
		// lcs system rotated by theta in the xy plane and phi up towards +z
		// calculates x,y scrn values from x3,y3,z3 by the equations below

		float x3 = (x - x3cntr) * ct/x3rng - (y - y3cntr) * st/y3rng;
		float y3 = (y - y3cntr) * ct/y3rng + (x - x3cntr) * st/x3rng;
		float z3 = (z - z3cntr) * cp/z3rng + y3 * sp;

		// Perspective blend: as depth y3 grows, the point is pulled towards OFF/xscrnrng by
		// y3/(VUD/yscrnrng + y3); at y3 = 0 it is unchanged.
		float xscrn = x3 + (OFF/(xscrnrng)-x3) * y3 /(VUD/yscrnrng + y3);
		float yscrn = z3 + (OFF/(yscrnrng)-z3) * y3 /(VUD/yscrnrng + y3);

		// re-scale d float to i pixel values	
		int i = (int) (xscrn * xscrnrng + xscrncntr);
		int j = (int) (yscrn * yscrnrng + yscrncntr);

		int[] iA = new int[2];
		iA[0] = i;
		iA[1] = j;
		return iA;
	}



	/**
	 * True when the projected origin corner lies between the far-y and far-x corners horizontally,
	 * the test used to decide whether the z axis is hidden.
	 */
	public boolean hideZ3() {

		float x1, y1, z1, x2, y2, z2, x3, y3, z3;
		float xscrn1, yscrn1, xscrn2, yscrn2, xscrn3, yscrn3;

		x1 = x3lo;
		y1 = y3lo;
		z1 = z3lo;
		x2 = x1;
		y2 = y1 + y3rng;
		z2 = z1;
		x3 = x1 + x3rng;
		y3 = y1;
		z3 = z1;


		// projection onto screen xy plane...if increasing with y, ok
		int[] iA = perspective(x1,y1,z1);
		xscrn1 = iA[0];
		yscrn1 = iA[1];
		iA = perspective(x2,y2,z2);
		xscrn2 = iA[0];
		yscrn2 = iA[1];
		iA = perspective(x3,y3,z3);
		xscrn3 = iA[0];
		yscrn3 = iA[1];

		if ((xscrn1 <= xscrn2) && (xscrn3 <= xscrn1))
	 		return true;
	 	return false;

	 }


	void drawa3(float x, float y, float z) { drawa3(x, y, z, false); }

	void drawa3(float x, float y, float z, boolean defer) {
		int[] iA = perspective(x,y,z);
		drwabs(iA[0], iA[1], defer);
	}


	void movea3(float x, float y, float z) {
		int[] iA = perspective(x,y,z);
		movabs(iA[0], iA[1]);
	}

	void pointa3(float x, float y, float z) {
		pointa3(x, y, z, 0);
	}

	void pointa3(float x, float y, float z, int size) {
		int[] iA = perspective(x,y,z);
		pntabs(iA[0], iA[1], size);
	}



	/**
	 * The x and y axes use the same log/split/linear rules as axes(), but in the 3D base plane
	 * with ticks along the other axis.
	 */
	public void base3(float[] res, float[] evry, double[] minLog, int[] ivry,
						float theta, float phi, boolean labels,
						boolean[] split, double[] splitEvry) {

   		float dy;
		double sEvry = 1.0;	// to shunt split axis ticks

		// Sets up the projection for the unit box res, so every later movea3 and drawa3 uses these
		// angles.
		vwindo3(0f, res[0],  0f, res[1],  0f, res[2], theta, phi);
		dy = res[1] / 30f;

		////// X AXIS 
	
           if ((evry[0] > 0) && (ivry[0] < 0)) { // logarithmic

				double offset, factor;
				double maxv =  Math.pow(10.0, evry[0]);
				double minv =  Math.pow(10.0, minLog[0]); 
                int decade = (int) minLog[0];
                if (minLog[0] < 0) decade--;	// below log10
               	int ibeg = (int) Math.ceil( Math.pow(10.0, minLog[0]-decade) );

	    		// gap big enough for +/- min and 0 
               	if (split[0]) { 
					// Same 64/256 split gap as the 2D axes, taken from the box size instead of the
					// window.
					offset = 64.0*res[0]/D_WEHIRANGE;
					sEvry = 0.5*splitEvry[0]*offset/minv;	
				}
				else offset = 0.0;

                // extend linearly to offset gap, inc from 2 above gap
                factor = (res[0] - offset)
							/ (evry[0] - minLog[0]);
          
				// 2 minimum and 0 text sections above split grp region
               	if (split[0]) {

 					float xpos = x3lo;
					for (double value = -minv; value <= minv; value += minv) {

						movea3(xpos, 2f*dy, 0f);
						drawa3(xpos, 0f, 0f);
						if (labels && (value <= 0 || ibeg > 1))
                                   drwlbl(value, T_BELOW | T_CENTRE, SPLITPLACES);
						xpos += offset/2.0;
               		}

					// 3x3 grp plots in the split region
					int isplit = (int) (0.5*offset/sEvry);
					for (int m = -isplit; m <= isplit; m++) {

						xpos = x3lo + (float) (offset/2.0) + (float) (m*sEvry);
						movea3(xpos, dy, 0f);
						drawa3(xpos, 0f, 0f);
					}
               	}

                // continuation from a 2 or a 4 to first tick after maxlog 
                boolean end = false;
                int istart = ibeg;
                int idec = decade;
                while (!end) {
                    for (int i = istart; i < 10; i++) {

                        double next = (i)*Math.pow(10.0,(double) idec);

                        if (next > maxv) {
                            end = true;
                            break;
                        }

                        float xpos = (float) ((log10(next) - minLog[0])
                                               *factor + offset);

                        movea3(xpos, dy, 0f);
                        drawa3(xpos, 0f, 0f);
	               	    if (labels && i == 1 && (idec > decade || split[0]))
	 					    drwlbl(idec, true, T_BELOW | T_CENTRE);
                    }
                    istart = 1;
                    idec++;
                }
			}

        else if ((evry[0] > 0) && (ivry[0] > 0)) {	// linear division
			int icont = 0;

			float xpos = x3lo;
			while (xpos < x3lo + x3rng) {

				float ddy = dy;
				if (icont % ivry[0] == 0) ddy *= 2f;
            	 
				movea3(xpos, ddy, 0f);
				drawa3(xpos, 0f, 0f);
				if (labels && (icont % ivry[0] == 0))
					drwlbl(Math.round(xpos), false, T_BELOW | T_CENTRE, 4);

				xpos += (double) evry[0];
				icont++;
			}
		}	

		////// Y AXIS 

		dy = res[0] / 30f;
	
           if ((evry[1] > 0) && (ivry[1] < 0)) { // logarithmic

				double offset, factor;
				double maxv =  Math.pow(10.0, evry[1]);
				double minv =  Math.pow(10.0, minLog[1]); 

                int decade = (int) minLog[1];
                if (minLog[1] < 0) decade--;

               	int ibeg = (int) Math.ceil( Math.pow(10.0, minLog[1]-decade) );

	    		// gap big enough for +/- min and 0 
               	if (split[1]) { 
					offset = 64.0*res[1]/D_WEHIRANGE;
					sEvry = 0.5*splitEvry[1]*offset/minv;	
				}
				else offset = 0.0;

                // extend linearly to offset gap, inc from 2 above gap
                factor = (res[1] - offset) 
							/ (evry[1] - minLog[1]);

				// 2 minimum and 0 text sections above split grp region
               	if (split[1]) {

 					float ypos = y3lo;
					for (double value = -minv; value <= minv; value += minv) {
                        
						movea3(2f*dy, ypos, 0f);
						drawa3(0f, ypos, 0f);
						if  (labels && (value <= 0 || ibeg > 1))
								drwlbl(value, T_BELOW | T_CENTRE, SPLITPLACES);
						ypos += offset/2.0;
               		}


					// 3x3 grp plots in the split region
					int isplit = (int) (0.5*offset/sEvry);
					for (int m = -isplit; m <= isplit; m++) {

						ypos = y3lo + (float) (offset/2.0) + (float) (m*sEvry);
						movea3(dy, ypos, 0f);
						drawa3(0f, ypos, 0f);
					}
               	}

                // continuation from a 2 or a 4 to first tick after maxlog 
                boolean end = false;
                int istart = ibeg;
                int idec = decade;
                while (!end) {
                    for (int i = istart; i < 10; i++) {

                        double next = (i)*Math.pow(10.0,(double) idec); 

                        if (next > maxv) {
                            end = true;
                            break;
                        }

                        float ypos = (float) ((log10(next) - minLog[1])
                                               *factor + offset);

                        movea3(dy, ypos, 0f);
                        drawa3(0f, ypos, 0f);
	               	    if (labels && i == 1 && (idec > decade || split[1]))
	 					    drwlbl(idec, true, T_BELOW | T_CENTRE);
                    }
                    istart = 1;
                    idec++;
                }
			}

        else if ((evry[1] > 0) && (ivry[1] > 0)) {	// linear division
			int icont = 0;
			float ypos = y3lo;
			while (ypos < y3lo + y3rng) {

				float ddy = dy;
				if (icont % ivry[1] == 0) ddy *= 2f;
            	 
				movea3(ddy, ypos, 0f);
				drawa3(0f, ypos, 0f);
				if (labels && (icont % ivry[1] == 0))
					drwlbl(Math.round(ypos), false, T_BELOW | T_CENTRE, 4);

				ypos += (double) evry[1];
				icont++;
			}
		}	


		// final plot around edges
		movea3(0f, res[1], 0f);
		drawa3(0f,0f, 0f);
		drawa3(res[0], 0f, 0f);
		drawa3(res[0], res[1], 0f);
		drawa3(0f, res[1], 0f);

	} 





	public void axisZ3(float[] res, float[] evry, double[] minLog, int[] ivry,
							float theta, float phi, boolean labels, boolean rhs,
							boolean[] split, double[] splitEvry) {

		double sEvry = 1.0;
   		float dx;
    	int just;

		vwindo3(0f, res[0],  0f, res[1],  0f, res[2], theta, phi);
		dx = res[0] / 50f;

		// labels as subscripts, on the left or right side
		if (rhs) just = T_SUB | T_RIGHT; else just = T_SUB | T_LEFT;
	
           if ((evry[2] > 0) && (ivry[2] < 0)) { // logarithmic

				double offset, factor;
				double maxv =  Math.pow(10.0, evry[2]);
				double minv =  Math.pow(10.0, minLog[2]); 
                int decade = (int) minLog[2];
                if (minLog[2] < 0) decade--;	// below log10
               	int ibeg = (int) Math.ceil( Math.pow(10.0, minLog[2]-decade) );

	    		// gap big enough for +/- min and 0 
               	if (split[2]) { 
					offset = 64.0*res[2]/D_WEHIRANGE;
					sEvry = 0.5*splitEvry[2]*offset/minv;	
				}
				else offset = 0.0;

                // extend linearly to offset gap, inc from 2 above gap
                factor = (res[2] - offset)
							/ (evry[2] - minLog[2]);
          
				// 2 minimum and 0 text sections above split grp region
               	if (split[2]) {

 					float zpos = z3lo;
					for (double value = -minv; value <= minv; value += minv) {

						movea3(dx*2f, 0f, zpos);
						drawa3(0f, 0f, zpos);
						if (labels && (value <= 0 || ibeg > 1))
								drwlbl(value, just, SPLITPLACES);
						zpos += offset/2.0;
               		}

					// plots in the split region
					int isplit = (int) (0.5*offset/sEvry);
					for (int m = -isplit; m <= isplit; m++) {

						zpos = z3lo + (float) (offset/2.0) + (float) (m*sEvry);
						movea3(dx, 0f, zpos);
						drawa3(0f, 0f, zpos);
					}
               	}


                // continuation from a 2 or a 4 to first tick after maxlog 
                boolean end = false;
                int istart = ibeg;
                int idec = decade;
                while (!end) {
                    for (int i = istart; i < 10; i++) {

                        double next = (i)*Math.pow(10.0,(double) idec); 

                        if (next > maxv) {
                            end = true;
                            break;
                        }

                        float zpos = (float) ((log10(next) - minLog[2])
                                               *factor + offset);

                        movea3(dx, 0f, zpos);
                        drawa3(0f, 0f, zpos);
	               	    if (labels && i == 1)
 						    drwlbl(idec, true, just);	// goes up to max dec
                    }
                    istart = 1;
                    idec++;
                }
			}

        else if ((evry[2] > 0) && (ivry[2] > 0)) {	// linear division
			int icont = 0;
			float zpos = z3lo;
			while (zpos < z3lo + z3rng) {

				float ddx = dx;
				if (icont % ivry[2] == 0) ddx *= 2f;
            	 
				movea3(ddx, 0f, zpos);
				drawa3(0f, 0f, zpos);
				if (labels && (icont % ivry[2] == 0))
					drwlbl(Math.round(zpos), false, just, 4);

				zpos += (double) evry[2];
				icont++;
			}
		}	

		// final projection
		movea3(0f, 0f, res[2]);
		drawa3(0f,0f, 0f);	
	} 

	


	/**
	 * Reuses the current theta and phi, so the angles must have been set by an earlier call.
	 */
	void vwindo3(float xlo, float xln,  float ylo, float yln,
					float zlo, float zln)
		{ vwindo3(xlo, xln, ylo, yln, zlo, zln, theta, phi); }

	void vwindo3(float xlo, float xln,  float ylo, float yln,
					float zlo, float zln, float theta, float phi) {

		// internal
		if (xln == 0f) xln = 1f;
		if (yln == 0f) yln = 1f;
		if (zln == 0f) zln = 1f;


		// retained in subproject3D
		x3lo = xlo;
		x3cntr = xlo + xln*0.5f;
		x3rng = xln;
		y3lo = ylo;
		y3cntr = ylo + yln*0.5f;
		y3rng = yln;
		z3lo = zlo;
		z3cntr = zlo + zln*0.5f;
		z3rng = zln;

		// range of scrn displays
		xscrnrng = SCALE3D * (ixmax - ixmin) / ROOT2;
		yscrnrng = SCALE3D * (iymax - iymin) / 2f;
		xscrncntr = (float) (ixmax + ixmin) * .5f;
		yscrncntr = (float) (iymax + iymin) * .5f;

		// angles for projections done from the GRP values

		this.theta = theta;
		this.phi = phi;

		ct = (float) Math.cos(theta);
		st = (float) Math.sin(theta);
		cp = (float) Math.cos(phi);
		sp = (float) Math.sin(phi);

		// The eye sits at the point perspective divides towards, OFF across and VUD back, scaled
		// back into data units; projection3D measures facing from it.
		zeye = OFF * cp * z3rng/yscrnrng + VUD * sp;
		xeye = (OFF * ct - VUD * st) * x3rng/xscrnrng;
		yeye = (-VUD * ct - OFF * st) * y3rng/yscrnrng;
	}


	
	
	////////////////////////////////////////////////////       edited rights methods - co-ordinates to 2D pixels
	
	void recta(float x, float y, float w, float h) { recta(x, y, w, h, false); }

	void recta(float x, float y, float w, float h, boolean fill) {

		// fill is filled rect
		int[] iA = rescal(x,y);	// scales current x point
		int[] iB = relscal(w,h);	// scales current x point

		rctabs(iA[0], iA[1], iB[0], iB[1], fill);
	}

	void rctabs(int i, int j, int iw, int ih) { rctabs(i, j, iw, ih, false); }

	void rctabs(int i, int j, int iw, int ih, boolean fill) {

		chkbnd(i,j); // left low limit, not width
		if (w_err > 0)
			return;

		// The rectangle is placed with its top at pH - j, so j gives the top edge in logical
		// upward y.
		if (fill)
			g2.fill(new Rectangle(i, pH - j, iw, ih));
		else
			g2.draw(new Rectangle(i, pH - j, iw, ih));
	}


	void swindo(int i, int iln, int j, int jln) {

		// screen pixel values assumed to be from 2nd 2D class
 		if (i < 0 || i >= pW) 
			ixmin = 0;
		else
			ixmin = i;
		// A width that is not positive or runs past the panel falls back to the panel edge; the
		// height is treated the same way.
		if (ixmin+iln > pW || iln <= 0)
			ixmax = pW;	
		else
			ixmax = ixmin + iln;
		if (j < 0 || j >= pH)
			iymin = 0;
		else
			iymin = j;
		if (iymin+jln > pH || jln <= 0)
			iymax = pH;
		else
			iymax = iymin + jln;
	}


	void vwindo(float xlo, float xln, float ylo, float yln) {

		// A zero width or height leaves the old window unchanged, which keeps the world-to-pixel
		// divisions finite.
		if (xln == 0f || yln == 0f)
			return;
		xmin = xlo;
		xmax = xlo + xln;
		ymin = ylo;
		ymax = ylo + yln;
	}



	float v_x(int i) {

		// Returns -1 for pixels outside the swindo rectangle or when it has zero width; callers
		// must treat -1 as "no value".
		if (i < ixmin || i > ixmax || ixmax == ixmin)
			return(-1f);
		return( ((float) (i - ixmin)) * (xmax - xmin)
						/ ((float) (ixmax - ixmin))   + xmin);

	}


	float v_y(int j_pix) {

		// The pixel row comes in Java2D downward form and is flipped to the upward logical y
		// first.
		int j = pH - j_pix; // converts j

		if (j < iymin || j > iymax || iymax == iymin)
			return(-1f);

		return( ((float) (j - iymin)) * (ymax - ymin)
						/ ((float) (iymax - iymin))   + ymin);
	}


    void graphicsCopy() { g2.setPaintMode(); }

    void graphicsXor() { g2.setXORMode(pBg);  } // equivalent of set icol-pBg in X11


	/**
	 * Returns null when the world window is empty; recta passes the result on without checking.
	 */
	int[] relscal(float x, float y) {

		// liberally bail without scaling - returns
		if (xmax == xmin || ymax == ymin)
			return null;

		int[] iA = new int[2];
		float r;

		r = x * ((float) (ixmax-ixmin)) / (xmax-xmin);
		// The +1 keeps a nonzero extent at least one pixel; results at or beyond Short.MAX_VALUE
		// leave the entry at 0.
		if (r < (float) Short.MAX_VALUE) iA[0] = (int) r + 1;

		r = y * ((float) (iymax-iymin)) / (ymax-ymin);
		if (r <  (float) Short.MAX_VALUE) iA[1] = (int) r + 1;

		return(iA);
	}



	// routine gets the coords only if it is a new position
	int[] rescal(float x, float y) {

		// liberally bail without scalingg - returns
		if (xmax == xmin || ymax == ymin)
			return null;

		int[] iA = new int[2];
		float r;

		// The +0.5 rounds to the nearest pixel when cast; e.g. x halfway across a 0..100 pixel
		// span gives 50.5, so 50.
		r = ( (x - xmin) * ((float)( ixmax - ixmin )) )
					/ (xmax - xmin) + (float) ixmin +.5f;
		if (r < (float) Short.MAX_VALUE ) iA[0] = (int) r;

		r = ( (y - ymin) * ((float)( iymax - iymin )) )
					/ (ymax - ymin)  + (float) iymin +.5f;
		if (r < (float) Short.MAX_VALUE) iA[1] = (int) r;

		return(iA);
	}


    /** 
     * Pixel coordinates of a world coordinate, e.g. for cursor use.
     */

    public int pixelCoordX(float x) { 
		if (xmax == xmin) return 0;

		float r = ( (x - xmin) * ((float)( ixmax - ixmin )) )
					/ (xmax - xmin) + (float) ixmin +.5f;
		// Out-of-range results fall back to 0 rather than overflow.
		if (r < (float) Short.MAX_VALUE ) return(int) r;
		return 0;
	}

    public int pixelCoordY(float y) { 
		if (ymax == ymin) return 0;

		float r = ( (y - ymin) * ((float)( iymax - iymin )) )
					/ (ymax - ymin)  + (float) iymin +.5f;
		// The result is flipped to Java2D downward rows, unlike rescal.
		if (r < (float) Short.MAX_VALUE) return pH - (int) r;
		return 0;
	}


/**
 * Sets w_err to 0 inside, 1 outside the swindo rectangle while clipping is on, and 2 outside the
 * whole panel; the panel test runs second so it wins.
 */
void chkbnd(int i, int j) {

	// note clipping checked before markers
	w_err = 0;
	// Bounds are inclusive, so ixmax and iymax themselves count as inside.
	if ( w_clip && ( (i < ixmin || i > ixmax) || (j < iymin || j > iymax) ) )
		w_err = 1;

	// note checked before markers
	if (i < 0 || i > pW || j < 0 || j > pH )
		w_err = 2;
}


	// A split axis needs a non-zero splitEvry: 1.0 ticks the split region at -1, 0 and 1.
	void axes(float evry, int ivry, int ival, int optOnOff, boolean grids, 
					boolean labels, boolean split)
		{ axes(evry, 0.0, ivry, ival, optOnOff, grids, labels, split, 1.0); }

	// version for vary
	void axes(float evry, double minLog, int ivry, int ival, int optOnOff,
					boolean grids, boolean labels, boolean split, double splitEvry) {

	 	int i, j, igrid, iddx, iddy, decade;
		float x, y, xsid, ysid;
		double value, factor, offset, sEvry = 1.0;
		int ixsid, iysid, idx, idy, ibeg, isplit, istart;	

		// Clipping is turned off while axes are drawn so tick marks and labels outside the window
		// still appear; both exits turn it back on.
		w_clip = false;

		ixsid = ixmin;
		iysid = iymin;
		xsid = xmin;
		ysid = ymin;
		idy = idx = 1 * optOnOff;

	 	// Log axes take evry and minLog as base-10 exponents; maxv and minv are the plotted end
	 	// values.
	 	double maxv =  Math.pow(10.0, evry);
		double minv =  Math.pow(10.0, minLog); 
        decade = (int) minLog;
        // Casting truncates towards zero, so a negative minLog is stepped down one more decade to
        // act as a floor; e.g. -0.5 gives decade -1.
        if (minLog < 0) decade--;	// below log10
       	// First tick multiplier in the starting decade; minLog 0.3 gives 10^0.3 ≈ 2.0, so ticks
       	// start at 2, while minLog 0 gives 1.
       	ibeg = (int) Math.ceil( Math.pow(10.0, minLog-decade) );



		// vertical axis when abs val above 1
		if (ival > 1 || ival < -1) {

				// note, so known when to draw vertical jobs
				igrid = ixmax - ixmin;	
	
				// A negative ival puts the vertical axis on the right edge and flips tick
				// direction to point inwards.
				if ( ival < 0 ) {
					ixsid = ixmax;	// hot right side
					xsid = xmax;
					idx = -idx;
				}

				// draw the kurb
	 			movabs(ixsid, iymax);
				drwabs(ixsid, iymin);


				// NOTE all y gridlines can refer to igrid

	           	if ((evry > 0) && (ivry < 0)) { // logarithmic

	    			// gap big enough for +/- min and 0 
                	if (split) { 
						// A split axis reserves 64/256 of the range at its low end for a linear
						// region covering -min, 0 and +min; the log decades fill the rest.
						offset = 64.0*(ymax - ymin)/D_WEHIRANGE;
						// Spacing of the small ticks in the split region, scaled so splitEvry in
						// data units maps into half the reserved gap against minv.
						sEvry = 0.5*splitEvry*offset/minv;	// scale min
					}
					else offset = 0.0;

                   // extend linearly to start below decade 1
                   factor = (ymax - ymin - offset)
								/ (evry - minLog);
          
					// 2 minimum and 0 text sections above split grp region
               		if (split) {

 						y = ymin;
						// Three passes place ticks for -min, 0 and +min, half a gap apart.
						for (value = -minv; value <= minv; value += minv) {
                        
							movea(xsid, y);

			              	if (grids && y > ymin)
                               	drwgrid(igrid, 0);
							drwrel((idx * 2), 0);
							if (labels && ival > 0)
								drwlbl(value, T_SUB | T_LEFT, SPLITPLACES);
							y += offset/2.0;
               			}


						// 3x3 grp plots in the split region
						isplit = (int) (0.5*offset/sEvry);
						for (i = -isplit; i <= isplit; i++) {

							y = ymin + (float) (offset/2.0) + (float)(i*sEvry);
							movea(xsid, y);
							drwrel(idx, 0);
						}
               		}

					iddx = 2*idx;
					boolean endAll = false;
					istart = ibeg;
					j = decade;

					// Walks multipliers 1..9 over successive decades, starting at ibeg in the
					// first, until the value passes maxv.
					while (!endAll) {
		                for (i = istart; i < 10; i++) {
                            
							value = (double) (i)*Math.pow(10.0, (double) j); 
							if (value > maxv) {
								endAll = true;
								break;
							}

						 	y = (float) ((log10(value) - minLog)
                                               *factor + offset);
                        
							movea(xsid, y);
	
							// Grid lines are drawn at each decade above 10^0 and at each
							// multiplier 3.
							if (grids && ((i == 1 && j > 0)
										|| i == 3))
								drwgrid(igrid, 0);
							drwrel(iddx, 0);
							if (labels && i == 1 && ival > 0)
								drwlbl(j, true, T_SUB | T_LEFT);
		                }
						istart = 1;
						j++;
					}

				}
				else if ((evry > 0) && (ivry > 0)) {
					i = 0;
					y = ymin;
					// This vertical loop includes ymax, while the horizontal loop below stops
					// short of xmax.
					while (y <=  ymax) {

						// Every ivry-th linear tick is a major tick, twice as long, and is the
						// only one gridded or labelled.
						iddx = i % ivry != 0 ? idx : 2*idx;
						movea(xsid, y);
	
						if (grids && (i % ivry == 0 && i > 0))
							drwgrid(igrid, 0);
						drwrel(iddx, 0);

						if (labels && (i % ivry == 0) && ival > 0)
							drwlbl(Math.round(y), false, T_SUB | T_LEFT, 4);
						y += (double) evry;
						i++;
					}
				}	
			}


		// no horizontal axis when abs val is 2
		if (ival == 2 || ival == -2) {
			w_clip = true;
			return;
		}
		igrid = iymax - iymin;
		if ( ival < 0 ) {
			iysid = iymax;
			ysid = ymax;
			idy  =  -idy;
		}

		// draw the kurb
	 	movabs(ixmax, iysid);
		drwabs(ixmin, iysid);

       	if ((evry > 0) && (ivry < 0)) { // logarithmic

    		// gap big enough for +/- min and 0 
           	if (split) { 
				offset = 64.0*(xmax - xmin)/D_WEHIRANGE;
				sEvry = 0.5*splitEvry*offset/minv;	// scale min
			}
			else offset = 0.0;

 			factor = ((xmax - xmin) - offset)
						/ (evry - minLog);
          
			// 2 minimum and 0 text sections above split grp region
           	if (split) {

				x = xmin;
				for (value = -minv; value <= minv; value += minv) {
					movea(x, ysid);

	              	if (grids && x > xmin)
                       	drwgrid(0, igrid);
					drwrel(0,(idy * 2));
					if (labels && ival > 0)
						drwlbl(value, T_BELOW | T_CENTRE, SPLITPLACES);
					x += offset/2.0;
           		}

				/* 3x3 grp plots in the split region */
				isplit = (int) (0.5*offset/sEvry);
				for (i = -isplit; i <= isplit; i++) {

					x = xmin + (float) (offset/2.0) + (float) (i*sEvry);
					movea(x, ysid);
					drwrel(0, idy);
				}
           	}

			iddy = 2*idy;    
			boolean endd = false;
			istart = ibeg;
			j = decade;

			while (!endd) {
		        for (i = istart; i < 10; i++) {
                            
					value = (i)*Math.pow(10.0, j);
					if (value > maxv) {
						endd = true;
						break;
					}

				 	x = (float) ((log10(value) - minLog)
                               						*factor + offset); 
                        
					movea(x, ysid);
	
					if (grids && (i == 1 && j > 0 || i == 3))
						drwgrid(0, igrid);
					drwrel(0, iddy);
					if (labels && i == 1 && ival > 0)
						drwlbl(j, true, T_BELOW | T_CENTRE);
		        }
				istart = 1;
				j++;
			}

		}
		else if ((evry > 0) && (ivry > 0)) {
			i = 0;
			x = xmin;
			while (x < xmax) {

				iddy = i % ivry != 0 ? idy : 2*idy;
				movea(x, ysid);
	
				if (grids && (i % ivry == 0 && i > 0))
					drwgrid(0, igrid);
				drwrel(0, iddy);

				if (labels && (i % ivry == 0) && ival > 0)
					drwlbl(Math.round(x), false, T_BELOW | T_CENTRE, 4);
				x += (double) evry;
				i++;
			}
		}	
		w_clip = true;
	}




/**
 * Draws one grid line in colour 2 with style XW_SPARSE at width XW_FINE, then returns to the start
 * point and restores the caller's colour, weight and style.
 */
void drwgrid(int i, int j) {

		int icol, isty, iwt;
	

		// save current colour
		icol = currentColour;
		isty = currentStyle;
		iwt = currentWeight;

		set_colour(2);
		linestyle(XW_FINE, XW_SPARSE);
		drwrel(i, j);	
		// Move back so the next tick is drawn from the axis, not from the far end of the grid
		// line.
		movrel(-i, -j);

		set_colour(icol);
		// linestyle takes weight first, so the saved weight and style are passed in that order.
		linestyle(iwt, isty);
}



	void linestyle(int weight, int style) {

		// null lines when zero
		if (weight < 1) weight= 1;
		if (weight != currentWeight) {

			// DEFAULTLINE is 1.0, so weight 1 reuses the shared default stroke instead of building
			// a new one.
			if (weight == DEFAULTLINE)
				g2.setStroke(defStroke);
			else
				g2.setStroke(new BasicStroke(weight,
								BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

			currentWeight = weight;
		}
		// Out-of-range styles are ignored and the previous style stays; 0 is solid and
		// 1..DASH_LIST.length are dashed.
		if (style >= 0 && style < lineStyles.length)
			currentStyle = style;
	}


	private String displayFilter(String raw) {
		int len;

		if ((len = raw.length()) > 0) {

			StringBuffer filtered = new StringBuffer(len);
			char ch;
	
			for (int i = 0; i < len; i++) {
	
				// filter out unprintable characters
				if (!Character.isISOControl(ch = raw.charAt(i)))
				   filtered.append(ch);
			}
	
			return filtered.toString();
		}
		return null;
	}


/**
 * Draws a string starting at the current software graphics cursor
 * position, justified and optionally rotated; the bounds are returned
 * in rect when it is not null.
 */
	void drwtxt(String string, int size, int justify)
		{ drwtxt(string, size, justify, 0, null); }

	void drwtxt(String string, int size, int justify, Rectangle rect)
		{ drwtxt(string, size, justify, 0, rect); }

	void drwtxt(String string, int size, int justify, int rotation, Rectangle rect) {

		// set default font at 10pt plain face
	   	Font font = new Font("SansSerif", Font.PLAIN, 10);

		FontMetrics fm = g2.getFontMetrics(font);

		double angle = 0.0, cos, sin; 
		int i, j, i_h_a, i_h_d, i_h, i_w;
		double	x_w, y_h, y_h_a, y_h_d;

		i_h_a = fm.getAscent();
		i_h_d = fm.getDescent();
		i_w = fm.getMaxAdvance();
		i_h = i_h_a + i_h_d;

		if (string == null)
			i_w = 0;
		else
		   	i_w = g2.getFontMetrics(font).stringWidth(string);


		x_w = i_w;
		y_h = i_h;
	  	y_h_a = i_h_a;

		y_h_d = y_h - y_h_a;



		if (rotation == 0) {
			i = i_w;
			j = 0;
			cos = 1.0;
			sin = 0.0;
		}
		else {
			// normalise to degrees 0, 360
			rotation = (rotation + 360) % 360;

			angle = Math.toRadians(rotation);
			cos = Math.cos(angle);
			sin = Math.sin(angle);
			i = (int)(x_w * cos);
			j = (int)(x_w * sin);
		}


		// pre-string plot TOTAL displacement by cos sin
		if ((justify & T_RIGHT) == 0) {
			// T_LEFT shifts the start back by the full width, so the text ends at the cursor.
			if ((justify & T_LEFT) != 0)	// LEFT
				movrel( (int)(-x_w * cos), (int)(-x_w * sin));
			else if ((justify & T_CENTRE) != 0)	// CENTRE
				movrel( (int)((-x_w * cos)*0.5), (int)((-x_w * sin)*0.5));	
		}

		if ((justify & T_BELOW) != 0)		// BELOW
			movrel((int)( y_h * sin), (int)(-y_h * cos));
		else if ((justify & T_BELOW_2) != 0)	// BELOW_2
			movrel( (int)(2.0*y_h * sin), (int)(-2.0*y_h * cos));
 		else if ((justify & T_BELOW_A) != 0)	// BELOW_A
			movrel((int)( (y_h_a) * sin), (int)(-(y_h_a) * cos));
		else if ((justify & T_ABOVE_A) != 0)	// ABOVE_A
			movrel((int)( -y_h_d * sin),  (int)(y_h_d * cos));
		else if ((justify & T_SUPER) != 0) {	// SUPER , half lower
			i += (int) (0.5*y_h * sin);
			j += (int) (-0.5*y_h * cos);
			movrel((int)( -0.5*y_h * sin),  (int)(0.5*y_h * cos));
		}
		else if ((justify & T_SUB) != 0)	{	// SUB
			movrel( (int) (0.5*y_h * sin),  (int)(-0.5*y_h * cos));
		}
	
		// only draw when string is not null
		if (string != null) {

			if (rotation != 0) {

 				// save old transform
				AffineTransform saveAT = g2.getTransform();
				AffineTransform rotAT = new AffineTransform();

				// position origin at translation offset
				rotAT.translate(ix_pix_now, iy_pix_now);

				// rotate at the origin, anticlockwise
				rotAT.rotate(-angle);
	
				// constrain subsequent drawings to the transform
				g2.transform(rotAT);
		
				// draw string at null offset
				g2.setFont(font);
				g2.drawString(string, 0, 0);
	
				// restore transform
				g2.setTransform(saveAT);
			}
			else {
	
				g2.setFont(font);
				g2.drawString(string, ix_pix_now, iy_pix_now);
			}
		}


		// rectangle for GUI drag usage
		if (rect != null) {

			rect.x = ix_pix_now;
			rect.y = iy_pix_now;

			if (rotation == 0) {
				rect.width = i_w;
				rect.height = i_h;
				rect.y -= i_h;	// hot top
			}
			else {
				// Bounding box of the rotated text: the sum of the absolute projections of its
				// width and height.
				rect.width = (int) (Math.abs(x_w * cos) + Math.abs(y_h * sin));
				rect.height = (int) (Math.abs(x_w * sin) + Math.abs(y_h * cos));

				if (rotation > 0 && rotation <= 90)  {	// base printed to right
					rect.x -= (int) (y_h * sin);
					rect.y -= rect.height;
				}
				else if (rotation > 90 && rotation <= 180) { // inv
					rect.x -= rect.width;
					rect.y -= (int) (x_w * sin);
				}
				else if (rotation > 180 && rotation <= 270)  {	// char to left
					rect.x += (int) (x_w * cos);
				}
				else {	// rotation 270 -> 360 base to 1st
					rect.y -= (int) (y_h * cos);
				}
			}
		}


		// post-string plot TOTAL displacement by cos sin
		movrel(i, j);

	}


	void txtLF(int num, int size) { // num is nt of lines to SKIP

	   	// set default font at 10pt plain face
	   	Font font = new Font("SansSerif", Font.PLAIN, 10);
			
		int	 i_h = g2.getFontMetrics(font).getAscent() +
						g2.getFontMetrics(font).getDescent();

		movrel( 0, -(num * i_h));
	}



private String truncateString(double val, int places) {

			int i, MAX = 4;
			long ival = 0L;
			double pow = 0.0;
			String s;
			boolean negative;
			// Largest integer allowed with the given number of digits; places 2 gives 100, so 99
			// at most.
			long mask = (int) Math.pow(10.0, places);

			negative = val < 0.0;
			if (negative) val = -val;

			// find exponential to shift significant factor by
			for (i = MAX; i >= -MAX; i--) {
	    		pow = Math.pow(10.0, (double) i);
	    		if ((ival = Math.round(val*pow)) < mask)
					break;
			}
			// re-convert using this exponetial to truncate
			val = (double) ival/pow;

			// Whole numbers drop the trailing ".0" and values below 1 drop the leading zero.
			if ((s = String.valueOf(val)).endsWith(".0"))
	    		s = s.substring(0, s.length()-2);	// discard point
			else if (s.startsWith("0."))
			    s = s.substring(1, s.length());	// discard zero

			if (negative) return "-" + s;
			return s;
	} 

	// log indicates form of label
	void drwlbl(int i, boolean log, int just) { drwlbl(i, log, just, 0); }
	
	// when not log, plotEvry is the length from which thousands are shortened into 'k's
	void drwlbl(int i, boolean log, int just, int plotEvry) {

        String s = String.valueOf(i);
		int	 lng;

		// Log labels are printed as an exponent of 10 and only single digits are drawn.
		if (log && i > 9) return;

		// Non-log labels with at least plotEvry digits that end in "000" are shortened to k; e.g.
		// 5000 with plotEvry 4 becomes "5k".
		if (!log && plotEvry > 0  
                    && (lng = s.length()) >= plotEvry
                    && s.endsWith("000"))
			s = s.substring(0, lng-3) + "k";

		drwlbl(s, log, just);
	}


	void drwlbl(double v, int just, int places) {

        String s =  truncateString(v, places);

		drwlbl(s, false, just);
	}


	void drwlbl(String s, boolean log, int just) {
        // log labels draw the base, then the exponent as a superscript
        if (log) {
             drwtxt("10 ", 1, just);
             drwtxt(s, 1, T_SUPER | T_LEFT);
        }
		else drwtxt(s, 1, just);
	}


	//////////////////////////////////////////////////////////      GRP methods


	void set_background() {
		pBg = xwColour[0];
		pFg = xwColour[1];
		gd.dsp.setBackground(pBg);
	}


	void set_colour(int icol) {
		// The index wraps modulo maxColour, so 17 selects colour 1; a negative index still throws.
		currentColour = icol % maxColour;
		g2.setColor(xwColour[icol % maxColour]);
	}

	void set_dot_size(int size) { if (size >= 0) dot_size = size; }

	void bleep(int volume) { Toolkit.getDefaultToolkit().beep(); }

    // DECIMAL LOG
    double log10(double x) { return (LOG10e * Math.log(x));  }

}

/*
 *  ==========================================================================
 * end of class ... Plotter
 */
