/*
 * Paging fields of a list answer, stored as plain strings.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class Pagination {
	/**
	 * All three are strings, so a caller must parse pageNumber, pageSize and totalAvailable before
	 * doing arithmetic such as finding the last page.
	 */
	private String pageNumber;
	private String pageSize;
	private String totalAvailable;
	
	public String getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}
	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public String getTotalAvailable() {
		return totalAvailable;
	}
	public void setTotalAvailable(String totalAvailable) {
		this.totalAvailable = totalAvailable;
	}
}
