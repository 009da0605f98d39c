package com.pelvonia.imime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
* ContentParser는 Content-Type 값에 따라 [Part]&nbsp;객체의 [RawData]&nbsp;값을 분석, [Part]&nbsp;객체의 [Option]&nbsp;값에 따라 Part 객체의 기타값들(
* MIME소스, Header, Body 등)을 설정하는 클래스이다. MIME 소스 또는 RAW DATA를 Part객체로 변환하는 역활을 한다.
* <p>
* ContentParser는 기본 구현 클래스이며, 사용자는 파생클래스를 만들어 헤더 값 중 특이사항에 대한 처리를 할 수 있다.
* (Content-Type/Content-Transfer-Encoding Field는 파생클래스에서 수정하지 않도록 주의하여야 한다.)
* <p>
*/
public abstract class ContentParser {
    // MIME 소스로부터 객체를 변환한다. 이때 Content-Type값에 따라 재귀적으로 디코딩을 수행한다.
    // @null
    // @new
    // @param[0] Part& - 디코딩된 Part 객체를 받는다.
    // @param[1] ByteBuffer& - 디코딩할 문자열 스트림
    // @param[2] int - 디코딩할 시작 위치
    // @param[3] int - 디코딩할 문자열 길이 ( -1: 문자열 끝까지 처리)
    // @exception - 데이터가 손상된 경우
    // @see encode
    public void decode(Part part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException {
        // A length of -1 means the rest of the buffer from nPos. For example, a 500-byte buffer
        // with nPos 120 gives nLen 380.
        if(nLen == -1) nLen = strContent.length() - nPos;

        // (NOTE) 헤더를 디코딩한다.
        int nBody = decodeHeader(part, strContent, nPos, nLen);

        // decodeHeader puts a default Content-Type in place when the field is absent. A false
        // result here is reported as error 4.
        ContentTypeParser contentType = new ContentTypeParser();
        if(part.getField("content-type", contentType) == false) throw new MIMEException((short)4);

        if(contentType.getMediaType().toLowerCase().compareTo("multipart") == 0) {
            // (NOTE) Boundary 파라메터를 얻어낸다.
            ByteBuffer strBoundary = null;
            try {
                strBoundary = new ByteBuffer(contentType.getParameter("boundary"), "UTF8");
            } catch(java.io.UnsupportedEncodingException e) { }
            // An empty boundary parameter is rejected with error 4.
            if(strBoundary.length() == 0) throw new MIMEException((short)4);

            // 옵션 64 지정시의 처리 (Boundary 앞 개행문자가 없는 경우를 대응하여 첫 Boundary앞 개행문자를 제거한다.)
            strBoundary.insert(0, Const.B_CRLFHH);
            // With option 64 the body may start directly with the delimiter. The comparison then
            // starts at offset 2 of the pattern, skipping its leading line break, and the length
            // check keeps it inside the buffer.
            boolean bZeroBoundary = false;
            if(part.isOption((short)64)) {
                bZeroBoundary = (strContent.length() >= nBody + strBoundary.length() - 2) && ByteBuffer.compare(strContent, nBody, strBoundary, 2, strBoundary.length() - 2);
            }
            BMFindString bmfs = new BMFindString(strBoundary);

            // The first delimiter is either taken at the body start or searched from there. Text
            // before it is not put into any part.
            int n = bZeroBoundary ? nBody : bmfs.find(strContent, nBody);
            while(n != -1) {
                n += strBoundary.length();
                // A delimiter at the body start was matched without the two leading bytes, so the
                // end position moves back by two. This happens only once.
                if(bZeroBoundary) { n -= 2; bZeroBoundary = false; }
                // Const.B_HH right after the boundary marks the closing delimiter and ends the
                // loop. Anything after it is not parsed.
                if(strContent.length() >= n + 2 && ByteBuffer.compare(strContent, n, Const.B_HH, 0, 2)) break;
                // Any other two bytes mean the match was only the start of a longer line, so the
                // search resumes after it.
                if(strContent.length() >= n + 2 && !ByteBuffer.compare(strContent, n, Const.B_CRLF, 0, 2)) {
                    n = bmfs.find(strContent, n);
                    continue;
                }
                // This is reached only when fewer than two bytes follow the boundary. A delimiter
                // at the very end of the buffer is error 8.
                if(strContent.length() < n + 2 || ByteBuffer.compare(strContent, n, Const.B_CRLF, 0, 2) == false) throw new MIMEException((short)8);
                n += 2;

                // A child runs up to the next pattern, and that pattern's leading line break
                // belongs to the delimiter, not to the child. No further delimiter is error 8.
                int nEnd = bmfs.find(strContent, n);
                if(nEnd == -1) throw new MIMEException((short)8);
                // The child is created with the parent's options, so they apply at every nesting
                // level.
                Part partChild = new Part(part.getOptions());
                decode(partChild, strContent, n, nEnd - n);
                part.appendPart(partChild);
                // The loop adds the pattern length again, so the scan resumes just past this
                // delimiter.
                n=nEnd;
            }
        } else {
            // The body is what remains of the range after the header. For example, nPos 100, nLen
            // 400 and nBody 160 give 340 bytes starting at 160.
            decodeContent(part, strContent, nBody, nLen - (nBody - nPos));
        }
    }

    // part 파라메터의 객체를 MIME 소스로 변환하여 strContent에 추가한다.
    // @null
    // @new
    // @param[0] Part& - 인코딩할 Part 객체를 지정한다.
    // @param[1] ByteBuffer& - 인코딩된 MIME 소스 문자열을 받는다.
    // @exception - MIME 메일의 포맷에 맞지 않는경우 (Content-Type 값이 없거나 MULTIPART인 경우 Boundary값이 없는 경우 등)
    // @see decode
    public void encode(Part part, ByteBuffer strContent) throws MIMEException {
        // (NOTE) Content-Type을 찾는다.
        BooleanHolder bExist = new BooleanHolder(false);
        ContentTypeParser contentType = new ContentTypeParser();
        if(part.getField("content-type", contentType, bExist) == false) throw new MIMEException((short)4);
        // A part without a Content-Type field is never encoded as multipart.
        boolean bMultipart = (bExist.b && contentType.getMediaType().compareToIgnoreCase("multipart") == 0);

        ByteBuffer strBody = new ByteBuffer();
        if(bMultipart) {
            // A multipart part carries its content only in child parts, so a non-empty body is
            // error 6.
            if(part.getBody() != null && part.getBody().length() != 0) throw new MIMEException((short)6);

            // multipart 인 경우
            BooleanHolder bExist2 = new BooleanHolder(false);
            ByteBuffer strBoundary = null;
            try {
                strBoundary = new ByteBuffer(contentType.getParameter("boundary", bExist2), "UTF8");
            } catch(java.io.UnsupportedEncodingException e) { }
            // The boundary parameter must exist and be non-empty, otherwise error 4.
            if(!bExist2.b || strBoundary.length() == 0) throw new MIMEException((short)4);

            ArrayList<Part> parts = part.getPartList();
            for(int it=0; it!=parts.size(); ++it) {
                // Only the first delimiter has no leading line break. Later ones begin with
                // Const.B_CRLFHH, which ends the previous child's content.
                if(it == 0) {
                    strBody.append(Const.B_HH);
                } else {
                    strBody.append(Const.B_CRLFHH);
                }
                strBody.append(strBoundary);
                strBody.append(Const.B_CRLF);
                // Each child is written recursively as its own header, empty line and body.
                encode(parts.get(it), strBody);
            }
            // The closing delimiter is written only after at least one child. A multipart with no
            // children gets an empty body.
            if(!parts.isEmpty()) {
                strBody.append(Const.B_CRLFHH);
                strBody.append(strBoundary);
                strBody.append(Const.B_HHCRLF);
            }
        } else {
            // multipart가 아닌 경우
            if(part.getPartList().isEmpty() == false) throw new MIMEException((short)6);
            encodeContent(part, strBody);
        }

        // The body is built first because encodeAddtionalHeader receives it and appends headers
        // after the fields. The empty line then separates header from body.
        encodeHeader(part, strContent);
        encodeAddtionalHeader(part, strBody, strContent);
        strContent.append(Const.B_CRLF);
        strContent.append(strBody);
    }

    // Content-Type에 따라 Raw Data를 Body로 변환한다.
    // @protected - 파생클래스에서 수정가능하다.
    // @abstract - 사용자에 의해 구현되어야 한다.
    // @null
    // @param[0] Part& - 본문을 디코딩할 Part 객체를 지정한다.
    // @param[1] ByteBuffer& - 디코딩할 버퍼객체
    // @param[2] int - 디코딩할 시작 위치
    // @param[3] int - 디코딩할 길이
    // @exception - 데이터가 손상된 경우
    // @see encodeContent
    protected abstract void decodeContent(Part part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException;
    // Part의 객체를 Raw Data로 변환한다.
    // @protected - 파생클래스에서 수정가능하다.
    // @abstract - 사용자에 의해 구현되어야 한다.
    // @null
    // @param[0] Part& - 변환할 part객체
    // @param[1] ByteBuffer& - Content-Type에 따라 변환된 Raw Data가 출력
    // @see decodeContent
    protected abstract void encodeContent(Part part, ByteBuffer strBody) throws MIMEException;
    // 바디를 분석하여 MIME 소스에 추가되어야 할 부가적인 헤더들을 추가한다.
    // @protected - 파생클래스에서 수정가능하다.
    // @abstract - 사용자에 의해 구현되어야 한다.
    // @null
    // @param[0] Part& - 변환할 Part객체
    // @param[1] ByteBuffer& - Part 객체로부터 변환된 Raw Data
    // @param[2] ByteBuffer& - 인코딩된 MIME소스 문자열을 받는다. 헤더부분이 채워져 있다.
    // @exception MIMEException
    // @see encodeContent
    protected abstract void encodeAddtionalHeader(Part part, ByteBuffer strBody, ByteBuffer strContent) throws MIMEException;
    // 지정된 필드를 헤더 인코딩에서 제외할지 여부를 반환한다.
    // @parameters strName 검사할 필드의 이름
    // @returns 제외할 대상이면 true, 아니면 false
    // @protected - 파생클래스에서 재정의할 수 있다.
    // @abstract - 반드시 재정의해야한다.
    protected abstract boolean isIgnoreField(String strName);
    // Content-Type 필드가 없을 때 사용할 기본값을 반환한다.
    // @protected - 파생클래스에서 재정의할 수 있다.
    // @abstract - 반드시 재정의해야한다.
    protected abstract ByteBuffer getDefaultContentType();

    // Part의 필드를 생성한다.
    // @null
    // @returns 디코딩을 위해 헤더의 끝을 지나친 위치.
    // @param[0] Part& - 변환할 part객체
    // @param[1] ByteBuffer& - 디코딩할 버퍼객체
    // @param[2] int - 디코딩할 읽기 위치
    // @param[3] int - 읽기 길이
    // @exception MIMEException
    private int decodeHeader(Part part, ByteBuffer strContent, int nPos, int nLen) throws MIMEException {
            int n,
                    nColon,
                    nBegin,
                    nBody;

            nBody = nPos;

            // Content that starts with CR LF has no header, and the body starts two bytes later.
            if(!((nPos + 1 < strContent.length()) && (strContent.charAt(nPos) == 13) && (strContent.charAt(nPos + 1) == 10))) {
                        nColon = -1;
                        nBegin = nPos;
                        for(n = nPos; n < nPos + nLen;) {
                                boolean bUnfold, bEnd;
                                char nextChar;

                                char c = (char)(strContent.charAt(n));
                                // Only a CR LF pair ends a line. A lone CR or LF stays inside the
                                // field.
                                if((c == 13) && (n + 1 < strContent.length()) && strContent.charAt(n + 1) == 10) {
                                        bEnd = false;
                                        bUnfold = false;
                                        // At the end of the buffer nextChar is 0, so the line is
                                        // neither folded nor the last header line.
                                        if(n + 2 < strContent.length()) nextChar = (char)(strContent.charAt(n + 2)); else nextChar = 0;

                                        // 다음다음문자가 공백, Tap이면 개행문자사이의 CRLF는 같은 필드확장 문자로 판단한다.
                                        if(nextChar == ' ' || nextChar == '\t') bUnfold = true; 
                                        // A folded line is not split. Its CR LF and leading
                                        // whitespace stay in the value, which ends at the next
                                        // unfolded line break.
                                        if(!bUnfold) {
                                                // 다음 줄이 빈 줄이면 헤더의 끝이다.
                                                if(nextChar == 13 && n + 3 < strContent.length() && strContent.charAt(n + 3) == 10) bEnd = true;
                                                else bEnd = false;

                                                // A header line without a colon is error 7.
                                                if(nColon == -1) throw new MIMEException((short)7);

                                                // 콜론 다음의 공백 문자는 값에서 제외한다.
                                                int nField = nBegin;
                                                // The value runs from just after the first colon to
                                                // the line break. For a folded field it contains the
                                                // inner CR LF bytes.
                                                int nValue = nColon + 1;
                                                int nValueEnd = n;
                                                for(; nValue < nValueEnd; nValue++) {
                                                        c = (char)(strContent.charAt(nValue));
                                                        if(c != ' ' && c != '\t' && c != 13 && c != 10) break;
                                                }
                                                try {
                                                    // The name becomes a String, while the value is kept
                                                    // as raw bytes.
                                                    part.setRawField(strContent.toString(nField, nColon - nField, "UTF8"), strContent.substring(nValue, nValueEnd));
                                                } catch(java.io.UnsupportedEncodingException e) { }

                                                if(bEnd) {
                                                        // The body starts after the four bytes CR LF CR LF.
                                                        nBody = n + 4;
                                                        break;
                                                }

                                                nBegin = n + 2;
                                                n += 2;
                                                nColon = -1;
                                                continue;
                                        }
                                }
                                else if(c == ':' && nColon == -1) nColon = n;
                                n++;
                        }
                        // Reaching the range end without an empty line is error 7.
                        if(n == nPos + nLen) throw new MIMEException((short)7);
                        // If the last field's line break fills the final two bytes of the range,
                        // the body starts at the range end and is empty. For example, range end
                        // 200 and n 198 give nBody 200.
                        if(n == nPos + nLen - 2) nBody = n + 2;
                        else nBody = n + 4;
            }
            else nBody = nPos + 2;

            BooleanHolder bExist = new BooleanHolder(false);
            ContentTypeParser contentType = new ContentTypeParser();
            if(part.getField("content-type", contentType, bExist) == false) throw new MIMEException((short)4);
            // A missing Content-Type is filled from getDefaultContentType, so decode always finds
            // one.
            if(bExist.b == false) {
                    part.setRawField("Content-Type", getDefaultContentType());
            }
            return nBody;
    }
    // Part의 필드를 MIME 소스로 출력한다.
    // @null
    // @param[0] Part& - 변환할 part객체
    // @param[1] ByteBuffer& - 인코딩된 MIME소스 스트링을 받는다.
    private void encodeHeader(Part part, ByteBuffer strContent) throws MIMEException {
            TreeMap<String,ArrayList<Pair>> fields = part.getFields();
            Iterator<Map.Entry<String,ArrayList<Pair>>> iterator = fields.entrySet().iterator();
            // TreeMap iteration writes fields in key order, not in the order they were read.
            // Values sharing a key keep their list order.
            while(iterator.hasNext()){
                Map.Entry<String,ArrayList<Pair>> entry = iterator.next();
                // Fields chosen by isIgnoreField are left out of the header entirely.
                if(isIgnoreField(entry.getKey())) continue;
                ArrayList<Pair> values = entry.getValue();
                for(int it=0; it!=values.size(); ++it){
                    // Each value is written as its stored name, a colon and a space, its value,
                    // and CR LF. The value is not refolded.
                    strContent.append((ByteBuffer)values.get(it).first);
                    strContent.append((int)':');
                    strContent.append((int)' ');
                    strContent.append((ByteBuffer)values.get(it).second); 
                    strContent.append(Const.B_CRLF);
                }
            }
    }
};
