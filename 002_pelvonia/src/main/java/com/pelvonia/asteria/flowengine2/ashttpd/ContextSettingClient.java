/*
 * Declares the client-side context operations: writing a setting, finding one by user or by path,
 * removing and listing contexts, asking the server to reload, and reporting which context type the
 * client serves.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.client.SessionClient;
import com.pelvonia.asteria.security.aac.User;

public interface ContextSettingClient extends SessionClient
{
  CallHandlerInterface.ContextType getContextType();

  void setContext            (ContextSetting setting           ) throws AsteriaClientException;
  ContextSetting getContext  (User user                        ) throws AsteriaClientException;
  ContextSetting getContext  (String contextPath               ) throws AsteriaClientException;
  void removeContext         (String contextPath               ) throws AsteriaClientException;
  ContextSetting[] listContext (                               ) throws AsteriaClientException;
  void reloadSetting         (                                 ) throws AsteriaClientException;
} // ContextSettingClient
