/*
 * Filters MIME messages with a query compiled once, at construction, into a MIMEFilter. Each
 * evaluate call runs the filter over one message and replaces the stored result, and the result
 * accessors read that latest result, so evaluate must be called first. Each match is written out
 * as raw bytes by MimePart.writeTo and can be reparsed as an imime Part.
 */
package com.pelvonia.asteria.util.mime;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.mime.MIMEFilter;
import com.pelvonia.asteria.util.condition.mime.MIMEFilterResult;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MIMEDecoder {
    private static final int PART_OPTION = 70;

    private MIMEFilter _filter                          = null;
    private MIMEFilterResult _result                    = null;


	public MIMEDecoder(String mql) throws ConditionFilterException {
        this(mql, null);
    }

	/**
	 * A ConditionFilterException passes through unchanged; any other failure becomes one carrying
	 * the cause's toString text.
	 */
	public MIMEDecoder(String mql, NamedImmutableValueList params) throws ConditionFilterException {
        try {
            _filter = new MIMEFilter(mql, params);
        } catch(ConditionFilterException e) {
			throw e;
		} catch(Exception e) {
			throw new ConditionFilterException(e.toString());
		}
	}

    public boolean evaluate(byte[] b) throws ConditionFilterException {
        return evaluate(new ByteArrayInputStream(b));
    }

    public boolean evaluate(InputStream is) throws ConditionFilterException {
        _result = (MIMEFilterResult)_filter.evaluate(is);
        // A null filter result counts as no match and leaves getResultCount at 0.
        if (_result == null) {
            return false;
        }

        return _result.getResult();
    }

    public int getResultCount() {
        return _result == null ? 0 : _result.getResults().size();
    }

    public byte[] getResultBytes(int index) throws ConditionFilterException {
        if (_result == null) {
            // Before any evaluate, or after a null result, every index is out of range.
            throw new IndexOutOfBoundsException();
        }

        QueryBasedConditionFilterResult.Result ret = (QueryBasedConditionFilterResult.Result)_result.getResults().get(index);

        // Each match's matchingObject must be a MimePart.
        MimePart part = (MimePart)ret.matchingObject;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            part.writeTo(os);
        } catch (MessagingException e) {
            throw new ConditionFilterException(e.toString());
        } catch (IOException e) {
            // An IOException is only printed, so the bytes written before it are returned.
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    public Part getResult(int index) throws ConditionFilterException, MIMEException {
        byte[] b = getResultBytes(index);

        // Reparses the bytes, passing PART_OPTION to Part unchanged.
        return new Part(new ByteBuffer(b), new MIMEContentParser(), PART_OPTION);
    }

}
