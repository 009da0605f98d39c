/*
 * Describes a PUT request that appends a MIME part to an existing upload session, supplying the
 * method, the formatted path and the body to TableauMethod through its overrides.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.imime.Part;

public class AppendToFileUpload extends TableauMethod {
	private static final String PATH = "sites/%s/fileUploads/%s";
	
	private String _siteId;
	private String _uploadSessionId;
	private Part _part;
	
	public AppendToFileUpload(
		String siteId,
		String uploadSessionId,
		Part part
	) {
		_siteId = siteId;
		_uploadSessionId = uploadSessionId;
		_part = part;

	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}

	@Override
	protected String getPath() {
		// The site id fills the first placeholder and the session id the second, so site "a" and
		// session "b" give sites/a/fileUploads/b.
		return String.format(PATH,
			_siteId,
			_uploadSessionId
		);
	}
	
	@Override
	protected Object getRequestObject() {
		return _part;
	}

}
