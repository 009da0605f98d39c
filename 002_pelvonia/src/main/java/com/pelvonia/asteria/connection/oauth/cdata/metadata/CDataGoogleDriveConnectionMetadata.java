/*
 * Adds nothing to GoogleMetadataBase, so the REFRESH check applies and only Scope is sent.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataGoogleDriveConnectionMetadata extends GoogleMetadataBase {
}
