/*
 * Splits a connector reference into component, state and connector names. Text before the last dot
 * becomes the component, and a trailing parenthesised part becomes the connector. What remains is
 * the state, or the component when there is no dot.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

class ConnectorNameTokenizer {
    private String _cname = null;

    private String _state = null;

    private String _con = null;

    public ConnectorNameTokenizer(String s) {
        int idx = s.lastIndexOf('.');
        if (idx != -1) {
            _cname = s.substring(0, idx);
            s = s.substring(idx + 1);
        }

        idx = s.lastIndexOf('(');
        if (idx != -1) {
            // Example: "pump.running(out)" gives component "pump", state "running" and connector
            // "out", while "pump(out)" leaves state null. A '(' with no later ')' stays part of
            // the name.
            int idx2 = s.indexOf(')', idx);
            if (idx2 > idx) {
                _con = s.substring(idx + 1, idx2);
                s = s.substring(0, idx);
            }
        }

        if (_cname == null) {
            _cname = s;
        } else {
            _state = s;
        }
    }

    public String getComponentName() {
        return _cname;
    }

    public String getStateName() {
        return _state;
    }

    public String getConnectorName() {
        return _con;
    }
}
