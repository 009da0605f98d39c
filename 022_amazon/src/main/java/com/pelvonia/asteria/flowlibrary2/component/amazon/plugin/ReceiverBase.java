/*
 * Engine-side dispatcher for plugin requests: receive reads the method name from the request and
 * calls the public method of that name on this object, which builds a Contents XML document with
 * the helpers here. Work that talks to AWS is wrapped in a Processor, usually a Communicate
 * subclass, and run through response. Response logs AWS service, SDK, I/O and connection failures
 * to the test context and rethrows them as FlowException. It always closes the client provider
 * afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

public abstract class ReceiverBase implements PluginBase {
	protected AccessInformation			_information;
	protected TestContext				_context;
	public	ReceiverBase( TestContext ctx, AccessInformation information ) {
		_context				= ctx;
		_information			= information;
	}
	/**
	 * The method found on clazz is invoked on this, so clazz must match this object's type. The
	 * target must be public and take exactly one PluginRequest, for example
	 * getRegions(PluginRequest).
	 */
	public PluginResponse receive( PluginRequest request, Class clazz ) throws FlowException {
		String methodName				= request.getParamString( PARAM_METHOD );
		if( methodName == null || methodName.isEmpty() ) {
			throw new IllegalArgumentException( "Method name is null" );
		}
		try {
			Method method					= clazz.getMethod( methodName, PluginRequest.class );
			Object result					= method.invoke( this, request );
			return ( PluginResponse ) result;
		} 
		catch (IllegalAccessException e) 		{ _context.error( methodName, e );	throw new FlowException( e ); }
		catch (IllegalArgumentException e) 		{ _context.error( methodName, e );	throw new FlowException( e ); }
		catch (InvocationTargetException e) {
			// A FlowException raised by the target is logged and rethrown unchanged, so its own
			// code and message reach the caller; any other cause is wrapped in a new
			// FlowException.
			Throwable cause						= e.getCause();
			if( cause instanceof FlowException) {
				FlowException fe				= ( FlowException ) cause;
				_context.error( fe );
				throw fe;
			}
			_context.error( methodName, e );
			throw new FlowException( e );
		}
		catch (NoSuchMethodException e) 		{ _context.error( methodName, e );	throw new FlowException( e ); }
		catch (SecurityException e) 			{ _context.error( methodName, e );	throw new FlowException( e ); }
	}
	/**
	 * Creates a document whose root element is Contents; when addTable is true it also gets an
	 * empty Tab child for rows to be appended to.
	 */
	protected Document getContentsDocument( boolean addTable ) {
		Document doc					= DOMUtil.newInstance().createDocument( null, "Contents", null );
		if( addTable ) {
			Element elm					= doc.getDocumentElement();
			elm.appendChild( doc.createElement( ELEMENT_TABLE ) );
		}
		return doc;
	}
	protected Document getContentsDocument( String txt ) {
		Document doc					= getContentsDocument( false );
		doc.getDocumentElement().setTextContent( txt );
		return doc;
	}
	protected Element createDataElement( Document doc, String s ) {
		Element elm						= doc.createElement( ELEMENT_DATA );
		// A null value is marked with isnull="true" and no text, so the reader can tell it apart
		// from an empty string.
		if( s == null )						elm.setAttribute( ATTR_ISNULL, Boolean.TRUE.toString() );
		else								elm.setTextContent( s );
		return elm;
	}
	protected Element createElement( Document doc, String name, String txt ) {
		Element elm						= doc.createElement( name );
		if( txt == null )					elm.setAttribute( ATTR_ISNULL, Boolean.TRUE.toString() );
		else								elm.setTextContent( txt );
		return elm;
	}
	protected PluginResponse response( Processor processor ) throws FlowException {
		try {
			return processor.process();
		} 
		catch (AwsServiceException e) {
			_context.error( e );
			throw new FlowException( e );
		} 
		catch (SdkException e) {
			_context.error( e );
			throw new FlowException( e );
		} 
		catch (IOException e) {
			_context.error( e );
			throw new FlowException( e );
		} 
		catch (ConnectionException e) {
			_context.error( e );
			throw new FlowException( e );
		}
		finally {
			// Runs whether process returned or threw, so the provider's clients are closed after
			// every call.
			processor.terminate();
		}
	}
	/**
	 * Processor that builds one ClientProvider from the access information and hands out SNS, S3
	 * and SQS clients from it. Process is meant to be overridden with the actual calls, and
	 * terminate closes the provider.
	 */
	protected class Communicate implements Processor {
		private AccessInformation		_info;
		private ClientProvider			_provider;
		
		public Communicate( AccessInformation inf ) {
			_info						= inf;
			_provider					= new ClientProvider( inf );
		}
		protected SnsClient getSnsClient( ) throws ConnectionException {
			return _provider.getSnsClient();
		}
		protected S3Client	getS3Client( ) throws ConnectionException {
			return _provider.getS3Client();
		}
		protected SqsClient getSqsClient( ) throws ConnectionException {
			return _provider.getSqsClient();
		}
		protected AccessInformation getAccessInformation() {
			return _info;
		}
		@Override
		public PluginResponse process() throws IOException, ConnectionException, SdkException, AwsServiceException {
			// 通常はオーバーライドする
			return null;
		}
		@Override
		public void terminate() {
			_provider.close();
		}
	}
	protected interface Processor {
		PluginResponse process() throws IOException, SdkException, AwsServiceException, ConnectionException;
		void terminate();
	}
}
