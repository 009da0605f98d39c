package com.pelvonia.asteria.flowbuilder2.flow.mapper.option;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Table of FieldSelectPanel. The model columns are the check state, the display name, the real
 * (serialized) name and whether the field is used by a mapping; only the first two are shown.
 */
public class FieldSelectTable extends JTable {

   private static final int COLUMN_CHECK = 0;
   private static final int COLUMN_REAL_NAME = 2;
   private static final int VISIBLE_COLUMNS = 2;

   public FieldSelectTable( TableModel model ) {
      super( model );
   }

   @Override
   public void setModel( TableModel model ) {
      super.setModel( model );
      // The columns are rebuilt from each new model, so the hidden ones are removed again.
      while( getColumnModel().getColumnCount() > VISIBLE_COLUMNS ) {
         getColumnModel().removeColumn( getColumnModel().getColumn( VISIBLE_COLUMNS ) );
      }
   }

   /**
    * Returns the real names of the checked rows of the model, in row order.
    */
   public List<String> getSelectedFields( TableModel model ) {
      List<String> ret = new ArrayList<String>();
      for( int r = 0; r < model.getRowCount(); r++ ) {
         if( Boolean.TRUE.equals( model.getValueAt( r, COLUMN_CHECK ) ) ) {
            ret.add( (String)model.getValueAt( r, COLUMN_REAL_NAME ) );
         }
      }
      return ret;
   }
}
