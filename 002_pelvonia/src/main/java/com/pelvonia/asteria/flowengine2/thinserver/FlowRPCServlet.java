/*
 * Serves the thin-client RPC endpoint over HTTP. A GET returns only a short HTML page saying the
 * method is not valid. A POST is parsed with SAX into a session ID and a method handler; the
 * handler runs, and its DOM result is written back as indented UTF-8 XML. An exception thrown by
 * the handler, including an unknown method, becomes a SOAP Fault document sent with status 500.
 */
package com.pelvonia.asteria.flowengine2.thinserver;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.net.http.HttpResponse;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.version.ProductInfo;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * フローエンジンへのリモート実行リクエストのハンドラ
 */
public class FlowRPCServlet extends HttpServlet {

    private static final long serialVersionUID = 5915984196842625614L;

    /**
     * ドキュメント表示
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The product name comes from product information, with ASTERIA as the fallback, and is
        // used in both the title and the heading.
        String product = ProductInfo.get("product.name.generic", "ASTERIA"); // デフォルトはASTERIAとする
        resp.setContentType("text/html; charset=utf-8");
        resp.setHeader("Connection", "close");
        PrintWriter writer = resp.getWriter();
        writer.println("<html><head><title>" + product + " ThinClient Router</title></head>");
        writer.println("<body><h1>" + product + " ThinClient Router</h1>");
        writer.print("<p>");
        String message = null;
        Logger logger = ((HttpContext) getServletContext()).getLogger();
        if (logger != null) {
            // Message 2002 is taken from the context's logger when one exists; a null or empty
            // message falls back to the fixed English text.
            message = logger.getMessage(2002);
        }
        if (message == null || message.length() == 0) message = "Invalid HTTP Method: GET";
        writer.print(message);
        writer.println("</p></body></html>");
    }

    /**
     * ドキュメント処理
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // SAXパーサ
        XMLReader reader = SAXUtil.newInstance().newXMLReader();
        // Turning off external general and parameter entities stops the parser from loading
        // outside resources named in the request; a parser that rejects either feature is used as
        // it is.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // 機能に対応していないパーサはそのまま使用する
        }
        RequestHandler rh = new RequestHandler();
        reader.setContentHandler(rh);
        
        // リクエストを解析
        InputStream is = req.getInputStream();
        try {
            is = new BufferedInputStream(is);
            // A SAXException escapes as a ServletException before any method runs, so malformed
            // XML produces no Fault document; the input stream is closed in every case.
            reader.parse(new InputSource(is));
        } catch (SAXException e) {
            throw new ServletException(e);
        } finally {
            is.close();
        }
        String sessionId = rh.getSessionId();
        MethodHandler mh = rh.getMethodHandler();

        Document doc = null;
        try {
            // メソッド実行
            if (mh == null) {
                // Thrown inside the try, so the generic handler below catches it and sends it as a
                // Fault with status 500 and the MethodNotFound message.
                throw new ServletException("MethodNotFound: " + rh.getMethodName());
            }
            doc = mh.execute(sessionId);
            
        } catch (EngineException e) {
            // Must be caught before Exception so that the engine's code string reaches the fault
            // detail.
            doc = processException(e, e.getCodeString());
            ((HttpResponse) resp).setStatus(500);
            
        } catch (Exception e) {
            e.printStackTrace();
            
            doc = processException(e, null);
            ((HttpResponse) resp).setStatus(500);
        }
        
        // レスポンス送信
        HttpResponse response = (HttpResponse) resp;
        response.setContentType("text/xml; charset=utf-8");
        response.setConnectionClose();
        ServletOutputStream os = resp.getOutputStream();
        try {
            OutputStreamByStream oss = new OutputStreamByStream(os);
            XMLWriter writer = new XMLWriter(oss);
            writer.setIndent(true);
            writer.write(doc);
        } finally {
            os.flush();
        }
    }
    
    /**
     * 例外メッセージの作成
     * @param e 例外（メッセージを含む）
     * @param code エラーコード（存在しない場合はnull)
     * @return レスポンス用XMLドキュメント
     */
    private Document processException(Exception e, String code) {
        // Falls back to toString() when the exception has no message, so faultstring is never
        // built from null.
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        
        Element body = ResponseUtil.createSOAPBodyElement();
        Document doc = body.getOwnerDocument();
        
        // soap:Fault
        Element fault = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Fault");
        body.appendChild(fault);
        
        // faultcode
        Element fc = doc.createElementNS(null, "faultcode");
        DOMUtil.setChildText(fc, "soap:Server");
        fault.appendChild(fc);

        // faultstring
        Element fs = doc.createElementNS(null, "faultstring");
        DOMUtil.setChildText(fs, msg);
        fault.appendChild(fs);
        
        // detail
		Element detail = doc.createElementNS(null, "detail");
		

        // The code element is added only when a code was passed, while the string element is
        // always added, so detail holds one or two children.
        if (code != null) {
        	// エラーコード用ノードを追加
            Element dc = doc.createElementNS(null, "code");
            DOMUtil.setChildText(dc, code);
            detail.appendChild(dc);
        }
        
        Element ds = doc.createElementNS(null, "string");
        DOMUtil.setChildText(ds, msg);        
        detail.appendChild(ds);        
        
        fault.appendChild(detail);
		
        return doc;
    }
}
