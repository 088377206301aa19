/**
 * Checked exception whose only constructor takes its detail message.
 */
public class FileNotFCSTypeException extends Exception {
	FileNotFCSTypeException(String s) {
		super(s);
	}
}
