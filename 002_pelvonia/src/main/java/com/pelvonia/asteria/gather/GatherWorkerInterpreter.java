/*
 * Gathering worker that evaluates a BeanShell script each interval and converts its result into
 * sample values. initializeStatic runs GatherWorker's setup first. It then stores the
 * interpreter.source text in the manager context, with every character at or above 128 rewritten
 * as a backslash-u escape. getUpdateValues evaluates that stored text and maps the value that eval
 * returns to a double array; any failure yields null.
 */
package com.pelvonia.asteria.gather;

import bsh.Interpreter;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkerManager;
import com.pelvonia.asteria.statistics.ConvertUtil;

/**
 * インタプリタ言語スクリプト実行データ収集ワーカ実装クラス
 */
/*
 * ■ 設定例
 	#
 *	# データベースファイル名
 *	database.filename=script-mrtg.xml
 *	# データソース 1
 *	database.datasource.1.name=room1
 *	database.datasource.1.type=COUNTER
 *	# データソース 2
 *	database.datasource.2.name=room2
 *	database.datasource.2.type=COUNTER
 *	# アーカイブ 1
 *	database.archive.1.type=LAST
 *	database.archive.1.steps=12
 *	database.archive.1.rows=36000
 *	# アーカイブ 2
 *	database.archive.2.type=AVERAGE
 *	database.archive.2.steps=12
 *	database.archive.2.rows=10800
 *	# アーカイブ 3
 *	database.archive.3.type=MIN
 *	database.archive.3.steps=12
 *	database.archive.3.rows=10800
 *	# アーカイブ 4
 *	database.archive.4.type=MAX
 *	database.archive.4.steps=12
 *	database.archive.4.rows=10800
 *	#
 *	# スクリプト(beanshell)
 *	interpreter.source=software.version;
 *	#
 */
public class GatherWorkerInterpreter extends GatherWorker
{
	private static final String CONTEXT_SOURCE = "source";

	/**
	 * 静的初期化
	 *
	 * @param wman ワーカマネージャ
	 */
	public static void initializeStatic(WorkerManager wman)
	{
		GatherWorker.initializeStatic(wman);
		Parameter params = wman.getParameter();
		String source = params.getString("interpreter.source");
		wman.getContext().set(CONTEXT_SOURCE, latin1escape(source));
	}

	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.asteria.gather.GatherWorker#getUpdateValues(long)
	 */
	public double[] getUpdateValues(long time)
	throws Exception
	{
		try {
			String source = (String)getContext().get(CONTEXT_SOURCE);
			if (source != null) {
				// A new Interpreter is created on every call, so each evaluation starts with no
				// variables left from earlier samples.
				Interpreter interpreter = new Interpreter();
				// Mapping of the result: a single Byte, Short, Integer, Long, Float or Double
				// becomes a one-element array. Boxed or primitive arrays of those types become
				// arrays of the same length. A String goes through ConvertUtil.convertValue. Any
				// other type, including null, falls through to the final null. For example, a
				// script whose value is new int[]{3, 7} yields {3.0, 7.0}.
				Object result = interpreter.eval(source);
				if (result instanceof Byte) {
					double[] da = new double[1];
					da[0] = ((Byte)result).doubleValue();
					return da;
				}
				// Boxed and primitive arrays need separate checks because a byte[] is never an
				// instance of Byte[], and the same holds for the other pairs below.
				if (result instanceof Byte[]) {
					Byte[] bytes = (Byte[])result;
					double[] da = new double[bytes.length];
					for (int i = 0; i < da.length; i++)
						da[i] = bytes[i].doubleValue();
					return da;
				}
				if (result instanceof byte[]) {
					byte[] bytes = (byte[])result;
					double[] da = new double[bytes.length];
					for (int i = 0; i < da.length; i++)
						da[i] = bytes[i];
					return da;
				}
				if (result instanceof Short) {
					double[] da = new double[1];
					da[0] = ((Short)result).doubleValue();
					return da;
				}
				if (result instanceof Short[]) {
					Short[] shorts = (Short[])result;
					double[] da = new double[shorts.length];
					for (int i = 0; i < da.length; i++)
						da[i] = shorts[i].doubleValue();
					return da;
				}
				if (result instanceof short[]) {
					short[] shorts = (short[])result;
					double[] da = new double[shorts.length];
					for (int i = 0; i < da.length; i++)
						da[i] = shorts[i];
					return da;
				}
				if (result instanceof Integer) {
					double[] da = new double[1];
					da[0] = ((Integer)result).doubleValue();
					return da;
				}
				if (result instanceof Integer[]) {
					Integer[] ints = (Integer[])result;
					double[] da = new double[ints.length];
					for (int i = 0; i < da.length; i++)
						da[i] = ints[i].doubleValue();
					return da;
				}
				if (result instanceof int[]) {
					int[] ints = (int[])result;
					double[] da = new double[ints.length];
					for (int i = 0; i < da.length; i++)
						da[i] = ints[i];
					return da;
				}
				if (result instanceof Long) {
					double[] da = new double[1];
					da[0] = ((Long)result).doubleValue();
					return da;
				}
				if (result instanceof Long[]) {
					Long[] longs = (Long[])result;
					double[] da = new double[longs.length];
					for (int i = 0; i < da.length; i++)
						da[i] = longs[i].doubleValue();
					return da;
				}
				if (result instanceof long[]) {
					long[] longs = (long[])result;
					double[] da = new double[longs.length];
					for (int i = 0; i < da.length; i++)
						da[i] = longs[i];
					return da;
				}
				if (result instanceof Float) {
					double[] da = new double[1];
					da[0] = ((Float)result).doubleValue();
					return da;
				}
				if (result instanceof Float[]) {
					Float[] floats = (Float[])result;
					double[] da = new double[floats.length];
					for (int i = 0; i < da.length; i++)
						da[i] = floats[i].doubleValue();
					return da;
				}
				if (result instanceof float[]) {
					float[] floats = (float[])result;
					double[] da = new double[floats.length];
					for (int i = 0; i < da.length; i++)
						da[i] = floats[i];
					return da;
				}
				if (result instanceof Double) {
					double[] da = new double[1];
					da[0] = ((Double)result).doubleValue();
					return da;
				}
				if (result instanceof Double[]) {
					Double[] doubles = (Double[])result;
					double[] da = new double[doubles.length];
					for (int i = 0; i < da.length; i++)
						da[i] = doubles[i];
					return da;
				}
				// A double[] result is returned as is, so the caller receives the script's own
				// array rather than a copy.
				if (result instanceof double[]) {
					double[] doubles = (double[])result;
					return doubles;
				}
				// For a String result, the value returned by ConvertUtil.convertValue becomes the
				// single element.
				if (result instanceof String) {
					double[] da = new double[1];
					da[0] = ConvertUtil.convertValue((String)result);
					return da;
				}
			}
		}
		catch(Throwable e) {
			// Any Throwable from evaluation or conversion, including errors, is swallowed, so a
			// script that fails produces no sample instead of ending the job.
			;
		}
		return null;
	}

	// ASCII 以外の文字を \\uXXXX 形式にエスケープする
	private static String latin1escape(String s)
	{
		// A missing parameter stays null, and getUpdateValues then skips evaluation and returns
		// null.
		if (s == null)
			return null;
		int i = 0;
		int c = 0;
		int length = s.length();
		StringBuffer buff = new StringBuffer(length);
		while(i < length) {
			c = s.charAt(i);
			// Characters below 128 are copied unchanged; all others become a backslash, the letter
			// u and four hex digits.
			if(c < 128) {
				buff.append((char)c);
			} else {
				buff.append("\\u");
				// OR-ing with 0x10000 forces five hex digits for any char value, so dropping the
				// first one leaves a zero-padded four. For example, 0xE9 gives "100e9" and then
				// "00e9". Integer.toHexString produces lowercase digits, and characters outside
				// the basic plane arrive as two surrogate chars, each escaped separately.
				buff.append(Integer.toHexString(0x10000 | c).substring(1));
			}
			i++;
		}

		return buff.toString();
	}
}
