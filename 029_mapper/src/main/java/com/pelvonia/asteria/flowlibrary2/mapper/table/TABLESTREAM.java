/*
 * Looks up rows of a record stream stored under a key in the session or the request map, and maps
 * the inputs to column values of the first row whose key columns match them. postCompile must run
 * before execute. It turns the 1-based KeyColumn and ValueColumn lists into 0-based indexes held
 * in fields, checks that the input count equals the key column count, and sizes the sub outputs.
 * execute asks getStreamValue for the matching row, which compares cells with equalsValue. When no
 * row is found, the IllegalKey action read in init decides what the outputs receive.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.asteria.value.Value;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * 테이블 Stream 매퍼 함수
 */
public class TABLESTREAM extends MultiOutputFunction {
	/**
	 * 함수 이름: <code>TABLESTREAM</code>
	 */
	public static final String FUNCTION_NAME = "TABLESTREAM";

	/** 유효 범위 (request/session) */
	private static final String PROPERTY_SCOPE = "Scope";

	/** 테이블 Stream 컬럼 검색 KEY */
	private static final String PROPERTY_KEY = "Key";
	
	/** 테이블 KEY 컬럼 */
	private static final String PROPERTY_KEY_COLUMN = "KeyColumn";

	/** 테이블 Value 컬럼 */
	private static final String PROPERTY_VALUE_COLUMN = "ValueColumn";

	/** 일치하는 데이터가 없을 경우 기본 값 */
	private static final String PROPERTY_DEFAULT_VALUE = "DefaultValue";

	/** 잘못된 KEY 지정 시 조치 방법 */
	private static final String PROPERTY_ILLEGAL_KEY = "IllegalKey";

	/** 메시지 ID: 일치하는 데이터가 없음 */
	private static final String RECORD_NOT_FOUND = "1";

	/** 메시지 ID: Stream 읽기 예외 */
	private static final String STREAM_EXCEPTION = "2";

	/** 메시지 ID: KeyColumn 범위 초과 */
	private static final String KEY_NOT_FOUND = "3";

	/** 메시지 ID: ValueColumn 범위 초과 */
	private static final String VALUE_NOT_FOUND = "4";

	/**
	 * 생성자
	 */
	public TABLESTREAM() {
		super(true);
	}
	
	/**
	 * 함수 이름 반환
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * 내부 초기화
	 */
	protected void internalInit() {
		registProperty(PROPERTY_SCOPE, Value.TYPE_STRING, false);
		registProperty(PROPERTY_KEY, Value.TYPE_STRING, false);
		registProperty(PROPERTY_KEY_COLUMN, Value.TYPE_STRING, false);
		registProperty(PROPERTY_VALUE_COLUMN, Value.TYPE_STRING, false);
		registProperty(PROPERTY_DEFAULT_VALUE, Value.TYPE_STRING, false);
		
		registProperty(PROPERTY_ILLEGAL_KEY, Value.TYPE_STRING, true);
	}

	/**
	 * 최대 입력 허용 개수 (가변)
	 * @return -1
	 */
	public int getMaxInputCount() {
		return -1;
	}
	
	/**
	 * These 0-based column indexes are filled by postCompile and read by getStreamValue on every
	 * execution; keys[i] is compared with column _keyColumns[i].
	 */
	private int[] _keyColumns = null;
	private int[] _valueColumns = null;
	
	/**
	 * Parses both column lists, reports bad values through compiler.onError, and converts each
	 * positive entry from 1-based to 0-based, so KeyColumn "1,3" becomes {0, 2}.
	 */
	protected void postCompile(AbstractCompiler compiler) {
		String s;
		int inputCount;
		
		s = getPropertyString(PROPERTY_KEY_COLUMN);
		_keyColumns = parseCommaSeparatedIntegers(s);
		if (_keyColumns == null || _keyColumns.length < 1) {
			compiler.onError(2035, PROPERTY_KEY_COLUMN, s);
		}
		
		// Zero or negative entries are reported and left unchanged; only positive ones are
		// decremented.
		for (int i = 0; i < _keyColumns.length; i++) {
			if (_keyColumns[i] <= 0) {
				compiler.onError(2035, PROPERTY_KEY_COLUMN, s);
			} else {
				_keyColumns[i]--;
			}
		}

		
		s = getPropertyString(PROPERTY_VALUE_COLUMN);
		inputCount = getInputList().size();
		
		// Each input supplies one key value, so two key columns require exactly two inputs.
		if ((_keyColumns == null && inputCount != 1)
				|| (_keyColumns != null && inputCount != _keyColumns.length))
			compiler.onError(2208, getName());

		_valueColumns = parseCommaSeparatedIntegers(s);
		if (_valueColumns == null || _valueColumns.length < 1) {
			compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
		}

		for (int i = 0; i < _valueColumns.length; i++) {
			if (_valueColumns[i] <= 0) {
				compiler.onError(2035, PROPERTY_VALUE_COLUMN, s);
			} else {
				_valueColumns[i]--;
			}
		}

		// The first value column feeds the main output and the rest feed sub outputs; ValueColumn
		// "2,4,5" gives {1, 3, 4} and two sub values.
		setSubValueCount(_valueColumns.length - 1);
		
	}

	/**
	 * Splits on commas and trims each token, so " 3, 1" yields {3, 1}; if any token is not an
	 * integer the whole result is an empty array, which the callers report as an error.
	 */
	private int[] parseCommaSeparatedIntegers(String s) {
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] ia = new int[st.countTokens()];
		int i = 0;
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			
			try {
				ia[i++] = Integer.parseInt(token);
			} catch (NumberFormatException e) {
				return new int[0];
			}
		}

		return ia;
	}

	/**
	 * Action used by execute when no row matches; it stays 1 (all outputs null) until init reads
	 * the IllegalKey property.
	 */
	private int _nullAction = 1;
	
	@Override
	public void init(
			final MapperComponent mapper, 
			final ExecuteContext context) throws MapperException {
		
		super.init(mapper, context);
		_nullAction = TABLE.strToNullAction(getPropertyString(PROPERTY_ILLEGAL_KEY));
	}

	/**
	 * 실행
	 * @param context ExecuteContext
	 * @param in 입력 값 목록
	 * @param out 출력 값
	 */
	public void execute(
			final ExecuteContext context,
			final Value[] in,
			final Value out) throws MapperException {

		// values is null when the stream is absent, no row matches, or reading the stream failed.
		Value[] values = getStreamValue(in, context);
		
		int n = getSubValueCount();
		
		if (values != null) {
			out.setValue(values[0]);

			// Sub output i takes values[i+1]; any sub output beyond the returned array is set to
			// null.
			for (int i = 0; i < n; i++) {
				if (i + 1 < values.length) {
					getSubValue(i).setValue(values[i+1]);
				} else {
					getSubValue(i).setNull();
				}
			}
		} else {
			// By _nullAction: 1 nulls every output, 2 echoes the inputs, 3 writes DefaultValue and
			// 4 throws; any other number leaves the outputs untouched.
			switch (_nullAction) {
				case 1:
					out.setNull();
					
					for (int i = 0; i < n; i++) {
						getSubValue(i).setNull();
					}

					break;
					
				case 2:
					// Passes the key inputs through: with inputs (A, B) and one sub output, out
					// gets A and the sub output gets B.
					out.setValue(in[0]);
					
					for (int i = 0; i < n; i++) {
						if (i + 1 < in.length) {
							getSubValue(i).setValue(in[i+1]);
						} else {
							getSubValue(i).setNull();
						}
					}
					
					break;
					
				case 3:
					// The same DefaultValue string is written to the main output and to all sub
					// outputs.
					String defval = getPropertyString(PROPERTY_DEFAULT_VALUE);
					out.setValue(defval);
					
					for (int i = 0; i < n; i++) {
						getSubValue(i).setValue(defval);
					}
					
					break;
					
				case 4:
					throw new MapperException(getMessage(RECORD_NOT_FOUND));
			}
		}
	}

	/**
	 * Scans the stream from its first record and returns, in ValueColumn order, the value-column
	 * cells of the first record whose key columns all equal the keys, or null.
	 */
	protected Value[] getStreamValue(Value[] keys, ExecuteContext context) throws MapperException {
		String scope = getPropertyString(PROPERTY_SCOPE);
		StreamDataObject stream = null;
		
		// Only the exact scope "session" reads the flow session; any other value, including an
		// unset scope, reads the request's independent map.
		if ("session".equals(scope)) {
			FlowSession session = context.getSession();
			// The stream is stored under StreamUtil.getKeyString() followed by the Key property.
			stream = (StreamDataObject)session.get(StreamUtil.getKeyString() + getPropertyString(PROPERTY_KEY));
		} else {
			Map requestMap = context.getIndependentMap();
			stream = (StreamDataObject)requestMap.get(StreamUtil.getKeyString() + getPropertyString(PROPERTY_KEY));
		}
		
		if (stream != null) {
			try {
				for (Record record = stream.getRecord(); record != null; record = record.nextRecord() ) {
					boolean matched = true;

					// A record matches only if every key column equals its input; the first
					// mismatch stops the comparison.
					for (int i = 0; i < _keyColumns.length; i++) {
						int kc = _keyColumns[i];
						Value kval;
						
						try {
							kval = record.getValue(kc);
						} catch (IndexOutOfBoundsException e) {
							// Messages report the column 1-based as configured, so index 2 is
							// shown as column 3.
							throw new MapperException(getMessage(KEY_NOT_FOUND, Integer.valueOf(kc + 1)));
						}
						
						if (!equalsValue(kval, keys[i])) {
							matched = false;
							break;
						}
					}
					
					if (matched) {
						Value[] values = new Value[_valueColumns.length];
						for (int i = 0; i < _valueColumns.length; i++) {
							int vc = _valueColumns[i];
							
							try {
								values[i] = record.getValue(vc);
							} catch (IndexOutOfBoundsException e) {
								throw new MapperException(getMessage(VALUE_NOT_FOUND, Integer.valueOf(vc + 1)));
							}
						}
						
						return values;
					}
				}
			} catch (StreamException e) {
				// A read failure is only logged as a warning; the null return then makes execute
				// apply the IllegalKey action.
				context.warn(getMessage(STREAM_EXCEPTION), e);
			}
		}

		return null;
	}
	
	/**
	 * Two nulls are equal and a single null is not. Same-type values use equals. For values of
	 * different types, two null values match; otherwise their strValue text is compared, so values
	 * of different types match when their text is the same.
	 */
	private boolean equalsValue(Value v1, Value v2) {
		if (v1 == null) {
			return (v2 == null);
		} else {
			if (v2 == null) return false;
		}
		
		if (v1.getType() == v2.getType()) {
			return v1.equals(v2);
		}
		
		if (v1.isNull()) {
			return v2.isNull();
		}
		
		return v1.strValue().equals(v2.strValue());
	}
}
