/*
 * Holds a URL and a path, both set in the constructor and only read afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.specs;

public class ConnectionReference {

    private String _url = "";
    private String _path = "";

    public ConnectionReference(String url, String path){
        _url = url;
        _path = path;
    }

    public String getUrl(){
        return _url;
    }

    public String getPath(){
        return _path;
    }
}
