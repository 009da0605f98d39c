/*
 * Lower-cases the single input using the locale named by the Locale property, resolved through
 * LocaleService.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.LocaleService;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

import java.util.Locale;

public class LOWER extends Function {


	private static final String FUNCTION_NAME = "LOWER";


	private static final String PROPERTY_LOCALE     = "Locale";
	
	
	public String getFunctionName() {
		return FUNCTION_NAME;
	}
	
	
	protected void internalInit() {
		registProperty(PROPERTY_LOCALE,Value.TYPE_STRING, false);
	}
	
	
	
	public boolean checkInputCount() {

		return (getInputList().size() == 1);
	}
	
	
	
	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
		
		String s = in[0].strValue();
		
		Locale l = LocaleService.getLocale(getPropertyString(PROPERTY_LOCALE));
		
		// Case mapping depends on the locale; for example, Turkish maps 'I' to a dotless 'ı'.
		out.setValue(s.toLowerCase(l));
	}
	
	
}
