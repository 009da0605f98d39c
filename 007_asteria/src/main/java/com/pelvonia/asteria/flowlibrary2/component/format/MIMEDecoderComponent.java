/*
 * Pulls parts out of a single MIME input stream using query strings and emits them as output
 * streams. An optional Condition query runs first and throws if it does not match. The Source
 * query then selects the parts, and getStream turns each one into a stream of the output
 * connector's factory type. With several parts, the component either emits them one at a time
 * through execute and executeLoop, which share _list and _index, or bundles them into one
 * container stream. term clears that shared state so the next run starts fresh.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.mime.MIMEDecoder;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.UnstructuredParser;

import java.util.ArrayList;

/**
 * MIMEデコーダーコンポーネント。<br>
 * MIME文字列を解析し、条件に合致した部分を取り出します。<br>
 * <br>
 * コンポーネントプロパティ:<br>
 * <br>
 * ループ処理: この設定をtrueにすると、取り出した部分が複数ある場合ループ処理になります。<br>
 * 条件: 解析部分をMQLで指定します。<br>
 *       条件を満たす場合フローは正常に動作します。満たさない場合例外が発生します。また未指定の場合は評価しません。<br>
 * 抽出元: 取り出す部分をMQLで指定します。<br>
 * <br>
 * コネクタプロパティ:<br>
 * <br>
 * 入力-種類: MIMEストリーム。<br>
 * 入力-数: 固定値1。<br>
 * 入力-コンテナあり: なし。<br>
 *
 */
public class MIMEDecoderComponent extends SimpleComponent
{
	//=========================================================================
	// Constants
	//=========================================================================
	
	public static final String COMPONENT_NAME = "MIMEDecode";
	/**
	 * Message keys passed to getMessage for query failures and unmatched queries.
	 */
	private static final String FAIL_PROCESS_MQL = "1";
	private static final String PART_NOT_FOUND = "2";


	//=========================================================================
	// Members
	//=========================================================================

	private StringProperty _condition = new StringProperty("Condition", false, true);
	private StringProperty _source = new StringProperty("Source", true, true);
	private BooleanProperty _loopProcess = new BooleanProperty("LoopProcess", false, false, true);

	/**
	 * Position in _list of the next part that executeLoop will emit.
	 */
	private int _index = 0;
	private ArrayList<StreamDataObject> _list = null;
	/**
	 * Captured in execute and passed to the MIME factory in getStream, so created MIME streams
	 * carry the input's MIME type.
	 */
	private StreamDataMIME.Type _inputMIMEType = null;


	//=========================================================================
	// Methods
	//=========================================================================

	/**
	 * コンストラクタ。<br>
	 */
	public MIMEDecoderComponent()
	{
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(128);
		getInputConnector().setAcceptContainer(false);
		
		registerProperty(_condition);
		registerProperty(_source);
		
		registerProperty(_loopProcess);
		getOutputConnector().setAcceptType(1007);
	}
	
	@Override
	public boolean loopPossibility()
	{
		return _loopProcess.booleanValue();
	}
	
	@Override
	public void term(ExecuteContext context)
	{
		_inputMIMEType = null;
		_list = null;
		_index = 0;
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws FlowException
	{
		NamedImmutableValueList params = context.getNamedVariables();
		StreamDataMIME input = (StreamDataMIME)getInputConnector().getStream();
		_inputMIMEType = input.getMIMEType();

		if(!_condition.isNull())
		{
			String mql = _condition.strValue();
			try
			{
				MIMEDecoder decoder = new MIMEDecoder(mql, params);
				// The condition only gates the run: its matches are discarded, and the source
				// query is evaluated separately on the same bytes.
				boolean ret = decoder.evaluate(input.byteValue());
				
				if(!ret)
					throw new ComponentException(getMessage(PART_NOT_FOUND, mql));
			}
			catch(ConditionFilterException e)
			{
				throw new ComponentException(getMessage(FAIL_PROCESS_MQL, e));
			}
			catch(MIMEException e)
			{
				// MIME parse errors map to message numbers offset by 8000 from their code.
				throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
			}
		}
		
		try
		{
			String mql = _source.strValue();
			MIMEDecoder decoder = new MIMEDecoder(mql, params);
			boolean ret = decoder.evaluate(input.byteValue());
			
			if(!ret)
				throw new ComponentException(getMessage(PART_NOT_FOUND, mql));

			ArrayList<StreamDataObject> list = new ArrayList<StreamDataObject>();
			for(int i=0; i<decoder.getResultCount(); i++)
			{
				Part part = decoder.getResult(i);
				StreamDataObject stream = getStream(part);
				// Multipart parts yield null for non-MIME output types and are skipped, so a
				// matching query can still leave the list empty.
				if(stream != null)
					list.add(stream);
			}
			
			if(list.size() == 0)
				throw new ComponentException(getMessage(PART_NOT_FOUND, mql));
			
			// Looping is used when enabled, and a single part also takes this path. The result is
			// true only for a single part. With three parts, part 0 is emitted here with _index
			// set to 1, and executeLoop emits the rest.
			if(_loopProcess.booleanValue() || list.size() == 1)
			{
				getOutputConnector().setStream(list.get(0));
				_index = 1;
				_list = list;
				return (list.size() == 1);
			}

			// Without looping, all parts go into one container of the output factory's type.
			StreamFactory factory = getOutputConnector().getStreamFactory();
			StreamDataContainer container = new StreamDataContainer(factory.getType());
			for(int i=0; i<list.size(); i++)
				container.addStream(list.get(i));
			getOutputConnector().setStream(container);
			return true;
		}
		catch(ConditionFilterException e)
		{
			throw new ComponentException(getMessage(FAIL_PROCESS_MQL, e));
		}
		catch(MIMEException e)
		{
			throw new ComponentException(ExecuteInfo.getInstance().getMessage(8000 + e.getCode()));
		}
	}
	
	@Override
	public int executeLoop(ExecuteContext context) throws FlowException
	{
		// With three parts, the first call emits part 1, sets _index to 2 and returns 1. The
		// second call emits part 2, sets _index to 3 and returns 0.
		getOutputConnector().setStream(_list.get(_index));
		_index++;
		
		// 0: ループ終了, 1: ループ継続
		return (_list.size() == _index) ? 0 : 1;
	}

	/**
	 * Converts one part according to the output factory type. For type 8, each field of the
	 * factory's field definition that the part also has is parsed, converted to the field's type
	 * and stored in a parameter list; fields the part lacks stay unset. That branch returns
	 * without setting the FilePath property.
	 */
	private StreamDataObject getStream(Part part) throws FlowException, MIMEException
	{
		StreamFactory factory = getOutputConnector().getStreamFactory();
		
		if(factory.getType() == 8)
		{
			FieldDefinition fieldDef = factory.getFieldDefinition();
			StreamDataParameterList result = new StreamDataParameterList(fieldDef);
			for(int i=0; i<fieldDef.getFieldCount(); i++)
			{
				Field field = fieldDef.getField(i);
				String name = field.getName();
				if(part.hasField(name))
				{
					UnstructuredParser parser = new UnstructuredParser();
					part.getField(name, parser);
	
					try
					{
						Value value = new Value(FieldType.toValueType(field.getType()), parser.getValue());
						result.setValue(i, value);
					}
					catch(ValueConvertException e)
					{
						ComponentException ex = new ComponentException(e);
						throw ex;
					}
				}
			}
			
			factory.setProperties(result);
			return result;
		}
		
		StreamDataObject result = null;
		if(factory.getType() == 128)
		{
			// Type 128 passes the part, multipart ones included, to the MIME factory together with
			// the input's MIME type.
			result = ((StreamFactoryMIME)factory).create(part, _inputMIMEType);
		}
		else
		{
			if(part.isMultipart())
				return null;
			
			switch(factory.getType())
			{
			case 1:
			case 64:
				result = factory.create(part.getBody().toByteArray());
				break;
				
			case 2:
			case 4:
			case 32:
			case 256:
			case 512:
				try
				{
					// Text types use the decoded body text; if decoding throws, they fall back to
					// the raw body bytes.
					result = ((StreamFactoryText)factory).create(part.getBodyText());
				}
				catch(MIMEException e)
				{
					result = factory.create(part.getBody().toByteArray());
				}
				break;
			
			default:
				// Any other factory type is rejected here.
				throw new IllegalStateException();
			}
		}
		
		// FilePath receives the Content-Disposition filename parameter when one is present;
		// otherwise the string value is left without a value set.
		Value value = new Value(Value.TYPE_STRING);
		ContentDispositionParser cdp = new ContentDispositionParser();
		if(part.getField("Content-Disposition", cdp))
		{
			BooleanHolder bh = new BooleanHolder(false);
			String filename = cdp.getParameter("filename", bh);
			if(bh.b)
				value.setValue(filename);
		}
		result.putStreamProperty("FilePath", value);
		
		return result;
	}
	
	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
}
