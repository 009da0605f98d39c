/*
 * Runs a mail-handling flow once for each relevant MIME part of the incoming mail stream and
 * collects each run's ExecuteResult in order. From the part count, the content types and the
 * getHtmlMail setting, execute either passes the stream through, runs once for a single body, runs
 * once for the HTML body, loops over the parts built by PartListBuilder, or does the HTML run and
 * then the loop. Before each run, setupVariables writes the Attachment-Content-Type,
 * Attachment-Charset and Attachment-Filename flow variables. getInputStream depends on _multiparts
 * and _partIndex, which execute sets before calling super.execute, to hand the current part's body
 * to the flow.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.mime.PartListBuilder;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.imime.BooleanHolder;
import com.pelvonia.imime.ContentDispositionParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.Part;

import java.util.ArrayList;
import java.util.List;

/**
 *  첨부파일 처리용 FlowComponent
 */
public class AttachmentProcessComponent extends MailProcessComponent {

    public static final String COMPONENT_NAME = "###AttachmentProcess###";

    public AttachmentProcessComponent(String name) {
        super(name);
    }

    public AttachmentProcessComponent() {
        super();
    }
    

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * Index into _multiparts of the part now being run; execute sets it before each run in its
     * loop.
     */
    private int _partIndex = 0;
    /**
     * Stays null until execute builds the list; while it is null, getInputStream returns the whole
     * main body.
     */
    private List<Part> _multiparts = null;
    private List<ExecuteResult> _resultList = new ArrayList<ExecuteResult>();

    public List<ExecuteResult> getResultList() {
        return _resultList;
    }
    
    protected StreamDataObject getInputStream() throws StreamException {
        StreamDataMIME mime = (StreamDataMIME) getInputConnector().getStream();
        Part main = mime.getPart();
        Part part;

        // At index 0 the HTML body is preferred: for multipart/mixed it is searched inside the
        // first listed part, otherwise inside the main part; if none is found, the first listed
        // part is used.
        if (_partIndex == 0) {
            if (_multiparts == null) {
                return new StreamDataBinary(main.getBody().toByteArray());
            }
            int type = checkMultipart(main);
            part = getHtmlContent(type == 2 ? _multiparts.get(_partIndex) : main);
            if (part == null) {
                part = _multiparts.get(_partIndex);
            }
        }
        else {
            part = _multiparts.get(_partIndex);
        }
        return new StreamDataBinary(part.getBody().toByteArray());
    }

    public boolean execute(ExecuteContext context) throws FlowException {
        StreamDataMIME mime = (StreamDataMIME) getInputConnector().getStream();
        Part part = mime.getPart();
        Flow flow = getFlow();

        if (part.getPartCount() < 2 && (part.getPartCount() == 0 || (part.getPartCount() == 1 && !isAttachmentPart(part.getPart(0))))) { // 멀티파트가 없는 경우 
            String ct = getContentType(part);
            if (ct.startsWith("text/")) {
                passStream();
                return true;
            }

            prepareExecute(context, flow, part);
            setupVariables(context, flow, part, false);
            super.execute(context);

            // 플로우가 커밋할 것으로 설정된 경우에는 여기서 커밋한다.
            if (!context.isTransaction()) {
                commit(context);
            }
            _resultList.add(getExecuteResult());
            return true;
        }

        int type = checkMultipart(part);
        // The option given to PartListBuilder depends only on whether getHtmlMail() is 10.
        int option = getHtmlMail() == 10 ? 4 : 8;

        _multiparts = PartListBuilder.buildList(part, option);
        if (type != 0) { // Text형식의 경우 multiparts가 아닐 가능성도 있음.
            // multipart/alternative mail is passed through untouched unless the HTML setting is
            // 30.
            if (type == 1 && getHtmlMail() != 30) {
                passStream();
                return true;
            }

            // With setting 30, the flow runs once on the HTML body, which is named HtmlBody.html.
            // For alternative mail this is the only run; for mixed mail the part loop below runs
            // after it.
            if (getHtmlMail() == 30) {
                prepareExecute(context, flow, part);

                Part html = getHtmlContent(type == 2 ? _multiparts.get(0) : part);
                if (html != null) {
                    setupVariables(context, flow, html, true);
                    super.execute(context);
                    if (!context.isTransaction()) {
                        commit(context);
                    }
                    _resultList.add(getExecuteResult());
                }
                if (type == 1) {
                    return true;
                }
            }
        }
        else {
           // Other content types are only prepared here; the loop below runs the flow for their
           // parts.
           prepareExecute(context, flow, part); 
        }

        for (int i = 0; i < _multiparts.size(); i++) {
            Part p = _multiparts.get(i);
            // Index 0 runs only if it is an attachment outside an alternative group, and every
            // later part always runs; e.g. the list [body, a.pdf, b.png] gives two runs, at
            // indexes 1 and 2.
            if (i != 0 || (isAttachmentPart(p) && !isAlternativeChildPart(p))) {
                _partIndex = i;
                setupVariables(context, flow, p, false);

                super.execute(context);

                // 플로우가 커밋할 것으로 설정된 경우에는 여기서 커밋한다.
                if (!context.isTransaction()) {
                    commit(context);
                }
                _resultList.add(getExecuteResult());
            }
        }
        return true;
    }

    protected void setupVariables(ExecuteContext context, Flow flow, Part attachment, boolean htmlPartAttachment) {
        String contentType = "text/plain";
        String charset = "";
        String filename = null;
        String CONTENT_TYPE = "Content-Type";
        String CONTENT_DISPOSITION = "Content-Disposition";

        ContentTypeParser ctp = new ContentTypeParser();
        BooleanHolder bExist = new BooleanHolder(false);
        // Without a Content-Type header, the defaults text/plain and an empty charset are kept.
        if (attachment.getField(CONTENT_TYPE, ctp, bExist) && bExist.b) {
            contentType = ctp.getMediaType() + "/" + ctp.getSubType();
            charset = ctp.getParameter("charset");
        }

        ContentDispositionParser cdp = new ContentDispositionParser();
        attachment.getField(CONTENT_DISPOSITION, cdp, bExist);  // CONTENT_DISPOSITION은 생략가능임
        if (bExist.b) {
            filename = cdp.getParameter("filename"); // 제목줄(filename)에서 가져옴
        }
        // If Content-Disposition gives no filename, the Content-Type name parameter is used
        // instead.
        if (filename == null || filename.isEmpty()) {
            filename = ctp.getParameter("name"); // 없으면,본문(name=filename)에서 가져옴
        }

        if (htmlPartAttachment) {
            filename = "HtmlBody.html";
        }

        VariableList vl = context.getFlowVariables();
        vl.putValue("Attachment-Content-Type", new Value(contentType));
        vl.putValue("Attachment-Charset", new Value(charset));
        vl.putValue("Attachment-Filename", new Value(filename));
    }

    /**
     * Returns 1 for multipart/alternative, 2 for multipart/mixed and 0 for anything else, using a
     * prefix match on the content type.
     */
    protected int checkMultipart(Part part) {
        String ct = getContentType(part);
        if (ct.startsWith("multipart/alternative")) // alternative형태인 경우는 text부분이 따로 존재 
            return 1;
        else if (ct.startsWith("multipart/mixed"))
            return 2;
        return 0;
    }

    /**
     * Looks only at the given part, or at its direct children when it has any, and returns the
     * first text/html part or null.
     */
    protected Part getHtmlContent(Part first) {
        if (first.getPartCount() == 0) {
            String ct = getContentType(first);
            if (ct.startsWith("text/html")) {
                return first;
            }
        }
        else {
            for (int pp = 0; pp < first.getPartCount(); pp++) {
                Part p = first.getPart(pp);
                String ct = getContentType(p);
                if (ct.startsWith("text/html")) {
                    return p;
                }
            }
        }

        return null;
    }

}
