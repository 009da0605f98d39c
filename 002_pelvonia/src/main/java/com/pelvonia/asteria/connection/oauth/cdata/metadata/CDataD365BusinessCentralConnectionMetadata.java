/*
 * Adds nothing to MicrosoftMetadataBase, so AzureAD counts as OAuth and no authorization URL
 * properties are added.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataD365BusinessCentralConnectionMetadata extends MicrosoftMetadataBase {
}
