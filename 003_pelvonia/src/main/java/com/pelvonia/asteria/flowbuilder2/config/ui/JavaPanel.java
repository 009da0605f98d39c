/*
 * Shows facts about the running Java VM and lets the user pick the java.exe path that is kept in a
 * LaxFile. setupProfile must run first: it reads the lax properties, caches the configured VM path
 * in _javaLocation and fills the fields. Vendor, version and data model come from the current VM's
 * system properties and cannot be edited. Only the location field can be changed, by typing or
 * through a file chooser that accepts files named java.exe. Callers then use updateJavaLocation
 * and getJavaLocation to find out whether the path changed and to read it; collectProfile writes
 * nothing.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.config.lax.LaxFile;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class JavaPanel extends ConfigPanel {
	
    private JTextField _txtVendor, _txtVersion, _txtDataModel, _txtLocation;
    /**
     * Source of the configured VM path; setupProfile calls readProperties on it each time.
     */
    private LaxFile _laxFile;
    /**
     * VM path as last read from the lax file. updateJavaLocation compares the location field
     * against it.
     */
    private String _javaLocation; 
	
	public JavaPanel(LaxFile laxReader) {
		super(UI.TITLE_JAVA_PANE);
		_laxFile = laxReader;
				
		// GroupLayout places the parts in three columns (labels, fields, button) and five rows.
		// Automatic gaps add spacing between components and around the edge.
		GroupLayout layout = new GroupLayout(this);		
		
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);		
		setLayout(layout);		
		
		JLabel lblJavaInformation = new JLabel( UI.LABEL_JAVA_INFORMATION);		
		JLabel lblJavaVendor = new JLabel( UI.LABEL_JAVA_VENDOR);
		_txtVendor = new JTextField( 20);
		_txtVendor.setEditable(false);
		
		JLabel lblJavaVersion = new JLabel( UI.LABEL_JAVA_VERSION);	
		_txtVersion = new JTextField( 15);
		_txtVersion.setEditable(false);
		
		JLabel lblJavaDataModel = new JLabel( UI.LABEL_JAVA_DATAMODEL);
		_txtDataModel = new JTextField( 15);
		_txtDataModel.setEditable(false);
		
		JLabel lblJavaLocation = new JLabel( UI.LABEL_JAVA_LOCATION);		
		_txtLocation = new JTextField( 40);		
		// The local browse button; its listener below fills _txtLocation.
		JButton _buttonFileChooser = new JButton("...");
		
		add( lblJavaInformation);
		add( lblJavaVendor);
		add( _txtVendor);
		add( lblJavaVersion);
		add( _txtVersion);
		add( lblJavaDataModel);
		add( _txtDataModel);
		add( lblJavaLocation);
		add( _txtLocation);
		add( _buttonFileChooser);
		
		lblJavaInformation	.setSize( lblJavaInformation.getPreferredSize());
		lblJavaVendor		.setSize( lblJavaVendor.getPreferredSize());
		_txtVendor			.setSize( _txtVendor.getPreferredSize());
		lblJavaVersion		.setSize( lblJavaVersion.getPreferredSize());
		_txtVersion			.setSize( _txtVersion.getPreferredSize());
		lblJavaDataModel	.setSize( lblJavaDataModel.getPreferredSize());
		_txtDataModel		.setSize( _txtDataModel.getPreferredSize());
		lblJavaLocation		.setSize( lblJavaLocation.getPreferredSize());
		_txtLocation		.setSize( _txtLocation.getPreferredSize());
		_buttonFileChooser	.setSize( _buttonFileChooser.getPreferredSize());
		
        GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
        hGroup.addGroup(layout.createParallelGroup()
            .addComponent(lblJavaInformation)
            .addComponent(lblJavaVendor)
            .addComponent(lblJavaVersion)
            .addComponent(lblJavaDataModel)
            .addComponent(lblJavaLocation)           
        );
        // Each addGap(5, 10, 20) adds a gap with minimum 5, preferred 10 and maximum 20 pixels.
        hGroup.addGroup(layout.createParallelGroup()
        	.addGap(5, 10, 20) 
            .addComponent(_txtVendor)
            .addComponent(_txtVersion)
            .addComponent(_txtDataModel)
            .addComponent(_txtLocation)
        );
        hGroup.addGroup(layout.createParallelGroup()
        	.addGap(5, 10, 20) 
        	.addGap(5, 10, 20) 
        	.addGap(5, 10, 20) 
        	.addGap(5, 10, 20)
            .addComponent(_buttonFileChooser)
        );
        layout.setHorizontalGroup(hGroup);
        
        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
        // The rows are baseline-aligned, so each label lines up with its field's text.
        vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(lblJavaInformation)
        	.addGap(5, 10, 20) 
        	.addGap(5, 10, 20)
        );
        vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(lblJavaVendor)
            .addComponent(_txtVendor)
        	.addGap(5, 10, 20)
        );
        vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblJavaVersion)
                .addComponent(_txtVersion)
                .addGap(5, 10, 20)
        );
        vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblJavaDataModel)
                .addComponent(_txtDataModel)
                .addGap(5, 10, 20)
        );
        vGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblJavaLocation)
                .addComponent(_txtLocation)
                .addComponent(_buttonFileChooser)
        );        
        layout.setVerticalGroup(vGroup);
        
        _buttonFileChooser.addActionListener(new ActionListener(){
            // Belongs to this listener instance, so it keeps the last chosen folder across clicks.
            // It takes precedence over the configured path.
            private File _dir = null;
			@Override
			public void actionPerformed(ActionEvent e) {						
				JFileChooser filechooser = new JFileChooser();				
				filechooser.setFileFilter(new JavaExeFileFilter());				
				filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);				
				// Removes the "all files" choice, so only the java.exe filter stays in the list.
				filechooser.setAcceptAllFileFilterUsed(false);
		        if (_dir != null) {
		        	filechooser.setCurrentDirectory(_dir);
		        } 
		        else if (_javaLocation != null) {
		        	File javaFile = new File( _javaLocation);
		        	File javaDir = javaFile.getParentFile();
		        	if( javaDir != null && javaDir.exists()) {
		        		filechooser.setCurrentDirectory(javaDir);
		        	}
		        }
		        int selected = filechooser.showOpenDialog(null);
		        if (selected == JFileChooser.APPROVE_OPTION) {
		            File file = filechooser.getSelectedFile();
		            // The filter only limits what is listed, and a typed name can bypass it, so
		            // the chosen file's name is checked again.
		            if (file.getName().equalsIgnoreCase(JavaExeFileFilter.JAVA_EXE)) {		            	
		            	_txtLocation.setText(file.getAbsolutePath());
		            	_dir = file.getParentFile();
		            } else {
		                JOptionPane.showMessageDialog(null, "Invalid java path : " + file.getName(), "Error", JOptionPane.ERROR_MESSAGE);
		            }
		        }				
			}        	
        });        
    }
	
	 @Override
	 public void setupProfile(UserProfile profile) {
		 // The lax file is re-read each time, so the location shows the current file, not a cached
		 // value.
		 _laxFile.readProperties();
		 _javaLocation = _laxFile.getVM();
		 _txtLocation.setText( (_javaLocation == null) ? "" : _javaLocation);
		 // These values describe the VM running this program, which is not necessarily the one at
		 // the configured path. A missing property (null) leaves the field empty.
		 _txtVendor.setText( System.getProperty( "java.vendor"));
		 _txtVersion.setText( System.getProperty( "java.version"));
		 _txtDataModel.setText( System.getProperty( "sun.arch.data.model"));		 
	 }
	 
	 /**
	  * Returns true when no path was read or when the field differs from the path read. For
	  * example, if both hold the same java.exe path it returns false; after any edit to the text
	  * it returns true.
	  */
	 public boolean updateJavaLocation() {
		if (_javaLocation != null && _javaLocation.equals(_txtLocation.getText())) {
			return false;
		} 
		else {
			return true;
		} 
	 }
	 
	 public String getJavaLocation() {
		 return _txtLocation.getText();
	 }
	 
	 /**
	  * Intentionally writes nothing to the profile; callers read the chosen path through
	  * getJavaLocation.
	  */
	 @Override
	 public void collectProfile(UserProfile profile) {
	 }

	static class JavaExeFileFilter extends FileFilter {
		
		private static final String  JAVA_EXE = "java.exe";

		@Override
		public boolean accept(File f) {
			// Directories are accepted so the user can move through folders in the chooser.
			if (f.isDirectory()) {
				return true;
			}
			// The name is compared ignoring case, so "JAVA.EXE" is accepted too.
			if (f.getName().equalsIgnoreCase(JAVA_EXE)) {						
				return true;
			}
			return false;
		}

		@Override
		public String getDescription() {
			return JAVA_EXE;
		}
	}
}
