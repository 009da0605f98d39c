/*
 * Outer wrapper that holds one Datasource under the datasource property.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json;

public class DatasourceInfo {
	private Datasource datasource;
	
	public Datasource getDatasource() {
		return datasource;
	}
	public void setDatasource(Datasource datasource) {
		this.datasource = datasource;
	}
}
