/*
 * Maps property type names to the editors and renderers used for them, through one shared
 * instance. A type may be registered with a ready instance, which is returned as it is, or with a
 * class, which is instantiated on first lookup and then cached per class. Plain TableCellEditor
 * and TableCellRenderer objects are wrapped so they fit where a PropertyEditor or PropertyRenderer
 * is expected, and getNakedEditor and getNakedRenderer unwrap them again. A type with no entry
 * falls back to the standard editor but gets no renderer. Lookups and registrations are
 * synchronized on the cache.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;

import java.awt.Component;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class EditorCache {
    
    /**
     * Key under which the default editor class is registered, so a type with no entry resolves to
     * DefaultPropertyEditor unless this key is registered again.
     */
    private static final String STANDARD_EDITOR = "***STANDARD_EDITOR***";
    
    private static final EditorCache _instance = new EditorCache();
    
    public static EditorCache getInstance() {
        return _instance;
    }
    
    /**
     * Returns the wrapped editor for a wrapper made here, and the argument itself for anything
     * else, including null.
     */
    public static TableCellEditor getNakedEditor(TableCellEditor v) {
        if (v instanceof EditorWrapper) {
            return ((EditorWrapper) v).getEditor();
        }
        return v;
    }
    
    public static TableCellRenderer getNakedRenderer(TableCellRenderer v) {
        if (v instanceof RendererWrapper) {
            return ((RendererWrapper) v).getRenderer();
        }
        return v;
    }
    
    /**
     * Each value is either a Class to instantiate lazily or a ready PropertyEditor; plain editors
     * are stored already wrapped.
     */
    private HashMap _editorMap = new HashMap();
    private HashMap _rendererMap = new HashMap();
    
    /**
     * Editor instances made from registered classes, keyed by class, so every type registered with
     * the same class shares one instance.
     */
    private HashMap _instanceMap = new HashMap();
    
    /**
     * Renderer instances made from registered classes, keyed by class, kept apart from editors.
     */
    private HashMap _rendererInstanceMap = new HashMap();

    private EditorCache() {
        registerEditor(STANDARD_EDITOR, DefaultPropertyEditor.class);
    }
    
    /**
     * Resolution order: no entry gives the standard editor, a ready instance is returned directly,
     * and a class is looked up in _instanceMap and created only once. So two types registered with
     * the same class receive the same object, whose property is whatever setProperty last set.
     */
    public synchronized PropertyEditor getEditor(String type) {
        Object o = _editorMap.get(type);
        if (o == null) {
            return getStandardEditor();
        } else if (o instanceof PropertyEditor) {
            return (PropertyEditor) o;
        }
        
        try {
            Class clazz = (Class) o;
            PropertyEditor ret = (PropertyEditor) _instanceMap.get(clazz);
            if (ret == null) {
                o = clazz.newInstance();
                if (o instanceof PropertyEditor) {
                    ret = (PropertyEditor) o;
                } else {
                    // A class that is a TableCellEditor but not a PropertyEditor gets wrapped; the
                    // cast holds because registerEditor accepts only TableCellEditor classes.
                    ret = new EditorWrapper((TableCellEditor) o);
                }
                _instanceMap.put(clazz, ret);
            }
            return ret;
        } catch (InstantiationException e) {
            throw new IllegalStateException();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException();
        }
    }
    
    /**
     * Registers a class for lazy creation and rejects a class that is not a TableCellEditor with
     * IllegalArgumentException. It returns false and changes nothing when the type already holds a
     * ready instance, so an instance registration wins over later class registrations, while an
     * earlier class registration is replaced.
     */
    public synchronized boolean registerEditor(String type, Class clazz) {
        if (!TableCellEditor.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException();
        }
        Object o = _editorMap.get(type);
        if (o != null && !(o instanceof Class)) {
            return false;
        }
        _editorMap.put(type, clazz);
        return true;
    }
    
    /**
     * An instance registration replaces any earlier entry for the type, whether that entry was a
     * class or an instance.
     */
    public synchronized void registerEditor(String type, PropertyEditor editor) {
        _editorMap.put(type, editor);
    }
    
    public synchronized void registerEditor(String type, TableCellEditor editor) {
        _editorMap.put(type, new EditorWrapper(editor));
    }
    
    /**
     * Goes through the synchronized getEditor, so it needs no lock of its own.
     */
    public PropertyEditor getStandardEditor() {
        return getEditor(STANDARD_EDITOR);
    }
    
    /**
     * Resolves like getEditor, but a type without an entry returns null instead of a fallback.
     */
    public synchronized PropertyRenderer getRenderer(String type) {
        Object o = _rendererMap.get(type);
        if (o == null) {
            return null;
        } else if (o instanceof PropertyRenderer) {
            return (PropertyRenderer) o;
        }
        
        try {
            Class clazz = (Class) o;
            PropertyRenderer ret = (PropertyRenderer) _rendererInstanceMap.get(clazz);
            if (ret == null) {
                o = clazz.newInstance();
                if (o instanceof PropertyRenderer) {
                    ret = (PropertyRenderer) o;
                } else {
                    ret = new RendererWrapper((TableCellRenderer) o);
                }
                _rendererInstanceMap.put(clazz, ret);
            }
            return ret;
        } catch (InstantiationException e) {
            throw new IllegalStateException();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException();
        }
    }
    
    /**
     * Same rules as the class form of registerEditor, checked against TableCellRenderer.
     */
    public synchronized boolean registerRenderer(String type, Class clazz) {
        if (!TableCellRenderer.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException();
        }
        Object o = _rendererMap.get(type);
        if (o != null && !(o instanceof Class)) {
            return false;
        }
        _rendererMap.put(type, clazz);
        return true;
    }
    
    public synchronized void registerRenderer(String type, PropertyRenderer renderer) {
        _rendererMap.put(type, renderer);
    }
    
    public synchronized void registerRenderer(String type, TableCellRenderer renderer) {
        _rendererMap.put(type, new RendererWrapper(renderer));
    }
    
    // inner class
    
    private static class EditorWrapper implements PropertyEditor {
        
        /**
         * Adapts a plain TableCellEditor: each call is delegated, while the property is only
         * stored here and never passed to the wrapped editor.
         */
        private TableCellEditor _editor;
        
        private Property _prop;
        
        public EditorWrapper(TableCellEditor editor) {
            _editor = editor;
        }
        
        public TableCellEditor getEditor() {
            return _editor;
        }

        @Override
        public void setProperty(Property prop) {
            _prop = prop;
        }
        
        public Property getProperty() {
            return _prop;
        }
        
        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value, boolean isSelected, int row, int column) {
            
            return _editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        
        @Override
        public void addCellEditorListener(CellEditorListener l) {
            _editor.addCellEditorListener(l);
        }
        
        @Override
        public void cancelCellEditing() {
            _editor.cancelCellEditing();
        }
        
        @Override
        public Object getCellEditorValue() {
            return _editor.getCellEditorValue();
        }
        
        @Override
        public boolean isCellEditable(EventObject anEvent) {
            return _editor.isCellEditable(anEvent);
        }
        
        @Override
        public void removeCellEditorListener(CellEditorListener l) {
            _editor.removeCellEditorListener(l);
        }
        
        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return _editor.shouldSelectCell(anEvent);
        }
        
        @Override
        public boolean stopCellEditing() {
            return _editor.stopCellEditing();
        }
        
    }
    
    /**
     * Renderer counterpart of the editor wrapper; the stored property is not passed to the wrapped
     * renderer either.
     */
    private static class RendererWrapper implements PropertyRenderer {
        
        private TableCellRenderer _renderer;
        
        private Property _prop;
        
        public RendererWrapper(TableCellRenderer renderer) {
            _renderer = renderer;
        }
        
        public TableCellRenderer getRenderer() {
            return _renderer;
        }
        
        @Override
        public void setProperty(Property prop) {
            _prop = prop;
        }
        
        public Property getProperty() {
            return _prop;
        }
        
        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            return _renderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
        }
        
    }
    
}
