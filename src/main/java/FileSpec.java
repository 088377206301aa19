/*
 * Reads a list-mode FCS data file and turns its events into display data. The constructor runs
 * readHeader, which parses the fixed preamble for segment offsets and searches the delimited text
 * segment for keywords. From these it fills per-parameter ranges, byte widths, log settings, a
 * compensation matrix and the channel conversion factors of setSplitParameters. readList then
 * streams the data segment, decodes each event's parameters, optionally compensates them, maps
 * them to 0..255 channels and accumulates histograms, contour grids and dot arrays in the GDisplay
 * it is given, with optional density smoothing afterwards. A separate path, prelude then repeated
 * getNextNote calls then postlude, walks events one at a time through a shared buffer and open
 * stream to build Note objects. Static helpers check file types and extract header values, and
 * interpret evaluates gate expressions against per-cell region, window and cluster state.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class FileSpec
{
/*******************************************************************************
*******************************************************************************
    Class:
        FileSpec
    Purpose:
        Holds information about file as read from disk.
*******************************************************************************
*******************************************************************************/

/*******************************************************************************
    Class scope - CONSTANTS 
*******************************************************************************/

    public static final byte CLEARBYTE = 32; 
    /**
     * prelude reads at most this many bytes of the data segment up front; getPar pulls further
     * bytes from the stream it leaves open.
     */
    public static final int DEFBUFSIZ = 1000000; /* default read buffer size */
    /**
     * Per-parameter arrays get this length and nPars is capped at it; a file with more parameters
     * keeps the full count in acqPars so their bytes can still be skipped.
     */
    public static final int MAXPARS = 64; /* maximum number of parameters */
    /**
     * Fallback for a missing $PnR or $GnR value, and the number of display channels per axis;
     * channel values are clamped to 0..255.
     */
    public static final int WEHIRANGE = 256; /* force linear range */
    public static final int ARRAYSIZE = 256;
    /**
     * Width of a colour band in incrementDotp: 1 + channel / 32 gives bands 1..8, e.g. channel 200
     * falls in band 7.
     */
    public static final int HC_SEGMENT = ARRAYSIZE / 8;
    /**
     * Side of the coarse density grid for smoothed contours unless the SUPER style selects the
     * full 256; kernConv also scales smooth by size2D / CONSIZE.
     */
    public static final int CONSIZE = 64;
    /**
     * In split-log scaling, channels below 64 show small values linearly and channels 64..255 the
     * log part; the linear part is centred on channel 32 (HALFMINSPLITCHAN), where a value of 0
     * lands.
     */
    public static final int MINSPLITCHAN = 64;
    public static final double SPLITDECADES = 3.0;
    /**
     * 1/ln 10, so log10(x) = LOG10e * ln x.
     */
    public static final double LOG10e = 1.0 / Math.log(10.0);
    /**
     * Count of events a neighbourhood must reach in nearNeighbours, and the largest step smooth
     * will search.
     */
    public static final int NEARN = 32;
    /**
     * readList buffers at most this many events at once; createArray sizes dot arrays to at least
     * this many, limited by total.
     */
    public static final int MAX_CELLS = 100000;
    /****** See GDisplay for modes screen etc *********/
/* Bit numbers for modifying properties */
    public static final int VERT = 0; /* vertical error bars */
    public static final int DOTS_N = 0; /* size of dots (number of pixles) */
    public static final int LEVELS = 0; /* number of contours */
    public static final int COLOURS = 1; /* point colours on or off */
    public static final int STYLES = 2; /* appearance - only some of these available */
    public static final int ROT = 3; /* rotation angle */
    public static final int TILT = 4; /* 3D tilt angle */
    public static final int SCALEDIMENSION = 5; /* histogram scale */
/* values for properties */
    public static final int VERT0 = 0; /* initial vertical error bars value */
    public static final int LEVELS0 = 3; /* initial levels in contour plot =*8-1 */
    public static final int ROT0 = 30; /* initial rotation angula */
    public static final int TILT0 = 20; /* initial 3D tilt angle */
    public static final int DOTS0 = 2000; /* default minumum for number of non-zero pixels */
    /* modes for gates */
    public static final int R = (int)'R'; /* value for gating on RG gate */
    public static final int W = (int)'W'; /* value for gating on Window gate*/
    public static final int C = (int)'C'; /* value for gating on Cluster gate*/
    public static final int B = (int)'B'; /* value for fuzzy gating on Cluster gate*/
    /* logical operators for boolean gates */
    public static final int AND = (int)'*';
    public static final int OR = (int)'+';
    public static final int NOT = (int)'-';
    public static final int BRA = (int)'(';
    public static final int KET = (int)')';
    private final int REGION = 1;
    private final int WINDOW = 2;
    private final int CLUSTER = 3;
    /**
     * A log range outside (0, 6] decades is treated as unset and replaced.
     */
    private final float MAXLOGRANGE = 6.0F;
    /**
     * Default decade count when the header gives no usable log range.
     */
    private final float STDLOGRANGE = 4.0F;
    /**
     * Event count used when $TOT is missing or not positive.
     */
    private final int DEFTOTAL = 100;
    /**
     * Upper limit on events read per file; larger $TOT values are clipped to it.
     */
    private final int MAXTOTAL = 10000;
    private final int STDLEVELS = 10;
    public static final int MAXLEVELS = 30;
    private final int MINDOTARRAY = 100000;
    private final double BACKGROUND = 3.0;
    /**
     * When the first number in the CREATOR value is at least this, spillover values are read as
     * columns rather than rows.
     */
    private final float DIVATRANSPOSE = 4.1F;
    private final int INTSIZE = 4;
    private final int MAXBYTE = 255;
    /**
     * prelude divides ranges above this by it to form scales, e.g. 1024 / 127 = 8.
     */
    private final int MAXPOSBYTE = 127;
    private final int REPEATMIN = 3;

/*******************************************************************************
    INSTANCE values
*******************************************************************************/

    /* Other parameters */
    /* identify */
    public GDisplay gd;
    public int num;
    public int id;
    public String name; /* data file name */
    public String pathname; /* folderName+pathSeparator+fileName */
    public String msgS; /* why the file could not be read, null once its header is read */
    /* header -WORD*/
    public String fcsVersion;
    public byte mode;
    public byte datatype;
    public String title;
    /* per cell */
    /*****************/
    public int total;
    public int gated;
    public int linked;
    /*****************/
    /* per parameter */
    public int acqPars;
    public int nPars; /* lesser of acqPars and parameter count */
    public String[] parname;
    public String[] parstain;
    public String[] label;
    public boolean[] logflg; /* flag set if parameter is by default logged */
    public boolean[] flogflg; /* user can override flg */
    public boolean[] splitflg; /* flag when one-decade off-range value split into */
                               /* second-class size range */
    public float[] logrng;
    public float[] resolution; /* units per step */
    public float[] timeFactor; /* include time factor */
    public float timeStep; /* time factor */
    public boolean timePar[]; /* true if parameter is proportional to time */
    /******************/
    /* Gate Data: */
    public Gate gate;
    public int gateIndex;
    /* Cluster Data: */
    /******************/
    public int clusterPar;
    public int clusterChan;
    /******************/
    /* ScatterPlot data: */
    /******************/
    public int smooth; /* smoothing factor */
    public boolean compensate; /* compensate flag */
    public boolean ratio; /* calculate ratio flag */
    public int [] scale; /* [0]-cells, [1-4]-scale:x,y,z,r */
    public float [] rScale;
    /**
     * Capacity of the dot array chosen by createArray; dot plots stop adding points once gated
     * reaches it.
     */
    public int dArraySize; /* max valid dArray element */
    private int linkDimension;
    /**
     * Side of the density grid, 64 or 256, set by createArray in contour mode and read by
     * nearNeighbours and kernConv.
     */
    private int size2D = 0; /* size used in building 2D arrays */
    public boolean linking; /* linking on */
    public boolean virgin; /* indicates no un-gated data has
                              been read into cSymph data arrays */
    /* .fcs file data */
    public int hdrStrt;
    public int hdrEnd;
    public int dataStrt;
    public int dataEnd;
    /**
     * The raw text segment; its first byte is the delimiter that separates every key from its
     * value.
     */
    public byte[] header;
    public byte dlt; /* delimiter */
    private boolean byteRev; /* true if byte order is reversed */
    private String date;
    private String btim;
    private String etim;
    private int[][] pWind; /* parameter windows */
    private int[][] gWind; /* gate windows */
    private int[][][] sRiArray;
    private int[][][] sWiArray;
    private int[][][] sGiArray;
    /* r,w,g functions */
    private boolean [] r;
    private boolean [] w;
    private boolean [] g;
    private boolean localMap = false;
    private boolean localWin = false;
    private int cl; /* cluster membership number */
    
    /**
     * Neighbour radius per coarse grid cell, written by nearNeighbours and used as the kernel
     * radius by kernConv.
     */
    private int [][] n_n;

    public int[] pRange; /* parameter range */
    public int[] linRange; /* range in linear units */
    public int[] gRange; /* Gate display range values 	*/
    public int[] pBits; /* parameter number of bits parameter range */
    public boolean remote;
    public boolean reReadable;
    private URL fileURL;
    private double[] aflt;
    /**
     * Per-parameter log limits and conversion factors, allocated with nPars entries at the end of
     * readHeader and filled by setSplitParameters; channelValuesAll and realValueFromChan read
     * them.
     */
    public double[] maxLog;
    public double[] minSplitLog;
    public double[] minLog;
    public double[] minSplitVal;
    private double [] splitLogRng;
    private double [] splitLogFactor;
    private double[] logFactor;
    private double[] loValFactor;
    private double[] linFactor;
    private byte[] preamble;
    /**
     * Event bytes and read position, shared between prelude and getPar and reused by readList.
     */
    private byte[] buffer;
    private int bufIndex;
    /**
     * Data stream opened by prelude, read from by getPar when the buffer runs short, and closed by
     * postlude.
     */
    private FileInputStream finp;
    private int cellN;
    private int cellSiz; /* bytes per cell of all acquired parameters */
    /**
     * Values of the last cell decoded by getPar, scaled to 0..1 before getNextNote reads them.
     */
    private double[] fpar;
    private int[] scales;
    /**
     * Byte positions for assembling each parameter: the decode loop runs from loLim to hiLim and
     * shifts each byte by 8 times its position, so with byteRev the first byte is the most
     * significant.
     */
    private int[] loLim;
    private int[] hiLim;
    /**
     * Marks the parameters named in the spillover matrix; extractSpill sets it and calcComp
     * changes only these.
     */
    public boolean[] compOn;
    /**
     * Row i holds the inverted-spillover coefficients applied to parameter i; rows of parameters
     * outside compOn are identity.
     */
    public double[][] compMat;
    /**
     * Offset subtracted in calcComp from the other compensated parameters' raw values before their
     * coefficients are applied.
     */
    public double[] backGnd;
    /* Note index for indexing of header data is set to 0 after
       field name if only {\em one} or {\em different} fields are sought;
	   it is set to the relative index of {\em first} number if {\em
   	   same} type is {\em indexed} */
    final int BITINDEX = 2; /* position of number in array of searched header words */
    /**
     * Each index is the position of the 'n' byte in its key template, which numberedKey replaces
     * with the parameter number.
     */
    final int GRNGINDEX = 2; /* position of number in array of searched header words */
    public static final int PARNAMEINDEX = 2; /* position of number in array of searched header words */
    final int PARSTAININDEX = 2; /* position of number in array of searched header words */
    final int RNGINDEX = 2; /* position of number in array of searched header words */
    final int PWDWINDEX = 2; /* position of number in array of searched header words */
    final int GWDWINDEX = 2; /* position of number in array of searched header words */    
    final int ORIGINDEX = 6; /* position of number in array of searched header words */
    final int LOGFLGINDEX = 10; /* position of number in array of searched header words */
    final int LOGFLGFCSINDEX = 2; /* position of number in array of searched header words */
    final int LOGFLGFCS2INDEX = 2; /* position of number in array of searched header words */
    /**
     * A 10-byte version string followed by six 8-byte offset fields (10 + 6 * 8 = 58); only the
     * first four offsets are parsed.
     */
    public static final int FCSPREAMBLESIZE = 58; /* size of fixed-format preamble part of FCS data */  
    public static final int FCSVERSIONSIZE = 10;
    public static final int FCSOFFSETSIZE = 8;
    /**
     * Floating copies of the integer constants so the conversion formulas use double arithmetic.
     */
    public static final double D_MINSPLITCHAN = MINSPLITCHAN;
    public static final long HALFMINSPLITCHAN = MINSPLITCHAN / 2;
    public static final double D_HALFMINSPLITCHAN = HALFMINSPLITCHAN;
    public static final float F_WEHIRANGE = WEHIRANGE;
    public static final double D_WEHIRANGE = WEHIRANGE;
    /**
     * smooth stops widening its window once it has gathered this many counts.
     */
    final int nn_count = 16;
    final int nn_dist0 = NEARN;

/*******************************************************************************
    constructor - call readHeader to get file descriptor data
*******************************************************************************/
    public FileSpec(String xpath)
    {
        pathname = xpath;
        name = getNameFromPath(xpath);
        // Arrays are sized to MAXPARS before readHeader runs; readHeader replaces pRange, linRange
        // and pBits with larger arrays when acqPars exceeds MAXPARS.
        pRange = new int[MAXPARS]; 
        linRange = new int[MAXPARS]; 
        gRange = new int[MAXPARS];
        pBits = new int[MAXPARS];
        parname = new String[MAXPARS];
        parstain = new String[MAXPARS];
        label = new String[MAXPARS];
        flogflg = new boolean[MAXPARS];
        logflg = new boolean[MAXPARS];
        splitflg = new boolean[MAXPARS];
        logrng = new float[MAXPARS];
        resolution = new float[MAXPARS]; /* units per step */
        timeFactor = new float[MAXPARS]; /* include time factor */
        timePar = new boolean[MAXPARS]; /* true if parameter is proportional to time */
        scale = new int [5]; /* [0]-cells, [1-4]-scale:x,y,z,r */
        r = new boolean [CellSymphony.MAXREGIONS]; /* r,w,g functions */
        w = new boolean [CellSymphony.MAXWINDOWS];
        g = new boolean [CellSymphony.MAXGATES];
        gate = null;
        gateIndex = -1;
        clusterPar = -1;
        linking = false;
        ratio = false;
        compensate = false;
        compMat = new double[MAXPARS][MAXPARS];
        backGnd = new double[MAXPARS];
        compOn = new boolean[MAXPARS];
        // Any failure while reading the header, a bad format or a missing file alike, is reduced
        // to msgS; msgS stays null when readHeader returns normally, and the object is built
        // either way, so callers must test it.
        try
       	{
			readHeader(); 
        }
        catch (Exception e)
        {
			msgS = name + " could not be opened";
        }
        fpar = new double[MAXPARS];
        // prelude writes scales for every acquired parameter, so it needs at least acqPars
        // entries.
        scales = new int[(acqPars > MAXPARS) ? acqPars : MAXPARS];
        loLim = new int[MAXPARS];
        hiLim = new int[MAXPARS];
	}

/*******************************************************************************
    copyBGFS() - copy the per-parameter header description
*******************************************************************************/
    public static void copyBGFS(FileSpec toFS, FileSpec fromFS)
    {
        // Copies only the first nPars entries, so toFS's arrays must hold that many; header is
        // assigned by reference, so both objects then share one byte array.
        if (toFS == null || fromFS == null) return;
        toFS.acqPars = fromFS.acqPars;
        toFS.nPars = fromFS.nPars;
        for (int i = 0; i < fromFS.nPars; i++)
        {
            toFS.parname[i] = fromFS.parname[i];
            toFS.parstain[i] = fromFS.parstain[i];
            toFS.label[i] = fromFS.label[i];
            toFS.logflg[i] = fromFS.logflg[i];
            toFS.flogflg[i] = fromFS.flogflg[i];
            toFS.splitflg[i] = fromFS.splitflg[i];
            toFS.logrng[i] = fromFS.logrng[i];
            toFS.resolution[i] = fromFS.resolution[i];
            toFS.pRange[i] = fromFS.pRange[i];
            toFS.linRange[i] = fromFS.linRange[i];
            toFS.gRange[i] = fromFS.gRange[i];
            toFS.pBits[i] = fromFS.pBits[i];
        }
        toFS.header = fromFS.header;
    }

/*******************************************************************************
    copyFS() - copy gate, cluster and display settings
*******************************************************************************/
    public static void copyFS(FileSpec toFS, FileSpec fromFS)
    {
        if (toFS == null || fromFS == null) return;
        // A fresh Gate is built from the source gate's expression and name, so the two objects
        // don't share a Gate; with no source gate toFS keeps its own.
        if (fromFS.gate != null)
            toFS.gate = new Gate(fromFS.gate.s, fromFS.gate.name);
        toFS.gateIndex = fromFS.gateIndex;
        toFS.clusterPar = fromFS.clusterPar;
        toFS.clusterChan = fromFS.clusterChan;
        toFS.smooth = fromFS.smooth;
        toFS.compensate = fromFS.compensate;
        toFS.ratio = fromFS.ratio;
        int i;
        // scale is copied element by element over toFS.scale's length (5 from the constructor);
        // rScale gets a new array.
        for (i = 0; i < toFS.scale.length; i++)
            toFS.scale[i] = fromFS.scale[i];
        if (fromFS.rScale != null)
        {
            toFS.rScale = new float[fromFS.rScale.length];
            for (i = 0; i < toFS.rScale.length; i++)
                toFS.rScale[i] = fromFS.rScale[i];
        }
        // Only the label and the two log flags are copied per parameter; ranges and names stay as
        // toFS read them.
        for (i = 0; i < fromFS.nPars; i++)
        {
            toFS.label[i] = fromFS.label[i];
            toFS.logflg[i] = fromFS.logflg[i];
            toFS.splitflg[i] = fromFS.splitflg[i];
        }
    }
    
    /* number a key word for where numbers are appended to z */
	public static byte[] numberedKey(byte[] key, int index, int par)
    {
        if (par > 99) return null;
		int lin = key.length;
        int lout = lin;
        if (par > 9) lout++;
        byte nk[] = new byte[lout];
        for (int i = 0, j = 0; i < lin; i++)
        {
			if (i != index)             	nk[j++] = key[i];
            else
            {
				if (par > 9) nk[j++] = (byte)('0' + par / 10);
                nk[j++] = (byte)('0' + par % 10);
            }
        }
        return nk; 
    }
		
/*******************************************************************************
	readHeader()
	reads the '.fcs' file header
	sets most other FileSpec parameters 
*******************************************************************************/
    public void readHeader() throws FileNotFCSTypeException,
        IllegalFCSFormatException, FileNotFoundException, IOException
    {byte totalKey [] = {(byte)'$', (byte)'T', (byte)'O', (byte)'T'};
     byte systemKey [] = {(byte)'$', (byte)'S', (byte)'Y', (byte)'S'};
     byte byteOrdKey [] = {(byte)'$', (byte)'B', (byte)'Y', (byte)'T',
                           (byte)'E', (byte)'O', (byte)'R', (byte)'D'};
     byte parnumKey [] = {(byte)'$', (byte)'P', (byte)'A', (byte)'R'};
     byte datatypeKey [] = {(byte)'$', (byte)'D', (byte)'A',(byte) 'T', (byte)'A', (byte)'T', (byte)'Y',
                            (byte)'P', (byte)'E'};
     // Keys containing 'n' are templates; numberedKey swaps that byte for the parameter number
     // before each search.
     byte bitKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'B'};
     byte rngKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'R'}; /* range */
     byte grngKey [] = {(byte)'$', (byte)'G', (byte)'n', (byte)'R'};
     byte parnameKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'N'};
     byte parstainKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'S'};
     byte pwdwKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'W'};
     byte gwdwKey [] = {(byte)'$', (byte)'G', (byte)'n', (byte)'W'};
     byte origKey [] = {(byte)'O', (byte)'R', (byte)'I', (byte)'G', (byte)'_', (byte)'P',
                          (byte)'n'}; /* log V1 and V2 high range */
     byte logFlgKey[] = {(byte)'L', (byte)'O', (byte)'G', (byte)'_', (byte)'F', (byte)'L',(byte) 'A',
                           (byte)'G', (byte)'_', (byte)'P', (byte)'n'};
     byte logFlgFcscn[] = {(byte)'$', (byte)'P', (byte)'n', (byte)'M'};
     byte logFlgFcs2[] = {(byte)'$', (byte)'P', (byte)'n', (byte)'E'};
     byte dateKey[] = {(byte)'$', (byte)'D', (byte)'A', (byte)'T', (byte)'E'};
     byte btimKey[] = {(byte)'$', (byte)'B', (byte)'T', (byte)'I', (byte)'M'};
     byte etimKey[] = {(byte)'$', (byte)'E', (byte)'T', (byte)'I', (byte)'M'};
     byte timeStepKey[] = {(byte)'$', (byte)'T', (byte)'I', (byte)'M', (byte)'E',
                           (byte)'S', (byte)'T', (byte)'E', (byte)'P'};
     byte timeTicksKey[] = {(byte)'T', (byte)'I', (byte)'M', (byte)'E', (byte)'T', (byte)'I',
                              (byte)'C', (byte)'K',(byte)'S'};
     byte titleKey[]= {(byte)'T', (byte)'I', (byte)'T', (byte)'L', (byte)'E'};
     byte title2Key[]= {(byte)'S', (byte)'A', (byte)'M', (byte)'P', (byte)'L', (byte)'E', (byte)' ',
                        (byte)'I', (byte)'D'};
     byte modeKey[] = {(byte)'$', (byte)'M', (byte)'O', (byte)'D', (byte)'E'};
     byte acqparnumKey[] = {(byte)'P', (byte)'A', (byte)'R', (byte)'I', (byte)'N'};
     byte logrngKey[] = {(byte)'L', (byte)'O', (byte)'G', (byte)'_',
                           (byte)'R', (byte)'A', (byte)'N', (byte)'G',(byte) 'E'};
     // The first three bytes are overwritten per parameter with a three-letter parameter name, so
     // a name such as "FL2" searches for "FL2 GAIN".
     byte logFlgC30[] = {(byte)'F', (byte)'L', (byte)'n', (byte)' ', (byte)'G', (byte)'A',
                           (byte)'I', (byte)'N'};
     byte logrngC30[] = {(byte)'L', (byte)'O', (byte)'G', (byte)' ', (byte)'D', (byte)'E',
                           (byte)'C', (byte)'A', (byte)'D',(byte) 'E', (byte)'S'};
     byte creatorKey[] = {(byte)'C', (byte)'R', (byte)'E', (byte)'A', (byte)'T',
                              (byte)'O', (byte)'R'};
     byte spillKey[] = {(byte)'S', (byte)'P',(byte) 'I', (byte)'L', (byte)'L'};
     byte compKey[] = {(byte)'A', (byte)'P', (byte)'P', (byte)'L', (byte)'Y', (byte)' ',(byte) 'C',
                         (byte)'O', (byte)'M', (byte)'P', (byte)'E', (byte)'N', (byte)'S',(byte) 'A',
                         (byte)'T', (byte)'I', (byte)'O', (byte)'N'};
     FileInputStream finp = null;
     boolean notFound = true, c30 = false;
     String flg=null, sys=null;
     preamble = new byte[FCSPREAMBLESIZE];
     if (preamble == null) return;
     // The preamble is read and its stream closed before the text segment is opened again with a
     // second stream.
     finp = new FileInputStream(pathname);
     if (finp.read(preamble) != FCSPREAMBLESIZE) {
        finp.close();
		throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     }
     finp.close();
     int offset = 0;
     // The first 10 bytes must contain "FCS"; the following 8-character fields are space-padded
     // decimal offsets, trimmed before parsing.
     fcsVersion = new String(preamble, offset, FCSVERSIONSIZE);
     if (fcsVersion.indexOf("FCS") < 0)
		throw new FileNotFCSTypeException("FileNotFCSType");
     offset += FCSVERSIONSIZE;	
     hdrStrt = Integer.parseInt(new String(preamble, offset,
    		 FCSOFFSETSIZE).trim());
     offset += FCSOFFSETSIZE;
     hdrEnd = Integer.parseInt(new String(preamble, offset,
     				FCSOFFSETSIZE).trim());
     offset += FCSOFFSETSIZE;
     dataStrt = Integer.parseInt(new String(preamble, offset,
     	FCSOFFSETSIZE).trim());
     offset += FCSOFFSETSIZE;
     dataEnd = Integer.parseInt(new String(preamble, offset,
     		FCSOFFSETSIZE).trim());
     offset += FCSOFFSETSIZE;
     // hdrEnd is inclusive, so it must lie inside the file; a negative start or a reversed range
     // is rejected too.
     long fileLength = new File(pathname).length();
     if (hdrStrt < 0 || hdrEnd < hdrStrt || hdrEnd >= fileLength)
		throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     // Plus one because hdrEnd is inclusive, e.g. offsets 58..1057 give 1000 bytes.
     header = new byte[hdrEnd - hdrStrt + 1];
     finp = new FileInputStream(pathname);
     finp.skip(hdrStrt);
     if (finp.read(header) != header.length) {
        finp.close();
		throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     }
     try { finp.close(); }
     catch (Exception e) {}
     // The first byte of the text segment is its delimiter; every later find call uses it.
     dlt = header[0];
     acqPars = 0;
     int max,i,defined = 0;
     // $PAR decides the parameter count: missing (-1) or zero leaves MAXPARS for now, trimmed
     // below; a count larger than the header itself is rejected; above MAXPARS the full count goes
     // into acqPars and nPars is capped.
     if ( (max = extractI(header, parnumKey, dlt)) <= 0)
		nPars = MAXPARS;
     else if (max > header.length)
		throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     else if (max > MAXPARS)
     {
		acqPars = max;
		nPars = MAXPARS;
	 }
	 else nPars = max;
     // PARIN is a second source for the acquired count, used only when it lies in 1..MAXPARS.
     if (acqPars == 0)
     {
		if ((max = extractI(header, acqparnumKey, dlt)) > 0 && max <= MAXPARS)
			acqPars = max;
     }
     /* No attempt is made to use DATAMASK */
     if (acqPars > MAXPARS)
     {
		max = acqPars;
         pRange = new int[max];
         linRange = new int[max];
         pBits = new int[max];
     }
     else max = MAXPARS;
     // defined becomes the highest parameter number with a positive $PnR; parameters without one
     // get the 256 fallback.
     for (i = 0; i < max; i++)
     	if ( (pRange[i] = extractI(header, numberedKey(rngKey,RNGINDEX,i+1), dlt)) > 0) 
         defined = i + 1;
     	else pRange[i] = WEHIRANGE;
     // A $PnB beyond the last ranged parameter can also raise defined.
     for (i = 0; i < max; i++) 
         if ( ( pBits[i]=extractI(header, numberedKey(bitKey,BITINDEX,i+1),dlt)) >0
               && i >= defined)
          defined = i + 1;
     // Values are assembled into a long, so more than 64 bits per parameter cannot be held.
     for (i = 0; i < max; i++)
         if (pBits[i] > Long.SIZE)
             throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     if (defined <= 0)
         throw new IllegalFCSFormatException(" has IllegalFCSFormat");
     // Trims nPars to the parameters the header describes, e.g. no $PAR but $P1R..$P6R gives nPars
     // 6, and acqPars is then raised to at least that.
     if (nPars > defined)
     	nPars=defined;
     if (acqPars < nPars)
    	 acqPars=nPars;
     byteRev = false;
     int iA [];
     // A $BYTEORD such as "4,3,2,1" has its first two numbers descending and sets byteRev;
     // "1,2,3,4" keeps the low byte first.
     if ( ((iA = extractIA(header, byteOrdKey, dlt)) != null) && iA.length>=2 && (iA[0] > iA[1]) ) {
      		byteRev = true; 
     }
     c30 = false;
     // Certain $SYS values force reversed byte order whatever $BYTEORD says.
     if (((sys = extractS(header, systemKey, dlt)) != null)
    		 	&& (sys.indexOf("H.P.") == 0 || sys.indexOf("Mac") == 0 || sys.indexOf("HP") >= 0))
     {
      byteRev = true; c30 = true;
     } 
     // E.g. $TOT 50000 reads only 10000 events; a missing $TOT gives 100.
     if ((total = extractI(header, totalKey, dlt)) <= 0) total = DEFTOTAL;
     else if (total > MAXTOTAL) total = MAXTOTAL;
     // Only list-mode data ('L') are accepted; a datatype of 'F' is later decoded as floats,
     // anything else as integers.
     if ((mode = extractB(header, modeKey, dlt)) != 'L')
	  	throw new IllegalFCSFormatException(" is not FCS List Mode");
     datatype = extractB(header, datatypeKey, dlt); /* datatype I-integer, F-float, A-ASCII */
     for (i = 0; i < nPars; i++)
       parname[i] = extractS(header, numberedKey(parnameKey,PARNAMEINDEX,i+1),dlt);
     // A blank $PnS is stored as null so getLabel falls through to the parameter name.
     for (i = 0; i < nPars; i++)
     {
       parstain[i] = extractS(header, numberedKey(parstainKey,PARSTAININDEX,i+1),dlt);
       if (parstain[i] != null)
       	if (parstain[i].trim().length() == 0)
     	  parstain[i] = null;
     }
     // $PnE: a first value above 0 marks the parameter as log-amplified with that many decades,
     // e.g. "4,1" gives 4; "0,0" leaves it linear. Finding $PnE for any parameter skips all the
     // older fallbacks below.
     for (i = 0; i < nPars; i++) /* FCS 2+ amplification values */
     {
       float fA[];
       if ((fA = extractFA(header, numberedKey(logFlgFcs2,LOGFLGFCS2INDEX,i+1),dlt)) != null
    		   && fA[0] > 0.0F)
       {
         flogflg[i] = true;
         logrng[i] = fA[0];
       }
       else flogflg[i] = false;
       if (fA != null) notFound = false; /* any parameter's value makes it an FCS 2+ file */
     }
     // Fallback: a positive $PnM value is taken as the decade count and sets the log flag.
     if (notFound)
     {
       for (i = 0; i < nPars; i++)
		if ((logrng[i] = extractF(header,
		   numberedKey(logFlgFcscn,LOGFLGFCSINDEX,i+1),dlt)) > 0.0F)
      	{ 
     	  flogflg[i] = true;
          notFound = false;
        }
     }
     if (notFound) /* look for Becton-Dickinson compensated values */
     {
       for (i = 0; i < nPars; i++)
       {
    	 // A value containing "LOG" under the parameter's gain key sets its log flag; the decade
    	 // count then comes from one file-wide key into logrng[0].
    	 if (parname[i] != null && parname[i].length() == 3)
         {
           for (int j = 0; j < 3; j++) logFlgC30[j] = (byte)parname[i].charAt(j);
           if ((flg=extractS(header, logFlgC30,dlt))!=null && flg.indexOf("LOG") >= 0)
          	 flogflg[i] = true;
         }
         if (flg != null) notFound = false;
       }
	   logrng[0] = extractF(header,logrngC30,dlt);
     }
     if (notFound) /* look for old style-- high range values */
     {
       byte yn;
       // A 'Y' under LOG_FLAG_Pn sets the log flag and clears that parameter's range so it
       // inherits the file-wide LOG_RANGE value.
       for (i = 0; i < nPars; i++) 
         if ((yn = extractB(header, numberedKey(logFlgKey,LOGFLGINDEX,i+1), dlt)) == 'Y')
           { flogflg[i] = true; logrng[i] = 0.0F; }
       logrng[0] = extractF(header, logrngKey, dlt);
     }
     // logrng[0] doubles as the file-wide default, so it is made valid first and then copied into
     // any parameter whose own range is unset or above 6, e.g. a $PnE of "0,0" inherits 4.
     if ((logrng[0] <= 0.0F) || (logrng[0] > MAXLOGRANGE))
      	logrng[0] = STDLOGRANGE;
     for (i = 0; i < nPars; i++) {
      if (flogflg[i]) logflg[i] = true;
      if ((logrng[i] <= 0.0F) || (logrng[i] > MAXLOGRANGE)) {
          logrng[i] = logrng[0];
      }
     }
     date = extractS(header, dateKey, dlt);
     btim = extractS(header, btimKey, dlt);
     etim = extractS(header, etimKey, dlt);
     // The time step falls back from $TIMESTEP to TIMETICKS / 1000 and then to 0.125.
     if ((timeStep = extractF(header, timeStepKey, dlt)) <= 0.0F
    		 && (timeStep = 0.001F * extractI(header, timeTicksKey, dlt)) <= 0.0F)
		timeStep = 0.125F;
     // itim is 0 and timePar is cleared in the same pass, so each resolution ends up equal to
     // pRange[i].
     for (i = 0; i < nPars; i++) {
   	 long itim=0;
   	 timePar[i] = false;
     if (itim > 0)
    	 resolution[i] = itim;
     else if (timePar[i])
     {
      resolution[i] = pRange[i] * timeStep;
     }
     else   resolution[i] = pRange[i];
     }
     // A missing TITLE falls back to SAMPLE ID; both may leave title null.
     title = extractS(header, titleKey, dlt);
     if (title == null)
     title = extractS(header, title2Key, dlt);

     // Display ranges from $GnR for up to MAXPARS acquired parameters, defaulting to 256.
     max = (acqPars > MAXPARS) ? MAXPARS : acqPars;
     for (i = 0; i < max; i++) {
      grngKey[GRNGINDEX] = (byte)('1' + i);
      if ((gRange[i] = extractI(header, numberedKey(grngKey,GRNGINDEX,i + 1), dlt)) <= 0)
    	 gRange[i] = WEHIRANGE;
     }

     float spMatrix[][];
     float DiVaVersion;
     boolean transpose; 
     // The first non-negative number in CREATOR decides the spillover orientation, e.g. "X 4.2"
     // gives 4.2, at least 4.1, so the matrix is read transposed; no number gives -1 and row
     // order.
     DiVaVersion = extractFem(header, creatorKey, dlt);
     transpose = (DiVaVersion >= DIVATRANSPOSE) ? true : false; 
     // extractSpill also clears and refills compOn; the inverted matrix is used only when invert
     // returns true.
     if ((spMatrix = extractSpill(header, spillKey, dlt, parname, compOn, transpose)) != null)
     {
      DMatrix a;
      a = new DMatrix(spMatrix);
      if ((DMatrix.invert(a, a.rows)) == true) {
        // k walks the rows of the inverted matrix and l its columns, each advancing only for
        // compensated parameters, so the coefficient for compensated i and j comes from row k,
        // column l, counted in parameter order.
        int k = 0;
        for (i = 0; i < nPars ; i++)
          if (i < compOn.length)
            if (compOn[i])
      	    {
      	      logflg[i] = true;
      	      // Compensated parameters are shown logged; unless already log-amplified they use
      	      // split scaling, which places values below minSplitVal, negatives included, linearly
      	      // in the low channels.
      	      if (!flogflg[i]) splitflg[i] = true;
      	      int l = 0;
      	      for (int j = 0; j < nPars; j++) {
      	        if (j < compOn.length) {
      	    	    if (compOn[j]) {
      		          if (k < a.rows && l < a.columns)
      		              compMat[i][j] = a.m[k][l];
      		          l++;
              		}
      	        	else if (i == j) compMat[i][j] = 1.0;
        			  else compMat[i][j] = 0.0;
        		}
              }
      	      k++;
      	    }
    		  else
     	    {
		    	for (int j = 0; j < nPars; j++)
			    	if (j == i)
			    		compMat[i][j] = 1.0;
	    		  else
		    		  compMat[i][j] = 0.0;
     	    }
      }
     }

    // compensate turns on only if APPLY COMPENSATION starts with t or y, whatever the spillover
    // matrix held.
    compensate = extractBool(header, compKey, dlt);

    // Parameters whose names start with "cl" in any case are shown linear, unlabelled and
    // uncompensated.
    for (i = 0; i < nPars; i++) {
      if (parname[i] != null && parname[i].toLowerCase().startsWith("cl"))
        { logflg[i] = splitflg[i] = false; label[i] = null;
          if (i < compOn.length) compOn[i] = false; }
    }

    // Sized to the final nPars, then filled by setSplitParameters; readList fills them again
    // before each read.
    maxLog = new double[nPars];
    minSplitLog = new double[nPars];
    minLog = new double[nPars];
    minSplitVal = new double[nPars];
    splitLogRng = new double[nPars];
    splitLogFactor = new double[nPars];
    logFactor = new double[nPars];
    loValFactor = new double[nPars];
    linFactor = new double[nPars];
    setSplitParameters();
  }

/*******************************************************************************
	isFCS(path) - static public to check filetype
*******************************************************************************/
  public static boolean isFCS(String path)
  {
	FileInputStream finp = null;
	boolean result = false;
	byte[] preamb;
	if ((preamb = new byte[FCSVERSIONSIZE]) == null) return result;
	try
        {
	  finp = new FileInputStream(path);
	  // The first 10 bytes must be read in one call; open or read errors give false.
	  if (finp.read(preamb) == FCSVERSIONSIZE)
	    result = true;	
	  finp.close();
	}
	catch (Exception ex) 
        {
	  try { finp.close(); } catch (Exception e) {}
	  result = false;
	}
	if (result == true)
        {
          String fcsV = new String(preamb,0,FCSVERSIONSIZE);
          // The version must begin with "FCS" and the rest must parse as a number, e.g. "FCS3.0
          // " passes because the parse ignores surrounding spaces.
          if (fcsV.indexOf("FCS") != 0)
    	    result = false;
          else
            try { Float.valueOf(fcsV.substring(3)); }
            catch (Exception ex) { result = false; }
        }
    return result;
  }

/*******************************************************************************
	isPresentation(path) - static public to check for presentation file
*******************************************************************************/
  public static boolean isPresentation(String path)
  {
	String HEADER = "Weasel_P";
	String XMLHEADER = "<?xml";
	String BDFACS = "<bdfacs";
	int HEADERLENGTH = 70;
	byte[] preamb = new byte[HEADERLENGTH];
	boolean result = false;
    FileInputStream fis = null;
	try
        {
	  fis = new FileInputStream(path);
	  // Reads up to 70 bytes; true when they start with the fixed header text, or contain the XML
	  // declaration and the second tag after the first byte.
	  fis.read(preamb);
          String presV = new String(preamb);
	  if (presV.indexOf(HEADER) == 0) result = true;
	  else if (presV.indexOf(XMLHEADER) >= 0 && presV.indexOf(BDFACS) > 0)
      result = true;
	  fis.close();
	}
	catch (Exception ex) 
        { try { fis.close(); } catch (Exception e) {} result = false; }
    return result;
  }
/*******************************************************************************
	getParnames(path) - static public to get list of par names 
*******************************************************************************/
  public static String[] getParnames(String path)
  {
    byte parnumKey [] = {(byte)'$', (byte)'P', (byte)'A', (byte)'R'};
	byte parnameKey [] = {(byte)'$', (byte)'P', (byte)'n', (byte)'N'};
    FileInputStream finp = null;   
    byte[] preamb;     
    if ((preamb = new byte[FCSPREAMBLESIZE]) == null) return null;
    try
    {
      finp = new FileInputStream(path);
      if (finp.read(preamb) != FCSPREAMBLESIZE) { finp.close(); return null; }
      finp.close();
    }
    catch (Exception ex) { return null; }
    // Same preamble and text-segment reading as readHeader, but no fields change; any read problem
    // returns null.
    int offset = 0;
    String fcsV = new String(preamb, offset, FCSVERSIONSIZE);
    if (fcsV.indexOf("FCS") < 0)  return null; 
    offset += FCSVERSIONSIZE;	
    int hdrS = Integer.parseInt(new String(preamb,offset,
    	FCSOFFSETSIZE).trim());
    offset += FCSOFFSETSIZE;
    int hdrE = Integer.parseInt(new String(preamb,offset,
     	FCSOFFSETSIZE).trim());
    offset += FCSOFFSETSIZE;
    int dStrt = Integer.parseInt(new String(preamb,offset,
     	FCSOFFSETSIZE).trim());
    offset += FCSOFFSETSIZE;
    int dEnd = Integer.parseInt(new String(preamb,offset,
     	FCSOFFSETSIZE).trim());
    offset += FCSOFFSETSIZE;
    preamb = null;
    if (hdrS < 0 || hdrE < hdrS || hdrE >= new File(path).length()) return null;
    byte[] headr = new byte[hdrE - hdrS + 1];
    try
    {
      finp = new FileInputStream(path);
      finp.skip(hdrS);
      if (finp.read(headr) != headr.length) { finp.close(); return null; }
      finp.close();
    }
    catch (Exception ex) { return null; }
    int max,i,nP;
    byte dlt = headr[0];
    // The count comes only from $PAR (MAXPARS if missing) and is not trimmed to the ranged
    // parameters, so entries without a $PnN are null.
    if ( (max = extractI(headr, parnumKey, dlt)) <= 0)
      nP = MAXPARS;
    else if (max > headr.length)
      return null;
    else
      nP = max;
 	String pnames[] = new String[nP];
    for (i = 0; i < nP; i++)
      pnames[i] = extractS(headr, numberedKey(parnameKey,PARNAMEINDEX,i+1),dlt);
    return pnames;
  }

/*******************************************************************************
	readData() - read data from .fcs file
*******************************************************************************/
    public void readData(GDisplay gd) throws FileNotFoundException,
       IllegalFCSFormatException, FCSParameterException, IOException 
    {
        // readHeader stores mode before rejecting non-list files, so a FileSpec whose header
        // failed that check ends up at the exception.
        if (mode == 'L') {
		    readList(gd);
		    return;
		}
	    throw new IllegalFCSFormatException("IllegalFCSFormat");
    }
        
/*******************************************************************************
	clearArray()
*******************************************************************************/
	private void clearArray(GDisplay gd, boolean mode1) {
	  // Zeroes the count grid, the density grid when SMOOTH is set, and empties every outlier
	  // cell; the style is read from this.gd, which readList sets before calling createArray.
	  if (gd.iArray != null)
	    for (int i = 0; i < gd.iArray.length; i++)
	   	  gd.iArray[i] = 0;
	  if ((this.gd.style & GDisplay.SMOOTH) != 0 && gd.rArray != null)
	    for (int i = 0; i < gd.rArray.length; i++)
		  gd.rArray[i] = 0.0f;
	  if (gd.oArray != null)
	    for (int i = 0; i < ARRAYSIZE; i++)
	      for (int j = 0; j < ARRAYSIZE; j++)
	    	 gd.oArray[i][j] = null;
	}
	
/*******************************************************************************
	createArray()
*******************************************************************************/
    private boolean createArray(GDisplay gd, boolean mode1, boolean mode2,
        boolean mode2d, boolean mode3, boolean outliers) {
	  int iASize = 0, rASize = 0, dASize = 0;
	  boolean toClear = false;
	  /* Create dot arrays */
	  dASize = (scale[0] > MAX_CELLS) ?  scale[0]: MAX_CELLS;
	  dASize = (total < dASize) ? total : dASize;
	  if (mode3) {
		if (gd.d3DArray == null || gd.d3DArray.length < dASize)
		  if ((gd.d3DArray = new Dot3D[dASize]) == null) return false;
		iASize = 0;
		dArraySize = gd.d3DArray.length;
	  }
	  else if (mode2d) {
	  	if (gd.dArray == null || gd.dArray.length < dASize)
		  if ((gd.dArray = new Dot[dASize]) == null) return false;
		iASize = ARRAYSIZE*ARRAYSIZE;
	  	dArraySize = gd.dArray.length;
	  } 
	  else if (mode2){
		  // SUPER style gives a 256 density grid, otherwise 64, while iArray is always the full
		  // 256 x 256 count grid.
		  if ((this.gd.style & GDisplay.SUPER) != 0) size2D = ARRAYSIZE;
		  else size2D = CONSIZE;
		  iASize = ARRAYSIZE*ARRAYSIZE;
		  rASize = size2D*size2D;
	      if ((this.gd.style & GDisplay.SMOOTH) != 0)
	      { 
	        // An rArray already large enough is reused and cleared; otherwise new rArray and
	        // rScale arrays are made, which start at zero.
	        if (gd.rArray != null && gd.rArray.length >= rASize)  
	          toClear = true;
	        else
	        {
		      if ((gd.rArray = new float[rASize]) == null) return false;
		      if ((rScale = new float[MAXLEVELS]) == null) return false;
	        }
		// The outlier grid is allocated here only for smoothed contours; an existing one is
		// cleared.
		if (outliers)
		{
	         if (gd.oArray == null) 
	        	gd.oArray =new Dot[ARRAYSIZE][ARRAYSIZE];
	         else toClear = true;
		} 
		  }
	  }
	  else if (mode1) iASize = ARRAYSIZE*nPars;
	  /*******************/
	  if (iASize > 0 && (gd.iArray == null || gd.iArray.length < iASize)) {
		// A new iArray starts at zero; on every other path toClear is set, so reused arrays, and
		// those of a 3D plot that needs no iArray, are cleared.
		if ((gd.iArray = new int[iASize]) == null) return false;
	  } else toClear = true;
	  if (toClear) clearArray(gd, mode1);
	  /*******************/
	  return true;
	}
	
	/*******************************************************************************
	prelude()
	*******************************************************************************/
    public boolean prelude() {
	  int j;
	  try {
	    // Reads the whole data segment (both ends inclusive) or its first DEFBUFSIZ bytes, and
	    // leaves the stream open for getPar; postlude must close it.
	    int readLength = (dataEnd - dataStrt <= DEFBUFSIZ) ?
	    	dataEnd - dataStrt + 1 : DEFBUFSIZ;
	    buffer = new byte[readLength];
	    finp = new FileInputStream(pathname);
	    finp.skip(dataStrt);
	    cellN = 0;
	    finp.read(buffer, 0, readLength);
	    bufIndex = 0;
      }
      catch (Exception ex) {
    	ex.printStackTrace();
        return false;
      }
	  // cellSiz counts every acquired parameter, including those past nPars that getPar only
	  // skips.
	  cellSiz = 0;
	  for (j = 0; j < acqPars; j++) {
		cellSiz += pBits[j] / 8;
		if (j < nPars) {
		  // E.g. a 16-bit parameter reads positions 1 then 0 with byteRev (first byte high) and 0
		  // then 1 without.
		  loLim[j] = (byteRev) ? pBits[j] / 8 - 1 : 0;
 		  hiLim[j] = (byteRev) ? 0 : pBits[j] / 8 - 1;
		  scales[j] = (pRange[j] > MAXPOSBYTE) ? pRange[j] / MAXPOSBYTE :
			1;
		}
		else scales[j] = 1;
      }
      return true;
    }
    
    /*******************************************************************************
	postlude()
	*******************************************************************************/
    public void postlude() {
	  try {
		finp.close();
	  }
	  catch (Exception e) {
	  }
	}
        
    /**
     * Reads the next cell after skipping 'every' cells and returns it as a note.
     * @param every number of cells to advance
     * @param pitchPar parameter used for the pitch
     * @param volumePar parameter used for the volume, or negative for a fixed volume
     * @param incBuff advance the buffer position if true, otherwise restore it
     * @return the note, or null if no pitch parameter is given or the cell cannot be read
     */
    public Note getNextNote(int every, int pitchPar, int volumePar, boolean incBuff) {
    	// After getPar, fpar holds channels scaled to 0..1, so pitch and volume lie in 0..255/256;
    	// without a volume parameter the volume is 0.5.
    	if (! getPar( every, incBuff))
    		return null;
    	if (volumePar >= 0 && pitchPar >= 0)
    		return new Note( fpar[pitchPar], fpar[volumePar]);
    	if (pitchPar >= 0)
    		return new Note( fpar[pitchPar], 0.5);
    	return null;
    }
    
    /**
     * Decodes skip cells in turn from the shared buffer and keeps only the last one, leaving its
     * channels in par and its scaled values in fpar; with skip 0 or less no cell is decoded.
     */
    private boolean getPar( int skip, boolean incBuff) {
      int ipar;
      long[] par= new long[nPars];
      long aByte;
      /* cells past the end of the buffer are read on from the stream that prelude opened */
      if (bufIndex + skip * cellSiz > buffer.length) {
    	  // Unread bytes move to the front and the rest of the buffer is filled from the stream,
    	  // so a cell can run past the old buffer end.
    	  int rest = buffer.length - bufIndex;
    	  System.arraycopy(buffer, bufIndex, buffer, 0, rest);
    	  bufIndex = 0;
    	  try { finp.read(buffer, rest, buffer.length - rest); }
    	  catch (IOException ex) { return false; }
      }
      // Saved so that incBuff false can rewind, and the next call reads the same cells again.
      int oldBufIndex = bufIndex;
	while (true) {
			if( skip-- <= 0) break;
	  		for (ipar = 0; ipar < nPars; ipar++)
			{
	 	  		par[ipar] = 0;
	    		if (byteRev)
	    			for (int iBy = loLim[ipar]; iBy >= hiLim[ipar]; iBy--)
			    	{
 		      			aByte = buffer[bufIndex++] & 0xFF;
		      			par[ipar] = par[ipar] + (aByte << 8 * iBy);
			    	}
	    		else {
	    			for (int iBy = loLim[ipar]; iBy <= hiLim[ipar]; iBy++) {
		    			aByte = buffer[bufIndex++] & 0xFF;
		      			par[ipar] = par[ipar] + (aByte << 8 * iBy);
				    }
				}
	    		// Float data reinterpret the assembled bits as a float and truncate it; integer
	    		// data are masked with pRange - 1, e.g. range 1024 and raw 3073 give 1.
	    		if (datatype == 'F' )
	      			par[ipar] = (long)Float.intBitsToFloat((int)par[ipar]);
				else	
	    			par[ipar] &= (pRange[ipar] - 1);
				// Log parameters become 10^(chan * decades / range), e.g. channel 512 of 1024 with
				// 4 decades gives 100; linear ones keep the channel value.
				fpar[ipar] = realValueS(par[ipar], flogflg[ipar], logrng[ipar],
		      	  pRange[ipar], false);
	    	}
	    	// Bytes of parameters beyond nPars are stepped over.
	    	for (ipar = nPars; ipar < acqPars; ipar++)
	      		bufIndex += pBits[ipar] / 8;
		}    
      if (!incBuff)
    	  bufIndex = oldBufIndex;
      if (compensate)
    	  calcComp(fpar);
      // Converts the real values back into 0..255 display channels in par, e.g. a linear value 512
      // with range 1024 gives channel 128, which the next step scales to 0.5.
      channelValuesAll(fpar,par);
      /* scale channel numbers to the range 0..1 */
        for (ipar=0;ipar<nPars;ipar++)
			fpar[ipar] = (double)par[ipar]/D_WEHIRANGE;
    	return true;
    }
	
/*******************************************************************************
	setSplitParameters()
*******************************************************************************/
	private void setSplitParameters() {
	  // For each parameter, fixes the log span [minLog, maxLog], the split point minSplitLog and
	  // the factors that map values to 256 channels. E.g. a linear parameter with range 1024 gets
	  // maxLog 3.01, minLog -0.99, minSplitLog 0.40 (minSplitVal 2.54), logFactor 64,
	  // splitLogFactor 73.7, loValFactor 12.6 and linFactor 0.25.
	  for (int i = 0; i < nPars; i++) {
	    // Log-amplified data span logrng decades: 4 gives maxLog 4, minSplitLog 1 (value 10),
	    // linRange 10000, and factors 64, 64, 3.2 and 0.0256.
	    if (flogflg[i]) {
	  	  maxLog[i] = logrng[i];
          minSplitLog[i] = 1;
	  	  minLog[i] = 0;
	      linRange[i] = (int)Math.pow(10.0,logrng[i]);
		}
	    else {
		  // Linear data use log10 of the range as maxLog, also written back to logrng, show four
		  // decades below it, and split about 2.6 decades below it (-384/64 * LOG10e = -6/ln 10).
		  maxLog[i] = log10(pRange[i]);
          logrng[i] = (float)maxLog[i];
	      minSplitLog[i] = -384.0 * LOG10e / 64.0 + maxLog[i];
          minLog[i] = maxLog[i] - 4.;
          linRange[i] = pRange[i];
        }
	    // A range of 1 or less would give no span, so maxLog is set to 4.
	    if (maxLog[i] <= 0)
	  	  maxLog[i] = STDLOGRANGE;
        // A split point at or above maxLog is moved to 0 (value 1).
        if (minSplitLog[i] >= maxLog[i]) minSplitLog[i] = 0;
        minSplitVal[i] = Math.pow(10.0, minSplitLog[i]);
        splitLogFactor[i] = (ARRAYSIZE - MINSPLITCHAN) / (maxLog[i] - minSplitLog[i]);
        logFactor[i] = D_WEHIRANGE / (maxLog[i] - minLog[i]);
        // loValFactor places minSplitVal on channel 32 + 32 = 64, the channel where the log part
        // starts, so the two parts meet without a gap.
        loValFactor[i] = D_HALFMINSPLITCHAN / minSplitVal[i];
        linFactor[i] = D_WEHIRANGE / linRange[i];
	  }
	}

	/*******************************************************************************
	setRegionScales(), setWindowScales()
	*******************************************************************************/
	private boolean setRegionScales() {
	  boolean localM = false;
	  return localM;
	}
	private boolean setWindowScales()
	{
	  boolean localM = false;
	  return localM;
	}

/*******************************************************************************
	readList() - read list mode data and fill the display arrays
*******************************************************************************/
	private void readList(GDisplay gd) throws FileNotFoundException,
		FCSParameterException, RuntimeException, IOException
	{
	  boolean density = false;
	  double[] fpar = new double[nPars];
	  long[] par = new long[nPars];
	  int[] loLim = new int[MAXPARS];
	  int[] hiLim = new int[MAXPARS];
	  boolean rev = false;
	  int ncell = 0;
	  // clearArray and the dot builders read the style and parameter choices from this.gd, so it
	  // is set before anything else.
	  this.gd = gd;
	  boolean mode1 = this.gd.mode == CellSymphony.HISTOGRAM;
	  // Histograms use exact channels; other modes add a random fraction to log values so points
	  // spread within a channel.
	  boolean dither = !mode1;
	  boolean mode2 = this.gd.mode == CellSymphony.CONTOUR;
	  boolean mode2d = this.gd.mode == CellSymphony.DOTPLOT;
	  boolean outliers = (gd.style & GDisplay.OUTLIERS) != 0;
	  // Any mode other than histogram, contour or dot plot is drawn as a 3D dot plot.
	  boolean mode3 = !mode1 && !mode2 && !mode2d;
	  density = this.gd.mode == CellSymphony.CONTOUR && (this.gd.style & GDisplay.SMOOTH) != 0;
	  int imax;
	  // The first imax parameter slots are the plot axes (3 for 2D, 4 for 3D); every slot up to
	  // MAXPARS is clamped to the last parameter.
	  if (mode2 || mode2d) imax = 3;
	  else if (mode3) imax = 4;
	  else imax = 0;
	  int i;
	  for (i = 0; i < imax; i++)
	    if (this.gd.parameter[i] >= nPars && (mode2 || mode2d || mode3))
	      this.gd.parameter[i] = nPars - 1;
	  for (i = imax; i < MAXPARS; i++)
	    if (this.gd.parameter[i] >= nPars)
	      this.gd.parameter[i] = nPars - 1;
	  // With nPars 0 the clamped slots would be -1, so the read stops here.
	  if (nPars == 0)
	    throw new FCSParameterException("FCSParameterMismatch");
	  if (!createArray(gd, mode1, mode2, mode2d, mode3, outliers))
	    throw new RuntimeException("Array creation exception");
	  // Same byte layout as prelude, with positions kept in local arrays.
	  cellSiz = 0;
	  for (int j = 0; j < acqPars; j++) {
	    cellSiz += pBits[j] / 8;
	    if (j < nPars) {
	      loLim[j] = (rev = byteRev) ? pBits[j] / 8 - 1 : 0;
	      hiLim[j] = (rev) ? 0 : pBits[j] / 8 - 1;
	    }
	  }
	  // E.g. 8 bytes per cell and 5000 events give 40000 bytes read into one buffer; more than
	  // MAX_CELLS events are read in batches of MAX_CELLS cells.
	  int totSiz = cellSiz * total;
	  int bufSiz = (total > MAX_CELLS) ? cellSiz * MAX_CELLS : totSiz;
	  buffer = new byte[bufSiz];
	  // Recomputed so changes to the log or split flags since readHeader take effect.
	  setSplitParameters();
	  InputStream remfp = openStream();
	  gated = 0;
	  int remSiz = totSiz;
	  // Starting at the buffer end forces a fill before the first cell.
	  bufIndex = bufSiz;
	  for (ncell = 0; ncell < total; ncell++) {
	    if (bufIndex >= bufSiz) {
	      int bytesRead;
	      if ((bytesRead = fillBuffer(remfp, buffer, (remSiz > bufSiz) ? bufSiz : remSiz)) <= 0) {
	        /* end of file - a negative count is the number of bytes of the last batch */
	        remSiz += bytesRead;
	        // E.g. at cell 900 a last batch of 400 bytes with cellSiz 8 returns -400, so total
	        // becomes 900 + 50 = 950 and the loop goes on through those 50 cells.
	        total = ncell - bytesRead / cellSiz;
	      }
	      else remSiz -= bytesRead;
	      bufIndex = 0;
	    }
	    int ipar;
	    for (ipar = 0; ipar < nPars; ipar++) {
	      par[ipar] = 0;
	      if (rev)
	        for (int iBy = loLim[ipar]; iBy >= hiLim[ipar]; iBy--) {
	          long aByte = buffer[bufIndex++] & 0xFF;
	          par[ipar] = par[ipar] + (aByte << 8 * iBy);
	        }
	      else
	        for (int iBy = loLim[ipar]; iBy <= hiLim[ipar]; iBy++) {
	          long aByte = buffer[bufIndex++] & 0xFF;
	          par[ipar] = par[ipar] + (aByte << 8 * iBy);
	        }
	      if (datatype == 'F')
	        par[ipar] = (long)Float.intBitsToFloat((int)par[ipar]);
	      else
	        par[ipar] &= (pRange[ipar] - 1);
	      fpar[ipar] = realValueS(par[ipar], flogflg[ipar], logrng[ipar],
	    	  pRange[ipar], dither);
	    }
	    for (ipar = nPars; ipar < acqPars; ipar++)
	      bufIndex += pBits[ipar] / 8;
	    if (compensate)
	      calcComp(fpar);
	    if (ratio)
	      calcRatio(fpar);
	    // Real values go back to 0..255 channels, which the accumulators below use as array
	    // indices.
	    channelValuesAll(fpar, par);
	    // Histograms count every parameter, contours count the two axis parameters, and dot plots
	    // or outlier grids also keep each point.
	    if (mode1)
	      incrementHisto(gd, par);
	    else if (mode2 || mode2d) {
	      incrementConto(gd, par);
	      if (mode2d || outliers)
	        incrementDotp(gd, par, mode2d, outliers);
	    }
	    else if (mode3)
	      incrementDotp3D(gd, par);
	    // Every decoded event is counted; no gate is applied here, so gated equals the event index
	    // plus one.
	    gated++;
	  }
	  remfp.close();
	  // Smoothed contours spread the finished counts over adaptive discs into rArray.
	  if (density) {
	    nearNeighbours(gd);
	    kernConv(gd);
	  }
	  if (total > ncell)
	    total = ncell;
	  virgin = false;
	}

	/**
	 * Writes i space bytes (value 32); nothing for i of 0 or less.
	 */
	void writeSkip(FileOutputStream f, int i) throws IOException {
	  if (i <= 0) return;
	  byte[] skip = new byte[i];
	  while (i > 0) {
	    i--;
	    skip[i] = CLEARBYTE;
	  }
	  f.write(skip);
	}

	/**
	 * Walks the histogram until the running sum reaches half of tot and converts that channel's
	 * centre to a real value, e.g. tot 100 and counts 10, 30, 20 stop at channel 2 and return the
	 * value of channel 2.5.
	 */
	private float getMedian(int[] ia, int parnum, int tot) {
	  tot /= 2;
	  int i = 0;
	  int sum = 0;
	  for (; i < ia.length && (sum += ia[i]) < tot; i++);
	  return (float)realValueFromChan(i, parnum, 0.5);
	}

	/**
	 * Takes the first channel with the highest count and returns its centre value; an empty
	 * histogram gives channel 0.
	 */
	private float getMode(int[] ia, int parnum) {
	  int high = 0;
	  long imode = 0;
	  for (int i = 0; i < ia.length; i++)
	    if (ia[i] > high) {
	      high = ia[i];
	      imode = i;
	    }
	  return (float)realValueFromChan(imode, parnum, 0.5);
	}

	/**
	 * Returns a stream positioned at the data segment; the caller closes it.
	 */
	private InputStream openStream() throws FileNotFoundException, IOException {
	  InputStream fp = new FileInputStream(pathname);
	  if (fp == null)
	    throw new FileNotFoundException("File can't be opened");
	  fp.skip(dataStrt);
	  return fp;
	}

	/* returns the number of bytes read, negated if the end of the stream was reached */
	private int fillBuffer(InputStream fp, byte[] buffer, int bufSiz) throws IOException {
	  int bytesRead = 0;
	  int thisBatch = 0;
	  // Keeps reading until bufSiz bytes are in or the stream ends, e.g. asking for 800 with 300
	  // left gives -300; reading exactly to the end still returns a positive count, and the next
	  // call returns 0.
	  for (; bytesRead < bufSiz && (thisBatch = fp.read(buffer, bytesRead, bufSiz - bytesRead)) >= 0;
	  	bytesRead += thisBatch);
	  if (thisBatch < 0) return -bytesRead;
	  return bytesRead;
	}

	/**
	 * Evaluates the integer-coded gate in g.ia from g.index up to the matching ')' or the array
	 * end, advancing the shared g.index so nested calls continue where the bracket began. Operands
	 * combine left to right with the pending operator, which resets to OR after each one, and the
	 * result starts false, e.g. R 0 * W 1 gives r[0] && w[1].
	 */
	boolean interpretI(Gate g)
	{
		boolean b=false, b2=false;
		boolean not=false;
		int op = OR;
			int c;
			for (int n = 0; g.index < g.ia.length && ((c = g.ia[g.index++]) != KET);)
			{
				// Each operand code is followed in the array by its index or cluster number.
				if (c == R || c == B || c == W || c == C)
				{
					n = g.ia[g.index++];
					if (c == R) if (not){ b2 = !r[n]; }else{ b2 = r[n]; }
					else if (c == W) if (not){b2 = !w[n]; }else{ b2 = w[n]; }
					else if (c == C) if (not) b2 = (cl != n); 
						else b2 = (cl == n);
						
					if (op == OR) b = (b || b2);
					else if (op == AND) b = (b && b2);
					op = OR;
					not = false;
				}
				else if (c == BRA)
				{
					// A '-' before a bracket negates the whole bracketed result.
					if (not)
					{
						b2 = !interpretI(g);
						not = false;
					}
					else
						b2 = interpretI(g);
					if (op == OR) b = (b || b2);
					else if (op == AND) b = (b && b2);
					op = OR;
				}
				else if (c == OR || c == AND)
					op = c;
				else if (c == NOT)
					not = true;
			}

		return b;
	}

	/**
	 * String form of interpretI: 'R' or 'W' selects the flag array and each following digit is one
	 * index 0..9; 'C' starts a cluster number whose digits accumulate until '.', which compares it
	 * with cl. E.g. "R1*(W2+-C12.)" gives r[1] && (w[2] || cl != 12).
	 */
	boolean interpret(Gate g)
	{
		boolean b=false, b2=false;
		boolean not=false;
		int op = OR;
		char c;
		int type=R,n=0;
			// Reading starts at g.index; a bracketed sub-expression returns at its ')' with
			// g.index just past it.
			for (; g.index < g.s.length() && ((c = g.s.charAt(g.index++)) != KET); )
			{
				if (c == R) type = R;
				else if (c == W) type = W;
				else if (c == C) { type = C; n = 0; }
				else if (c == BRA)
				{
					if (not) { b2 = !interpret(g); not = false; }
					else b2 = interpret(g);
					if (op == OR) b = (b || b2);
					else if (op == AND) b = (b && b2);
					op = OR;
				}
				else if (c == '.') 
				{
					if (type == C) 
					{
						if (not) { b2 = (cl != n); not = false;	}
			  			else b2 = (cl == n);
						if (op == OR) b = (b || b2);
						else if (op == AND) {b = (b && b2); op = OR; }
					}
				}
				else if (c >= '0' && c <= '9')
				{
					// Digits after C build the cluster number, e.g. '1' then '2' gives 12; after R
					// or W each digit is evaluated at once.
					if (type == C) n = 10 * n + (c - '0');
					else
					{
			  			if (not)
			  			{
						  if (type == R) b2 = !r[c - '0'];
						  else b2 = !w[c - '0'];
						  not = false;
			  			} 
						  else
						  {
						  if (type == R) b2 = r[c - '0'];
						  else b2 = w[c - '0'];
					 	  }
						  if (op == OR) b = (b || b2);
						  else if (op == AND) { b = (b && b2); op = OR; }
					}
				}
				else if (c == OR || c == AND)
					op = c;
				else if (c == NOT)
					not = true;
		    }
		return b;
	}
	
	/**
	 * Stores one event as a Dot, or a ColDot under PC_CODE, from the two axis channels, with
	 * colours from the highest set region and gate (index + 2, or 1 when none), the colour
	 * parameter's channel and band, and a size from the size parameter's channel.
	 */
	void incrementDotp(GDisplay gd, long[] par, boolean mode2d, boolean outliers) {
		// Without outliers, points past the dot array capacity are dropped.
		if ((!outliers) && (gated >= dArraySize))  {
			return;
		}
		byte rC=1,gC=1;/* default to far out region */
		for ( int i = gd.cSymph.regionNum - 1; i >= 0;i--)
			if (r[i]) {rC=(byte)(i+2); break;} 
		for ( int i = gd.cSymph.gateNum - 1; i >= 0;i--)
    		if (g[i]) {gC=(byte)(i+2); break;}
		// E.g. channel 5 gives colour 7; channels 14 and above give 1.
		int col = 2+(int)par[this.gd.parameter[GDisplay.DOT_COL_PAR]]; byte clC=(col<16)?(byte)col:(byte)1; 
		byte hC=(byte)(1+(int)par[this.gd.parameter[GDisplay.DOT_COL_PAR]]/HC_SEGMENT);
		byte size=(byte)par[this.gd.parameter[GDisplay.DOT_SIZ_PAR]];
		Dot dt; 
	    if ((gd.style & GDisplay.PC_CODE) != 0)
	       dt=new ColDot((int)par[this.gd.parameter[0]], (int)par[this.gd.parameter[1]],
	    		   gC,rC,hC,clC,size,(byte)par[this.gd.parameter[GDisplay.DOT_R_PAR]], 
	    		   (byte)par[this.gd.parameter[GDisplay.DOT_G_PAR]],(byte)par[this.gd.parameter[GDisplay.DOT_B_PAR]]);
	   else
	       dt=new Dot((int)par[this.gd.parameter[0]], (int)par[this.gd.parameter[1]],
	    		   gC,rC,hC,clC,size); 
		// Dot plots append at the gated index; the outlier grid keeps only the latest event for
		// each grid cell.
		if (mode2d) gd.dArray[gated]=dt;
		else if (outliers) gd.oArray[dt.x&0xFF][dt.y&0xFF]=dt;
	}
		
	/**
	 * 3D counterpart of incrementDotp storing three axis channels; it takes the lowest set region,
	 * while incrementDotp takes the highest.
	 */
	void incrementDotp3D(GDisplay gd, long[] par){ 
	  if (gated >= dArraySize) 
		return;
	  byte rC=1,gC=1;  /* default to far out region */
	  for (int i=0;i< gd.cSymph.regionNum;i++)
	    if (r[i]) {rC=(byte)(i+2); break;}
	  for ( int i=gd.cSymph.gateNum-1;i>=0;i--)
	    if (g[i]) {gC=(byte)(i+2); break;}
	  int col = 2+(int)par[this.gd.parameter[GDisplay.DOT_COL_PAR]];
	  byte clC=(col<16)?(byte)col:(byte)1; 
	  byte hC=(byte)(1+(int)par[this.gd.parameter[GDisplay.DOT_COL_PAR]]/HC_SEGMENT);
	  byte size=(byte)par[this.gd.parameter[GDisplay.DOT_SIZ_PAR]];
	  if ((gd.style & GDisplay.PC_CODE) != 0)
		  gd.d3DArray[gated]=new ColDot3D((int)par[this.gd.parameter[0]],
				  (int)par[this.gd.parameter[1]], (int)par[this.gd.parameter[2]], 
				  gC,rC,hC,clC,size,(byte)par[this.gd.parameter[GDisplay.DOT_R_PAR]],
				  (byte)par[this.gd.parameter[GDisplay.DOT_G_PAR]],(byte)par[this.gd.parameter[GDisplay.DOT_B_PAR]]);
	  else
		  gd.d3DArray[gated]=new Dot3D((int)par[this.gd.parameter[0]],
				  (int)par[this.gd.parameter[1]], (int)par[this.gd.parameter[2]],gC,rC,hC,clC,size); 
	}

	/**
	 * Row i of iArray (256 entries) is parameter i's histogram; channels are 0..255 so the index
	 * stays within its row.
	 */
	void incrementHisto(GDisplay gd, long[] par) {
	  for (int i = 0; i < nPars; i++)
	    gd.iArray[ARRAYSIZE*i+(int)par[i]]++;
	}
	
	void incrementHisto(GDisplay gd, int[] par) {
	  for (int i = 0; i < nPars; i++)
	    gd.iArray[ARRAYSIZE*i+par[i]]++;
	}
	
	/**
	 * Smooths each parameter's 256-channel histogram in place.
	 */
	void smoothAll(GDisplay gd){
	  if ( gd.iArray != null)
	    for (int i = 0; i < nPars; i++)
	      smooth(gd.iArray,ARRAYSIZE*i,ARRAYSIZE);
	}
	
	void incrementConto(GDisplay gd, long[] par) {
	  incrementConto(gd,(int)par[this.gd.parameter[0]],(int)par[this.gd.parameter[1]]);
	}
	
	/**
	 * iArray is a 256 x 256 grid with y (j) selecting the row and x (i) the column.
	 */
	void incrementConto(GDisplay gd, int i, int j) {
	  gd.iArray[ARRAYSIZE*j+i]++;
	}

	/**
	 * For every coarse grid cell holding events, finds the smallest radius, in coarse cells, whose
	 * disc holds at least 32 events, and stores it in n_n; kernConv uses it as the smoothing
	 * radius, so sparse areas get wider kernels.
	 */
	void nearNeighbours(GDisplay gd) {
    int i,j,l,radius,rad_0,rad_00=0;
    /* gd.iArray:Contour source array
		n_n:array of near-neigh 'distances' (actually dist+1) */
	  if (n_n == null || n_n.length != size2D)
	    n_n = new int[size2D][size2D];
	  // Each coarse cell covers iAf x iAf fine cells, e.g. a 64 grid gives 4 x 4.
	  int iAf=ARRAYSIZE / size2D;
	  for (i = 0; i < size2D; i++) {
	    // The search for each cell starts at rad_0, one less than the radius found for the
	    // previous cell; rad_00 carries the first column's start into the next row.
	    rad_0 = rad_00;
	    for (j = 0; j < size2D; j++) {
	      int count = 0;
	      for (int iiA = 0; iiA < iAf; iiA++)
	        for (int jiA = 0; jiA < iAf; jiA++)	{
              int m=(i*iAf+iiA)*ARRAYSIZE+j*iAf+jiA;
	          count += gd.iArray[m];
	        }
	      if (count > 0) {
	        // If no radius reaches 32 events, the loop ends with radius equal to size2D.
	        for (radius = rad_0; radius < size2D; radius++) {
	          int range_sq = radius * radius;
		      int neighbs = 0;
		      for (int k = - radius; k <= radius; k++)	{
		        for (l = - radius; l <= radius && neighbs < nn_dist0; l++)
			       if (k + i >= 0 && k + i < size2D && l + j >= 0
		               && l + j < size2D && k * k + l * l <= range_sq)
			        for (int iiA=0;iiA<iAf;iiA++)
			          for(int jiA=0;jiA<iAf;jiA++)		{
                        int m=((k+i)*iAf+iiA)*ARRAYSIZE+(l+j)*iAf+jiA;
				        neighbs += gd.iArray[m];
			          }
		      }
		      if (neighbs >= nn_dist0) break;
		    }
		    n_n[i][j] = radius;
		  }
		  else {
		    // An empty cell stores rad_0 + 1 and, through radius = rad_0, lowers the next start by
		    // one.
		    n_n[i][j] = rad_0 + 1;
		    radius = rad_0;
		  }
          if (radius > 0) rad_0 = radius - 1;
	      if (j == 0) rad_00 = rad_0;
	    }
	  }
	}	
	
	/**
	 * Spreads each occupied coarse cell's event count over a disc of radius d (its n_n value, at
	 * least fSmooth) with weight (1 - r²/d²)² / d², adding into rArray; points falling outside the
	 * grid are piled onto the nearest edge cell.
	 */
	void kernConv(GDisplay gd) {
       float r_sq,x,y,r0;
       float kernel;
	   int i_x,i_y;
	   int factor=ARRAYSIZE/size2D;
	   // smooth is scaled by size2D / 64, e.g. smooth 2 on a 256 grid gives 8.
	   int fSmooth = smooth * size2D / CONSIZE;
      for (i_y = 0; i_y < size2D; i_y++)
	    for (i_x = 0; i_x < size2D; i_x++) {
	      int count = 0;
          for (int jiA=0;jiA<factor;jiA++)
 	        for (int iiA=0;iiA<factor;iiA++) {
              int m=(i_y*factor+jiA)*ARRAYSIZE+i_x*factor+iiA;
	          count += gd.iArray[m]; 
	      }
	      if (count > 0) {
	    	int n_n_d=n_n[i_y][i_x];
     	    if (n_n_d < fSmooth)  n_n_d = fSmooth;
	    	r0 = 1.0f/(n_n_d*n_n_d);
	        for (int j = i_y - n_n_d; j <= i_y + n_n_d; j++){
	          for (int i = i_x - n_n_d; i <= i_x + n_n_d; i++) {
	            x=i_x-i;
	            y=i_y-j;
	            // r_sq is the squared distance over d², so only points strictly inside the disc
	            // receive weight.
	            r_sq=r0*(x*x+y*y);
	            if (r_sq< 1.) {	              
	              kernel=(float)(r0*(1.-r_sq)*(1.-r_sq));
	              int ias,jas;
				  if (i < 0) ias =0;
				  else if (i >= size2D) ias = size2D-1;
				  else ias = i;
				  if (j < 0) jas =0;
				  else if (j >= size2D) jas = size2D-1;
				  else jas = j;
				  gd.rArray[jas*size2D+ias]+= count*kernel;
			    }
			  }
			}
	      }
	    }
	}
	
	/**
	 * For each compensated parameter, replaces its value with the sum over compensated parameters
	 * of compMat[i][j] times the raw value, minus backGnd[j] for j != i. E.g. coefficients [[1.1,
	 * -0.1], [-0.2, 1.2]], raw 100 and 50 and zero background give 105 and 40.
	 */
	private void calcComp(double[] fpar) {
		// A copy of the raw values is taken so every row uses uncompensated inputs rather than
		// values already changed.
		double[] raw = fpar.clone();
		for (int i=0;i<nPars;i++)
		{
			double afltComp = 0.0;
			if (compOn[i]) {
				for (int j=0;j<nPars;j++)
					if (compOn[j])
					{		 
						double a = raw[j];
						if (j != i)
							a -= backGnd[j];
						afltComp += (compMat[i][j] * a);
					}
				fpar[i] = afltComp;
			}
		}
	}
	
	public void calcRatio(double[] fpar) { }
	
	/**
	 * Maps one real value to a 0..255 channel with the parameter's linear, log or split-log
	 * factors; worked numbers are given at channelValuesAll.
	 */
	public long channelValueS(double val, int parnum) {
	  long chan;
	  if (logflg[parnum]) {
	    if (splitflg[parnum]) {
		  if (val<minSplitVal[parnum])
		   chan=HALFMINSPLITCHAN + Math.round(val * loValFactor[parnum]);
		  else
          chan = MINSPLITCHAN
             +Math.round((log10(val) - minSplitLog[parnum]) * splitLogFactor[parnum]);
	    }
	    else
	   chan = Math.round((log10(val) - minLog[parnum]) * logFactor[parnum]);
	  }
	  else chan = Math.round(val * linFactor[parnum]);
	  // Anything below 0 becomes 0 and anything from 256 up becomes 255.
	  chan=(chan<0)?0:(chan>=WEHIRANGE)?MAXBYTE:chan; 
	  return chan;
	}
		
	/**
	 * Converts every parameter value to a channel, written into chan. With 4 decades and split
	 * scaling, 5 gives 32 + round(5 * 3.2) = 48 and 1000 gives 64 + round(2 * 64) = 192; without
	 * split, 1000 gives 192 and 10000 gives 256, clamped to 255; linear with range 1024, 512 gives
	 * 128.
	 */
	private void channelValuesAll(double[] val, long[] chan) {
	  for (int i=0;i<chan.length;i++)
	  {
		if (logflg[i])
		  if (splitflg[i])
		  {
		    // Values below minSplitVal, negatives included, are placed linearly around channel 32;
		    // larger ones logarithmically from 64.
		    if (val[i] < minSplitVal[i])
		      chan[i] = HALFMINSPLITCHAN
                             + Math.round(val[i] * loValFactor[i]);
		    else
			  chan[i] = MINSPLITCHAN + Math.round((log10(val[i])
			            - minSplitLog[i]) * splitLogFactor[i]);
		  }
		  else if (val[i] <= 0)
	         chan[i] = 0;
	      else chan[i] = Math.round((log10(val[i]) - minLog[i]) * logFactor[i]);
		else chan[i] = Math.round(val[i] * linFactor[i]);
		chan[i]=(chan[i]<0)?0:(chan[i]>=WEHIRANGE)?MAXBYTE:chan[i]; 
	  }
	}
	
	/**
	 * Base-10 logarithm via the natural log; inputs of 0 or less give -Infinity or NaN.
	 */
	public static double log10(double x) {
	  return LOG10e * Math.log(x);
	}

	/**
	 * Turns a raw channel into a real value: log parameters become 10^(par * lRange / pRange),
	 * with a random fraction in [0, 1) added first when dither is set; linear ones are returned
	 * unchanged.
	 */
	public static double realValueS(double par, boolean log, double lRange, double pRange, boolean dither) {
	  if (log)
	  {
		if (dither)
		  par += Math.random();
	    return Math.pow(10.0, par * lRange / pRange);
	  }
	  return par;
	}

	/**
	 * Inverse of channelValuesAll: dither of 1 or more adds a random offset, otherwise the fixed
	 * offset given, e.g. 0.5 for the channel centre. With 4 decades and no split, channel 192 and
	 * 0.5 give 10^(192.5 / 64) ≈ 1018.
	 */
	public double realValueFromChan(long chan, int parnum, double dither) {
	  double d_chan;
	  if (dither >= 1.0)
	    d_chan = (double)chan + Math.random();
	  else d_chan = (double)chan + dither;
	  double val;
	  if (logflg[parnum])
		if (splitflg[parnum])
		  if (chan < MINSPLITCHAN)
		    val = (d_chan - D_HALFMINSPLITCHAN) / loValFactor[parnum];
		  else val = Math.pow(10., (d_chan-D_MINSPLITCHAN)/splitLogFactor[parnum]
			        	+minSplitLog[parnum]);
	    else val = Math.pow(10., d_chan/logFactor[parnum]+minLog[parnum]);
	  else  val = d_chan/linFactor[parnum];
	  return val;
	}
	
	/**
	 * Same inverse for a fractional channel without any offset; the split branch is chosen by chan
	 * < 64.0.
	 */
	public double realValueFromChan(double chan, int parnum) {
	  double val;
	  if (logflg[parnum])
		if (splitflg[parnum])
		  if (chan < D_MINSPLITCHAN)
		    val = (chan - D_HALFMINSPLITCHAN) / loValFactor[parnum];
		  else val = Math.pow(10., (chan-D_MINSPLITCHAN)/splitLogFactor[parnum]
			        	+minSplitLog[parnum]);
	    else val = Math.pow(10., chan/logFactor[parnum]+minLog[parnum]);
	  else  val = chan/linFactor[parnum];
	  return val;
	}

	/**
	 * Adaptive kernel smoothing of size channels starting at offset: each channel's count is
	 * spread over neighbours with weight (R² - l²)², normalised so the count is kept, and the
	 * result is rounded back into the array. Sizes above 256 leave the array unchanged.
	 */
	void smooth(int[] array, int offset, int size) {
	  float data[] = new float[ARRAYSIZE];
	  if( size > ARRAYSIZE) return;
	  int l, nn_dist;
	  float norm, kernel, r_sq, r_nn_sq;
	  for (int j = 0; j < size; j++) {
	    data[j] = 0.0f;
	  }
	  for (int j = 0; j < size; j++) {
		int sum = array[offset + j];
		// Widens a symmetric window until it holds at least 16 counts; found at step l, the
		// half-width becomes 2(l + 1), e.g. l 1 gives 4 and a spread over 7 channels.
		for (l = 1; l <= nn_dist0; l++) {
		  if (j - l >= 0) {
		    sum += array[offset + j - l];
		  }
		  if (j + l < size) {
		    sum += array[offset + j + l];
		  }
		  if (sum >= nn_count) {
		    break;
		  }
		}
		
		// A window found only at step 32, or never, gives half-width 64.
		if (l >= nn_dist0) {
		  nn_dist = 2 * nn_dist0;
        }
        else {
		  nn_dist = 2 * (l + 1);
		}

	    r_nn_sq = (float) (nn_dist * nn_dist);
	    norm = 0.0f;
		for (l = 1 - nn_dist; l <= nn_dist - 1; l++) {
		  r_sq = (float) (l * l);
		  kernel = (r_nn_sq - r_sq) * (r_nn_sq - r_sq);
		  norm += kernel;
		}
		// norm becomes this channel's count per unit of kernel weight, so the spread weights add
		// up to the count.
		norm = (float) array[offset + j] / norm;
		for (l = 1 - nn_dist; l <= nn_dist - 1; l++) {
		  r_sq = (float) (l * l);
		  kernel = (r_nn_sq - r_sq) * (r_nn_sq - r_sq);
		  kernel = kernel * norm;
		  int n = j + l;
		  // Weight falling past either end is added to the end channel, so no count is lost.
		  if (n < 0) n = 0;
		  else if (n >= size) n = size-1;
		  data[n] += kernel;
		}
	  }

	  for (int j = 0; j < size; j++) {
	    // Rounds to the nearest count.
	    array[offset + j] = (int) (data[j] + 0.5f);
	  }
	}

	/**
	 * Joins a trimmed dir and name with one separator, e.g. "data/" or "data" with "a.fcs" both
	 * give "data/a.fcs" where the separator is '/'; null in either gives null.
	 */
	private String completePath(String dir, String name) {
        if(dir==null || name==null) return null;
		dir=dir.trim();
		if(dir.endsWith(String.valueOf(File.separatorChar)))
			return dir+name;
		return dir+File.separatorChar+name;
	}
	
	/**
	 * Returns the part after the last separator, e.g. "/data/a.fcs" gives "a.fcs"; a separator
	 * only at index 0, as in "/a.fcs", returns the path unchanged.
	 */
	private String getNameFromPath(String path) {
        if(path==null || path.length()<=0) return null;
        int index;
		if((index=path.lastIndexOf(File.separatorChar))>0)
			return path.substring(index+1);
		return path;
	}
	
	/**
	 * Prefers a non-empty label, then the stain, then the parameter name, and finally "par" plus
	 * the index, e.g. "par3".
	 */
	public String getLabel(int num){
		if (num<0 || num>=MAXPARS) return null;
		String lbl;
		if ((lbl = label[num]) != null && lbl.length()>0) return lbl;
		if ((lbl = parstain[num]) != null) return lbl;
		if ((lbl = parname[num]) != null) return lbl;
		return "par" + num;
	}
/*******************************************************************************
	find(), extractS(), extractBool(), extractI(), extractFem(), extractF(),
	extractB(), extractIA(), extractSpill(), extractFA(),
	replaceVal(), modifyPreamble()
	header field search and conversion routines 
*******************************************************************************/    
    public static String find(byte[] a, byte[] b,byte c)
    {int j=0;
     int i;
     // Finds key b in header a as a whole field, with delimiter c right before and after it, and
     // returns the text up to the next delimiter. E.g. header "/$PAR/6/$TOT/5000/" and key "$TOT"
     // give "5000", while "$P1N" won't match inside "$P1NS". The search begins at index 1 so
     // a[i-1] exists; null when the key or the closing delimiter is absent.
     for (i = 1; i < a.length-b.length; i++)
     {
       for (j = 0; j < b.length && b[j] == a[i+j]; j++);
       if (j == b.length && a[i-1] == c && a[i+j] == c)  break;
      }
    if (j < b.length) return null;
    i += j+1;
    for (j = i; j < a.length && a[j] != c; j++);
    if (j >= a.length) return null;
    return new String(a,i,j-i);
   }
        
   public static String extractS(byte[] a, byte []b, byte c)
   { return find(a,b,c);}
                
   /**
    * True only when the value starts with t or y in either case; a missing key gives false.
    */
   private boolean extractBool(byte[] a, byte[] b,byte c)
   {
    String str;
    if ((str = find(a,b,c)) == null) return false;
    str = str.toLowerCase();
	if (str.startsWith("t") || str.startsWith("y")) return true;
    return false;
   }
   
   /**
    * Returns -1 for a missing key, the integer value, a float value truncated (e.g. "1024.0" gives
    * 1024), or 0 when neither parses.
    */
   public static int extractI(byte[] a, byte[] b,byte  c)
   {
  	String str;
    int i;
 	if ((str = find(a,b,c)) == null) return -1;
 	try { i = Integer.parseInt(str.trim()); }
	catch (NumberFormatException e) {
      try { i = (int) Float.parseFloat(str.trim()); }
	  catch (NumberFormatException e2) { i=0; }
	}
    return i;
   }

   /**
    * Returns the first whitespace-separated token that parses as a non-negative number, e.g. "Tool
    * 4.1" gives 4.1; -1 when none does or the key is missing.
    */
   private float extractFem(byte[] a, byte[] b, byte c)
   {
	String str;
	float f = -1;
	if ((str = find(a,b,c)) != null) {
      StringTokenizer stk = new StringTokenizer(str);
      for (; (f < 0) && stk.hasMoreTokens();)
        try { f = Float.parseFloat(stk.nextToken()); }
        catch (Exception e) { f = (float) -1.0; }
	}
    return f;
   }

   /**
    * Parses the value as a float; -1 for a missing or unparsable value.
    */
   private float extractF(byte[] a, byte[] b, byte c)
   {
	String str;
	float f=-1.0F;
	if ((str = find(a,b,c)) != null) {
        try{ f=Float.parseFloat(str.trim()); }
		catch (NumberFormatException ex) { f = (float)-1.; }
	}
	return f;
   }
		   
   /**
    * First character of the value, or -1 when the key is missing.
    */
   private byte extractB(byte[] a, byte[] b,byte  c)
   {
    String str;
    if ((str = find(a, b, c)) == null) return -1;
    return (byte)str.charAt(0);
   }

   /**
    * Returns the first two runs of digits in the value, e.g. "4,3,2,1" gives {4, 3}; null when
    * fewer than two are found.
    */
   private int[] extractIA(byte[] a, byte []b, byte c)
   {
   	String str;
	int[] iA;
	int j,k;
    if ((str = find(a,b,c)) == null) return null;
	iA = new int[2];
	k = 0;
    for (int i = 0; i < 2; i++)
	{	
      for(j = k; j < str.length() && !Character.isDigit(str.charAt(j)); j++);
      for(k = j+1; k < str.length() && Character.isDigit(str.charAt(k)); k++);
	  if (j == str.length()) return null;
      iA[i]=Integer.parseInt(str.substring(j,k));
	}
	return iA;
   }

   /**
    * Parses a spillover value "n,name1,...,namen,v11,v12,...", split on commas and tabs, into an n
    * x n matrix filled row by row, or column by column when transpose is set. Each name marks the
    * matching parameter in compOn; null if n is invalid, any name is unmatched, or a value is
    * missing or unparsable.
    */
   private float[][] extractSpill(byte[] a, byte[] b,byte  c,String[] fpName, boolean[] compOn, boolean transpose)
   {
    int dim;
	String str;
	String spName[];
	int spNum[];
	float spMatrix[][];
	int i,j,found = 0;
	if ((str = find(a,b,c)) == null) return null;
    StringTokenizer stk = new StringTokenizer(str,",\t");
	try{ dim = Integer.parseInt(stk.nextToken()); }
	catch(Exception e){ return null; }
	// n cannot exceed the number of parameter names.
	if (dim < 0 || dim > fpName.length) return null;
	spName = new String[dim];
    spNum = new int[dim];
    spMatrix = new float[dim][dim];
    // compOn is cleared before marking, so only names in this matrix end up marked.
    for (j = 0; j < compOn.length; j++)
      compOn[j] = false;
    for (i = 0; i < dim && stk.hasMoreTokens(); i++) {
      try{ spName[i] = stk.nextToken(); }
      catch(Exception e){ return null; }
      spNum[i] = -1;
      for (j = 0; j < fpName.length; j++) {
        if (spName[i].equals(fpName[j])) {
          spNum[i] = j;
          if (j < compOn.length)
            compOn[j] = true;
          found++;
          break;
        }
      }
    }
    // Every spillover name must match a parameter name exactly.
    if (found < dim)  return null;
    for (i = 0; i < dim; i++)
      for (j = 0; j < dim; j++)
        try{ if (transpose) spMatrix[j][i] = Float.parseFloat(stk.nextToken());
             else spMatrix[i][j] = Float.parseFloat(stk.nextToken());
		}
		catch(Exception e){ return null; }
	return spMatrix;
   }

   /**
    * Collects up to 16 numbers separated by commas, spaces, tabs or line breaks, skipping tokens
    * that don't parse, e.g. "4,1" gives {4, 1}; null when none parse.
    */
   private float[] extractFA(byte[] a, byte[] b,byte  c)
   {
    String str;
    int i,j;
	float fA[];
	final int MAXSIZE = 16;
	float fB[] = new float[MAXSIZE];
    if ((str = find(a,b,c)) == null) return null;
    StringTokenizer stk = new StringTokenizer(str,", \t\n\r");
	for (i = 0; i < MAXSIZE && stk.hasMoreTokens(); )
    {	
      try { fB[i] = Float.parseFloat(stk.nextToken()); i++; }
	  catch(Exception e) {}
    }
	if (i > 0) {
	  fA = new float[i];
	  for (j = 0; j < i; j++) fA[j] = fB[j];
	  return fA;
	}
	return null;
   }

   /**
    * Returns a copy of hdr whose value for key is overwritten right-aligned by val and padded on
    * the left with spaces, keeping the field length; null if the key or its closing delimiter is
    * absent. E.g. a value "5000" and val "950" give " 950"; a longer val keeps only its last
    * characters.
    */
   private byte[] replaceVal(byte[] hdr,byte[] key,byte[] val)
   {int j=0;
    byte dlt=hdr[0];
	byte [] newHdr = new byte[hdr.length];
   	for (int i=0;i<hdr.length;i++)
      newHdr[i]=hdr[i];
    int i;
    // Unlike find, the key may match at index 0 and needs no delimiter around it.
    for (i = 0; i <= newHdr.length-key.length; i++)
    {
		for (j = 0; j < key.length && key[j] == newHdr[i+j]; j++);
		if (j == key.length)  break;
    }
    if (j < key.length) return null;
    i += j+1;
    for (j = i; j < newHdr.length && newHdr[j] != dlt; j++);
    if (j >= newHdr.length) return null;
	for(; i < j; i++)
	  if( i < j-val.length ){newHdr[i]=CLEARBYTE; }
	  else {newHdr[i]=val[i - j + val.length]; }
    return newHdr;
   }
	   
   /**
    * Returns a copy of the preamble with dataEnd written right-aligned and space-padded into the
    * data-end offset field, e.g. 123456 becomes "  123456".
    */
   private byte[] modifyPreamble(byte[] preamble, int dataEnd)
   { 
	byte[] val;
    val = String.valueOf(dataEnd).trim().getBytes();
	byte [] newPreamble = new byte[preamble.length];
	int index;
	for (index = 0; index < preamble.length; index++)
      newPreamble[index]=preamble[index];
	// 10 version bytes plus 3 offset fields of 8 make 34, so the data-end field is bytes 34..41.
	int endIndex = 42; /* end of the data end offset field */
	for (index = endIndex - FCSOFFSETSIZE; index < endIndex; index++) {
 	  if( index < endIndex-val.length ) { newPreamble[index]=CLEARBYTE; }
	  else {newPreamble[index]=val[index - endIndex + val.length]; }
	}
	return newPreamble;
   }
}
