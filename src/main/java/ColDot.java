/**
 * A Dot that also carries red, green and blue byte components.
 */
public class ColDot extends Dot {

	public byte r, g, b;

	public ColDot(int x, int y, byte gc, byte rc, byte h, byte cl, byte s,
		byte r, byte g, byte b) {
		super(x, y, gc, rc, h, cl, s);
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
