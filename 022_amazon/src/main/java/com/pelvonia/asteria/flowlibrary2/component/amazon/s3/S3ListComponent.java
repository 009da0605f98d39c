/*
 * Reports S3 objects as record rows of key, size and last-modified date, ordered by
 * S3ObjectKeyComparator. A prefix or regex name selects a listing, any other name a single lookup.
 * An empty result raises the not-found error or yields an empty stream. With loop processing and
 * several rows, execute emits the first row and executeLoop emits one row per call until the list
 * is empty.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import software.amazon.awssdk.services.s3.model.S3Object;

public class S3ListComponent extends S3BaseComponent
{
	// コンポーネント名を設定する。
	private static final String COMPONENT_NAME = "AWS_S3List" ;

	// 内部データ
	private List<Value[]> _loopList = null ;

	// getComponentName
	public String getComponentName()
	{
		return COMPONENT_NAME ;
	}

	public boolean execute( ExecuteContext context ) throws FlowException
	{
		// プロパティを取得する。
		String prefix = getPrefix( _prefix.strValue() ) ;
		String objectName = _objectName.strValue() ;
		
		// 必須チェックをやる
		requiredCheck( prefix, objectName ) ;

		// 主処理の形式を確認
		List<S3Object> objects = null ;
		String bucketName = _bucketName.strValue();
		// getPattern and the prefix are passed to the listing, with a limit of 0.
		if( (prefix != null) || isRegexp( objectName ) )
		{
			objects = getObjectList( context, bucketName, prefix, getPattern( objectName ), prefix, 0 ) ;
		}
		else
		{
			objects = getObject( context, bucketName, objectName ) ;
		}

		// 該当なしの場合の例外設定をチェック
		if( objects.size() == 0 )
		{
			if( _zeroException.booleanValue() )
			{
				throw new ComponentExceptionByMessageCode( this, "2", "Bucket[" + bucketName + "], Object[" + objectName + "], Prefix[" + _prefix.strValue() + "]", 4 ) ;
			}
			// 空のストリームを設定する
			setOutputStream( getOutputConnector().getStreamFactory().createEmptyStream() ) ;
			return true ;
		}
		else
		{
			// 情報を取得する。
			List<Value[]> values = new ArrayList<Value[]>() ;
			for( S3Object object : objects )
			{
				Value[] valueArray = new Value[3] ;
				valueArray[0] = new Value( object.key() ) ;
				valueArray[1] = new Value( object.size() ) ;
				// Converted to java.util.Date before being wrapped in a Value.
				valueArray[2] = new Value( Date.from( object.lastModified() ) ) ;
				values.add( valueArray ) ;
			}

			// ソートして順序を整える。
			Collections.sort( values, new S3ObjectKeyComparator() ) ;

			if( (isLoopProcess()) && (values.size() > 1) )
			{
				// ループ処理を実施する。
				_loopList = values ;
				setOutputStream( createOutputStream() ) ;
				// Returns false so executeLoop is called for the remaining rows.
				return false ;
			}
			else
			{
				// ストリームを設定する。
				setOutputStream( ((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create( values ) ) ;
				return true ;
			}
		}
	}

	public int executeLoop( ExecuteContext context ) throws FlowException
	{
		setOutputStream(createOutputStream());
		// Returns 0 once the row just emitted was the last one, 1 while rows remain.
		return _loopList.size() == 0 ? 0 : 1;
	}

	protected StreamDataObject createOutputStream() throws StreamException
	{
		List<Value[]> retList = new ArrayList<Value[]>();
		// Removing index 0 emits rows in sorted order, each as a one-row record stream.
		retList.add(_loopList.remove(0));
		return ((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(retList);
	}
}
