/*
 * A modal Swing dialog that lets the user edit a ConnectionWrapper's properties in an
 * InspectorPane, with Save and Cancel buttons below it. Both buttons store their outcome in
 * _response and only hide the dialog. The caller therefore reads getResult after setVisible(true)
 * returns and then decides what to do with the wrapper. Closing through the window frame sets
 * nothing, so the result keeps its initial false.
 */
package com.pelvonia.asteria.flowbuilder2.plugincall.connection;

import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class ConnectionDialog extends JDialog{
	 /** 回答  */
	 public boolean _response = false;

	/**
	  * ダイアログをイニシャライズします。
	  * @param parentFrame  元ウィンドウ
	  * @param cw  接欷筹@示用スト
	  */
	 public ConnectionDialog(Frame parentFrame,ConnectionWrapper cw){
		  super(parentFrame);
		  // Modality makes setVisible(true) block the caller until a button hides the dialog.
		  setModal (true);

		  // pack() below sizes the dialog to this preferred 400x300.
		  setPreferredSize (new Dimension (400,300));
		  setTitle (UI.POPUPMENU_NEW_CONNECTION);

		  InspectorPane ip = new InspectorPane();
		  ip.setPropertyEditable (cw);

		  JButton okButton = new JButton(UI.LABEL_SAVE);
		  JButton cancelButton = new JButton(UI.CANCEL);
		  JPanel mainPanel = new JPanel();
		  SpringLayout layout = new SpringLayout();
		  mainPanel.setLayout (layout );

		   JPanel buttonPanel = new JPanel(new BorderLayout());
		  JPanel buttons = new JPanel(new FlowLayout());
		  buttons.add (okButton );
		  buttons.add (cancelButton );
		  buttonPanel.add (buttons,BorderLayout.CENTER );

		  // The inspector fills the panel with a 5-pixel margin at the top and sides and stops 50
		  // pixels above the bottom. That gap holds the button panel, which starts 5 pixels below
		  // the inspector and reaches the panel's bottom edge.
		  layout.putConstraint(SpringLayout.NORTH,ip,5,SpringLayout.NORTH,mainPanel);
		  layout.putConstraint(SpringLayout.SOUTH,ip,-50,SpringLayout.SOUTH,mainPanel);
		  layout.putConstraint(SpringLayout.WEST,ip,5,SpringLayout.WEST,mainPanel);
		  layout.putConstraint(SpringLayout.EAST,ip,-5,SpringLayout.EAST,mainPanel);

		  layout.putConstraint(SpringLayout.NORTH,buttonPanel,5,SpringLayout.SOUTH,ip);
		  layout.putConstraint(SpringLayout.WEST,buttonPanel,0,SpringLayout.WEST,ip);
		  layout.putConstraint(SpringLayout.EAST,buttonPanel,0,SpringLayout.EAST,ip );
		  layout.putConstraint(SpringLayout.SOUTH,buttonPanel,0,SpringLayout.SOUTH,mainPanel);

		  mainPanel.add(ip);
		  mainPanel.add(buttonPanel );

		  // Save records true before hiding, and Cancel records false.
		  okButton.addActionListener (new ActionListener(){
			   @Override
			   public void actionPerformed(ActionEvent e){
					_response  = true;
					close();
			   }
		  });
		  cancelButton.addActionListener (new ActionListener(){
			   @Override
			   public void actionPerformed(ActionEvent e){
					_response  = false;
					close();
			   }
		  });
		  getContentPane ().setLayout (new BorderLayout (  ));
			getContentPane ().add (mainPanel,BorderLayout.CENTER);
		  pack();
		  setLocationRelativeTo (parentFrame);
	 }
	 /**
	  * ダイアログを非表示にする。
	  */
	 public void close(){
		  // Hides without disposing, so getResult stays readable and the caller remains
		  // responsible for disposal.
		  setVisible(false );
	 }
	 /**
	  * 回答を取得します。
	  * @return 回答
	  */
	 public boolean getResult (){
		  return _response ;
	 }
}
