/*
 * Evaluates a property's macro text as a Velocity template. parse compiles the text through
 * InlineVelocity and stores it. format merges that template with the context's macro context and
 * returns the result as a UTF-8 string. When no template is present, format returns null and
 * isUseMacro returns false.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * 프로퍼티에 사용되는 매크로 구문을 Velocity 엔진으로 처리한다.
 * 
 */
public class PropertyMacroByVelocity extends PropertyMacro {

	private Template _template;

	/**
	 * 매크로 파서를 생성한다.
	 * 
	 * @param str
	 *            Velocity 매크로 구문
	 * @throws PropertyException
	 *             Velocity 매크로 구문에 에러가 있는 경우
	 */
	public PropertyMacroByVelocity(String str) throws PropertyException {
		super(str);
	}

	@Override
	public String format(ExecuteContext context) {
		if (_template == null) {
			return null;
		}

		VelocityContext vc = context.getMacroContext();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

		try {
			// The same charset is used for writing and decoding, so the text keeps its characters
			// when it passes through the byte buffer.
			Writer writer = new OutputStreamWriter(bos, "utf-8");
			try {
				_template.merge(vc, writer);
			} finally {
				// Closing the writer flushes its buffered characters into bos before the bytes are
				// read.
				writer.close();
			}

			String ret = new String(bos.toByteArray(), "utf-8");
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isUseMacro() {
		return _template != null;
	}

	@Override
	protected void parse(String str) throws PropertyException {
		try {
			_template = InlineVelocity.getTemplate(str);
		} catch (Exception e) {
			// Compilation errors are wrapped so that callers see only PropertyException.
			throw new PropertyException(e);
		}
	}

}
