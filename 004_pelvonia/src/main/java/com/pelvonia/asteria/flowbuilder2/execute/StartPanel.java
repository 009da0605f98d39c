/*
 * Builds a Swing panel where the user enters the arguments and the optional input stream used to
 * run one flow, then packages them into a FlowRequest. setFlow reconfigures the radio buttons, the
 * format combo and the stream editor from the flow's input stream definition. It then restores
 * what was last entered for that flow from a static cache shared by every instance. The panel's
 * enabled flag gates every control and every getter. createRequest gathers the arguments, loads or
 * builds the stream, and writes the inputs back to the cache. The radio selection decides which
 * controls are live and where getInputStream takes its data from.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.builder.StreamBuilder;
import com.pelvonia.asteria.flowbuilder2.stream.builder.StreamBuilderFactory;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.asteria.util.cache.LRUCache;
import com.pelvonia.asteria.util.cache.LRUCacheEntry;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.imime.ByteBuffer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

/**
 * The static CACHE is keyed by Flow object and holds one CacheInfo per flow. setFlow,
 * createRequest and closeProject read and write it.
 */
public class StartPanel extends JPanel {
   /**
    * 각 플로우의 입력 정보들을 캐쉬하는 LRU(Least Recently Used) 캐쉬 
    */
   private static LRUCache CACHE = new LRUCache(10); // 입력항목을 보관할 수 있는 플로우 개수
   /**
    * Divider position saved when a panel is hidden and reapplied when one is shown. It is static,
    * so the last panel hidden sets the position for every panel. -1 means nothing is stored yet,
    * and the split then opens at 40%.
    */
   private static int SPLIT = -1; // 창 분할 위치를 위한 변수
   
   /**
    * 해당 프로젝트의 플로우들을 캐쉬에서 삭제한다.
    * @param project 삭제할 프로젝트 객체
    */
   public static void closeProject(Project project){
      // Entries are removed by Flow key, so cached inputs for the project's flows are dropped and
      // won't be restored on a later setFlow.
      for(int i=0; i<project.getFlowCount(); i++)
         CACHE.remove(project.getFlow(i));
   }
 
   private JPanel _pnlInputBase; // 샘플파일 입력컴포넌트를 담는 패널

   private JButton _btnClearArgs; // 아귀먼트 클리어 버튼
   private JButton _btnReference; // 입력스트림용 레퍼런스 버튼
   
   private JComboBox              _cmbFormat;      // 파일 스트림 포맷 콤보
   private ArgumentEditor         _tblArgs;        // 아귀먼트 편집기
   private JTextField             _txtFilename;    // 파일명 입력핃드
   private JRadioButton            _rbNone;        // 입력스트림 선택안함
   private JRadioButton            _rbDirect;      // 직접입력
   private JRadioButton            _rbByFile;      // 파일입력
   
   /**
    * Stream editor for the current format, or null when the factory has none. Its editor component
    * is the only child of _pnlInputBase, which clearBuilder relies on.
    */
   private StreamBuilder            _builder = null;// 스트림 편집기
   private Flow                    _flow;          // 현재 플로우 객체
   /**
    * Master switch. When false, every control is disabled or read-only, and getArgument and
    * getInputStream return null.
    */
   private boolean                        _bEnabled = true;
   
    /**
     * 생성자
     */
   public StartPanel(){
      super(new BorderLayout());
      
      JPanel pnlArgs = new JPanel(new BorderLayout());
      JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15,5));      
      _btnClearArgs = new JButton(UI.LABEL_CLEAR);
      _btnClearArgs.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            _tblArgs.clear();
         }
      });
      pnlFoot.add(_btnClearArgs);
      
      _tblArgs = new ArgumentEditor();
      pnlArgs.add(new JScrollPane(_tblArgs));
      pnlArgs.add(pnlFoot, BorderLayout.SOUTH);
      pnlArgs.setBorder(new TitledBorder(UI.LABEL_ARGUMENT));
      
      JPanel pnlInput = new JPanel();      
      pnlInput.setLayout(new BorderLayout());
      pnlInput.setBorder(new TitledBorder(UI.LABEL_INPUT_STREAM));
      
      SpringLayout layout = new SpringLayout(); 
      JPanel pnlHead = new JPanel(layout);      
      _rbNone = new JRadioButton(UI.LABEL_NONE, true);
      _rbDirect = new JRadioButton(UI.LABEL_SET_DIRECT, false);
      _rbByFile = new JRadioButton(UI.LABEL_SET_BY_FILE + " ", false);
      
      ActionListener acRadios = new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            calcEnabled((JRadioButton) e.getSource()); // 라디오선택에 따른 각 필드의 활성화조정
         }
      };
      _rbNone.addActionListener(acRadios);
      _rbDirect.addActionListener(acRadios);      
      _rbByFile.addActionListener(acRadios);
      
      JLabel lblFilename = new JLabel(UI.FILENAME + " ");
      _txtFilename= new JTextField(20);
      _btnReference = new JButton(UI.LABEL_REFERENCE);
      _btnReference.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = FileChooserUtil.getInstance();
            // 0 is JFileChooser.APPROVE_OPTION, so the field changes only when a file was actually
            // chosen.
            if(chooser.showOpenDialog(null) == 0) // 파일 선택후 파일이름을 필드에 적용
               _txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
            // Runs even when the dialog is cancelled, so the shared chooser keeps whatever
            // directory the user browsed to.
            FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
         }
      });
      _cmbFormat = new JComboBox();
      _cmbFormat.setEditable(false);      
      _cmbFormat.addItemListener(new ItemListener(){
         public void itemStateChanged(ItemEvent e) {
            // Reacts only to the newly selected item and only while the panel is visible.
            // Programmatic refills of the combo on a hidden panel therefore do not rebuild the
            // editor; doFlowChanged builds it itself.
            if(isVisible() && e.getStateChange() == ItemEvent.SELECTED) // 포맷 변경 처리
               doFormatChanged();
         }
      });
      
      pnlHead.add(_rbNone);
      pnlHead.add(_rbDirect);
      pnlHead.add(_rbByFile);
      pnlHead.add(_cmbFormat);
      pnlHead.add(lblFilename);
      pnlHead.add(_txtFilename);
      pnlHead.add(_btnReference);      
      
      SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, 
            new Component[] {_rbNone, _rbDirect, _rbByFile}, 10, 10, 5); // 라인 배치 지원
      layout.putConstraint(SpringLayout.NORTH, _cmbFormat, 5, SpringLayout.NORTH, pnlHead);
      // The stretchable gap (min and preferred 10, max Short.MAX_VALUE) pushes the combo toward
      // the right edge while the radios stay left.
      layout.putConstraint(SpringLayout.WEST, _cmbFormat, Spring.constant(10, 10, Short.MAX_VALUE), SpringLayout.EAST, _rbByFile);
      layout.putConstraint(SpringLayout.EAST, pnlHead, 10, SpringLayout.EAST, _cmbFormat);      
      SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _cmbFormat, 
            new Component[] {lblFilename,  _txtFilename}, 10, 10, 10);  
      layout.putConstraint(SpringLayout.EAST, _btnReference, 0, SpringLayout.EAST, _cmbFormat);
      layout.putConstraint(SpringLayout.NORTH, _btnReference, 0, SpringLayout.NORTH, _txtFilename);
      layout.putConstraint(SpringLayout.EAST, _txtFilename, -10, SpringLayout.WEST, _btnReference);
      layout.putConstraint(SpringLayout.WEST, _txtFilename, 10, SpringLayout.EAST, lblFilename);
      layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10, SpringLayout.SOUTH, _btnReference);
      
      // Grouping makes the three radios mutually exclusive; the group is not kept, because only
      // the buttons' own state is read later.
      ButtonGroup bg = new ButtonGroup();
      bg.add(_rbByFile);
      bg.add(_rbDirect);
      bg.add(_rbNone);
      
      // 스트림 입력용 기초 패널,, 이 위에 스트림 에디터가 붙는다.
      _pnlInputBase = new JPanel(new BorderLayout());

      pnlInput.add(pnlHead, BorderLayout.NORTH);
      pnlInput.add(_pnlInputBase);
      
      // Arguments sit on the left and input stream settings on the right. The divider location is
      // managed by the component listener below.
      final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlArgs, pnlInput);
      add(split);      
      initFormatItems(); // 포맷 콤보 항목 설정
      // 초기화
      calcEnabled(_rbNone);
      
      addComponentListener(new ComponentAdapter() // split 위치 설정 및 재현 처리
      {
         public void componentShown(ComponentEvent e)
         {
            // With SPLIT at -1, setDividerLocation(0.4) takes a proportion of the width. Otherwise
            // the pixel position saved at the last hide is reused.
            if(SPLIT == -1)
               split.setDividerLocation(0.4);
            else
               split.setDividerLocation(SPLIT);
         }
         
         public void componentHidden(ComponentEvent e)
         {
            SPLIT = split.getDividerLocation();
         }
      });
   }
   
   /**
    * Swaps the stream editor when the user picks another format, then re-derives which radios may
    * be used for it.
    */
   private void doFormatChanged(){
      int type = getSelectedFormat();
      
      clearBuilder(); // 이전 에디터 제거
      // A format with no builder gives null. The fallback below then tries a builder made from the
      // flow's own stream definition, so the user still gets an editor.
      _builder = StreamBuilderFactory.getStreamBuilder(type);
      
      if(_builder == null && type != -1){// 포맷용 에디터가 없는 경우 
         StreamDefinition sd = _flow == null? null : _flow.getInputStreamDefinition();
         if(sd != null){ // 원래 포맷으로 
            _builder = StreamBuilderFactory.getStreamBuilder(sd);
         }
      }
     
      if(_builder != null){
         _builder.setEditable(_bEnabled); 
         _pnlInputBase.add(_builder.getEditorComponent());
      }
      
      // Format 1 is the one getInputStream reads as binary and has no direct entry. If the
      // selected radio has just been disabled, selection moves to None when it is enabled,
      // otherwise to By File.
      if(type == 1){ // 바이너리는 직접입력 불가
         _rbDirect.setEnabled(false);
         _rbByFile.setEnabled(_bEnabled);
         if(_bEnabled && ! getSelectedButton().isEnabled()){
            JRadioButton rb = _rbNone.isEnabled() ? _rbNone : _rbByFile;
            rb.setSelected(true);
         }         
      }else{
         _rbDirect.setEnabled(_bEnabled);
         _rbByFile.setEnabled(_bEnabled);
      }
         
      _pnlInputBase.validate(); // 레이아웃 갱신
      repaint(); // 화면을 다시 그린다.
   }
   
   /**
    * Fills the combo with every selectable format in a fixed display order and selects the first.
    * The itemStateChanged listener may rebuild the editor if the panel is visible.
    */
   private void initFormatItems(){
      _cmbFormat.removeAllItems();
      _cmbFormat.addItem(StreamType.toString(2));
      _cmbFormat.addItem(StreamType.toString(32));
      _cmbFormat.addItem(StreamType.toString(64));
      _cmbFormat.addItem(StreamType.toString(256));
      _cmbFormat.addItem(StreamType.toString(4));
      _cmbFormat.addItem(StreamType.toString(128));
      _cmbFormat.addItem(StreamType.toString(1));
      _cmbFormat.addItem(StreamType.toString(512));
      _cmbFormat.setSelectedIndex(0); 
   }

    /**
     * 아귀먼트 편집기내의 편집중인 항목의 편집을 취소한다.
     */
   public void cancelEditing(){
      // The argument table's active cell editor, null when no cell is being edited.
      TableCellEditor editor=_tblArgs.getCellEditor();      
      if(editor != null) 
         editor.cancelCellEditing();
   }   
   
   // 편집중이던 항목의 편집을 끝내고 값을 반영한다.
   public void stopEditing(){
      TableCellEditor editor=_tblArgs.getCellEditor();      
      if(editor != null) 
         editor.stopCellEditing();
   }   
   
   // 선택한 라디오 버튼에 따라 콤보, 텍스트필드, 참조버튼들의 상태를 결정한다.
   private void calcEnabled(JRadioButton radio){
      // File name and reference button work only for By File; the format combo works for any
      // choice except None. The stream editor is editable only for Direct entry, and everything is
      // off while the panel is disabled.
      _txtFilename.setEditable( _bEnabled && radio == _rbByFile);
      _btnReference.setEnabled( _bEnabled && radio == _rbByFile);
      _cmbFormat.setEnabled( _bEnabled && radio != _rbNone);
      if(_builder != null) 
         _builder.setEditable(_bEnabled && radio == _rbDirect);
   }
   
   // 선택한 포맷을 가져온다.
   private int getSelectedFormat(){
      Object item=_cmbFormat.getSelectedItem();
      // An empty combo yields 0, which matches no format, so no builder is found and
      // getInputStream builds nothing.
      if(item==null) return 0;
      return StreamType.strToType(item.toString());
   }
   
    // 선택 라디오버튼을 구한다.
    private JRadioButton getSelectedButton(){
       // Falls through to _rbByFile when neither of the other two is selected, so By File is also
       // returned if no radio were selected.
       return  _rbNone.isSelected() ? _rbNone : _rbDirect.isSelected() ? _rbDirect : _rbByFile;
    }
   
    // 현재 플로우 관련 정보들을 캐쉬에 갱신한다.
    private void updateCache()
    {
    	// Reuses the flow's existing entry so fields not overwritten here keep their old values.
    	CacheInfo ci = (CacheInfo) CACHE.get(_flow);
        if(ci == null){
            ci = new CacheInfo();
        }

        ci.argument = _tblArgs.getVariableDefinition(); // 아귀먼트 저장

        StreamDataObject is=null;
        if(_builder != null){
            // A StreamException is printed and swallowed, so one bad editor state does not stop
            // the rest of the inputs from being cached.
            try {
               is=_builder.getStreamData(); // 편집된 스트림을 버퍼로 저장            	
            } catch (StreamException e) {
               e.printStackTrace();
            }
        }

        // The stream is replaced only when a new one was produced; otherwise the previously cached
        // stream survives.
        if(is != null) 
           ci.stream = is;
        
        ci.filename = _txtFilename.getText();
        // The radio button object itself is stored. Restoring it in setFlow selects this panel's
        // button, which works because the same buttons are reused for every flow.
        ci.rb = getSelectedButton();
        
        // Re-putting an existing entry refreshes it in the LRU order, so the flows used most
        // recently are the ones kept.
        CACHE.put(_flow, ci); // 정보 자체를 캐쉬에 저장
    }
   
    /**
     * 현재 실행 패널의 플로우 객체를 설정 시킨다.
     */
    public void setFlow(Flow flow)
    {
        // The outgoing flow's inputs must be cached before _flow is reassigned, or they would be
        // stored under the new flow.
        if(_flow != null) updateCache();
        
        _flow = flow;
        // Resets the radios to None, empties the file name and removes the old editor before
        // doFlowChanged builds the new state.
        clear(); // 에디터 지우기..
       
        if(_flow == null) return;
        
        doFlowChanged(); 
        
        // 기존 혹은 이전 플로우의 정보가 있는지 살펴 본다.
        CacheInfo info = (CacheInfo) CACHE.get(_flow);
        // No cached inputs means the defaults set up by doFlowChanged stay as they are.
        if(info == null) return;
        
       StreamDefinition sd = _flow.getInputStreamDefinition();
       int type = sd == null ? -1 : sd.getStreamType();
       int selectedType = getSelectedFormat();
        
        // 아귀먼트값
        VariableDefinition vd1 = info.argument, vd2=_tblArgs.getVariableDefinition();
        // Argument values are copied by name, so a cached value whose variable no longer exists in
        // the flow is skipped. Example: cached {a=1, b=2} applied to a flow defining only b sets
        // only b to 2.
        if(vd1 != null && vd2 != null){
           for(int i=0; i<vd1.size(); i++){
              Variable v1 = (Variable) vd1.getField(i);
              Variable v2 = (Variable) vd2.getField(v1.getName());
              if(v2 != null)
                 v2.setDefaultValue(v1.getDefaultValue());
           }
        }

        // 스트림값
        StreamDataObject is = info.stream;
           
        if(is != null){
           // The format is switched back only when the flow fixes no format (type -1). Selecting
           // the item can trigger doFormatChanged and so replace _builder before the check below.
           if( selectedType != is.getType() && type == -1){ // 선택 포맷 변경
              _cmbFormat.setSelectedItem(StreamType.toString(is.getType()));
           }
           
           // Cached data is loaded only into an editor of the same stream type; on a mismatch the
           // editor is left empty.
           if(_builder != null && _builder.getType() == is.getType()){ // 스트림값 설정
              _builder.setStreamData(is);
           }
        }
        
        // 입력 파일명
        if(info.filename != null && info.filename.length() > 0) _txtFilename.setText(info.filename);        
        
        // 선택 버튼 그룹
        if(info.rb != null && info.rb.isEnabled()){
        	// A radio that is now disabled, for example Direct under format 1, is not restored,
        	// and the selection made by doFlowChanged remains.
        	info.rb.setSelected(true);
           calcEnabled(info.rb);
        }
    }
    
    // 플로우 객체가 변경되면 기타 관련 객체들에 대한 정비가 필요하다.
    private void doFlowChanged()
    {           
       // A missing definition and a definition of type -1 are both treated as "no fixed format".
       StreamDefinition sd = _flow.getInputStreamDefinition();
       int type = sd == null ? -1 : sd.getStreamType();
       
       // Without a fixed format, the user may choose any format, and None is the starting choice.
       if(type == -1){
          initFormatItems();
          _rbNone.setEnabled(_bEnabled);
          _rbByFile.setEnabled(_bEnabled);
          _rbDirect.setEnabled(_bEnabled);
          _rbNone.setSelected(true);
       }else{
          // With a fixed format, the combo holds only that one entry, and None is disabled because
          // an input stream is required.
          _cmbFormat.removeAllItems();
          _cmbFormat.addItem(StreamType.toString(type));
          _cmbFormat.setSelectedIndex(0); 
          
          _rbNone.setEnabled(false);
          _rbDirect.setEnabled(_bEnabled && type!= 1);
          _rbByFile.setEnabled(_bEnabled);
          
          // Prefers Direct, then By File, and falls back to None only if both are disabled.
          JRadioButton sel = _rbDirect.isEnabled() ? _rbDirect : _rbByFile.isEnabled() ? _rbByFile : _rbNone;
          sel.setSelected(true);
       }
       
       int selectedType = getSelectedFormat();
       clearBuilder(); // 이전 에디터 제거
       
       // A fixed definition builds its editor from the definition itself, so its properties carry
       // over. Otherwise the editor comes from the format now shown in the combo.
       _builder = type == -1? StreamBuilderFactory.getStreamBuilder(selectedType) : 
                                             StreamBuilderFactory.getStreamBuilder(sd);
       if(_builder != null){
          _builder.setEditable(_bEnabled); 
          _pnlInputBase.add(_builder.getEditorComponent());         
       }
       
       // Loads the flow's declared arguments into the table. The clear button is enabled only when
       // there is at least one row to clear.
       _tblArgs.setVariableDefinition(_flow.getArgument());
       _tblArgs.setEditable(_bEnabled);
       _btnClearArgs.setEnabled( _bEnabled && hasArgument());
    }
    
    /**
     * 플로우를 실행하기 위한 아귀먼트를 정의하고 있는가를 알아본다.
     */
    public boolean hasArgument(){
       return _tblArgs.getRowCount() > 0;
    }
    
    /**
     * 플로우의 입력스트림 포맷이 정해져 있는가를 알아본다.
     */
    public boolean hasInputStreamDef(){
       if(_flow == null) return false;
       StreamDefinition sd = _flow.getInputStreamDefinition();
       return sd == null ? false : sd.getStreamType() != -1;       
    }
    
    /**
     * 플로우를 실행하기 위한, 사용자가 입력한 아귀먼트의 값들을 제공한다.
     */
    public VariableList getArgument(){
       // A disabled panel supplies no arguments, so createRequest sends null params.
       if(! _bEnabled) return null; 
       
       // Cancelling rather than stopping discards any value still being typed in a cell, so only
       // committed values are returned.
       cancelEditing();
       
       VariableDefinition vd = _tblArgs.getVariableDefinition();
       if(vd==null) return null;

       VariableList list=new VariableList();
       for(int i=0; i<vd.size(); i++){
          Variable v = (Variable) vd.getField(i);
          
          // Variables without a value are left out of the list instead of being sent as null.
          if(v.getDefaultValue() != null)                                   
             list.putValue(v.getName(), v.getDefaultValue());
       }
       return list;
    }
    
    // 입력 스트림 정의에 설정된 Property 의 값을 가져온다
   private String getStreamProperty(String name)
   {
      // Returns null when there is no flow, no input definition or no such property. The stream
      // constructors below then receive a null encoding.
      if(_flow == null) return null;
      
      StreamDefinition sd = _flow.getInputStreamDefinition();
      if(sd == null) return null;
      
      Property prop = sd.getProperty(name);       
      return prop != null? prop.getValueAsString() : null;
   }   
    
    /**
     * 플로우 실행을 위한 스트림을 구성하여 제공한다.
     * @return 입력스트림 객체 (없는 경우 null 을 리턴)
     * @throws StreamException
     * @throws IOException
     */
    public StreamDataObject getInputStream() throws StreamException, IOException{
       // Returns null for a disabled panel or for None; Direct returns the editor's current data;
       // By File reads the named file.
       if(! _bEnabled) return null;
       
       if(_rbNone.isSelected()) return null;
       
       if(_rbDirect.isSelected()){// 핸드 입력에 의한 것
          return (_builder == null) ? null : _builder.getStreamData(); 
       }
       
       String filename = _txtFilename.getText();
       // An empty file name means no stream, not an error.
       if(filename == null || filename.length() == 0) return null;

       Object streamData = null;
       // The whole file is read before the format is checked, even for the formats that re-read it
       // below as XML by name.
       byte[] data=FileUtil.readFile(new File(filename));       
       switch(getSelectedFormat()){
       	 case 1:
    	    streamData = new StreamDataBinary(data);
    	    break;
    	 case 32:
    	    streamData = new StreamDataCSV(data, getStreamProperty("Encoding"));
		    break;
       	 case 2:
       		streamData = new StreamDataText(data, getStreamProperty("Encoding"));
       		break;
       	 case 4:
       		streamData = new StreamDataHTML(data, getStreamProperty("Encoding"));
       		break;
         case 128:
         	streamData = new StreamDataMIME(data);
        	break;
         case 64:
          	streamData = new StreamDataFixedString(data);
         	break;          
         case 8:
            // These two formats parse the file as XML by path instead of wrapping the raw bytes.
            streamData = new StreamDataParameterList(XmlUtility.readXmlByFile(filename));
            break;
         case 16:
            streamData = new StreamDataRecordByList(StreamDataRecord.getListFromXML(XmlUtility.readXmlByFile(filename)));          
            break;
   		 case 256:
   	        streamData = new StreamDataXML(data);
   	        break;   
   		 case 512:
   	        streamData = new StreamDataJSON(data);
   	        break;   	        
       }
       // A format not matched by any case leaves streamData null, so the method returns null.
       return (StreamDataObject) streamData;
    }
    
    /**
     * 입력창의 모든 값들을 초기화 시킨다.
     */
    public void clear(){
    	// Selecting None also leaves the other radios unselected, because they share a button
    	// group.
    	_rbNone.setSelected(true);
    	_txtFilename.setText("");
    	clearBuilder();
    }
    
    private void clearBuilder(){
       if(_builder != null){
          // Only the first child is removed, relying on the editor component being the single
          // child of _pnlInputBase.
          if(_pnlInputBase.getComponentCount()>0) 
             _pnlInputBase.remove(0);
          _builder=null;
       }
    }
    
    /**
     * Holds the inputs last used for one flow: argument definition, stream data, file name and
     * chosen radio.
     */
    private static class CacheInfo implements LRUCacheEntry{
       public VariableDefinition      argument; // 아귀먼트 편집기의 값들을 담을 변수
       public StreamDataObject        stream; // 입력 스트림 버퍼
       public String                        filename; // 입력 파일명
       public JRadioButton                rb; // 입력 라디오 그룹
       /**
        * Returning true reports that the entry may be unloaded whenever the cache asks.
        */
       public boolean unload() {
          return true;
       }      
    }
    
   /**
    * 플로우 실행을 위한 request 객체를 만든다.
    * @throws IOException
    * @throws StreamException
    */
   public FlowRequest createRequest() throws IOException, StreamException
   {
      // No flow, or no home node for the flow's context, gives null instead of a request.
      if(_flow == null) return null;
      
      HomeNode hn=ContextUtil.getHomeNode(_flow.getContext());
      if(hn==null){
         return null;
      }
      
      FlowRequest request=new FlowRequest();
      request.setUserName(hn.getUserName());
      request.setProjectName(_flow.getOwnerProject().getName());
      request.setFlowName(_flow.getName());
      // params is null when the panel is disabled, because getArgument returns null in that case.
      request.setParams(getArgument());
      
      StreamDataObject inputStream=getInputStream();
      
      // MIME 데이터의 줄바꿈(\n, \r, \r\n)을 모두 \r\n 으로 통일한다.
      if(inputStream != null && inputStream.getType() == 128){
         // Each LF becomes CRLF, each CR becomes CRLF, and a CR already followed by LF consumes
         // that LF. Example: bytes "a\rb\r\nc\n" become "a\r\nb\r\nc\r\n".
         byte[] mimeByteData=inputStream.byteValue();
         ByteBuffer byteBuffer=new ByteBuffer();
         byte b;
         for(int i=0,size=mimeByteData.length; i<size; i++){
            b=mimeByteData[i];
            
            if(b == 10){ //\n
               byteBuffer.append(13);
               byteBuffer.append(10);
           }else if(b == 13){ //\r
               byteBuffer.append(13);
               byteBuffer.append(10);
               
               if(++i < size){ // \r\n
                  b = mimeByteData[i];
                  // Steps back when the byte after CR is not LF, so that byte is handled normally
                  // on the next pass.
                  if(b != 10) --i;
               }
            }else{
               byteBuffer.append(b);
            }
         }
         byte[] checkedMimeByteData = byteBuffer.toByteArray();
         // The normalised bytes are wrapped in a new stream made by the factory for type 128,
         // replacing the stream read earlier.
         StreamFactory factory = StreamFactory.getInstance(128);
         inputStream = factory.create(checkedMimeByteData); 
      }
      
      request.setStream(inputStream);
      request.setLoginUserAsExecuteUser(false);
      
      // Caching happens only after the stream was built. If getInputStream throws, nothing from
      // this attempt is stored.
      updateCache(); // 실행한 입력 정보를 캐쉬에 보관
      
      return request;
   }
   
   public boolean isEnabled()
   {
      return _bEnabled;
   }
   
   public void setEnabled(boolean b)
   {
      // Skips the loop when the state is unchanged. Otherwise every control is forced to the same
      // state, ignoring the per-radio rules that calcEnabled applies.
      if(_bEnabled == b) return;
      
      _bEnabled = b;
      _btnClearArgs.setEnabled(b);
      _tblArgs.setEditable(b);
      
      _btnReference.setEnabled(b);
      _cmbFormat.setEnabled(b);
      // Uses setEnabled here, while calcEnabled toggles setEditable on the same field.
      _txtFilename.setEnabled(b);
      _rbNone.setEnabled(b);
      _rbDirect.setEnabled(b);
      _rbByFile.setEnabled(b);
      
      if(_builder != null) 
         _builder.setEditable(b);
   }  
}
