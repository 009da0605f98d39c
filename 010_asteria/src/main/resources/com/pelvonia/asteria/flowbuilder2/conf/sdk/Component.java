## The component wizard's Java source (flowbuilder2.sdk.SDKBuilderRunner, Velocity: $obj the
## ComponentBuilder, $util SDKUtil): a SimpleComponent with the wizard's connectors and properties,
## whose execute runs the source lines of the wizard's Source page.
#if($obj.packageName.length() > 0)
package ${obj.packageName};

#end
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.*;
import com.pelvonia.asteria.flowlibrary2.stream.*;
#if($util.isUseDefaultImport())
import com.pelvonia.asteria.value.Value;
import java.util.*;
#end
#foreach($line in $obj.importList)
$line
#end

/**
 * ${obj.displayName}
 */
public class ${obj.className} extends SimpleComponent {

	public static final String COMPONENT_NAME = "${obj.name}";

	public ${obj.className}() {
		getInputConnector().setAcceptType($util.streamFormatToSymbol($obj.acceptInputStreamFormat));
		getInputConnector().setAcceptLinkCount($obj.acceptInputCount);
		getOutputConnector().setAcceptType($util.streamFormatToSymbol($obj.acceptOutputStreamFormat));
#foreach($p in $obj.properties)
		registerProperty(new ${p.propertyClass}("${p.name}", ${p.required}, ${p.mappable}));
#end
	}

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public boolean execute(ExecuteContext context) throws FlowException {
#if($obj.streamPassThrough)
		passStream();
#else
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamDataObject out = factory.createEmptyStream();
#end
#if($util.isUseTryCatch())
		try {
#foreach($line in $obj.sourceList)
			$line
#end
		} catch (Exception e) {
			throw new ComponentException(e);
		}
#else
#foreach($line in $obj.sourceList)
		$line
#end
#end
#if(!$obj.streamPassThrough)
		setOutputStream(out);
#end
		return true;
	}
}
