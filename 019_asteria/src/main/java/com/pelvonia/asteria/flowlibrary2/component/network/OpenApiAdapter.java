/*
 * Lets the user choose an OpenAPI definition file (YAML or JSON) and turns it into request
 * settings on the edited component. The sender first produces an options document, and the user
 * picks server, path, HTTP method and content types from it; a dialog appears only where more than
 * one option exists. The chosen values are written to the URL, Path, HTTPMethod and ContentType
 * properties. A second, schemas document then fills the parameter, header and attachment
 * categories and the stream definitions. Every change is added to the stored event as an undoable
 * edit, and commit runs in a finally block. The work fields carry the choices from doAction
 * through selectPath to the later property writes.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.OpenApiUtil;
import com.pelvonia.asteria.flowlibrary2.component.network.restplugin.RestContext;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.undo.CompoundEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Editor plugin for Open API request properties.
 */
public class OpenApiAdapter extends ComponentEditor {
    // resource IDs
    public static final String DIALOG_TITLE_SELECT = "6";
    /**
     * Keys passed to the component metadata's getResource to obtain the text shown for each
     * selection step.
     */
    public static final String DIALOG_LABEL_URL = "7";
    public static final String DIALOG_LABEL_PATH = "8";
    public static final String DIALOG_LABEL_HTTPMETHOD = "9";
    public static final String DIALOG_LABEL_REQUESTCONTENT = "10";
    public static final String DIALOG_LABEL_RESPONSECONTENT = "11";

    // runtime work fields
    private BaseObjectUndoableEvent _event;
    /**
     * Each field holds the choice from one step. It stays null when the file offers no option for
     * that step.
     */
    private String _server;
    private String _path;
    private String _httpMethod;
    private String _bodyContentType;
    private String _resContentType;

    @Override
    protected void doAction(BaseObjectUndoableEvent event, boolean bEditable) {
        // store event
        _event = event;

        // These are reset on every call; without this, a step the current file does not offer
        // would keep the previous run's value and write it into the component.
        _server = null;
        _path = null;
        _httpMethod = null;
        _bodyContentType = null;
        _resContentType = null;

        // An IOException from the chooser setup or the sender is reported in an error dialog, and
        // nothing is written.
        try {
            // set fileselector
            JFileChooser chooser = PluginUtil.getFileChooser(null);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            // The filter accepts the two listed extensions, and setFileFilter makes it the filter
            // selected when the chooser opens.
            FileFilterImpl filter = new FileFilterImpl("YAML or JSON Files", ".yaml;.json");
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);

            Application app = Application.getInstance();
            // Only the approve button continues; closing or cancelling the chooser ends the action
            // with no change.
            if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                if (f != null) {
                    String filename = PluginUtil.normalizeFilePath(f);

                    RestContext restContext = new RestContext((Component) event.getBaseObject());
                    boolean cancelled = false;

                    // The options document's top-level elements are visited in document order, so
                    // their order decides the order of the selection dialogs.
                    Document optionsDoc = restContext.getSender().getOpenApiOptions(filename);
                    // The loop stops as soon as any selection is cancelled, so no later dialogs
                    // appear.
                    for (Node node = optionsDoc.getDocumentElement().getFirstChild(); node != null && !cancelled; node =
                            node.getNextSibling()) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) node;
                            if (el.getLocalName().equals("servers")) {
                                Map<String, Element> serverOptionsMap =
                                        OpenApiUtil.getOptionsMap(el, "server", false);
                                // When the file lists no servers, _server stays null, and the URL
                                // property is later set to null.
                                if (!serverOptionsMap.isEmpty()) {
                                    _server =
                                            selectProperty(
                                                    ((Component) event.getBaseObject()).getMetaData().getResource(DIALOG_LABEL_URL),
                                                    serverOptionsMap);
                                    // A null result here means the user dismissed the dialog
                                    // without a selection, which aborts the whole action.
                                    if (_server == null) {
                                        cancelled = true;
                                    }
                                }
                            } else if (el.getLocalName().equals("paths")) {
                                // selectPath returns true when the user cancelled one of its
                                // dialogs.
                                cancelled = selectPath(el);
                            }
                        }
                    }

                    // Properties are written only when no dialog was cancelled, so a cancel leaves
                    // the component as it was.
                    if (!cancelled) {
                        try {
                            Component c = (Component) _event.getBaseObject();

                            // Each setValue returns an edit that is added to the one event, so a
                            // single undo reverts the whole import.
                            _event.addUndo(c.getProperty("URL").setValue(_server));
                            _event.addUndo(c.getProperty("Path").setValue(_path));
                            _event.addUndo(c.getProperty("HTTPMethod").setValue(_httpMethod));
                            // Only a multipart body type selects the "multipart" mode. For
                            // example, "multipart/form-data" gives "multipart", while
                            // "application/json" or no body type gives "auto".
                            if (_bodyContentType != null && _bodyContentType.startsWith("multipart/")) {
                                _event.addUndo(c.getProperty("ContentType").setValue("multipart"));
                            } else {
                                _event.addUndo(c.getProperty("ContentType").setValue("auto"));
                            }

                            // The schemas document is requested for exactly the path, method and
                            // content types chosen above.
                            Document schemasDoc =
                                    restContext.getSender().getOpenApiSchemas(filename, _path, _httpMethod,
                                            _bodyContentType, _resContentType, true);
                            // On failure, files referenced by the schemas document are deleted
                            // before the exception is rethrown to the outer handler.
                            try {
                                boolean replaceParams = true;
                                boolean urlParamReplaced = false;
                                boolean reqHeaderReplaced = false;
                                boolean resHeaderReplaced = false;
                                // if parameters exist ask user whether they should be replaced
                                if (doParametersExist(c)) {
                                    // The user is asked only when a category already has rows.
                                    // Answer 0 replaces the lists; any other answer merges by
                                    // name.
                                    replaceParams =
                                            (MessageDialog.showConfirm(1111, 0) == 0);
                                }

                                // Each flag records that the file supplied that category, so the
                                // clean-up step below leaves it alone.
                                for (Node node = schemasDoc.getDocumentElement().getFirstChild(); node != null; node =
                                        node.getNextSibling()) {
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        Element el = (Element) node;
                                        if (el.getLocalName().equals("urlParam")) {
                                            setParameters(el, c, "URLParameters", true, replaceParams);
                                            urlParamReplaced = true;
                                        } else if (el.getLocalName().equals("requestHeader")) {
                                            setParameters(el, c, "RequestHeaders", true, replaceParams);
                                            reqHeaderReplaced = true;
                                        } else if (el.getLocalName().equals("responseHeader")) {
                                            setParameters(el, c, "ResponseHeaders", true, replaceParams);
                                            resHeaderReplaced = true;
                                        } else if (el.getLocalName().equals("requestBody")) {
                                            setStreamDefinition(el, c, true, replaceParams);
                                            setAttachments(el, c, replaceParams);
                                        } else if (el.getLocalName().equals("response")) {
                                            setStreamDefinition(el, c, false, replaceParams);
                                        }
                                    }
                                }

                                // In replace mode, categories the file did not mention are emptied
                                // so no stale entries remain; in merge mode they are kept.
                                if (replaceParams) {
                                    if (!urlParamReplaced) {
                                        clearCategoryItems(c, "URLParameters");
                                    }
                                    if (!reqHeaderReplaced) {
                                        clearCategoryItems(c, "RequestHeaders");
                                    }
                                    if (!resHeaderReplaced) {
                                        clearCategoryItems(c, "ResponseHeaders");
                                    }
                                }
                            } catch (Exception ex) {
                                OpenApiUtil.deleteFFTFiles(schemasDoc);
                                throw ex;
                            }
                        } catch (Exception ex) {
                            // Errors are shown to the user, and the finally block still commits
                            // the event on both the success and the error path.
                            MessageDialog.showError(ex);
                        } finally {
                            // fire event
                            _event.commit();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    /**
     * Asks for path, then method within that path, then request and response content types within
     * that method; each step exists only if the earlier one produced a choice. It returns true on
     * the first dismissed dialog. If there are no paths, it returns false and leaves _path and
     * _httpMethod null.
     */
    private boolean selectPath(Element el) {
        Map<String, Element> pathOptions = OpenApiUtil.getOptionsMap(el, "path", true);

        BaseObjectMetaData metaData = ((Component) _event.getBaseObject()).getMetaData();

        if (!pathOptions.isEmpty()) {
            _path = selectProperty(metaData.getResource(DIALOG_LABEL_PATH), pathOptions);
            if (_path == null) {
                return true;
            }
            // The chosen text is the map key, so it retrieves the element whose children list that
            // path's methods.
            Element pathElement = pathOptions.get(_path);
            Map<String, Element> methodOptions = OpenApiUtil.getOptionsMap(pathElement, "httpMethod", true);
            if (!methodOptions.isEmpty()) {
                _httpMethod = selectProperty(metaData.getResource(DIALOG_LABEL_HTTPMETHOD), methodOptions);
                if (_httpMethod == null) {
                    return true;
                }
                Element methodElement = methodOptions.get(_httpMethod);
                Map<String, Element> bodyContentOptions =
                        OpenApiUtil.getOptionsMap(methodElement, "bodyContentType", false);
                // A method with no request body, such as a typical GET, yields an empty map, and
                // _bodyContentType stays null without asking.
                if (!bodyContentOptions.isEmpty()) {
                    _bodyContentType =
                            selectProperty(metaData.getResource(DIALOG_LABEL_REQUESTCONTENT), bodyContentOptions);
                    if (_bodyContentType == null) {
                        return true;
                    }
                }
                Map<String, Element> resContentOptions =
                        OpenApiUtil.getOptionsMap(methodElement, "resContentType", false);
                if (!resContentOptions.isEmpty()) {
                    _resContentType =
                            selectProperty(metaData.getResource(DIALOG_LABEL_RESPONSECONTENT), resContentOptions);
                    if (_resContentType == null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * With no choices it returns null, with exactly one it takes that one without a dialog, and
     * with two or more it opens a ListDialog, so the dialog always has rows. The list order
     * follows the map's key iteration order.
     */
    private String selectProperty(String label, Map<String, Element> optionsMap) {
        List<String> choices = new ArrayList<String>(optionsMap.keySet());

        String selOption = null;

        if (!choices.isEmpty()) {
            if (choices.size() == 1) {
                // if only one option is given then continue using it
                selOption = choices.get(0);
            } else {
                // user select for choice if we have at least two items
                ListDialog listDlg =
                        new ListDialog(((Component) _event.getBaseObject()).getMetaData().getResource(DIALOG_TITLE_SELECT), label, choices);
                try {
                    // The modal dialog blocks here until Select or Cancel hides it.
                    listDlg.setVisible(true);
                    if (listDlg.isSelect()) {
                        selOption = listDlg.getSelection();
                    }
                } finally {
                    // The dialog is disposed in finally so its window resources are released even
                    // if reading the selection throws.
                    listDlg.dispose();
                }
            }
        }

        return selOption;
    }

    /**
     * Only the three parameter and header categories are checked; Attachments is not part of the
     * replace-or-merge question.
     */
    private boolean doParametersExist(Component component) {
        // get parameter categories
        CategoryProperty urlParamProp =
                (CategoryProperty) component.getAdditionalProperty("URLParameters");
        CategoryProperty requestHeadersProp =
                (CategoryProperty) component.getAdditionalProperty("RequestHeaders");
        CategoryProperty responseHeadersProp =
                (CategoryProperty) component.getAdditionalProperty("ResponseHeaders");

        if (urlParamProp.getRowCount() > 0 || requestHeadersProp.getRowCount() > 0
                || responseHeadersProp.getRowCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one item per "field" child that has a non-empty name, with Type set only when addType
     * is true. Replace mode swaps in the new list as one edit. Merge mode removes existing items
     * whose name the file supplies and then appends the new ones. For example, existing [id,
     * limit] merged with file [limit, sort] gives [id, limit, sort], where limit comes from the
     * file.
     */
    private void setParameters(Element element, Component component, String categoryName, boolean addType,
            boolean replace) {
        // get parameter category
        CategoryProperty categoryProp = (CategoryProperty) component.getAdditionalProperty(categoryName);

        // add items from file
        List<CategoryItem> itemListNew = new ArrayList<CategoryItem>();
        List<String> itemNamesNew = new ArrayList<String>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "field".equals(child.getNodeName())) {
                Element childElem = (Element) child;
                String name = childElem.getAttribute("name");
                if (!StringUtil.isEmpty(name)) {
                    CategoryItem item = new CategoryItem(categoryProp);
                    item.setValue("Name", name);
                    itemNamesNew.add(name);

                    String type = childElem.getAttribute("type");
                    if (addType && !StringUtil.isEmpty(type)) {
                        item.setValue("Type", type);
                    }

                    itemListNew.add(item);
                }
            }
        }

        if (replace) {
            _event.addUndo(categoryProp.setItemList(itemListNew));
        } else {
            // replace just those that are in the category list to be set
            CompoundEdit ce = new CompoundEdit();
            // Iterating from the last index down means each removal cannot shift an index not yet
            // visited.
            for (int i = categoryProp.getRowCount() - 1; i >= 0; i--) {
                CategoryItem item = categoryProp.getItem(i);
                if (itemNamesNew.contains(item.getValue("Name"))) {
                    ce.addEdit(categoryProp.removeItem(i));
                }
            }
            for (CategoryItem itemNew : itemListNew) {
                ce.addEdit(categoryProp.addItem(itemNew));
            }
            // The compound edit is closed before being added, so undo reverts all removals and
            // additions together.
            ce.end();
            _event.addUndo(ce);
        }
    }

    /**
     * For the request, the target is the stream definition of the upstream component feeding the
     * default input, used only after the user confirms. For the response, it is the component's
     * first stream definition. A null field definition sets just the stream type.
     */
    private void setStreamDefinition(Node parent, Component component, boolean input, boolean replace)
            throws IOException {
        Pair<Integer, FieldDefinition> fieldDefinition = OpenApiUtil.getStreamDefinition(parent);
        if (fieldDefinition != null) {
            // set stream definition from file
            StreamDefinition sd = null;
            if (input) {
                ComponentOutputConnector con = findInputStreamComponent(component);
                if (con != null) {
                    sd = con.getStreamDefinition();
                    if (sd != null
                            && MessageDialog.showConfirm(1110, ((Component) con.getOwnerObject()).getName(), 0) != 0) {
                        sd = null;
                    }

                }
            } else {
                sd = component.getStreamDefinition(component.getStreamDefinitionNames()[0]);
            }

            if (sd != null) {
                int streamType = fieldDefinition.first.intValue();
                FieldDefinition fd = fieldDefinition.second;
                if (fd == null) {
                    _event.addUndo(sd.setStreamType(streamType));
                } else {
                    _event.addUndo(sd.importFieldDefinition(streamType, fd));
                }
            }
        }
    }

    /**
     * Only the first link on the default input is followed; with no link it returns null, and the
     * request body stream is skipped.
     */
    private static ComponentOutputConnector findInputStreamComponent(Component component) {
        // connector linked to the default input, if any
        if (component.getDefaultInputConnector().getLinkCount() == 0) {
            return null;
        } else {
            return (ComponentOutputConnector) component.getDefaultInputConnector().getLink(0).getStartConnector();
        }
    }

    /**
     * A "multipartFiles" child fills Attachments with names only, with no Type. If that child is
     * missing in replace mode, Attachments is emptied.
     */
    private void setAttachments(Node parent, Component component, boolean replace) throws IOException {
        boolean attachmentsReplaced = false;
        for (Node node = parent.getFirstChild(); node != null; node =
                node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) node;
                if (el.getLocalName().equals("multipartFiles")) {
                    setParameters(el, component, "Attachments", false, replace);
                    attachmentsReplaced = true;
                }
            }
        }
        if (replace && !attachmentsReplaced) {
            clearCategoryItems(component, "Attachments");
        }

    }

    /**
     * The category is cleared by swapping in an empty list, recorded as one undoable edit on the
     * event.
     */
    private void clearCategoryItems(Component component, String categoryName) {
        // get parameter category
        CategoryProperty categoryProp = (CategoryProperty) component.getAdditionalProperty(categoryName);
        _event.addUndo(categoryProp.setItemList(new ArrayList<CategoryItem>()));
    }
}
