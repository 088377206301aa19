/**
 * A Dot3D that also carries red, green and blue byte components.
 */
public class ColDot3D extends Dot3D {

	public byte r, g, b;

	public ColDot3D(int x, int y, int z, byte gc, byte rc, byte h, byte cl, byte s,
		byte r, byte g, byte b) {
		super(x, y, z, gc, rc, h, cl, s);
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
