/**
 * Checked exception that carries only a message, passed to Exception.
 */
public class IllegalFCSFormatException extends Exception
{
	IllegalFCSFormatException(String s) {
		super(s);
	}
}
