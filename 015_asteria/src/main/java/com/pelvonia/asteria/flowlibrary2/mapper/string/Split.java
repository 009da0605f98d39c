/*
 * Splits the input string at a separator into up to Count pieces, searching from the left or the
 * right. The first piece goes to the main output and the rest go to sub-values. postCompile sizes
 * the sub-values from Count, execute turns the direction and separator-mode properties into small
 * codes, and split does the cutting and pads unused slots with empty strings.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

/**
 * 指定文字列が表れるまで分割する。
 *
 * 分割数
 * @type (int)
 * @defaultValue 2
 *
 * サーチ方向
 * @type (String) : 左 / 右
 * @defaultValue 左
 *
 * 区切り文字
 * @type (String)
 *
 * 区切り位置
 * @type (String): 左 / 右
 */
public class Split extends MultiOutputFunction
{
	private static final String FUNCTION_NAME = "Split";

	private static final String PROPERTY_SEPARATOR = "Separator";
	private static final String PROPERTY_SEARCH_DIR = "SearchDir";
	private static final String PROPERTY_SEP_MODE = "SeparatorMode";
	private static final String PROPERTY_COUNT = "Count";

	private static final String VALUE_LEFT = "Left";
	private static final String VALUE_RIGHT = "Right";

	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	public Split()
	{
		super(true);
	}

	protected void internalInit()
	{
		registProperty(PROPERTY_SEPARATOR,Value.TYPE_STRING,false);
		registProperty(PROPERTY_SEARCH_DIR,Value.TYPE_STRING,true);
		registProperty(PROPERTY_SEP_MODE,Value.TYPE_STRING,true);
		registProperty(PROPERTY_COUNT,Value.TYPE_INTEGER,true,new com.pelvonia.asteria.value.Value(2));
	}

	protected void postCompile(AbstractCompiler compiler)
	{
		// Count pieces need Count - 1 sub-values beside the main output, so the default of 2 gives
		// one sub-value. A count of 1 or less leaves the sub-value count unchanged.
		int count = (int)getPropertyInteger(PROPERTY_COUNT) - 1;
		if(count > 0){
			setSubValueCount(count);
		}
	}

	public int getMinInputCount()
	{
		return 1;
	}
	public int getMaxInputCount()
	{
		return 2;
	}

	public void execute(com.pelvonia.asteria.flowengine2.execute.ExecuteContext context,Value[] in,Value out)
		throws MapperException
	{
		// 検索文字取得
		String s = in[0].toString();
		String searchStr = CONST.replaceMetaCharacter(getPropertyString(PROPERTY_SEPARATOR,in,1));
		// A null or empty separator is rejected with error 2102.
		if(searchStr == null || searchStr.length() == 0){
			throw new MapperException(2102,PROPERTY_SEPARATOR,searchStr);
		}

		// サーチ方向取得（0:左, 1:右）
		String searchDirStr = getPropertyString(PROPERTY_SEARCH_DIR);
		int searchDir = 0;
		// Any non-null value other than Right, including Left, searches from the left.
		if(searchDirStr.equals(VALUE_RIGHT)){
			searchDir = 1;
		}

		//位置取得（0:区切り文字を捨てる, 1:左側に含める, 2:右側に含める）
		String sepModeStr = getPropertyString(PROPERTY_SEP_MODE);
		int sepMode = 0;
		if (VALUE_LEFT.equals(sepModeStr)) {
			sepMode = 1;
		} else if (VALUE_RIGHT.equals(sepModeStr)) {
			sepMode = 2;
		}

		// カウント取得
		int count = (int)getPropertyInteger(PROPERTY_COUNT);

		String[] ret = split(s,searchStr,searchDir,sepMode,count);
		out.setValue(ret[0]);
		// Sub-value i receives piece i + 1, since piece 0 goes to the main output.
		for(int i = 0;i < getSubValueCount();i++){
			 getSubValue(i).setValue(ret[i + 1]);
		}
	}

	private String[] split(String s,String sep,int dir,int sepMode,int count)
	{
		String[] ret = new String[count];
		int idx = 0;

		if (dir == 0){
			int spos = 0;
			int n = s.indexOf(sep,0);
			// Each round cuts off one leading piece, and the last slot is kept for whatever
			// remains. Example with sepMode 0: "a,b,c" split at "," with count 2 yields "a", then
			// stops and leaves "b,c" as the last piece.
			while(n >= 0 && idx < count - 1){
				String s1 = null;
				String s2 = null;
				switch(sepMode){
					case 0:
						s1 = s.substring(0,n);
						s2 = s.substring(n + sep.length());
						break;
					case 1:
						n += sep.length();
						s1 = s.substring(0,n);
						s2 = s.substring(n);
						break;
					case 2:
						s1 = s.substring(0,n);
						s2 = s.substring(n);
						// 先頭に残した区切り文字を次の検索から外す
						spos = sep.length();
						break;
					default:
						break;
				}
				ret[idx++] = s1;
				s = s2;
				if(idx == count - 1){
					break;
				}
				n = s.indexOf(sep,spos);
			}
			ret[idx++] = s;
		}
		else{
			// From the right, pieces are collected last-first and reversed at the end. For
			// example, "a,b,c" with count 2 collects "c", then "a,b", and returns "a,b" followed
			// by "c".
			ArrayList<String> list = new ArrayList<String>(count);
			int epos =  s.length();
			int n = s.lastIndexOf(sep,epos);
			while(n >= 0 && list.size() < count - 1){
				String s1 = null;
				String s2 = null;
				switch(sepMode){
					case 0:
						epos = n;
						s1 = s.substring(0,n);
						s2 = s.substring(n + sep.length());
						break;
					case 1:
						// The separator stays at the end of s1, so the next search must start
						// before it, at n - 1.
						epos = n - 1;
						n += sep.length();
						s1 = s.substring(0,n);
						s2 = s.substring(n);
						break;
					case 2:
						epos = n;
						s1 = s.substring(0,n);
						s2 = s.substring(n);
						break;
					default :
						break;
				}
				list.add(s2);
				s = s1;
				if(list.size() == count - 1){
					break;
				}
				n = s.lastIndexOf(sep,epos);
			}
			list.add(s);
			for(int i = list.size() - 1;i >= 0 ;i--){
				ret[idx++] = list.get(i);
			}
		}
		// Slots left over when fewer than Count - 1 separators were found are filled with empty
		// strings.
		while(idx < count){
			ret[idx++] = "";
		}
		return ret;
	}

}
