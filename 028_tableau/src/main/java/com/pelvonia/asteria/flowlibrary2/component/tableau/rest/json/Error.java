package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

/**
 * The error object of a REST error answer: code, summary and detail.
 */
public class Error {
	private String code;
	private String summary;
	private String detail;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
}
