/**
 * Shared 2D plot frame: it sizes the plotting area inside fixed margins, marks the split point of
 * log axes and draws both axes with tick labels and parameter names. A subclass such as DotPlot
 * calls frame, then drawSplitBgnd, then draws its data in a 0..256 window and calls contour_axes
 * last. contour_axes calls frame again and switches the plotter window to the parameters' linear
 * ranges, so anything drawn after it uses those units. width and height are set by frame and read
 * by contour_axes to place labels.
 */
public class FCS2DDisplay extends FCSDisplay {

    public static final int PRECISION = 1024;

    public int width;
    public int height;
    public int top;
    public float scale;
    public float res;
    public int ivry;
    public float oldVx;
    public float oldVy;
    public float newVx;
    public float newVy = 0.0f;

    public boolean buttonPress = false;

    public FCS2DDisplay(GDisplay gd) {
        super(gd);
    }

    /**
     * For x (parameter[0]) and y (parameter[1]), a log axis without flogflg gets a thick line in
     * the split colour at 64 of 256, a quarter of the way along. Line style and colour are
     * restored afterwards so later drawing is not thick.
     */
    void drawSplitBgnd() {
        //it is supposed that the linear area is fixed...
        p.vwindo(0, 256, 0, 256);

        p.setRGBColour(SPLITBGND);
        p.linestyle(Plotter.XW_THICK, Plotter.XW_SOLID);
        if (gd.cSymph.fs.logflg[gd.parameter[0]] &&
                !gd.cSymph.fs.flogflg[gd.parameter[0]]) {
            p.movea(64, 0);
            p.drawa(64, 256);
        }
        if (gd.cSymph.fs.logflg[gd.parameter[1]] &&
                !gd.cSymph.fs.flogflg[gd.parameter[1]]) {
            p.movea(0, 64);
            p.drawa(256, 64);
        }
        p.linestyle(Plotter.XW_FINE, Plotter.XW_SOLID);
        p.set_colour(1);
    }


    void contour_axes() {
        float evry;
        double minLog;
        double splitEvry = 0;
        boolean split;

        float[] res = new float[2];
        frame();

        int i;
        for (i = 0; i < 2; i++) {
            // The axis window is in each parameter's linear range, not the 0..256 window used for
            // the dots.
            res[i] = gd.cSymph.fs.linRange[gd.parameter[i]];
        }
        p.vwindo(0, res[0], 0, res[1]);

        p.linestyle(0, Plotter.XW_SOLID);  /*must have at least a solid line*/

        p.set_colour(1);
        // The first pass places the x label centred below the plot. The end of the loop switches
        // to the y label, at the left edge and vertically centred, rotated 90 degrees.
        int ix_lab = L_MARGIN + width / 2;
        int iy_lab = 0;
        int justify = Plotter.T_ABOVE_A | Plotter.T_CENTRE;
        int rotation = 0;

        for (i = 0; i < 2; i++) {
            int p_num = gd.parameter[i];

            if (gd.cSymph.fs.logflg[p_num]) {
                evry = gd.cSymph.fs.logrng[p_num];
                ivry = -1;
                // The split test matches drawSplitBgnd: a log axis splits unless flogflg is set.
                split = !gd.cSymph.fs.flogflg[p_num];
            } else {
                evry = getEvry(res[i]);
                ivry = IVRY;
                split = false;
            }

            if (split) {
                minLog = gd.cSymph.fs.minSplitLog[p_num];
                splitEvry = getSplitEvry(gd.cSymph.fs.minSplitVal[p_num]);
            } else {
                minLog = gd.cSymph.fs.minLog[p_num];
            }

            // Each axis gets two calls: the first passes axis -(i+1), interval 0 and both flags
            // false; the second passes axis i+1 with ivry, a grid only when GRIDS is set in show,
            // and labels on.
            p.axes(evry, minLog, 0,
                    -(i + 1), -2,
                    false, false, split, splitEvry);
            p.axes(evry, minLog, ivry,
                    (i + 1), -2, (show & GRIDS) != 0,
                    true, split, splitEvry);
            p.movabs(ix_lab, iy_lab);
            drawParLabel(0, p_num, justify, rotation, parArea[i], gd.instrName[i]);

            ix_lab = 0;
            iy_lab = FOOT + height / 2;
            justify = Plotter.T_BELOW | Plotter.T_CENTRE;
            rotation = 90;
        }
    }

    /**
     * Same layout as in DotPlot3D: the panel less the margins, with its lower-left corner at
     * (L_MARGIN, FOOT).
     */
    void frame() {
        width = p.xAbs() - L_MARGIN - R_MARGIN;
        height = p.yAbs() - FOOT - HEAD;
        int left = L_MARGIN; // so plot shifts within panel
        int base = FOOT;

        p.swindo(left, width, base, height);
    }


}//class
