/*
 * Describes a POST that publishes a data source to a site, sending the MIME part as the body and
 * the upload session, type and write mode as request parameters. All six constructor values are
 * stored unchanged and read only when the overrides are called.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.method;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.TableauMethod;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.imime.Part;

import java.util.HashMap;
import java.util.Map;

public class PublishDataSource extends TableauMethod {
	private static final String PATH = "sites/%s/datasources";
	
	private String _siteId;
	private String _uploadSessionId;
	private String _datasourceType;
	private boolean _isOverwrite;
	private boolean _isAppend;
	private Part _part;
	
	public PublishDataSource(
		String siteId,
		String uploadSessionId,
		String datasourceType,
		boolean isOverwrite,
		boolean isAppend,
		Part part
	) {
		_siteId = siteId;
		_uploadSessionId = uploadSessionId;
		_datasourceType = datasourceType;
		_isOverwrite = isOverwrite;
		_isAppend = isAppend;
		_part = part;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	protected String getPath() {
		return String.format(PATH,_siteId);
	}
	
	@Override
	protected Object getRequestObject() {
		return _part;
	}
	
	@Override
	protected Map<String, String> getRequestParameters() {
		// The append flag is always sent, but overwrite is sent only when append is false. With
		// append=true and overwrite=true, the map holds only uploadSessionId, datasourceType and
		// append=true, so the overwrite choice is dropped.
		return new HashMap<String, String>() {{
			put("uploadSessionId",_uploadSessionId);
			put("datasourceType",_datasourceType);
			put("append",String.valueOf(_isAppend));
			
			if (!_isAppend) {
				put("overwrite",String.valueOf(_isOverwrite));
			}
		}};
	}
}
