/*
 * Asks a remote endpoint, by GET request, whether the locally stored contract ID exists, and
 * returns the "success" flag from the JSON reply. prepare, overriding a base-class hook, places
 * that ID in the request parameters, and a failed status is kept as a message readable through
 * getErrorMessage.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class ContractClient extends ApiClientBase {
	private static final String PARAM_CONTRACT_ID = "ContractId";
	
	private String _errorMessage = null;
	
	public ContractClient(String url) {
		super(url);
		setHttpMethod(HttpMethod.GET);
	}
	
	@Override
	protected void prepare() {
		try {
			String contractId = ContractUtil.getContractInformation().getContractId();
			Map<String, String> params = Map.of(PARAM_CONTRACT_ID, contractId);
			setRequestParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Boolean existsContractNumber() throws IOException, HttpClientException {
		return existsContractNumber(false);
	}
	
	public boolean existsContractNumber(boolean clearAuthorization) throws IOException, HttpClientException {
		// Cleared first so a message from an earlier failed call does not outlive this one.
		_errorMessage = null;
		
		HttpResponse res = executeRequest(true, clearAuthorization);
		if(res.getSuccessful()) {
			byte[] body = res.getBody();
			if(body == null) {
				throw res.getLastException();
			}
			
			String json = new String(body, DEFAULT_CHARSET);
			debug(json);
			
			JSONObject jsonObject = new JSONObject(json);
			boolean isSuccess = jsonObject.getBoolean("success");
			
			return isSuccess;
		} else {
			_errorMessage = res.getStatusCode() + " " + res.getStatusLine();
			error(_errorMessage);
		}

		// Reached only after a failed status, so callers can tell this false from a real "no" by a
		// non-null getErrorMessage.
		return false;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}
}
