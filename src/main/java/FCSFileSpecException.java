/**
 * Checked exception; the no-argument constructor leaves the message null.
 */
public class FCSFileSpecException extends Exception {
	FCSFileSpecException(String s) {
		super(s);
	}
	
	FCSFileSpecException() {
		super();
	}
}
