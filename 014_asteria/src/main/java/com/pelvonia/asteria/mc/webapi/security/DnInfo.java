/*
 * Holds the six distinguished-name parts: country, state, locality, organization, organizational
 * unit and common name. It can assemble them into a Bouncy Castle X500Name. Instances are
 * immutable, and values are stored exactly as given, including null.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.util.StringUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class DnInfo {
    private final String _c;
    private final String _st;
    private final String _l;
    private final String _o;
    private final String _ou;
    private final String _cn;
    
    public DnInfo(String c, String st, String l, String o, String ou, String cn) {
        _c = c;
        _st = st;
        _l = l;
        _o = o;
        _ou = ou;
        _cn = cn;
    }

    public String getC() {
        return _c;
    }

    public String getSt() {
        return _st;
    }

    public String getL() {
        return _l;
    }

    public String getO() {
        return _o;
    }

    public String getOu() {
        return _ou;
    }

    public String getCn() {
        return _cn;
    }
    
    /**
     * Adds one RDN for each part, always in the order C, ST, L, O, OU, CN. Any part for which
     * StringUtil.isEmpty is true is skipped. For example, c="US" and cn="host" with the rest null
     * gives C=US,CN=host. If every part is empty, the result has no RDNs.
     */
    public X500Name getDn() {
        X500NameBuilder dnBuilder = new X500NameBuilder();
        
        if(!StringUtil.isEmpty(_c))
            dnBuilder.addRDN(BCStyle.C, _c);
        if(!StringUtil.isEmpty(_st))
            dnBuilder.addRDN(BCStyle.ST, _st);
        if(!StringUtil.isEmpty(_l))
            dnBuilder.addRDN(BCStyle.L, _l);
        if(!StringUtil.isEmpty(_o))
            dnBuilder.addRDN(BCStyle.O, _o);
        if(!StringUtil.isEmpty(_ou))
            dnBuilder.addRDN(BCStyle.OU, _ou);
        if(!StringUtil.isEmpty(_cn))
            dnBuilder.addRDN(BCStyle.CN, _cn);
        
        return dnBuilder.build();
    }
}
