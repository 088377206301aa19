/*
 * JPanel drawn with a raised bevel border.
 */
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class JThreeDPanel extends JPanel {

	public JThreeDPanel() {
		setBorder(new BevelBorder(BevelBorder.RAISED));
	}
}
