/*
 * Renders three cell parameters as a rotatable 3D scatter in an off-screen image, and turns mouse
 * drags into deltas handed to dragDisplay. update rebuilds the image only when a full repaint is
 * flagged, the panel size has changed or no image exists yet; otherwise it just copies the cached
 * image to the screen. A rebuild draws the 3D base and axes through the plotter, then plots the
 * dots of gd.d3DArray one z slice at a time in increasing z, so later slices are drawn over
 * earlier ones, and finally closes the cube's top and adds labels. mousePressed records the drag
 * origin that mouseDragged measures from.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterGraphics;

/**
 * 3D dot plot, rotated by scale[ROT] and tilted by scale[TILT], drawn depth-ordered into an
 * off-screen image.
 */
public class DotPlot3D extends FCSDisplay {

    public static final int PRECISION = 1024;
    public static final int ROTATEDEF = 6;

    private int width;
    private int height;
    private int top;
    private float scale;
    private float res;
    private float oldVx;
    private float oldVy;
    private float newVx;
    private float newVy = 0.0f;
    private float anchorX;
    private float anchorY;
    private boolean buttonPress = false;
    private boolean regionDone = false;

    /**
     * Private and set only by the constructor, so both mouse handlers in this class always take
     * their drag branch.
     */
    private boolean display3DDragging = false;


    public DotPlot3D(GDisplay gd) {

        super(gd);
        display3DDragging = true;
    } //constructor

    @Override
    public void paint(Graphics g) {
        update(g);
    }

    @Override
    public void update(Graphics g) {
        // Per-axis arrays, with index 0, 1 and 2 following gd.parameter[0..2] (x, y, z), filled by
        // the loop below and passed to base3 and axisZ3; this local res hides the float field of
        // the same name.
        float[] res = new float[3];
        int[] ivry = new int[3];
        float[] evry = new float[3];
        double[] minLog = new double[3];
        double[] splitEvry = new double[3];
        boolean[] split = new boolean[3];

        // Java's % keeps the sign, so a negative rotation stays negative and the loop below lifts
        // it into 0..359: -90 % 360 is -90, plus 360 gives 270. Tilt is only clamped from below.
        int rot = gd.cSymph.fs.scale[FileSpec.ROT] % 360;
        int tilt = gd.cSymph.fs.scale[FileSpec.TILT];
        while (rot < 0) {
            rot += 360;
        }
        if (tilt < 0) {
            tilt = 0;
        }

        float theta = rot * DEG_TO_RAD; // degrees to radians
        float phi = tilt * DEG_TO_RAD;

        // The plotter's size from its last set call; a difference from getSize below means the
        // panel was resized and the image must be rebuilt.
        int oldWidth = p.xAbs();
        int oldHeight = p.yAbs();
        // rhs holds for rotations strictly between 45 and 225 degrees. It is passed to axisZ3 and
        // picks the z label justification, to the left or the right.
        boolean rhs = (rot > 45) && (rot < 225);

        Dimension d = getSize();
        if (fullPaint ||
                (d.width != oldWidth) ||
                (d.height != oldHeight) ||
                (offImage == null)) {

            // The image is reallocated only when the panel size differs from the last allocation;
            // otherwise it is reused and cleared with the background colour.
            if ((offGraphics == null) ||
                    (d.width != offDimension.width) ||
                    (d.height != offDimension.height)) {
                offDimension = d;
                offImage = createImage(d.width, d.height);
                offGraphics = offImage.getGraphics();
            }
            // Binding the plotter to the off-screen graphics sends all the drawing below into the
            // cached image rather than to the screen.
            p.set(offGraphics);
            offGraphics.setColor(getBackground());
            offGraphics.fillRect(0, 0, d.width, d.height);

            frame();

            p.vwindo(0, 256, 0, 256);
            for (int i = 0; i < 3; i++) {
                int p_num = gd.parameter[i];

                // A log axis takes its range from logrng and uses -1 as ivry; a linear axis gets
                // its spacing from getEvry and uses IVRY. The split flag then picks minSplitLog or
                // minLog as the axis start.
                res[i] = gd.cSymph.fs.linRange[p_num];
                if (gd.cSymph.fs.logflg[p_num]) {
                    evry[i] = gd.cSymph.fs.logrng[p_num];
                    ivry[i] = -1;
                    split[i] = gd.cSymph.fs.splitflg[p_num];
                    splitEvry[i] = getSplitEvry(gd.cSymph.fs.minSplitVal[p_num]);
                } else {
                    evry[i] = getEvry(res[i]);
                    ivry[i] = IVRY;
                    split[i] = false;
                    splitEvry[i] = 1.0; // non zero default
                }

                if (split[i]) {
                    minLog[i] = gd.cSymph.fs.minSplitLog[p_num];
                } else {
                    minLog[i] = gd.cSymph.fs.minLog[p_num];
                }
            }

            p.set_colour(1);
            p.base3(res, evry, minLog, ivry, theta, phi,
                    (gd.show & GDisplay.LABELS) != 0, split, splitEvry);
            // hideZ3 decides whether the z axis is drawn here, beneath the dots, or after the top
            // frame further down; exactly one of the two axisZ3 calls runs per rebuild.
            if (p.hideZ3()) {
                p.axisZ3(res, evry, minLog, ivry, theta, phi,
                        (gd.show & GDisplay.LABELS) != 0, rhs,
                        split, splitEvry);
            }
            // Sets the projected 0..256 cube that the pointa3, movea3 and drawa3 calls below use.
            p.vwindo3(0, 256, 0, 256,
                    0, 256, theta, phi);

            if ((gd.show & GDisplay.LABELS) != 0) {
                int justify;

                p.movabs(L_MARGIN, 0);
                p.drwtxt("Rotation: " + rot + " Tilt: " + tilt,
                        1, Plotter.T_ABOVE | Plotter.T_RIGHT);

                p.set_colour(1);
                justify = Plotter.T_BELOW_2 | Plotter.T_CENTRE;

                // The y name goes at the far end of the y axis and the x name at the far end of
                // the x axis, both centred below that point.
                p.movea3(0, 256, 0);
                int p_num = gd.parameter[1];
                drawParLabel(0, p_num, justify, 0, parArea[1], gd.instrName[1]);

                p.movea3(256, 0, 0);
                p_num = gd.parameter[0];
                drawParLabel(0, p_num, justify, 0, parArea[0], gd.instrName[0]);
            }

            p.linestyle(dotSize, Plotter.XW_SOLID);

            // Smaller of scale[0] and the gated count: with scale[0] 5000 and 3200 gated cells,
            // 3200 dots are scanned.
            int maxDots = (gd.cSymph.fs.scale[0] < gd.cSymph.fs.gated) ?
                    gd.cSymph.fs.scale[0] : gd.cSymph.fs.gated;

            int j, k;
            //plot dots according to depth

            for (k = 0; k < 64; k++) {
                // Colour is reset per slice. Only the first set bit among C_CODE, G_CODE, HC_CODE,
                // CL_CODE and PC_CODE takes effect.
                p.set_colour(1);
                // Each of the 64 passes rescans every dot and keeps those whose integer z*64/256
                // equals k, so z 0..3 land in slice 0, z 130 in slice 32 and z 255 in slice 63;
                // null entries are skipped.
                for (j = 0; j < maxDots; j++) {
                    if (gd.d3DArray[j] == null) {
                        continue;
                    }
                    // A z of 256 gives 64, which matches no pass, so such a dot is not drawn.
                    if (((gd.d3DArray[j].z * 64) /
                            256) == k) {
                        if ((gd.style & GDisplay.C_CODE) != 0) {
                            p.set_colour(gd.d3DArray[j].rCol);
                        } else if ((gd.style & GDisplay.G_CODE) != 0) {
                            p.set_colour(gd.d3DArray[j].gCol);
                        } else if ((gd.style & GDisplay.HC_CODE) != 0) {
                            p.set_colour(gd.d3DArray[j].hCol);
                        } else if ((gd.style & GDisplay.CL_CODE) != 0) {
                            p.set_colour(gd.d3DArray[j].clCol);
                        } else if ((gd.style & GDisplay.PC_CODE) != 0) {
                            // With PC_CODE each drawn entry must be a ColDot3D or this cast
                            // throws; its colour bytes are read unsigned through & 0xFF.
                            ColDot3D cD = (ColDot3D) (gd.d3DArray[j]);
                            p.setRGBColour(new Color(cD.r & 0xFF,
                                    cD.g & 0xFF,
                                    cD.b & 0xFF));
                        }
                        if ((gd.style & GDisplay.S_DOTS) != 0) {
                            // The size byte is a percentage of dotSize read as 0..255: dotSize 2
                            // with size 150 gives 3, and size 40 gives 0, which is raised to 1.
                            int size = dotSize * (gd.d3DArray[j].size & 0xFF) / 100;
                            if (size <= 0) {
                                size = 1;
                            }
                            p.pointa3(gd.d3DArray[j].x, gd.d3DArray[j].y,
                                    gd.d3DArray[j].z, size);
                        } else {
                            p.pointa3(gd.d3DArray[j].x, gd.d3DArray[j].y,
                                    gd.d3DArray[j].z, 0);
                        }
                    }
                }
            }

            /* plot 3d frame */
            p.linestyle(Plotter.XW_FINE, Plotter.XW_SOLID);
            p.set_colour(1);

            // Closes the top face of the cube at z 256 with four edges, ending back at the
            // starting corner.
            p.movea3(0, 256, 256);
            p.drawa3(0, 0, 256);
            p.drawa3(256, 0, 256);
            p.drawa3(256, 256,
                    256);
            p.drawa3(0, 256, 256);

            if (!p.hideZ3()) {
                p.axisZ3(res, evry, minLog, ivry, theta, phi,
                        (gd.show & GDisplay.LABELS) != 0, rhs,
                        split, splitEvry);
                // As after the first axisZ3 call, the projected window is set again once the z
                // axis is drawn.
                p.vwindo3(0, 256, 0, 256,
                        0, 256, theta, phi);
            }

            if ((gd.show & GDisplay.LABELS) != 0) {
                p.set_colour(1);
                int justify;
                // The z label's side follows rhs, matching the justification axisZ3 was given.
                if (rhs) {
                    justify = Plotter.T_ABOVE | Plotter.T_LEFT;
                } else {
                    justify = Plotter.T_ABOVE | Plotter.T_RIGHT;
                }

                p.movea3(0, 0, 256);
                int p_num = gd.parameter[2];
                drawParLabel(0, p_num, justify, 0, parArea[2], gd.instrName[2]);
            }

            fullPaint = false;
            reportPaint();
        } // if paint

        // For printer graphics the cached image is not copied onto g.
        if (!(g instanceof PrinterGraphics)) {
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            g.drawImage(offImage, 0, 0, this);
        }
    }


    @Override
    public void mouseDragged(MouseEvent me) {
        // This method does not move oldX and oldY after a delta, so each delta is measured from
        // the press point: pressing at x 100 and dragging through 110 and 120 passes 10 and then
        // 20. A negative origin means none is recorded, and the first drag event only stores one.
        if (display3DDragging) {
            newX = me.getX();
            newY = me.getY();
            if (oldX >= 0 && oldY >= 0) {
                int deltaX = newX - oldX;
                int deltaY = newY - oldY;
                dragDisplay(deltaX, deltaY);
            } else {
                oldX = newX;
                oldY = newY;

            }
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // A popup trigger opens the menu instead of setting a drag origin.
        if (me.isPopupTrigger()) {
            maybeShowPopup(me);
        } else if (display3DDragging) {
            oldX = me.getX();
            oldY = me.getY();
        }
    }


    /**
     * The plot area is the panel less the side margins and the header and footer, placed with its
     * lower-left corner at (L_MARGIN, FOOT).
     */
    void frame() {
        width = p.xAbs() - L_MARGIN - R_MARGIN;
        height = p.yAbs() - FOOT - HEAD;
        int left = L_MARGIN; // so plot shifts within panel
        int base = FOOT;

        p.swindo(left, width, base, height);
    }

    /**
     * Adds the first size entries of gd.rArray; size 0 returns 0 and a size above the array length
     * throws.
     */
    float sum_real_array(int size) {
        int i;
        float count = 0;


        for (i = 0; i < size; i++) {
            count += gd.rArray[i];
        }

        return count;
    }

}//class
