## The function wizard's Java source for other than one output (flowbuilder2.sdk.SDKBuilderRunner,
## Velocity: $obj the FunctionBuilder, $util SDKUtil): a MultiOutputFunction with the wizard's
## counts and properties, whose execute runs the source lines of the wizard's Source page (in: the
## inputs, out: the first output, getSubValue(0), getSubValue(1), ...: the others).
#if($obj.packageName.length() > 0)
package ${obj.packageName};

#end
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
#if($util.isUseDefaultImport())
import java.util.*;
#end
#foreach($line in $obj.importList)
$line
#end

/**
 * ${obj.displayName}
 */
public class ${obj.className} extends MultiOutputFunction {

	public static final String FUNCTION_NAME = "${obj.name}";

	public ${obj.className}() {
		setSubValueCount(${obj.outputCount} - 1);
	}

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
#foreach($p in $obj.properties)
		registProperty("${p.name}", $util.propertyTypeToValueType($p.type), ${p.required});
#end
	}

	public int getMinInputCount() {
		return $obj.minInputCount;
	}

	public int getMaxInputCount() {
		return $obj.maxInputCount;
	}

	public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {
#if($util.isUseTryCatch())
		try {
#foreach($line in $obj.sourceList)
			$line
#end
		} catch (Exception e) {
			throw new MapperException(e);
		}
#else
#foreach($line in $obj.sourceList)
		$line
#end
#end
	}
}
