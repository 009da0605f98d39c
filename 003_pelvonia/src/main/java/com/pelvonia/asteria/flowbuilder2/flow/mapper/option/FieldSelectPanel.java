/*
 * Shows a table of fields for each layer with a check column, letting the user switch layers, copy
 * checks from another layer, and save or load the checks as JSON in a .mfd file. Each layer's rows
 * become a table model kept in an insertion-ordered map. One FieldSelectTable shows the model of
 * the current layer, and switching layers stores the shown model back before swapping. Export
 * writes, under a key named after the field position, one array for each run of consecutive rows
 * sharing a parent path. Import walks the rows the same way and checks a row when its run's array
 * holds a path with the same last segment.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper.option;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.util.FileChooserUtil;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSelectPanel extends JPanel{
   
   /**
    * Column 0 holds the Boolean check state and column 1 the slash-separated field path that
    * grouping and matching read.
    */
   private static final Object[] COLUMN_NAMES= { "State", UI.LABEL_FIELD_NAME, "RealName", "UseMapping" };

   private JDialog _parent = null;
   private FieldSelectTable _table = null;
   
   /**
    * Insertion order follows the iteration order of the supplied map, so the copy dialog lists the
    * layers in that order.
    */
   private Map<String,TableModel> _layerTableDataMap = new LinkedHashMap<>();
   /**
    * Name of the layer whose model the table shows; import, export and copy all act on it.
    */
   private String _selectedLayer = null;
   private MapperContainer.FieldPosition _position;

   public FieldSelectPanel( JDialog dialog, Map<String,Object[][]> layerTableData, String layer, boolean oneLayer, MapperContainer.FieldPosition position ) {
      _parent = dialog;
      _selectedLayer = layer;
      _position = position;
      
      for ( String layerName : layerTableData.keySet() ) {
         TableModel tableModel = createDefaultTableModelByData( layerTableData.get( layerName ), COLUMN_NAMES );
         _layerTableDataMap.put( layerName, tableModel );
      }
      
      JPanel topPanel = createTopPanel( layerTableData.keySet().toArray(), layer, oneLayer );
      
      // The table starts on the given layer's model, so layer must be a key of layerTableData.
      _table = new FieldSelectTable( _layerTableDataMap.get(layer) );
      JScrollPane scrollPane = new JScrollPane( _table );
      
      setLayout( new BorderLayout() );
      setDoubleBuffered( true );    //ダブルバッファ
      add( topPanel, BorderLayout.NORTH );
      add( scrollPane, BorderLayout.CENTER );
   }
   
   private JPanel createTopPanel( Object[] layerList, String layer, boolean oneLayer ) {
      JPanel panel = new JPanel( new BorderLayout() );
      panel.setBorder( new EmptyBorder(5,5,5,5) );
      // The combo box is added only when several layers exist and oneLayer is false; otherwise the
      // top panel stays empty and the layer can't change.
      if( !oneLayer && layerList.length > 1 ) {
         JComboBox layerBox = new JComboBox( layerList );
         layerBox.setSelectedItem( layer );
         layerBox.addItemListener(  new ItemListener() {
            @Override
            public void itemStateChanged( ItemEvent e ) {
               // Events arrive for the deselected item and then for the newly selected one, and
               // each call saves the shown model before switching, so the newly selected layer
               // ends up shown.
               String layer = (String)e.getItem();
               showLayerTable( layer );
            }
         });
         panel.add( layerBox );
      }
      return panel;
   }
   
   public List<String> getSelectedFields( String layer ) {
      // Looks up the named layer's model and lets the table read the checks from it, so any layer
      // can be queried, not only the one shown.
      return _table.getSelectedFields( _layerTableDataMap.get(layer) );
   }

   public int getLayerCount(){
      return _layerTableDataMap.size();
   }
   
   /**
    * Does nothing when there is only one layer. Otherwise it asks for another layer and copies
    * that layer's check states onto the shown table by row index. Example: with a 5-row source and
    * a 3-row shown table, rows 0 to 2 are copied.
    */
   public void copyField(){
      //レイヤーが複数ある場合フィールド一覧を取得する
      if( getLayerCount() > 1 ){
         //レイヤー選択ダイアログを表示する
         LayerSelectDialog dialog = new LayerSelectDialog( Application.getInstance().getMainFrame(), UI.TITLE_COPY_LAYER_SELECT, true ); 
         dialog.setLayerData( _layerTableDataMap.keySet(), _selectedLayer );
         dialog.setVisible( true );
         if ( dialog.isOK() ) {
            String selectedLayer = dialog.getSelectedLayer();
            TableModel model = _layerTableDataMap.get( selectedLayer );
            int rowSize = Math.min( model.getRowCount(), _table.getRowCount() );
            for ( int r = 0; r < rowSize; r++ ) {
               Boolean b = (Boolean)model.getValueAt( r, 0 );
               _table.setValueAt( b, r, 0 );
            }
            _table.updateUI();
         }
      }
   }

   /**
    * The file must hold an array under the lower-cased position name; otherwise an error naming
    * input or output is shown and nothing changes. Every row of the shown layer is then rewritten,
    * so rows with no match become unchecked.
    */
   public void importField() {
      JFileChooser chooser = getFileChooser();
      if ( chooser.showOpenDialog( _parent ) == JFileChooser.APPROVE_OPTION ) {
         try {
            File file = chooser.getSelectedFile();
            JSONObject json = readJsonFile( file );
            if (!json.has( _position.toString().toLowerCase() )) {
               if (_position == MapperContainer.FieldPosition.INPUT) {
                  MessageDialog.showError( UI.MSG_NOT_EXIST_INPUT_FIELD_DEFINITION );
               }else {
                  MessageDialog.showError( UI.MSG_NOT_EXIST_OUTPUT_FIELD_DEFINITION );
               }
               return;
            }
            JSONArray array = json.getJSONArray( _position.toString().toLowerCase() );
            
            TableModel model = _layerTableDataMap.get(_selectedLayer);
            int rowSize = model.getRowCount();
            int streamIndex = 0;
            String beforeValue = null;
            // streamIndex advances whenever a row's parent path differs from the previous row's,
            // so the n-th run of rows reads the n-th array in the file. Runs beyond the file's
            // arrays get an empty list and end up unchecked. Example: rows a/x, a/y, b/z read
            // arrays 0, 0 and 1.
            for ( int r = 0; r < rowSize; r++ ) {
               boolean select = false;
               String value = (String)model.getValueAt( r, 1 );
               if( beforeValue != null ) {
                  if( !sameStream( beforeValue, value ) ) {
                     streamIndex++;
                  }
               }
               JSONArray fieldList;
               if( streamIndex + 1 <= array.length() ) {
                  fieldList = array.getJSONArray( streamIndex );
               }else {
                  fieldList = new JSONArray();
               }
               int fieldSize = fieldList.length();
               for( int f=0; f<fieldSize; f++ ) {
                  JSONObject field = fieldList.getJSONObject( f );
                  String path = (String)field.get( "path" );
                  // Only the last path segment is compared, so a stored path c/x matches row a/x
                  // when both fall in the same run.
                  if( samePath( value, path ) ) {
                     select = true;
                     break;
                  }
               }
              
               _table.setValueAt( select, r, 0 );
               beforeValue = value;
            }
            _table.updateUI();
         }catch( IOException ex ) {
            ex.printStackTrace();
            MessageDialog.showError( UI.MSG_FIELD_IMPORT_ERROR );
         }
      }
   }
   
   private JFileChooser getFileChooser() {
      JFileChooser chooser = FileChooserUtil.getInstance();
      chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      
      // Directories stay listed so the user can browse; files are listed only when their name ends
      // in .mfd, ignoring case.
      FileFilter filter = new FileFilter() {
         public boolean accept(File f) {
            if ( f.isDirectory() ) {
               return true;
            }
            String name = f.getName().toLowerCase();
            if( name.endsWith( ".mfd" ) ) {
               return true;
            }
            return false;
         }
         
         public String getDescription() {
            return UI.FILE_DESCRIPTION_MFD + "(*.mfd)";
         }
      };
      
      chooser.addChoosableFileFilter( filter );
      chooser.setFileFilter( filter );
      return chooser;
   }
   
   public void exportField(){
      // Stores the shown model into the map first, because createJson reads the model from the
      // map.
      saveLayerTable();
      JFileChooser chooser = getFileChooser();
      if ( chooser.showSaveDialog( _parent ) == JFileChooser.APPROVE_OPTION ) {
         try {
            File file = chooser.getSelectedFile();
            // The extension is appended only when the name contains no dot; a name like data.txt
            // is kept as typed.
            if ( !file.getName().endsWith( ".mfd" ) && (file.getName().indexOf( "." ) == -1) ) {
               // ".mfd"がなければ付加する
               file = new File( file.getParent(), file.getName() + ".mfd" );
            }
            // 同じフィイル名があれば警告する
            if ( file.exists() ) {
               String msg = BuilderInfo.getInstance().getFormatString( 1001, file.getName() );
               if ( MessageDialog.showConfirm( msg, JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) {
                  return;
               }
            }
            JSONObject json = createJson( _selectedLayer );
            // The JSON is written in UTF-8 with an indent of 4, and Files.write replaces the
            // contents of an existing file.
            Files.write( file.toPath(), json.toString( 4 ).getBytes("utf-8"));
         }catch( IOException ex ) {
            ex.printStackTrace();
            MessageDialog.showError( UI.MSG_FIELD_EXPORT_ERROR );
         }
      }
   }
   
   private JSONObject readJsonFile( File file ) throws IOException{
      // Files.lines keeps the file open until the stream is closed, hence the finally block; it
      // decodes UTF-8, which matches what export writes.
      Stream<String> lines = Files.lines( file.toPath() );
      try{
         String jsonData = lines.collect( Collectors.joining( System.lineSeparator() ) );
         return new JSONObject( jsonData );
      }finally{
         lines.close();
      }
   }
   
   /**
    * Compares only the text after the last slash; a path without a slash is compared whole.
    */
   private boolean samePath( String path1, String path2 ) {
      String[] names1 = path1.split( "/" );
      String[] names2 = path2.split( "/" );
      return names1[names1.length-1].equals( names2[names2.length-1] );
   }
   
   /**
    * True when each segment of path1 before its last equals the segment at the same position in
    * path2. Example: a/b/x with a/b/y gives true, and a/b/x with a/c/y gives false.
    */
   private boolean sameStream( String path1, String path2 ) {
      String[] names1 = path1.split( "/" );
      String[] names2 = path2.split( "/" );
      for( int i=0; i<names1.length-1; i++ ) {
         if( !names1[i].equals( names2[i] ) ) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Groups checked rows into one array per run of rows sharing a parent, using the same run
    * counting as importField. A run with no checked rows still adds an empty array, which keeps
    * later indices aligned, but an empty final run is dropped. Example: a/x checked, b/y unchecked
    * and c/z checked give [[a/x],[],[c/z]].
    */
   private JSONObject createJson( String layer ) {
      String beforeValue = null;
      JSONObject object = new JSONObject();
      // The layer name is written for reference; importField does not read it.
      object.put( "name", layer );
      TableModel model = _layerTableDataMap.get( layer );
      JSONArray streamArray = new JSONArray();
      JSONArray fieldArray = new JSONArray();
      int rowSize = model.getRowCount();
      for ( int r = 0; r < rowSize; r++ ) {
         JSONObject field = new JSONObject();
         Boolean b = (Boolean)model.getValueAt( r, 0 );
         String value = (String)model.getValueAt( r, 1 );
         if( beforeValue == null ) {
            beforeValue = value;
         }else {
            if( !sameStream( beforeValue, value ) ) {
               streamArray.put( fieldArray );
               fieldArray = new JSONArray();
            }
            beforeValue = value;
         }
         if( b ) {
            field.put( "path", value );
            fieldArray.put( field );
         }
      }
      if( fieldArray.length() > 0 ) {
         streamArray.put( fieldArray );
      }
      object.put( _position.toString().toLowerCase(), streamArray );
      return object;
   }

   /**
    * Stores the table's current model under the current layer name before the layer changes or the
    * data is exported.
    */
   private void saveLayerTable() {
      TableModel nowModel = _table.getModel();
      _layerTableDataMap.put( _selectedLayer, nowModel );
   }
   
   private void showLayerTable( String layer ) {
      saveLayerTable();
      _selectedLayer = layer;
      _table.setModel( _layerTableDataMap.get(layer) );
      _table.updateUI();
   }
   
   /**
    * Column classes are taken from the values in row 0, and only the check column accepts edits.
    */
   private static TableModel createDefaultTableModelByData( Object[][] tableData, Object[] columnNames ) {
      TableModel model = new DefaultTableModel( tableData, columnNames ) {
         public Class<?> getColumnClass( int column ) {
            return getValueAt( 0, column ).getClass();
         }
         public boolean isCellEditable( int row, int column ) {
            return column == 0;
         }
      };
      return model;
   }
}
