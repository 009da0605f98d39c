/*
 * Serves one incoming SOAP RPC request by reading an envelope from a stream, turning it into a
 * Call and running it with a Java RPC provider. The request is resolved against a single
 * ServiceManager shared by all instances and configured through AConfigManager. A successful reply
 * and any failure after the envelope is parsed both come back as an ATransportMessage. A failure
 * is marshalled into a SOAP Fault envelope with HTTP status 500. An unreadable envelope yields
 * null instead of a message.
 */
package com.pelvonia.asteria.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.mail.MessagingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.providers.RPCJavaProvider;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.RPCRouter;
import org.apache.soap.server.ServerUtils;
import org.apache.soap.server.ServiceManager;
import org.apache.soap.transport.TransportMessage;
import org.apache.soap.util.Provider;

public class SOAPServer {
    /**
     * Static, so every SOAPServer resolves services through the same manager. The instance
     * initializer swaps in AConfigManager and loads it at class-load time, and an init failure is
     * only printed.
     */
    private static ServiceManager _serviceManager = new ServiceManager(null, null) {
        { configMgr = new AConfigManager(); try { configMgr.init(); } catch (SOAPException e) { e.printStackTrace(); } }
    };

    public SOAPServer() throws ASOAPException {
        if ( _serviceManager == null ) {
            throw new ASOAPException();
        }
    }

    /**
     * Returns null when no envelope could be read. Otherwise it returns a message holding either
     * the provider's reply or a fault, and it throws ASOAPException only if building that message
     * itself fails.
     */
    public ATransportMessage envelopeFromInputStream( String contentType,
                                                      int contentLength,
                                                      InputStream is )
    throws ASOAPException {
        SOAPContext reqCtx = new SOAPContext();
        SOAPContext resCtx = new SOAPContext();

        Envelope callEnvelope = null;
        Call call = null;
        String targetID = null;
        String fullTargetID = null;
        DeploymentDescriptor dd = null;

        ATransportMessage tmessage = new ATransportMessage();
        try {
            try {
                callEnvelope = readEnvelopeFromInputStream(contentType,
                    contentLength, is, reqCtx);
                // readEnvelopeFromInputStream turns every parse failure into null, so this path
                // sends no reply at all instead of a fault.
                if (callEnvelope == null) {
                    return null;
                }

                try {
                    call = RPCRouter.extractCallFromEnvelope(_serviceManager, callEnvelope,
                                reqCtx);

                    targetID = call.getTargetObjectURI();
                    fullTargetID = call.getFullTargetObjectURI();

                } catch (IllegalArgumentException e) {
                    String msg = e.getMessage();
                    // Only the library's exact version-mismatch message maps to the
                    // VersionMismatch fault code; any other bad envelope is reported as a client
                    // fault.
                    String faultCode =
                        msg != null && msg.equals(Constants.ERR_MSG_VERSION_MISMATCH)
                            ? Constants.FAULT_CODE_VERSION_MISMATCH
                            : Constants.FAULT_CODE_CLIENT;

                    throw new SOAPException( faultCode, msg, e);
                }

                // The deployment descriptor is looked up by the short target URI, while locate
                // below also receives the full URI.
                dd = _serviceManager.query( targetID );
                Provider provider = null;
                // Select the appropriate provider (0: Java, 3: rejected)
                if ( dd.getProviderType() == 0 ) {
                    // Provider types other than 3 all run through RPCJavaProvider; type 3 throws,
                    // and the catch below turns that into a fault response.
                    provider = new RPCJavaProvider();
                } else if ( dd.getProviderType() == 3 ) {
                    throw new ASOAPException();
                } else {
                    provider = new RPCJavaProvider();
                }
                // Locate the service
                provider.locate( dd, callEnvelope, call,
                             call.getMethodName(), fullTargetID, reqCtx );

                // Invoke the service
                provider.invoke( reqCtx, resCtx );
            } catch ( Throwable t ) {
                // Map the exception to a SOAP Fault and then pass it
                // back to the client.

                // Map the exception to a SOAPException, which extends rpc
                // Fault.
                SOAPException e = ( t instanceof SOAPException ? (SOAPException)t :
                                    new SOAPException( Constants.FAULT_CODE_SERVER + ".Exception:", "", t ) );
                // Reached for any Throwable from parsing, lookup, location or invocation, so
                // failures of every kind share one fault path.
                Fault fault = new Fault(e);

                // Notify any listeners of the exception.
                if ( dd != null ) {
                    // dd is set only when the failure came after the service lookup, so earlier
                    // failures skip the descriptor's fault listeners.
                    dd.buildFaultRouter(reqCtx).notifyListeners( fault, e );
                }

                // Send fault back to the client
                tmessage.setHttpResponseCode( 500 );

                // Default to SOAP 1.1 encoding when the call gives none.
                String respEncStyle = null;
                // call is still null when extraction failed, so its encoding style and mapping
                // registry cannot be used for the fault.
                if (call != null) {
                    respEncStyle = call.getEncodingStyleURI();
                }
                if (respEncStyle == null) {
                    respEncStyle = "http://schemas.xmlsoap.org/soap/encoding/";
                }

                // A fresh context drops anything the provider may have partly written to the old
                // response context.
                resCtx = new SOAPContext();
                Response resp = new Response(null, null, fault, null, null, respEncStyle, resCtx);

                SOAPMappingRegistry smr = ( call != null ? call.getSOAPMappingRegistry() :
                    new SOAPMappingRegistry() );
                Envelope env = resp.buildEnvelope();
                StringWriter sw = new StringWriter();
                // The fault envelope is serialized to text and installed as the root part, so the
                // response context carries the XML that is sent.
                env.marshall(sw, smr, resp.getSOAPContext());
                resp.getSOAPContext().setRootPart( sw.toString(), "text/xml;charset=utf-8" );
            }

            // Built from resCtx, which holds either the provider's response or the fault context
            // made above.
            TransportMessage sres = new TransportMessage( null, resCtx, null );
            sres.editOutgoing( null );
            sres.save();
            tmessage.setTransportMessage( sres );
            return tmessage;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the outgoing message is printed, then reported without
            // the original exception attached.
            throw new ASOAPException();
        }
    }

    private Envelope readEnvelopeFromInputStream( String contentType,
        int contentLength, InputStream is, SOAPContext req)
    throws SOAPException, IOException {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
            // Namespace awareness is required because SOAP elements are recognised by their
            // namespace URIs.
            factory.setNamespaceAware(true);
            // SOAP messages carry no DTD; refuse doctypes and external entities
            try {
                // Parsers that do not support this feature throw ParserConfigurationException,
                // which is ignored, so parsing continues without the setting.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignore) {
            }
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder xdb = factory.newDocumentBuilder();
            // Hands the configured builder to Apache SOAP, which reads the body according to the
            // content type and length and fills the request context.
            return ServerUtils.readEnvelopeFromInputStream(xdb, is, contentLength,
                               contentType, null, req);
        } catch (IllegalArgumentException e) {
            // Every failure type maps to null, so the caller cannot tell a malformed message from
            // an I/O error.
            return null;
        } catch (MessagingException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
