/*
 * Builds plugin requests from a REST component's settings and sends them, returning the reply as
 * an XML Document. executeTest flattens the component's plain properties, three category tables,
 * the body and an optional flag into string parameters; the two OpenAPI calls pass a file name
 * plus, for schemas, the chosen path, method and content types. The context must be a RestContext,
 * since executeTest casts it.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.restplugin;

import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;
import com.pelvonia.asteria.flowbuilder2.property.PasswordProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;

public class RestSender extends Sender {

    public RestSender(Context context) {
        super(context);
    }

    public Document executeTest(String bodyText, boolean paramList) throws IOException {
        RestContext context = (RestContext) getContext();
        PluginRequest request = createRequest(RestPluginConstants.METHOD_TEST);
        
        // 일반 속성 Iterator
        Iterator<Property> properties = context.getProperties();
        // Each non-group property becomes one parameter keyed by its name.
        while (properties.hasNext()) {
            Property prop = properties.next();
            if (prop.getType().equals("group")) {
                continue;
            }
                
            String value = prop.getValueAsString();
            // 패스워드일 경우 암호화된 값을 사용
            if (prop.getType().equals("password")) {
                // For password properties the encrypted value replaces the displayed string.
                PasswordProperty nakedProperty = (PasswordProperty) PropertyUtil.getNakedProperty(prop);
                value = nakedProperty.getEncryptValue();
            }
            request.setParamString(prop.getName(), value);
        }
        
        // URL parameters and headers send the Default column converted through each row's Type;
        // attachments send the FilePath column as is.
        processCategory(context.getCategoryProperty("URLParameters"), request);
        processCategory(context.getCategoryProperty("RequestHeaders"), request);
        processCategory(context.getCategoryProperty("Attachments"), request, "FilePath", false);
        
        request.setParamString("Body", bodyText);
        
        // When paramList is false the ParameterList parameter is left out rather than sent as
        // false.
        if (paramList) {
            request.setParamBoolean("ParameterList", true);
        }
        return send(request).getDocument();
    }
    
    public Document getOpenApiOptions(String filename) throws IOException {
    	PluginRequest request = createRequest(RestPluginConstants.METHOD_OPEN_API_GET_OPTIONS);
    	
    	request.setParamString(RestPluginConstants.PARAM_FILENAME, filename);
    	
    	return send(request).getDocument();
    }
    
    public Document getOpenApiSchemas(String filename, String path, 
    		String httpMethod, String bodyContentType, String resContentType, boolean separateMultipartFiles) throws IOException {
    	PluginRequest request = createRequest(RestPluginConstants.METHOD_OPEN_API_GET_SCHEMAS);
    	
    	request.setParamString(RestPluginConstants.PARAM_FILENAME, filename);
    	request.setParamString(RestPluginConstants.PARAM_PATH, path);
    	request.setParamString(RestPluginConstants.PARAM_HTTPMETHOD, httpMethod);
    	request.setParamString(RestPluginConstants.PARAM_BODY_CONTENT_TYPE, bodyContentType);
    	request.setParamString(RestPluginConstants.PARAM_RES_CONTENT_TYPE, resContentType);
    	// The only boolean parameter of this call; the others are strings.
    	request.setParamBoolean(RestPluginConstants.PARAM_SEPARATE_MULTIPART_FILES, separateMultipartFiles);
    	
    	return send(request).getDocument();
    }

    
    private void processCategory(CategoryProperty prop, PluginRequest request) {
        processCategory(prop, request, "Default", true);
    }
    
    /**
     * Adds one parameter per table row, keyed category name, dot, row name; a category named
     * Headers with row Accept gives Headers.Accept. A row whose value is null is still sent, with
     * a null value.
     */
    private void processCategory(CategoryProperty prop, PluginRequest request, String valueName, boolean useType) {
        for (int i = 0; i < prop.getRowCount(); i++) {
            CategoryItem item = prop.getItem(i);
            String itemName = item.getName();
            Object itemValue = item.getValue(valueName);
            
            String str = null;
            
            if (itemValue != null) {
                str = itemValue.toString();
                
                if (useType) {
                    try {
                        Object itemType = item.getValue("Type");
                        // The raw string is parsed as the row's declared type and read back with
                        // strValue, so the sent text is the typed value's form; a conversion
                        // failure is printed and the row is sent as null.
                        Value value = new Value(Value.strToType(itemType.toString()), str);
                        str = value.strValue();
                    } catch (ValueConvertException e) {
                        e.printStackTrace();
                        str = null;
                    }
                }
            }
            
            request.setParamString(prop.getName() + "." + itemName, str);
        }
    }
    

}
