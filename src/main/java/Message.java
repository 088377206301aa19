/*
 * Modal dialog with a message label and one default button, shown at the owner's top-left corner.
 * Because it is modal, the constructor returns only once the dialog is hidden. ok() then reports
 * true only if the button was pressed, since actionPerformed sets ok before hiding. Closing the
 * window leaves ok false.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Message extends JDialog implements ActionListener {
	JFrame cSymph;
	JButton ackButton;
	boolean ok = false;

	public Message(JFrame cSymph, String msg) {
		this(cSymph, msg, "OK?");
	}

	Message(JFrame cSymph, String msg, String ack) {
		super(cSymph, "message", true);
		this.cSymph = cSymph;
		JPanel p1 = new JPanel();
		JLabel label = new JLabel(msg);
		p1.add(label);
		ackButton = new JButton(ack);
		ackButton.addActionListener(this);
		p1.add(ackButton);
		// As the default button, it is pressed by Enter.
		getRootPane().setDefaultButton(ackButton);
		getContentPane().add("North", p1);
		pack();
		setVisible(true);
	}

	public void setVisible(boolean t) {
		if (t) {
			setLocation(cSymph.getLocation());
		} 
		super.setVisible(t);
	}

	public boolean ok() {
		return ok;
	}

	public void actionPerformed(ActionEvent e) {
		ok = true;
		try {Thread.sleep(100);} catch (Exception e1) {}
		setVisible(false);
		try {Thread.sleep(100);} catch (Exception e1) {}
	}
}
