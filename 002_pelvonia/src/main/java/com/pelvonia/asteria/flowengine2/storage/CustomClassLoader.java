/*
 * Abstract base for class loaders built from an XML configuration element. The static parser reads
 * the loader class name, the directory attributes and the child elements. It creates the named
 * subclass by reflection, calls its init once with the collected values, then records whether any
 * Property child is visible. ClassLoaderProperty is a value-less property of type CLASSLOADER,
 * made by the two factories under fixed names.
 */
package com.pelvonia.asteria.flowengine2.storage;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CustomClassLoader extends ClassLoader {

    public static final String E_CLASSLOADER="ClassLoader";
    public static final String PROP_JARFILE_NAME="__FlowServiceCLJarfile";
    public static final String PROP_JARFILESDIR_NAME="__FlowServiceCLJarfilesDir";

    private static final String A_VISIBLE="visible";
    private static final String E_JARFILE="Jar";
    private static final String A_PATH="path";
    private static final String A_NAME="name";
    private static final String A_LOADERCLASS="classLoaderClass";
    private static final String A_JARFILESDIR="jarDir";
    private static final String A_CLASSESDIR="classesDir";
    private static final String E_EXCLPKG = "ExcludePkg";
    private static final String E_INCLPKG = "IncludePkg";
    private static final String E_PROPERTY = "Property";

    private static final String DEF_CUSTOM_CL="com.pelvonia.asteria.flowengine2.flow.ComponentClassLoader";

    /**
     * Set only by parseClassloader, after init has run; stays false unless at least one Property
     * child element is visible.
     */
    private boolean _bPropertiesVisible;

    protected CustomClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Called by parseClassloader right after construction; the lists may be empty, and absent
     * directory attributes arrive as empty strings because DOM getAttribute returns "" for a
     * missing attribute.
     */
    protected abstract void init(List<String> jarFiles, String jarFilesDirectory, String classesDirectory, String entryClassName, List<String> excludedPackages, List<String> includedPackages);

    @Override
    protected abstract CustomClassLoader clone();
    protected abstract void assignTo(Object target);

    protected boolean hasVisibleProperties() {
        return _bPropertiesVisible;
    }

    public abstract void addJarFile(String path);

    public abstract void addJarFilesDirectory(String directory);
    
    protected static CustomClassLoader parseClassloader(Element el,String entryClassName) throws ClassNotFoundException, NoClassDefFoundError, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SecurityException, IllegalArgumentException{
        String loaderClassName=el.getAttribute(A_LOADERCLASS);
        // A missing or empty classLoaderClass attribute falls back to DEF_CUSTOM_CL.
        if(StringUtil.isEmpty(loaderClassName))loaderClassName=DEF_CUSTOM_CL;
        
        String jarFilesDirectory=el.getAttribute(A_JARFILESDIR);
        String classesDirectory=el.getAttribute(A_CLASSESDIR);
        boolean bPropsVisible=false;
        List<String> jarFiles=new ArrayList<String>();
        ArrayList<String> excludedPackages = new ArrayList<String>();
        ArrayList<String> includedPackages = new ArrayList<String>();
        
        // Walks only direct children and skips text and comment nodes; names are matched by local
        // name, so a namespace prefix does not matter.
        for(Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
            if(node.getNodeType()!=Node.ELEMENT_NODE)continue;
            Element child = (Element)node;
            String childName = node.getLocalName();
            if(childName.equals(E_JARFILE)){
                String path=child.getAttribute(A_PATH);
                // Jar entries with an empty path are dropped; the same holds below for package
                // entries with an empty name.
                if(!StringUtil.isEmpty(path))jarFiles.add(path);
            }else if(childName.equals(E_EXCLPKG)){
                String name = child.getAttribute(A_NAME);
                if(!StringUtil.isEmpty(name))excludedPackages.add(name);
            }else if(childName.equals(E_INCLPKG)){
                String name = child.getAttribute(A_NAME);
                if(!StringUtil.isEmpty(name))includedPackages.add(name);
            }else if(childName.equals(E_PROPERTY)){
                // A Property counts as visible when it has no visible attribute or when
                // Boolean.valueOf reads its value as true, ignoring case: visible="TRUE" counts,
                // visible="yes" does not.
                if(!child.hasAttribute(A_VISIBLE) || Boolean.valueOf(child.getAttribute(A_VISIBLE))){
                    bPropsVisible=true;
                }
            }
        }
        Class<?> loaderClass=Class.forName(loaderClassName);
        // The subclass needs a constructor taking a ClassLoader; the parent passed is the loader
        // that loaded CustomClassLoader, not the caller's. A class that is not a CustomClassLoader
        // fails here with ClassCastException.
        CustomClassLoader classLoader=(CustomClassLoader)loaderClass.getDeclaredConstructor(java.lang.ClassLoader.class).newInstance(CustomClassLoader.class.getClassLoader());
        classLoader.init(jarFiles, jarFilesDirectory, classesDirectory, entryClassName, excludedPackages, includedPackages);
        // Assigned after init, so hasVisibleProperties still returns false while init runs.
        classLoader._bPropertiesVisible=bPropsVisible;
        return classLoader;
    }

    public static ClassLoaderProperty createJarfileProperty(){
        return new ClassLoaderProperty(PROP_JARFILE_NAME);
    }
    public static ClassLoaderProperty createJarfilesDirProperty(){
        return new ClassLoaderProperty(PROP_JARFILESDIR_NAME);
    }
    /**
     * Carries only a name and no value; it is never required and never mapable.
     */
    public static class ClassLoaderProperty implements Property,Cloneable{
        private String _name;
        ClassLoaderProperty(String name){
            _name=name;
        }
        @Override
        public String getName(){
            return _name;
        }
        @Override
        public PropertyType getType(){
            return PropertyType.CLASSLOADER;
        }
        @Override
        public boolean isRequired(){
            return false;
        }
        @Override
        public boolean isMapable(){
            return false;
        }
        @Override
        public boolean isNull(){
            // True only when constructed with a null name; both factories pass non-null constants.
            return _name==null;
        }
        @Override
        public void assign(Property prop){
            // No value is copied; assign only checks that both properties share a name and throws
            // otherwise.
            if(!prop.getName().equals(getName())){
                throw new IllegalStateException();
            }
        }
        @Override
        public void init(ExecuteContext context){
        }
        @Override
        public Object clone(){
            try{
                // Shallow copy that shares the name string; the catch cannot trigger, because the
                // class implements Cloneable.
                return super.clone();
            }catch(CloneNotSupportedException e){
                throw new IllegalStateException();
            }
        }
    }

}
