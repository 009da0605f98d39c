/*
 * Downloads S3 objects into the flow's output stream, either one named key or a set found by
 * listing the bucket. When ObjectName contains regex metacharacters or a non-empty Prefix is set,
 * getObjectList pages through the listing, keeps keys whose last path segment fully matches the
 * pattern, and caps the result at MaxKeys; execute then emits nothing, one object, a container of
 * all objects, or (with LoopProcess) one object per call with executeLoop draining _loopList. With
 * CommitDelete on, init must run first so _deleteList exists. Each call to execute or executeLoop
 * joins the context's transaction, and getObject records every key it fully downloads. commit
 * deletes the recorded keys and rollback discards them.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.DeleteEntry;
import com.pelvonia.asteria.flowlibrary2.component.amazon.LoopList;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3GetComponent extends S3Component implements Transaction
{
	private static final String COMPONENT_NAME = "AWS_S3(Get)" ;
	/**
	 * If ObjectName contains any of these characters it is compiled as a pattern; '.' and '\\' are
	 * not in the set, so "a.txt" is fetched as a literal key while "a*.txt" is treated as a regex.
	 */
	private static final String REGEX_CHARACTERS = "^$[]*+?|()" ;

	// エラーコード
	private static final String ERROR_CODE_NOT_FOUND = "2" ;

	// エラーコード:メッセージコード
	private static final String ERROR_CODE_PATTERN_ERROR = "20" ;

	// ストリームプロパティ名
	private static final String STREAM_PROP_NAME = "Name" ;
	private static final String STREAM_PROP_SIZE = "Size" ;
	private static final String STREAM_PROP_CONTENT_TYPE = "ContentType" ;

	// プロパティ名
	private static final String PROP_PREFIX = "Prefix" ;
	private static final String PROP_GET_COUNT = "GetCount" ;
	private static final String PROP_MAX_KEYS = "MaxKeys" ;

	// バッファサイズ
	protected static final int DEFAULT_BUFFER_SIZE = 2048 ;

	// プロパティ
	private StringProperty _bucketName = new StringProperty( "BucketName", true, true ) ;
	private StringProperty _objectName = new StringProperty( "ObjectName", false, true ) ;
	private StringProperty _prefix = new StringProperty( PROP_PREFIX, false, true ) ;
	private IntegerProperty _getCount = new IntegerProperty( PROP_GET_COUNT, true, true, 64L ) ;
	/**
	 * The default 0 means no cap, because every limit check in getObjectList requires max > 0.
	 */
	private IntegerProperty _maxKeys = new IntegerProperty( PROP_MAX_KEYS, false, true, 0L ) ;
	private BooleanProperty _loop = new BooleanProperty( "LoopProcess", false, false, false ) ;
	/**
	 * Defaults to true: a missing bucket or key, or an empty listing, raises the not-found error;
	 * when false those cases produce an empty stream instead.
	 */
	private BooleanProperty _zeroException = new BooleanProperty( "CountZeroException", false, false, true ) ;
	private BooleanProperty _commitDelete = new BooleanProperty( "CommitDelete", false, false, false ) ;
	private ExceptionProperty _notFound = new ExceptionProperty( "NotFoundException", 4 ) ;

	// 内部変数
	private ArrayList<DeleteEntry> _deleteList = null ;
	/**
	 * Holds the listed objects not yet emitted between execute and executeLoop; term drops it.
	 */
	private LoopList<S3Object> _loopList = null ;

	// コンストラクタ
	public S3GetComponent()
	{
		// コネクタの設定
		getInputConnector().setAcceptType( 1023 );
		getInputConnector().setAcceptLinkCount( InputConnector.LINK_UNBOUNDED ) ;
		getOutputConnector().setAcceptType( 1023 ) ;

		// プロパティを登録する。
		registerComponentProperties( _bucketName, _objectName, _prefix, _getCount ) ;
		registerComponentProperties( _loop, _zeroException, _commitDelete, _notFound, _maxKeys ) ;
	}

	// getComponentName
	public String getComponentName()
	{
		return COMPONENT_NAME ;
	}

	// 初期化
	@Override
	public void init( ExecuteContext context ) throws FlowException
	{
		// 親は実施
		super.init( context ) ;

		// 削除モードの場合のみ初期化する
		if( isCommitDelete() )
		{
			// A new list per init, so keys from an earlier run are not deleted by this run's
			// commit.
			_deleteList = new ArrayList<DeleteEntry>();
		}
	}

	// 終了処理
	@Override
	public void term( ExecuteContext context )
	{
		// ループ情報を削除する。
		super.term( context ) ;
		_loopList = null ;
	}

	/**
	 * The finally clears the queue even when a delete fails, so a later commit never retries keys
	 * from this transaction.
	 */
	public void commit( ExecuteContext context ) throws FlowException
	{
		// 削除モードで無い場合は何もしない
		if( !isCommitDelete() )
		{
			return ;
		}

		// 作業
		try
		{
			// 削除処理を実施
			deleteProcess( context ) ;
		}
		finally
		{
			// エントリを削除する
			_deleteList.clear();
		}
	}

	public void rollback( ExecuteContext context ) throws FlowException
	{
		// 削除モードの場合のみ対応
		if( isCommitDelete() )
		{
			// 削除情報をクリアするのみで対応する
			_deleteList.clear() ;
		}
	}

	protected void deleteProcess( ExecuteContext context ) throws FlowException
	{
		// S3Clientを取得する。
		S3Client client = getS3Client( context ) ;

		// Deletes in the order the objects were fetched; the first failure aborts the loop,
		// leaving later keys in place, and commit then clears them anyway.
		for( DeleteEntry object : _deleteList )
		{
			try
			{
				client.deleteObject( DeleteObjectRequest.builder().bucket( object.getOwnerName() ).key( object.getName() ).build() ) ;
			}
			catch( AwsServiceException e )
			{
				if( context.isDebugInfoEnabled() )
				{
					context.debugInfo( e.awsErrorDetails().errorCode() + " , " + e.getMessage(), e );
				}
				throw createComponentExceptionByAwsServiceException( e, 1, e.getMessage() );
			}
			catch( SdkException e )
			{
				throw createComponentExceptionBySdkException( e, 2, "301" ) ;
			}
		}
	}

	// 実行
	@SuppressWarnings( "resource" )
	public boolean execute( ExecuteContext context ) throws FlowException
	{
		// トランザクションに参加する
		if( isCommitDelete() )
		{
			// Joining here lets the context later call commit or rollback on the keys this
			// execution downloads.
			context.addTransaction( this ) ;
		}

		// 名前指定の確認等
		String prefix = _prefix.strValue();
		Pattern pattern = null ;
		// For example "report-.*\\.csv" contains '*' and is compiled, while "report.csv" skips
		// compilation and goes to a direct fetch below.
		if( isRegexp( _objectName.strValue() ) )
		{
			try
			{
				pattern = Pattern.compile( _objectName.strValue() ) ;
			}
			catch( PatternSyntaxException e )
			{
				throw createComponentExceptionByMessageCode( e, ERROR_CODE_PATTERN_ERROR, _objectName.strValue(), null, null ) ;
			}
		}

		// An empty prefix is turned into null so it neither selects list mode nor reaches the
		// listing request as "".
		if( (prefix != null) && (prefix.length() == 0) )
		{
			prefix = null ;
		}

		// 主処理の形式を確認
		String bucketName = _bucketName.strValue();
		int max = _maxKeys.intValue() ;
		// With delimiter "/", S3 lists only keys directly under the prefix; deeper keys are
		// grouped as common prefixes and never reach objectList.
		if( (pattern != null) || ((prefix != null) && (prefix.isEmpty() == false)) )
		{
			// 対象となるオブジェクトのリストを生成する。
			LoopList<S3Object> objectList = getObjectList( context, bucketName, prefix, pattern, max ) ;
			int size = objectList.size() ;

			// 該当なしの場合の例外設定をチェック
			if( size == 0 )
			{
				if( _zeroException.booleanValue() )
				{
					// Thrown only for an empty listing; a missing bucket fails earlier inside
					// getObjectList.
					throw new ComponentExceptionByMessageCode( this, ERROR_CODE_NOT_FOUND, "Bucket:" + bucketName + ", Object:" + _objectName.strValue() + ", prefix:" + _prefix.strValue(), 4 ) ;
				}
				// 空のストリームを設定する
				setOutputStream( getOutputConnector().getStreamFactory().createEmptyStream() ) ;
				return true ;
			}
			else if( ( loopPossibility() ) && ( size > 1 ) )
			{
				// ループ対象の場合, バッファに保存して最初の1件を返す
				_loopList = objectList ;
				// size is above 1, so at least one object remains after this pop and the return
				// below is always false, signalling that executeLoop must run.
				S3Object obj = _loopList.pop();
				getOutputConnector().setStream( getObject( context, bucketName, obj.key() ) );
				return _loopList.isEmpty();
			}
			else if( size > 1 )
			{
				// コンテナとしてデータを設定する
				StreamFactory factory =getOutputConnector().getStreamFactory() ;
				// Every object is downloaded in full into the container before any output is set.
				StreamDataContainer container = new StreamDataContainer( factory.getType() ) ;
				for( int i=0; i<size; i++ )
				{
					S3Object obj = objectList.get( i ) ;
					container.addStream( getObject( context, bucketName, obj.key() ) ) ;
				}
				getOutputConnector().setStream( container ) ;
			}
			else
			{
				S3Object obj = objectList.get( 0 ) ;
				setOutputStream( getObject( context, bucketName, obj.key() ) ) ;
			}
			
			return true ;
		}
		else
		{
			// 対象が1つの場合は、オブジェクトを取得する。
			setOutputStream( getObject( context, bucketName, _objectName.strValue() ) ) ;
			return true ;
		}
	}

	public int executeLoop( ExecuteContext context ) throws FlowException
	{
		// トランザクションに参加する
		if( isCommitDelete() )
		{
			context.addTransaction( this ) ;
		}

		String bucketName = _bucketName.strValue() ;
		S3Object obj = _loopList.pop() ;
		getOutputConnector().setStream( getObject( context, bucketName, obj.key() ) );
		// Returns 0 after the last remaining object has been emitted, 1 while more are queued.
		return (_loopList.size() == 0) ? 0 : 1 ;
	}

	// オブジェクトのリストを取得する
	private LoopList<S3Object> getObjectList( ExecuteContext context, String bucketName, String prefix, Pattern pattern, int max ) throws FlowException
	{
		// S3Clientを取得する。
		S3Client client = getS3Client( context ) ;

		String marker = null ;
		// Page size per listing request; MaxKeys is applied across pages, not sent to S3.
		int objMax = 300 ;
		List<S3Object> s3objects = new ArrayList<S3Object>( objMax ) ;
		try
		{
			while( true )
			{
				ListObjectsRequest request = ListObjectsRequest.builder().bucket( bucketName ).prefix( prefix ).delimiter( "/" ).marker( marker ).maxKeys( objMax ).build();
				ListObjectsResponse objects = client.listObjects( request );
				marker = objects.nextMarker();
				// レスポンスのリストは変更不可のため、コピーしてから絞り込む
				List<S3Object> objs = new ArrayList<S3Object>( objects.contents() ) ;
				if( pattern != null )
				{
					Iterator<S3Object> itr = objs.iterator();
					while( itr.hasNext() == true )
					{
						S3Object s3o = itr.next() ;
						String name = s3o.key() ;
						// Only the segment after the last '/' is tested, and matches() needs the
						// whole segment, so key "logs/a.csv" is tested as "a.csv" and pattern "a"
						// rejects it.
						int idx = name.lastIndexOf( "/" ) ;
						if( idx != -1 )
						{
							name = name.substring( idx + 1 );
						}
						Matcher mt = pattern.matcher( name ) ;
						if( mt.matches() == false )
						{
							itr.remove();
						}
					}
				}

				// Example: max 5, 3 already collected, 4 matches on this page: 7 > 5, so only the
				// first 2 are taken, the total reaches 5 and the loop breaks below.
				if( (max > 0) && ((objs.size() + s3objects.size()) > max) )
				{
					int len = max - s3objects.size();
					for( int i = 0; i < len; i++ )
					{
						s3objects.add( objs.get( i ) );
					}
				}
				else
				{
					s3objects.addAll( objs );
				}

				if( marker != null && marker.isEmpty() == true )
				{
					// nextMarkerが無いのか空のときは終わり
					marker = null ;
				}

				if( (marker == null)						// もう無い場合
					|| ((max > 0) && (s3objects.size() >= max)) )	// 件数制限の場合
				{ 
					break; 
				}
			}
		}
		catch( AwsServiceException e )
		{
			if( context.isDebugInfoEnabled() )
			{
				context.debugInfo( e.awsErrorDetails().errorCode() + " , " + e.getMessage() );
			}
			// A missing bucket always raises not-found here, whatever CountZeroException says.
			if( "NoSuchBucket".equals(e.awsErrorDetails().errorCode()) )
			{
				throw new ComponentExceptionByMessageCode( this, ERROR_CODE_NOT_FOUND, "Bucket[" + bucketName + "]", 4) ;
			}
			throw createComponentExceptionByAwsServiceException( e, 1, e.getMessage() );
		}
		catch( SdkException e )
		{
			throw createComponentExceptionBySdkException( e, 2, "301" ) ;
		}

		return new LoopList<S3Object>( bucketName, s3objects, null ) ;
	}

	// 指定オブジェクトを取得する
	private StreamDataObject getObject( ExecuteContext context, String bucketName, String objectKey ) throws FlowException
	{
		// S3Clientを取得する。
		S3Client client = getS3Client( context ) ;

		StreamDataObject object = null ;
		StreamFactory streamFactory = getOutputConnector().getStreamFactory() ;
		// The factory is initialised per object and terminated in the finally on every path,
		// including the empty-stream return.
		streamFactory.initialize() ;

		try( ResponseInputStream<GetObjectResponse> objectStream = client.getObject( GetObjectRequest.builder().bucket( bucketName ).key( objectKey ).build() );
			 OutputStream os = streamFactory.getFactoryOutputStream(); )
		{
			// データを転記する。
			byte[] buffer = new byte[ DEFAULT_BUFFER_SIZE ] ;
			// Copies the body in 2048-byte chunks until read returns -1 at end of stream.
			for( int read = objectStream.read( buffer ) ; read > -1 ; read = objectStream.read( buffer ) )
			{
				os.write( buffer, 0, read ) ;
			}

			// 情報を設定する。
			GetObjectResponse meta = objectStream.response() ;

			// 削除追加
			if( isCommitDelete() )
			{
				// ストレージと対象ファイルを追加する。
				_deleteList.add( new DeleteEntry( bucketName, objectKey ) ) ;
			}

			// Reached only after the body was fully copied and, under CommitDelete, the key
			// queued, so a failed download is never deleted at commit.
			object = streamFactory.create() ;
			object.putStreamProperty( STREAM_PROP_NAME, new Value( objectKey ) ) ;
			object.putStreamProperty( STREAM_PROP_SIZE, new Value( meta.contentLength() ) ) ;
			object.putStreamProperty( STREAM_PROP_CONTENT_TYPE, new Value( meta.contentType() ) ) ;
		}
		catch( AwsServiceException e )
		{
			if( context.isDebugInfoEnabled() )
			{
				context.debugInfo( e.awsErrorDetails().errorCode() + " , " + e.getMessage() );
			}
			// Only a missing key or bucket is softened by CountZeroException; within a container
			// build a missing key becomes an empty member stream.
			if( "NoSuchKey".equals( e.awsErrorDetails().errorCode() )
				|| "NoSuchBucket".equals( e.awsErrorDetails().errorCode() ) )
			{
				if( _zeroException.booleanValue() )
				{
					throw new ComponentExceptionByMessageCode( this, ERROR_CODE_NOT_FOUND, "Bucket[" + bucketName + "] Object[" + objectKey + "]", 4) ;
				}
				else
				{
					return getOutputConnector().getStreamFactory().createEmptyStream() ;
				}
			}
			throw createComponentExceptionByAwsServiceException( e, 1, e.getMessage() );
		}
		catch( SdkException e ) 
		{
			throw createComponentExceptionBySdkException( e, 2, "301" ) ;
		}
		catch( IOException e )
		{
			// Failures while reading the S3 body or writing the factory stream are reported as
			// stream errors.
			throw createComponentExceptionByStreamException( new StreamException( e ) ) ;
		} 
		finally
		{
			streamFactory.terminate();
		}
		return object ;
	}

	// 条件に正規表現を含んでいる場合はtrue
	protected boolean isRegexp( String exp )
	{
		// Null or empty names count as literal, sending execute to a direct fetch with that value.
		if( exp == null || exp.length() == 0 )
		{
			return false ;
		}

		for( char ch : REGEX_CHARACTERS.toCharArray() )
		{
			if( exp.indexOf( ch ) != -1 )
			{
				return true ;
			}
		}
		return false ;
	}

	// ループ可能かをチェックする。
	public boolean loopPossibility()
	{
		return _loop.booleanValue() ;
	}

	// 削除モードかどうか
	protected boolean isCommitDelete()
	{
		return _commitDelete.booleanValue() ;
	}
	@Override
	protected String convertAWSErrorCodeToComponentErrorCode( String awsErrorCode )
	{
		// 本メソッドはエラーコード「201」を返すようにオーバーライドする。
		return "201" ;
	}
}
