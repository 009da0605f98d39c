package com.pelvonia.asteria.flowlibrary2.component.network.rest.json;

/**
 * Response of chat.delete.
 */
public class SlackResponseJsonOfDelete extends SlackResponseJson {
}
