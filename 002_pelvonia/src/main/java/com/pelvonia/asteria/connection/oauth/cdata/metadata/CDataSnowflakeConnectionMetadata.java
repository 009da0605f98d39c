/*
 * Uses DefaultMetadata unchanged: OAuth is on only with InitiateOAuth set to REFRESH, and no URL
 * properties are added.
 */
package com.pelvonia.asteria.connection.oauth.cdata.metadata;

public class CDataSnowflakeConnectionMetadata extends DefaultMetadata {
}
