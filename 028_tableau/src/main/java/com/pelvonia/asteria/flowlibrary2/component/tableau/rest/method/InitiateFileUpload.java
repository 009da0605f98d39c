/*
 * Describes a POST to a site's fileUploads path with no request body of its own, giving
 * TableauMethod only the method and the formatted path.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.httpclient.HttpMethod;

public class InitiateFileUpload extends TableauMethod {
	private static final String PATH = "sites/%s/fileUploads";
	
	private String _siteId;
	
	public InitiateFileUpload(
		String siteId
	) {
		_siteId = siteId;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	protected String getPath() {
		// A null site id is formatted as the text null rather than failing here.
		return String.format(PATH,_siteId);
	}
}
