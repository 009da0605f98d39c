/*
 * Describes a GET for one page of a site's projects, passing the page size and page number as
 * request parameters next to the formatted path.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.httpclient.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class QueryProjects extends TableauMethod {
	private static final String PATH = "sites/%s/projects";

	private String _siteId;
	private int _pageSize;
	private int _pageNumber;

	public QueryProjects(String siteId, int pageSize, int pageNumber) {
		_siteId = siteId;
		_pageSize = pageSize;
		_pageNumber = pageNumber;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	protected String getPath() {
		return String.format(PATH, _siteId);
	}
	
	@Override
	protected Map<String, String> getRequestParameters() {
		// Both ints are sent as decimal text, so pageSize 100 and pageNumber 2 become "100" and
		// "2". No range check is made here, so zero or negative values pass through unchanged.
		return new HashMap<String, String>() {{
			put("pageSize",String.valueOf(_pageSize));
			put("pageNumber",String.valueOf(_pageNumber));
		}};
	}

}
