/**
 * Copies a segment array trimmed to even length, with the counters seg and place at zero.
 */
public class LineStyle {

	public int[] array;
	public int   nSegs;
	public int   seg;
	public int   place;

	public LineStyle(int[] array) {
		// keep an even number of segments
		nSegs = (array.length | 1) -1;
		this.array = new int[nSegs];
		for (int i = 0; i < nSegs; i++)
			this.array[i] = array[i];
		seg   = 0;
		place = 0;
	}
}
