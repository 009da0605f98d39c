/*
 * Hosts a FieldSelectPanel in a dialog with OK and Cancel buttons and a menu bar for exporting and
 * importing the field selection. Callers construct it, call setData to build the panel, menu and
 * buttons, then show it; after it closes, isOK and getSelectedFields report the outcome. Either
 * button records whether OK was pressed and then hides the dialog, and the hide event runs
 * doOKAction only when OK closed it. A separate hide flag is changed by two setters and read
 * through getHideFlag.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper.option;

import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class FieldSelectDialog extends JDialog {

   private JButton _btnOK = new JButton( Resource.getString( "Common.OK" ) );
   private JButton _btnCancel = new JButton( Resource.getString( "Common.CANCEL" ) );

   /**
    * True only when the last close came from the OK button; it is reset each time the dialog is
    * shown.
    */
   private boolean _bOK = false;
   /**
    * Starts enabled and changes only through setHideEnabled and setHideDisabled.
    */
   private boolean _hideEnabled = true;
   /**
    * Stays null until setData runs, which is why getSelectedFields checks it.
    */
   private FieldSelectPanel _panel = null;

   public FieldSelectDialog( Frame owner, String title, boolean modal ) {
      super( owner, title, modal );
   }
   
   private void createMenu( FieldSelectPanel panel ) {
      JMenuBar menuBar = new JMenuBar();
      // With right-to-left orientation the menus line up from the right edge, so Export, added
      // first, sits rightmost.
      menuBar.setComponentOrientation( ComponentOrientation.RIGHT_TO_LEFT );
      
      JMenu menuImport = new JMenu( Resource.getString( "Common.IMPORT" ) );
      JMenu menuExport = new JMenu( Resource.getString( "Common.EXPORT" ) );
      menuExport.setActionCommand( "export" );
      // Export has no items, so it runs as soon as the menu is selected; the deselect and cancel
      // callbacks do nothing.
      menuExport.addMenuListener( new MenuListener() {

         @Override
         public void menuSelected( MenuEvent e ) {
            panel.exportField();
         }

         @Override
         public void menuDeselected( MenuEvent e ) {
         }

         @Override
         public void menuCanceled( MenuEvent e ) {
         }
         
      });
      
      menuBar.add( menuExport );
      menuBar.add( menuImport );
      
      // One listener serves both import items, told apart by the action command set on each item
      // below.
      ActionListener listener = new ActionListener() {

         @Override
         public void actionPerformed( ActionEvent e ) {
            String command = e.getActionCommand();
            if ( command.equals( "file" ) ) {
               panel.importField();
            }else if ( command.equals( "copy" ) ) {
               panel.copyField();
            }
         }
      };
      
      JMenuItem menuItemF = new JMenuItem( UI.HIDE_FIELD_FROM_FILE );
      menuItemF.setActionCommand( "file" );
      menuItemF.addActionListener( listener );
      menuImport.add( menuItemF );
      
      JMenuItem menuItemC = new JMenuItem( UI.HIDE_FIELD_FROM_LAYER );
      menuItemC.setActionCommand( "copy" );
      menuItemC.addActionListener( listener );
      menuImport.add( menuItemC );
      
      // Copying from another layer needs a second layer, so the item is disabled when the panel
      // holds only one.
      if ( panel.getLayerCount() == 1 ) {
         menuItemC.setEnabled( false );
      }
      
      setJMenuBar( menuBar );
   }
   
   /**
    * Puts the button row at the south and the given component in the center, then sizes the dialog
    * to fit. Each call registers the listeners again, so setData runs it once per dialog.
    */
   protected void init( Component main ) {
      JPanel panel = new JPanel( new FlowLayout() );
      ActionListener l = new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // Both buttons share this listener, and the event source tells OK from Cancel; the
            // flag is set before hiding so the hide handler sees the right value.
            _bOK = ( e.getSource()  == _btnOK );
            FieldSelectDialog.this.setVisible( false );
         }
      };
      _btnOK.addActionListener( l );
      _btnCancel.addActionListener( l );

      panel.add( _btnOK );
      panel.add( _btnCancel );
      getContentPane().add( panel, BorderLayout.SOUTH );
      // doOKAction runs after the dialog is hidden and only when OK closed it; a subclass can
      // override it to act on the result.
      addComponentListener( new ComponentAdapter() {
         @Override
         public void componentHidden(ComponentEvent e) {
            if ( _bOK ) {
               doOKAction( e );
            }
         }
      } );

      getContentPane().add( main );
      
      // Pressing Enter in the dialog triggers OK.
      getRootPane().setDefaultButton( _btnOK );
      pack();
   }
   
   /**
    * Must be called before the dialog is shown. It builds the panel first, because createMenu
    * reads the panel's layer count, and then lays out the dialog.
    */
   public void setData( Map<String, Object[][]> layerTableData, String layer, boolean oneLayer, MapperContainer.FieldPosition _position ) {
      _panel = new FieldSelectPanel( this, layerTableData, layer, oneLayer, _position );
      createMenu( _panel );
      init( _panel );
   }

   /**
    * Clears the OK flag on every show so an earlier result doesn't carry over, and re-centers on
    * the owner whether showing or hiding.
    */
   public void setVisible( boolean b ) {
      if ( b ) {
         _bOK = false;
      }
      setLocationRelativeTo( getOwner() );
      super.setVisible( b );
   }
   
   /**
    * Returns null before setData; otherwise the panel reports the checked fields of the named
    * layer.
    */
   public List<String> getSelectedFields( String layer ){
      if ( _panel != null ) {
         return _panel.getSelectedFields( layer );
      }
      return null;
   }
   
   public void setHideEnabled() {
      _hideEnabled = true;
   }
   
   public void setHideDisabled() {
      _hideEnabled = false;
   }

   public boolean getHideFlag() {
      return _hideEnabled;
   }

   /**
    * Empty hook called from the hide listener when OK closed the dialog.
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
