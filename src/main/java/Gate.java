/*
 * Keeps a gate's name, its expression text and an int token array that the constructor builds from
 * that text. It is Serializable, so gates can go through Java object streams.
 */
import java.io.Serializable;

public class Gate implements Serializable {
	public int index;
	public int indexI;
	public String s;
	public int[] ia;
	public String name;

	Gate(String s, String name) {
		this.s = s;
		encode(s);
		this.name = name;
	}

	// Turns the gate expression into operator characters and integer operands
	private void encode(String s) {
		int[] temp;
		char c;
		int ival = 0;
		boolean intPending = false;
		int index;
		int indexI;

		if (s != null) {
			// Each token uses at least one character, so the text length bounds the token count,
			// and the array is then copied at its exact size.
			temp = new int[s.length()];
		} else {
			ia = null;
			return;
		}
		// "R12*R3" gives 'R', 12, '*', 'R', 3; any other character only ends a pending number.
		for (indexI = index = 0; index < s.length(); ) {
			c = s.charAt(index++);
			if (c == 'R' ||
			    c == 'W' ||
			    c == 'B' ||
			    c == 'C' ||
			    c == '+' ||
			    c == '*' ||
			    c == '(' ||
			    c == ')' ||
			    c == '-') { 
				if (intPending) {
					temp[indexI++] = ival;
					ival = 0;
					intPending = false;
				}
				temp[indexI++] = c;
			} else if (c >= '0' && c <= '9') {
				ival = ival * 10 + (c - '0');
				intPending = true;
			} else if (intPending) {
				temp[indexI++] = ival;
				ival = 0;
				intPending = false;
			}
		}
		if (intPending)
			temp[indexI++] = ival;
		ia = new int[indexI];
		while (--indexI >= 0)
			ia[indexI] = temp[indexI];
		temp = null;
	}

}
