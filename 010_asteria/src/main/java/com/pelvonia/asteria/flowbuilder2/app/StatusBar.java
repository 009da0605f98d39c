/*
 * Builds a one-line status panel: a message label fills the centre, and an east panel holds a mode
 * label followed by a fixed blank cell, all drawn with lowered bevel borders.
 */
package com.pelvonia.asteria.flowbuilder2.app;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class StatusBar extends JPanel {

	private JLabel _messageLabel = new JLabel();
	private JLabel _modeLabel = new JLabel();

	public StatusBar() {
		super(new BorderLayout());

		_messageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		// A single space gives the empty label a text height, so the bar does not collapse before
		// the first message is set.
		_messageLabel.setText(" ");
		this.add(_messageLabel, BorderLayout.CENTER);

		JPanel modeAndSpace = new JPanel(new BorderLayout());
		this.add(modeAndSpace, BorderLayout.EAST);
		_modeLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		modeAndSpace.add(_modeLabel, BorderLayout.WEST);

		JLabel space = new JLabel("      ");
		space.setBorder(BorderFactory.createLoweredBevelBorder());
		modeAndSpace.add(space, BorderLayout.EAST);
	} // end StatusBar()
} // end class StatusBar
