/*
 * Adds nothing to PCAMetadataBase, so the plural Scopes property is sent to the authorization URL.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataPCAAccountingConnectionMetadata extends PCAMetadataBase {
}
