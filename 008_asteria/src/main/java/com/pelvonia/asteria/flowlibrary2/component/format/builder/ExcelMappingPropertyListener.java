/*
 * Keeps a component in step with its EMF document through two property-change callbacks.
 * propertyChanging runs outside undo processing and collects one name per records/table element in
 * the new document. It renames, adds or removes connectors so that their count matches, removing
 * links only after the user confirms and vetoing the change if refused, and then rebuilds the
 * icon, adding an undo edit for each step. propertyChanged fills an empty Sheet grid with the
 * distinct sheet names found in header and table areas. The mode attribute decides whether output
 * or input connectors and which sheet-name property are used.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.builder;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorAliasChangeCommand;
import com.pelvonia.asteria.flowbuilder2.command.ConnectorCommand;
import com.pelvonia.asteria.flowbuilder2.command.IconChangeCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.util.TileIcon;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.util.MetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelMappingPropertyListener implements PropertyChangeListener, MetaData
{
    /**
     * Element names read from the EMF document: component, with header/text and records/table
     * children.
     */
    private static final String _E_COMPONENT = "component";
    private static final String _E_HEADER = "header";
    private static final String _E_TEXT = "text";
    private static final String _E_RECORDS = "records";
    private static final String _E_TABLE = "table";

    private static final String _A_NAME = "name";
    /**
     * The area attribute is read in the form "Sheet!range"; the name attribute gives a table's
     * connector alias.
     */
    private static final String _A_AREA = "area";

    /**
     * Column names of rows in the Sheet category grid.
     */
    private static final String _COLUMN_NAME = "Name";
    private static final String _COLUMN_DEFAULT = "Default";
    private static final String _COLUMN_MODE = "Mode";

    private static final String A_MODE = "mode";

    /**
     * True when the mode attribute is "Input": tables then map to output connectors and the
     * InputSheetName property is used.
     */
    private boolean _bInput = false;

    public ExcelMappingPropertyListener()
    {
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException();
        }
    }

    public void setup(Element el)
    {
        _bInput = "Input".equalsIgnoreCase(el.getAttribute(A_MODE));
    }

    /**
     * Returns the text before the first '!'; for example, "Data!A1:C9" gives "Data". An area
     * without '!' gives null and contributes no sheet.
     */
    private String extractSheetName(String area)
    {
        // Area에서 Sheet 명을 추출한다
        int exclam = area.indexOf('!');
        if (exclam == -1) return null;

        return area.substring(0, exclam);
    }

    /**
     * Appends to the given list and returns it: header text areas first, then table areas, in
     * document order, with duplicates skipped. The list is returned unchanged when there is no
     * component element.
     */
    private List<String> getSheetNameList(Document docEMF, List<String> sheetList)
    {
        Element elemComponent = DOMUtil.getChild(docEMF.getDocumentElement(), _E_COMPONENT);
        if (elemComponent == null) return sheetList; // EMF 정보가 없음

        Element elemHeader = DOMUtil.getChild(elemComponent, _E_HEADER);
        if (elemHeader != null)
        {
            for(Node nodeText = elemHeader.getFirstChild() ;
                nodeText != null ;
                nodeText = nodeText.getNextSibling())
            {
                // Skips whitespace text nodes and any child that is not a text element.
                if (!DOMUtil.isQName(nodeText, null, _E_TEXT)) continue;

                // Header : Area
                String area = ((Element) nodeText).getAttribute(_A_AREA);
                String sheetName = extractSheetName(area);
                if (sheetName != null &&
                    sheetList.indexOf(sheetName) == -1) // 이미 있으면 추가된것이므로 생략
                {
                    sheetList.add(sheetName);
                }
            }
        }

        Element elemRecords = DOMUtil.getChild(elemComponent, _E_RECORDS);
        if (elemRecords != null)
        {
            for(Node nodeTable = elemRecords.getFirstChild() ;
                nodeTable != null ;
                nodeTable = nodeTable.getNextSibling())
            {
                if (!DOMUtil.isQName(nodeTable, null, _E_TABLE)) continue;

                // Table : Area
                String area = ((Element) nodeTable).getAttribute(_A_AREA);
                String sheetName = extractSheetName(area);
                if (sheetName != null &&
                    sheetList.indexOf(sheetName) == -1) // 이미 있으면 추가된것이므로 생략
                {
                    sheetList.add(sheetName);
                }
            }
        }

        return sheetList;
    }

    /**
     * EMF가 설정되면 현재 사용하고 있는 Sheet를 설정함
     */
    public void propertyChanged(PropertyChangeEvent e)
    {
        // The changed property is the EMF property, and its owner is the component.
        Component c = (Component) e.getProperty().getOwner();

        CategoryProperty sheetProp = (CategoryProperty) c.getAdditionalProperty("Sheet");
        // The grid is filled only while it is empty, so later EMF changes never add or alter rows.
        if ( sheetProp.getRowCount() != 0 )  // -- 처음 Grid에 자료가 있을 때만 한다
            return;


        // -- 초기 설정값을 가져오기 위함
        Property sheetNameProp = ( _bInput )? c.getProperty("InputSheetName"):
                                          c.getProperty("OutputSheetName");
        // This configured sheet name is moved into the first grid row below.
        String mappedSheetName = sheetNameProp.getValueAsString();

        // -- 가장 처음 Sheet 항목에만 Output일때(false) 추가 처리 됨
        String createMode = ( _bInput ) ? null : c.getProperty("OutputSheetCreateMode").getValueAsString();

        XMLDocumentProperty emfProp =
            (XMLDocumentProperty) PropertyUtil.getNakedProperty(c.getProperty("EMF"));

        // When the EMF names no sheets, the loop adds nothing; the grid stays empty and the next
        // change tries again.
        List<String> sheetList = getSheetNameList(emfProp.getDocument(), new ArrayList<String>());

        for (int i = 0 ; i < sheetList.size() ; i++)
        {
            String definedSheetName = sheetList.get(i);

            CategoryItem item = sheetProp.createNewItem();
            item.setValue(_COLUMN_NAME, definedSheetName);
            if(i == 0)
            {
                // Only a non-empty name is moved. The property is then cleared so the name lives
                // in the grid; if clearing fails, the error is printed and the property keeps its
                // value.
                if(mappedSheetName != null && mappedSheetName.length() != 0)
                {
                    // -- 첫번째 항목에 초기 Sheet 정보를 설정
                    item.setValue(_COLUMN_DEFAULT, mappedSheetName);
                    // -- Sheet 이름 속성은 비움
                    try
                    {
                        sheetNameProp.setValue("");
                    }
                    catch (PropertyException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // In output mode only, the first row's Mode column receives the
                // OutputSheetCreateMode value.
                if ( !_bInput )
                {
                    // -- 첫번째 Sheet 항목에 Output 일종 Default 값인 Create 값을 Mode열에 설정
                    item.setValue(_COLUMN_MODE, createMode);
                }
            }

            sheetProp.addItem(item);

            // Only the first row sets a conversion hint. For a component named "Writer", a grid
            // named "Sheet" and an item named "Item1", the hint is
            // "mapping=CP/CP:Writer/Sheet/Item1".
            if (i == 0)
            {
                //Mapping 설정. Conversion을 위해서 0번째 Sheet 이름만 Mapping에 추가
                String hint = "mapping=CP/CP:" + c.getName() + "/" +
                              sheetProp.getName() + "/" + item.getName();

                ((FlowProperty)sheetNameProp).setConversionHint(hint);
            }
        }
    }

    /**
     * Component의 Icon 구성원소를 갱신한다
     */
    private UndoableEdit updateIcon(Component c, List<String> labels)
    {
        // Builds the icon with one tile per label over the metadata icon, or uses the metadata
        // icon itself when there are no labels. It redraws the component, revalidates every link
        // on its output connectors and returns a command that holds the old and new icons for
        // undo.
        Icon oldIcon = c.getIcon();

        Icon newIcon;
        if (labels != null && labels.size() > 0) // Icon을 동적으로 생성함
        {
            // Only the number of labels matters; every tile gets empty text.
            newIcon = new TileIcon(c.getMetaData().getIcon(),
                                   Collections.nCopies(labels.size(), ""), false);
        }
        else // 기본 컴포넌트 Icon 사용
        {
            newIcon = c.getMetaData().getIcon();
        }
        c.setIcon(newIcon);
        c.setupDrawInfo();

        for(Iterator it = c.getOutputConnectors() ; it.hasNext() ; )
        {
            Connector con = (Connector) it.next();
            for(int i = 0 ; i < con.getLinkCount() ; ++i)
                con.getLink(i).validate();
        }

        // 화면 갱신을 요청함
        c.fireStateChanged();

        return new IconChangeCommand(c, oldIcon, newIcon);
    }



    /**
     * Output Connector를 생성한다
     */    
    private ComponentConnector createOutputConnector(String name)
    {
        ComponentOutputConnector con = new ComponentOutputConnector(name);
        // Output connectors use the same accept and default stream format values as the input
        // connectors built below, and their field definitions get a read-only Name column.
        con.setAcceptStreamFormat(16);
        con.setDefaultStreamFormat(16);
        con.setAcceptLinkCount(-1);
        con.setup();

        con.getStreamDefinition().getFieldDefinition()
            .addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.Name);

        return con;
    }

    private ComponentConnector createInputConnector(String name)
    {
        ComponentInputConnector con = new ComponentInputConnector(name);
        con.setAcceptStreamFormat(16);
        con.setDefaultStreamFormat(16);

        // Input connectors are marked as defining their stream, which output connectors built here
        // are not; setup is called after these settings.
        con.setDefineStream(true);

        con.setup();

        con.getStreamDefinition().getFieldDefinition()
            .addReadOnlyColumn(DefinitionConstants.FIELD_DEFINITION_READONLY_VALUES.Name);

        return con;
    }


    /**
     * EMF 정보가 변경될때 발생, 사전 처리
     * 컴포넌트에 정의까지 완료한다( Undoable 표시 )
     */
    public void propertyChanging(PropertyChangeEvent e)
        throws PropertyChangeVetoException
    {
        // Undo 실행 중이면 동작하지 않음
        if(PluginUtil.inUndoProcess()) return;

        // Holds one name per table element, in document order, and is used for both aliases and
        // icon tiles.
        List<String> recNameList = new ArrayList<String>();

        Component c = (Component) e.getProperty().getOwner();
        Document docEMF = (Document) e.getNewValue();
        Element elemViewTemp = docEMF.getDocumentElement();

        Element elemComponent = DOMUtil.getChild(elemViewTemp, _E_COMPONENT);
        if (elemComponent != null)
        {
            Element elemRecords = DOMUtil.getChild(elemComponent, _E_RECORDS);
            if( elemRecords != null )
            {
                for(Node node = elemRecords.getFirstChild() ;
                    node != null ;
                    node = node.getNextSibling())
                {
                    if(!DOMUtil.isQName(node, null, _E_TABLE)) continue;

                    String name = ((Element) node).getAttribute(_A_NAME);
                    // An unnamed table gets "default" if it is first, otherwise its position; for
                    // example, an unnamed third table becomes "3".
                    if(name.length() == 0)
                        name = (recNameList.size() == 0)? "default": Integer.toString(recNameList.size()+1);
                    recNameList.add(name);
                }
            }
        }
        
        int newCount = recNameList.size();

        // In Input mode tables map to the first output connector set; otherwise they map to the
        // input connector set.
        ConnectorSet cs = (_bInput) ? c.getOutputConnectorSet(0): c.getInputConnectorSet();
        Connector[] cons = cs.getConnectors();
        int oldCount = cons.length;

        // Commit the change to the Connector Alias
        for(int i = 0 ; i < Math.min(oldCount, newCount) ; ++i)
        {
            // Existing connectors keep their identity and links and are only renamed by position,
            // with each rename undoable.
            String oldName = cons[i].getAlias();
            String name = recNameList.get(i);

            cons[i].setAlias(name);
            e.addUndo(new ConnectorAliasChangeCommand(c, cs, cons[i], oldName, name));
        }


        if(newCount > oldCount)
        {
            // New connector(s) are needed
            List<Connector> list = new ArrayList<Connector>();
            for(int i = oldCount ; i < newCount ; ++i)
            {
                // Internal names follow position (index 0 is "default", index 2 is "3"), while the
                // alias comes from the table name.
                String name = (i == 0)? "default": Integer.toString(i+1);
                ComponentConnector con = (_bInput)? createOutputConnector(name): createInputConnector(name);
                con.setAlias(recNameList.get(i));
                cs.addSubConnector(con);
                list.add(con);
            }
            e.addUndo(new ConnectorCommand(c, cs, list, oldCount-1, true));
        }
        else
        {
            // Removes the redundant connector(s)
            List<Connector> list = new ArrayList<Connector>();
            List<Link> linkList = new ArrayList<Link>();
            // At least one connector is always kept. With zero tables, min is 1, so only indices 1
            // and up are removed; going from 4 connectors to 2 tables removes indices 3 and 2.
            int min = Math.max(1, newCount);
            for(int i = oldCount-1 ; i > (min-1) ; --i)
            {
                Connector con = cons[i];
                list.add(con);


                for(int j = con.getLinkCount()-1 ; j >= 0 ; --j)
                {
                    linkList.add(con.getLink(j));
                }
            }

            // Confirmation is asked only when a connector to be removed has links; any answer
            // other than 0 vetoes the change.
            if(linkList.size() > 0)
            {
                String msg = c.getMetaData().getResource("ConfirmMessage");
                if(MessageDialog.showConfirm(msg, 0) != 0)
                    throw new PropertyChangeVetoException();

                FlowContext fc = (FlowContext) Application.getInstance().getCurrentContext();
                // Links are removed through the current flow before their connectors, and that
                // removal is recorded as undoable.
                e.addUndo(CoreUtil.removeLinks(fc.getFlow(), linkList));
            }

            for(int i = 0 ; i < list.size() ; ++i)
                cs.removeSubConnector(list.get(i));

            // This removal command is recorded after the link-removal undo.
            e.addUndo(new ConnectorCommand(c, cs, list, min-1, false));
        }


        // Icon Update
        e.addUndo(updateIcon(c, recNameList));
    }
}
