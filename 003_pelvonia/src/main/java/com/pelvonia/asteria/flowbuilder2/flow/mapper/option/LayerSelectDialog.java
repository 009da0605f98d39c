/*
 * Lets the user pick a layer other than the current one from a combo box and closes with OK or
 * Cancel. setLayerData builds the combo box and lays out the dialog, so it must run before the
 * dialog is shown; afterwards the caller reads isOK and getSelectedLayer. Each button sets the OK
 * flag before hiding, and the hide event runs doOKAction only after OK.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper.option;

import com.pelvonia.gui.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LayerSelectDialog extends JDialog {

   private JButton _btnOK = new JButton( Resource.getString( "Common.OK" ) );
   private JButton _btnCancel = new JButton( Resource.getString( "Common.CANCEL" ) );

   private boolean _bOK = false;
   /**
    * Preset to the first listed layer so a result exists even if the user never changes the
    * selection; it stays null when no other layer exists.
    */
   private String _selectedLayer = null;

   public LayerSelectDialog( Frame owner, String title, boolean modal ) {
      super( owner, title, modal );
   }
   
   protected void init( Component main ) {
      JPanel panel = new JPanel( new FlowLayout() );
      ActionListener l = new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            _bOK = ( e.getSource()  == _btnOK );
            LayerSelectDialog.this.setVisible( false );
         }
      };
      _btnOK.addActionListener( l );
      _btnCancel.addActionListener( l );

      panel.add( _btnOK );
      panel.add( _btnCancel );
      getContentPane().add( panel, BorderLayout.SOUTH );
      addComponentListener( new ComponentAdapter() {
         @Override
         public void componentHidden(ComponentEvent e) {
            if ( _bOK ) {
               doOKAction( e );
            }
         }
      } );

      getContentPane().add( main );
      getRootPane().setDefaultButton( _btnOK );
      pack();
   }
   
   public void setLayerData( Set<String> layers, String layer ) {
      JPanel panel = new JPanel( new BorderLayout() );
     
      List<String> layerList = new ArrayList<>( layers );
      // The current layer is removed so a layer can't be copied onto itself; the others keep the
      // set's iteration order.
      layerList.remove( layer );
      
      JComboBox layerBox = new JComboBox( layerList.toArray() );
      if( layerList.size() > 0 ) {
         layerBox.setSelectedIndex( 0 );
         _selectedLayer = layerList.get( 0 );
      }
      layerBox.addItemListener(  new ItemListener() {
         @Override
         public void itemStateChanged( ItemEvent e ) {
            // Deselection events also reach this method, but the event for the newly selected item
            // comes after them, so the new item is what stays recorded.
            _selectedLayer = (String)e.getItem();
         }
      });  
      panel.add( layerBox );
      // The combo box area has a fixed preferred size of 300 by 40 pixels.
      panel.setPreferredSize( new Dimension( 300, 40 ) );
      panel.setBorder( new EmptyBorder(10,5,10,5) );
      init( panel );
   }

   /**
    * Resets the OK flag each time the dialog is shown and centers it on the owner.
    */
   public void setVisible( boolean b ) {
      if ( b ) {
         _bOK = false;
      }
      setLocationRelativeTo( getOwner() );
      super.setVisible( b );
   }
   
   public String getSelectedLayer() {
      return _selectedLayer;
   }
   
   /**
    * Empty hook that runs after the dialog is hidden following OK.
    */
   protected void doOKAction( EventObject e ) {
   }

   public boolean isOK() {
      return _bOK;
   }

   protected JButton getOKButton(){
      return _btnOK;
   }

   protected JButton getCancelButton(){
      return _btnCancel;
   }

}
