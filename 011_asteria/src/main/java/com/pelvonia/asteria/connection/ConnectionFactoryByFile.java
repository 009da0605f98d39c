package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.Struct;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 파일 접속 생성자.<br>
 * <pre>
 *  <Default>
 *    <SampleConnection>com.pelvonia.SampleConnection</SampleConnection>
 *  </Default>
 *  <BIZ>
 *    <SampleDBConnection>com.pelvonia.SampleDBConnection</SampleDBConnection>
 *    <SampleConnection>com.pelvonia.BIZ.SampleConnection</SampleConnection>
 *  </BIZ>
 *  <BIZ2>
 *  </BIZ2>
 * </pre>
 */
public class ConnectionFactoryByFile implements ConnectionFactory {
    
    /**
     * Maps each connection type to a constructor that takes a ConnectionEntry. The list keeps file
     * order for getSupportConnectionTypes.
     */
    private Map _map = new HashMap();
    private ArrayList _list = new ArrayList();
    
    /**
     * 생성자.(디폴트 프리픽스 지정)
     * @param file the definition file
     * @throws IOException the IOException
     * @throws DefinitionException the DefinitionException
     */
    public ConnectionFactoryByFile(File file) throws IOException, DefinitionException {
        this(file, "default");
    }
    
    /**
     * 생성자.
     * @param file 설정 파일
     * @param target 설정 구분 값
     * @throws IOException 입출력 예외
     * @throws DefinitionException 자원 설정 예외
     */
    public ConnectionFactoryByFile(File file, String target) throws IOException, DefinitionException {
        DefinitionFile df = new DefinitionFile(file);
        df.load();
        
        int len = df.size();
        for( int i = 0; i  < len; i++ ) {
            Struct s = df.getStruct(i);
            // target names the child element that holds the class name. Types without one are
            // skipped.
            String classname = s.getValue(target);
            if ( classname != null ) {
                try {
                    // A class that fails to link (NoClassDefFoundError) is skipped quietly. A
                    // class name that is not found, or that lacks the constructor, fails the whole
                    // load.
                    Class clazz = Class.forName(classname);
                    Class[] args = new Class[]{ ConnectionEntry.class };
                    // getConstructor finds only a public constructor taking exactly a
                    // ConnectionEntry.
                    Constructor constructor = clazz.getConstructor(args);
                    // A repeated type name replaces the earlier constructor, but the name is
                    // listed twice.
                    _map.put(s.getName(), constructor);
                    _list.add(s.getName());
                } catch ( NoClassDefFoundError e ) {
                    // 클래스 패스에 접속 객체 클라스가 존재 하지 않을 수 있음
                    continue;
                } catch ( NoSuchMethodException e ) {
                    throw new DefinitionException(e);
                } catch ( ClassNotFoundException e ) {
                    throw new DefinitionException(e);
                }
            }
        }
    }

    /**
     * 접속 객체 생성.
     * @param entry ConnectionEntry 객체
     * @return Connection
     */
    @Override
    public Connection createConnection(ConnectionEntry entry) {
        Constructor constructor = (Constructor) _map.get(entry.getConnectionType());
        Connection ret = null;
        // Types with no registered class get a NullConnection instead of an error.
        if ( constructor == null ) {
            ret = getDefaultConnection(entry);
        } else {
            try {
                Object[] args = new Object[] { entry };
                // Exceptions thrown inside the constructor arrive wrapped in
                // InvocationTargetException. Each reflection failure is rethrown unchecked with
                // only its toString text.
                ret = (Connection)constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString()); 
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
        }
        return ret;
    }
    
    /**
     * 적용 가능한 접속 유형 Array.
     * @return String Array
     */
    @Override
    public String[] getSupportConnectionTypes() {
        String[] ret = new String[_list.size()];
        return (String[]) _list.toArray(ret);
    }
    
    /**
     * 적용 가능한 접속 유형 여부 점검.
     * @param type Connection Type
     * @return is support Connection Type
     */
    @Override
    public boolean isSupportConnectionType(String type) {
        return _map.containsKey(type);
    }

    /**
     * 기본 접속 객체 생성.
     * @param entry ConnectionEntry 객체
     * @return Connection
     */
    protected Connection getDefaultConnection(ConnectionEntry entry) {
        return new NullConnection(entry);
    }
    
    
}
