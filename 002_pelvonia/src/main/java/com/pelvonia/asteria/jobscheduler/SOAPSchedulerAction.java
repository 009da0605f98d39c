/*
 * Describes a scheduled call to a SOAP service: an endpoint, a target object URI, a method name,
 * optional credentials and timeout, an ordered argument list and a list of type mappings. run
 * builds a SOAPClient from these fields, registers each mapping's serializer and deserializer, and
 * then invokes the method with the arguments as an array. marshall and the static unmarshall write
 * and read the same fields as named children of a JDOM element, so the element names used in the
 * two methods must stay in step. clean looks inside the first argument of a flow-service
 * postByBytes call, releases the log files of its stream, and then either rewrites that argument
 * or cleans the stream.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.schedule.IScheduleSerializer;
import com.pelvonia.asteria.schedule.ScheduleSerialize;
import com.pelvonia.asteria.soap.ASOAPException;
import com.pelvonia.asteria.soap.ASOAPFaultException;
import com.pelvonia.asteria.soap.SOAPClient;
import com.pelvonia.asteria.util.io.ObjectInputStreamForStreamDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;
import org.jdom2.Element;

public class SOAPSchedulerAction implements SchedulerAction, IScheduleSerializer{
    private String _url = null;
    private String _targetObjectURI = null;
    private String _methodName = null;
    private String _username = null;
    private String _password = null;
    /**
     * A value of zero or less leaves the client's own timeout in place, because run only calls
     * setTimeout when this is positive.
     */
    private int _timeout = 0;
    /**
     * Arguments in call order; run passes them to the remote method by position.
     */
    private List<Serializable> _args = new ArrayList<Serializable>();
    /**
     * Type mappings that run registers on a fresh client before every call; marshall persists them
     * as serialized MapType objects.
     */
    private List<MapType> _maplist = new ArrayList<MapType>();
    
    public SOAPSchedulerAction(String url, String targetObjectURI, String methodName){
        _url = url;
        _targetObjectURI = targetObjectURI;
        _methodName = methodName;

    }
    
    /**
     * Arguments must be Serializable so that marshall can store each one with
     * serializeSerializable.
     */
    public void addArgument(Serializable o){
        _args.add(o);
    }
    
    public int getArgumentSize(){
        return _args.size();
    }
    
    public Serializable getArgument(int index){
        return _args.get(index);
    }
    
    public void setUsernamePassword(String username, String password){
        _username = username;
        _password = password;
    }
    
    /**
     * These package-private setters let unmarshall restore the user name and the password
     * independently, since either element may be absent.
     */
    void setUsername(String username){
        _username = username;
     }
     
     void setPassword(String password){
        _password = password;
     }
    
    public void setTimeout(int timeout){
        _timeout = timeout;
    }
    
    public void run() throws ASOAPException, ASOAPFaultException, InstantiationException, IllegalAccessException, ClassNotFoundException{
        // A new client is built on every run, so the mappings are registered again each time
        // rather than kept between runs.
        SOAPClient client = new SOAPClient(_url, _username, _password);
        if(_timeout > 0){
            client.setTimeout(_timeout);
        }
        if(_maplist != null && _maplist.size() != 0){
            Iterator it = _maplist.iterator();
            while(it.hasNext()){
                MapType mtype = (MapType)it.next();
                // Classes are resolved by name only at this point; a missing class ends the run
                // with ClassNotFoundException before the remote method is invoked.
                Class clazz = Class.forName(mtype.getClassname());
                Serializer ser = (Serializer)Class.forName(mtype.getSerializerClassname()).newInstance();
                Deserializer deser = null;
                // When the same class name is given for both roles, one instance serves as
                // serializer and deserializer, as a class such as JavaSchedulerActionSerializer
                // implementing both interfaces allows; otherwise a second instance is created.
                if(mtype.getSerializerClassname().equals(mtype.getDeserializerClassname())){
                    deser = (Deserializer)ser;
                }
                else{
                    deser = (Deserializer)Class.forName(mtype.getDeserializerClassname()).newInstance();
                }
                client.addMapType(clazz, mtype.getNamespace(), ser, deser);
            }
        }
        
        // With no arguments, null rather than an empty array is passed to invokeMethodArray.
        Object[] args = null;
        if(_args != null && _args.size() != 0){
            args = new Object[_args.size()];
            Iterator it = _args.iterator();
            for(int i=0; i<_args.size(); i++){
                args[i] = it.next();
            }
        }
        client.invokeMethodArray(_targetObjectURI, _methodName, args);
    }
    
    /**
     * Only class names are stored here; loading and instantiating them is deferred to run, so a
     * wrong name is reported there and not here.
     */
    public void addMapType(String classname, String namespace, String serializerClassname, String deserializerClassname){
        addMapType(new MapType(classname, namespace, serializerClassname, deserializerClassname));
    }
    
    private void addMapType(MapType mtype){
        _maplist.add(mtype);
    }
    
    public String getURL(){
        return _url;
    }
    
    public String getTargetObjectURI(){
        return _targetObjectURI;
    }
    
    public String getMethodName(){
        return _methodName;
    }
    
    public String getUsername(){
        return _username;
    }
    
    public String getPassword(){
        return _password;
    }
    
    public int getTimeout(){
        return _timeout;
    }
    
    List getArgs(){
        return _args;
    }
    
    /**
     * Replaces the list reference itself, so later addArgument calls go into the list that was
     * passed in.
     */
    void setArgs(List args){
        _args = args;
    }
    
    List getMapList(){
        return _maplist;
    }
    
    void setMapList(List maplist){
        _maplist = maplist;
    }
    
    public void marshall(Element elem){
        ScheduleSerialize.serializeString("url", _url, elem);
        ScheduleSerialize.serializeString("targetObjectURI", _targetObjectURI, elem);
        ScheduleSerialize.serializeString("methodName", _methodName, elem);
        // The int timeout is widened to long for serializeLong; unmarshall casts it back to int.
        ScheduleSerialize.serializeLong("timeout", _timeout, elem);
        ScheduleSerialize.serializeString("username", _username, elem);
        ScheduleSerialize.serializeString("password", _password, elem);
        {
            // Arguments go into an args wrapper with one arg child per entry, in list order, which
            // is the order unmarshall adds them back.
            Element argsElem = new Element("args");
            elem.addContent(argsElem);
            
            Iterator it = _args.iterator();
            while(it.hasNext()){
                ScheduleSerialize.serializeSerializable("arg", (Serializable)it.next(), argsElem);
            }
        }
        {
            // Each MapType is written as a serialized object inside a maps wrapper; unmarshall
            // casts each map child back to MapType.
            Element mapsElem = new Element("maps");
            elem.addContent(mapsElem);
            
            Iterator it = _maplist.iterator();
            while(it.hasNext()){
                ScheduleSerialize.serializeSerializable("map", (Serializable)it.next(), mapsElem);
            }
        }
    }
    
    /**
     * url, targetObjectURI and methodName must each appear exactly once, or
     * IllegalArgumentException is thrown. The other fields are optional and are applied only when
     * exactly one matching child exists; for example, two timeout children leave the timeout at 0.
     */
    public static SOAPSchedulerAction unmarshall(Element element) throws IllegalArgumentException{
        List nl = element.getChildren("url");
        String url = null;
        if(nl == null || nl.size()!=1){
            throw new IllegalArgumentException();
        }
        url = ScheduleSerialize.deserializeString((Element)nl.get(0));

        nl = element.getChildren("targetObjectURI");
        String targetObjectURI = null;
        if(nl == null || nl.size()!=1){
            throw new IllegalArgumentException();
        }
        targetObjectURI = ScheduleSerialize.deserializeString((Element)nl.get(0));

        nl = element.getChildren("methodName");
        String methodName = null;
        if(nl == null || nl.size()!=1){
            throw new IllegalArgumentException();
        }
        methodName = ScheduleSerialize.deserializeString((Element)nl.get(0));
        
        // The action is created as soon as the three required values are known, so the optional
        // fields below can be set on it through its setters.
        SOAPSchedulerAction action = new SOAPSchedulerAction(url, targetObjectURI, methodName);
        
        nl = element.getChildren("timeout");
        if(nl!= null && nl.size()==1){
            action.setTimeout((int)ScheduleSerialize.deserializeLong((Element)nl.get(0)));
        }
        
        nl = element.getChildren("username");
        if(nl!= null && nl.size()==1){
            action.setUsername(ScheduleSerialize.deserializeString((Element)nl.get(0)));
        }
        
        nl = element.getChildren("password");
        if(nl!= null && nl.size()==1){
            action.setPassword(ScheduleSerialize.deserializeString((Element)nl.get(0)));
        }
        
        nl = element.getChildren("args");
        if(nl!= null && nl.size()==1){
            Element classArgsElem = (Element)nl.get(0);
            // nl is reused for the inner arg children; the outer list is no longer needed once its
            // single element has been taken.
            nl = classArgsElem.getChildren("arg");
            Serializable o;
            for(int i=0; i<nl.size(); i++){
                o = ScheduleSerialize.deserializeSerializable((Element)nl.get(i));
                action.addArgument(o);
            }
        }
        
        nl = element.getChildren("maps");
        if(nl!= null && nl.size()==1){
            MapType mtype;
            Element mapsElem = (Element)nl.get(0);
            nl = mapsElem.getChildren("map");
            for(int i=0; i<nl.size(); i++){
                // Each map child must deserialize to a MapType, otherwise the cast throws
                // ClassCastException.
                mtype = (MapType)ScheduleSerialize.deserializeSerializable((Element)nl.get(i));
                action.addMapType(mtype);
            }
        }
        
        return action;
    }
    
    /**
     * Holds class names and the namespace as plain strings, so a mapping can be serialized
     * together with the action and is resolved to classes only when run loads them.
     */
    static class MapType implements Serializable{
        private String _classname;
        private String _namespace;
        private String _serializerClassname;
        private String _deserializerClassname;
        
        public MapType(String classname, String namespace, String serializerClassname, String deserializerClassname){
            _classname = classname;
            _namespace = namespace;
            _serializerClassname = serializerClassname;
            _deserializerClassname = deserializerClassname;
        }
        
        public String getClassname(){
            return _classname;
        }
        
        public String getNamespace(){
            return _namespace;
        }
        
        public String getSerializerClassname(){
            return _serializerClassname;
        }
        
        public String getDeserializerClassname(){
            return _deserializerClassname;
        }
    }

    public void clean(boolean releaseOnly) throws Exception {
        // Acts only on postByBytes calls to the flow-service execute URI, with both compared
        // case-insensitively; for any other action the method does nothing.
        if (_targetObjectURI.equalsIgnoreCase("urn:asteria-service-flowservice-execute")
                && _methodName.equalsIgnoreCase("postByBytes")) {
            if (_args != null && _args.size() > 0) {
                // The first argument must be a byte array that holds a serialized FlowRequest; it
                // is read through ObjectInputStreamForStreamDataObject rather than a plain
                // ObjectInputStream.
                try (ObjectInputStream ois = new ObjectInputStreamForStreamDataObject(
                        new ByteArrayInputStream((byte[]) _args.get(0)))) {
                    FlowRequest request = (FlowRequest) ois.readObject();
                    if (request != null && request.getStream() != null) {
                        StreamDataObject stream = request.getStream();
                        Set<StreamDataStrategyFB.StreamDataFbLogFile> logFiles = StreamDataStrategyFB.getLogFilesFromStream(stream);
                        // Log files are released in both modes, before the branch on releaseOnly.
                        for (StreamDataStrategyFB.StreamDataFbLogFile logFile : logFiles) {
                            logFile.release();
                        }
                        // In release-only mode the request is serialized again and replaces the
                        // first argument, so a later run sends it as it stands after the release;
                        // otherwise the stream itself is cleaned and the argument is left
                        // unchanged.
                        if (releaseOnly) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                                oos.writeObject(request);
                            }
                            _args.set(0, bos.toByteArray());
                        } else {
                            stream.clean();
                        }
                    }
                }
            }
        }
    }

}
