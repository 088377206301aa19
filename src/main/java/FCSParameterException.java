/**
 * Checked exception whose only constructor takes its detail message.
 */
public class FCSParameterException extends Exception {
	FCSParameterException(String s) {
		super(s);
	}
}
