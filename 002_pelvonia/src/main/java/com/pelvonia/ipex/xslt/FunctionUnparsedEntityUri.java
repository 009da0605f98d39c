/*
 * Looks up an entity by name in the doctype of the context node's document and returns its system
 * identifier, resolved against the context node's base URI. The result is the empty string when
 * there is no doctype, no such entity, or the entity has no notation.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DocumentTypeImpl;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.DefaultFunction;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Entity;

class FunctionUnparsedEntityUri extends DefaultFunction {
    public FunctionUnparsedEntityUri() {
    }

    public Value invoke( Context context, ArrayList<Value> vecArgs) throws XPathException {
        if( vecArgs.size() != 1) {
            throw new XPathException( (short) 5);
        }
        String strURI = "";
        ValueString pvs = vecArgs.get(0).string();
        String strName = pvs.value();
        pvs.release();
        // The context node may itself be the document, for which DOM's getOwnerDocument returns
        // null, so that case is checked first.
        Document ownerDoc = context.getNode() instanceof Document ? (Document) context.getNode() : context.getNode().getOwnerDocument();
        // The doctype must be the implementation's DocumentTypeImpl, which offers lookup of entity
        // nodes by name.
        DocumentTypeImpl doctype = (DocumentTypeImpl) ownerDoc.getDoctype();
        if( doctype != null) {
            Entity entity = doctype.getEntityNode( strName);
            // Only unparsed entities (those with a notation) have a URI to report
            if( entity != null && entity.getNotationName() != null && entity.getNotationName().length() != 0) {
                strURI = entity.getSystemId();
                // A null base URI counts as empty. An entity without a system identifier returns
                // the base URI itself.
                String strBaseURI = ((NodeImpl)context.getNode()).getBaseURI() == null ? "" : ((NodeImpl)context.getNode()).getBaseURI();
                if( strURI == null) {
                    strURI = strBaseURI;
                }
                else {
                    try {
                        // A relative system identifier such as 'img.gif' with the base
                        // 'file:/d/a.xml' resolves to 'file:/d/img.gif'. A syntax error, or a
                        // result that cannot form a URL, raises XPath error 7.
                        URI uriBase = new URI(strBaseURI);
                        URL url = uriBase.resolve( strURI).toURL();
                        strURI = url.toString();
                    }
                    catch( MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
                        throw new XPathException( (short) 7);
                    }
                }
            }
        }
        return getValueCache().getValueString( strURI);
    }

    public void destroy() {
    }
    
    public short getResultType() {
        return 5;
    }
    
    public int getMaxArgSize() {
        return 1;
    }
    
    public short getArgType(int n) {
        return 5;
    }
    
    public boolean isContextPositionRelated() {
        return false;
    }
}
