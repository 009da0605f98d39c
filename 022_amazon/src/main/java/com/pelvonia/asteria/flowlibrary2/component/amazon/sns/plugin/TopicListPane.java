/*
 * Lets the user pick a topic from a one-column table and write its ARN into the edited component.
 * The constructor builds a split pane: the topic table on the left, and create and delete buttons
 * on the right whose clicks go to separate action classes. OK and Cancel sit below it. initPane
 * must run after construction to load rows through TopicTableModel and preselect the current ARN.
 * OK and delete start disabled and are enabled once a selection settles. OK stores the selected
 * ARN as the "TopicArn" property through an undoable edit and hides the parent dialog; Cancel only
 * hides it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.PropertyException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class TopicListPane extends JComponent
    implements ActionListener
{
    /**
     * Shared context that supplies display strings, action ids, the table model's data source, the
     * component property and the parent dialog.
     */
    private Context _context = null;

    private JTable _topicList = null;

    private JButton _okButton;
    private JButton _deleteButton;


    /**
     * コンストラクタ
     * @param ctx
     */
    public TopicListPane(Context ctx)
    {
        _context = ctx;

        setLayout( new BorderLayout() );

        // The body is built before the bottom pane, so _okButton is still null when createListPane
        // registers its listener. This works only because the listener runs on later selection
        // events, after the constructor has assigned the field.
        add( createBodyPane(), BorderLayout.CENTER );
        add( createBottomPane(), BorderLayout.SOUTH );
    }

    /**
     * 画面の表示内容を構築する。
     * @throws IOException
     */
    public void initPane(String topicArn) throws IOException
    {
        // Rows are reloaded first so the search below sees the current list. An empty topicArn
        // skips the search and leaves no row selected.
        reflashTopicList();

        // 選択されているトピックを選択状態にする
        if( !StringUtil.isEmpty( topicArn ) ) {
            TopicTableModel model = (TopicTableModel)_topicList.getModel();
            // This is a linear search by ARN: the first matching row wins and the return ends the
            // loop. With no match, both buttons keep their current state.
            for( int i = 0; i < model.size(); i++ ) {
                Topic e = model.getData(i);
                if( topicArn.equals( e.getArn() ) ) {
                    // With toggle true and extend false, the call flips only this row's selection
                    // rather than extending a range. The buttons are also enabled here, so OK
                    // works at once.
                    _topicList.changeSelection(i,0,true,false);
                    _okButton.setEnabled( true );
                    _deleteButton.setEnabled( true );
                    return;
                }
            }
        }
    }

    /**
     * 本文部分を作成して返す。
     * @return
     */
    private JComponent createBodyPane()
    {
        JSplitPane splitPane = new JSplitPane();

        splitPane.setLeftComponent( createListPane() );
        splitPane.setRightComponent( createRightPane() );

        // The divider starts 180 pixels in, and a resize weight of 1.0 gives all extra width from
        // resizing to the topic list on the left.
        splitPane.setDividerLocation( 180 );
        splitPane.setResizeWeight( 1.0 );

        return splitPane;
    }

    private JComponent createListPane()
    {
        _topicList = createTable( new TopicTableModel(_context) );

        JTable table = _topicList;

        table.setGridColor( Color.lightGray );
        table.setSize( new Dimension(300,250) );
        table.setShowVerticalLines(false);

        table.getSelectionModel().addListSelectionListener( new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Intermediate events, such as during a drag, are skipped; the buttons are enabled
                // only once the selection settles. Nothing here disables them again.
                if( e.getValueIsAdjusting() ) return;
                _okButton.setEnabled(true);
                _deleteButton.setEnabled(true);
            }
        });

        return new JScrollPane( _topicList );
    }

    private JTable createTable( TableModel model )
    {
        JTable table = new JTable( model );

        table.getTableHeader().setReorderingAllowed( false );
        // Single selection makes getSelectedRow name exactly one topic for OK and delete.
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        return table;
    }

    private JComponent createRightPane()
    {
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout( new BorderLayout() );

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout( new BoxLayout(centerPanel,BoxLayout.Y_AXIS) );

        // 作成ボタン
        JPanel createPane = new JPanel();
        createPane.setLayout( new BoxLayout(createPane,BoxLayout.X_AXIS) );

        JButton cerateButton = new JButton( getString(115) );
        // This button's clicks go to CreateTopicAction, not to actionPerformed, so its command is
        // not parsed here.
        cerateButton.setActionCommand( _context.getId( 115 ) );
        cerateButton.addActionListener( new CreateTopicAction(_context,this) );

        createPane.add( Box.createHorizontalStrut(5) );
        createPane.add( cerateButton );

        //　削除
        JPanel deletePane = new JPanel();
        deletePane.setLayout( new BoxLayout(deletePane,BoxLayout.X_AXIS) );

        JButton deleteButton = new JButton( getString(116) );
        deleteButton.setActionCommand( _context.getId( 116 ) );
        deleteButton.addActionListener( new DeleteTopicAction(_context,this) );
        // Delete stays disabled until a row is selected, either by the user or by initPane finding
        // the current ARN.
        deleteButton.setEnabled( false );
        _deleteButton = deleteButton;

        deletePane.add( Box.createHorizontalStrut(5) );
        deletePane.add( deleteButton );

        centerPanel.add( cerateButton );
        centerPanel.add( Box.createVerticalStrut(5) );
        centerPanel.add( deleteButton );

        rightPanel.add(BorderLayout.CENTER,centerPanel );
        rightPanel.add(BorderLayout.NORTH,Box.createVerticalStrut(5) );
        rightPanel.add(BorderLayout.WEST,Box.createHorizontalStrut(5) );

        return rightPanel;
    }

    protected JComponent createBottomPane()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new FlowLayout(FlowLayout.CENTER) );

        JButton okButton = new JButton( getString(111) );
        // actionPerformed parses this command as an integer and compares it with 111, so getId
        // must return text that parses to that number, or the click only prints a stack trace.
        okButton.setActionCommand( _context.getId(111) );
        okButton.addActionListener( this );
        okButton.setEnabled( false );

        _okButton = okButton;

        JButton cancelButton = new JButton( getString(112) );
        cancelButton.setActionCommand( _context.getId(112) );
        cancelButton.addActionListener( this );

        panel.add( okButton );
        panel.add( cancelButton );

        return panel;
    }

    private String getString( int id )
    {
        return _context.getString( id );
    }

    /*-------------------------------------------------------*
     * implements : ActionListener
     *-------------------------------------------------------*/
    @Override
    public void actionPerformed( ActionEvent event )
    {
        int id = -1;
        try
        {
            // A non-numeric command prints the stack trace and the click is ignored.
            id = Integer.parseInt( event.getActionCommand() );
        }
        catch( NumberFormatException e )
        {
            e.printStackTrace();
            return;
        }

        // 構成定義
        if( id == 111 )
        {
            doSetupComponent( event );
        }
        // 閉じるボタン
        else if( id == 112 )
        {
            doClose();
        }
    }

    protected void doClose()
    {
        // This only hides the dialog; the modal setVisible call in TopicPropertyAdapter then
        // returns and disposes it.
        _context.getParentDialog().setVisible( false );
    }

    /**
     * @param event
     */
    protected void doSetupComponent( ActionEvent event )
    {
        Topic t = null;

        TopicTableModel model = null;
        int rowNum = _topicList.getSelectedRow();
        // If row 2 is selected in a list of five topics, the check passes and getData(2) supplies
        // t. A row of -1 means no selection, so t stays null.
        if( rowNum != -1 && (model=(TopicTableModel)_topicList.getModel()).size() != 0 )
        {
            t = model.getData( _topicList.getSelectedRow() );
        }

        if( t == null )
        {
            // Message 304 is shown when no topic is selected, and the dialog stays open.
            _context.showErrorMessage(_context.getString(304));
            return;
        }

        // 選択されたトピックのＡＲＮを取得
        String topicArn = t.getArn();

        final String cname = _context.getComponentName();
        // The property is written only when the context has a component name and is editable;
        // otherwise OK leaves the dialog open and changes nothing.
        if( cname != null && _context.isEditable() )
        {
            try
            {
                _context.changeCursor( true );

                // setValue returns the edit for the new ARN, which is registered so the change can
                // be undone.
                _context.addUndoableEdit( _context.getComponentProperty( "TopicArn" ).setValue( topicArn ) );
            }
            catch( PropertyException e )
            {
                _context.showErrorMessage( e );
            }
            finally
            {
                // The busy cursor is restored whether or not setting the property failed.
                _context.changeCursor( false );
            }

            // The dialog is hidden even after a PropertyException, once the error message has been
            // shown.
            _context.getParentDialog().setVisible( false );
        }
    }

    public void reflashTopicList() throws IOException
    {
        // リストを更新する
        ((TopicTableModel)_topicList.getModel()).loadData( true );
    }

    /**
     * @param b
     */
    public void okButtonEnabled( boolean b )
    {
        // Public so code outside this pane can switch the OK button on or off.
        _okButton.setEnabled( b );
    }

    /**
     * @param b
     */
    public void deleteButtonEnabled( boolean b )
    {
        _deleteButton.setEnabled( b );
    }

    /**
     * @return
     */
    public JTable getTopicList()
    {
        return _topicList ;
    }
}
