/**
 * Scales fractions to the range 0 to 127: 0.5 gives 63, and 0.1 gives 12, which is raised to the
 * pitch floor of 19.
 */
public class Note {
	final public static int NOTERANGE = 127;
	final public static int MINNOTE   = 19;

	int pitch;
	int volume;

	public Note(double p, double v) {
		pitch = Math.min(NOTERANGE, Math.max(MINNOTE, (int)(p * NOTERANGE)));
		volume = Math.min(NOTERANGE, Math.max(0, (int)(v * NOTERANGE)));
	}
	public Note(int p, int v) {
		pitch = Math.min(NOTERANGE, Math.max(MINNOTE, p));
		volume = Math.min(NOTERANGE, Math.max(0, v));
	}
}
