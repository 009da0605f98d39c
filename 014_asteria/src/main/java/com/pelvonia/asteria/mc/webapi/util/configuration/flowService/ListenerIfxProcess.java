/*
 * Wraps a FlowService-HTTPD, FlowService-SSL or FlowService-AJP process so that host access rules
 * can be read and edited. The constructor walks config, then host, then hosts, the last two in the
 * framework namespace. It throws ConfigurationException 5205 naming the first missing element, so
 * a built instance always holds all three. Every getter and setter works on attributes of the
 * hosts element in place.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.flowService;

import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * FlowSerivce의 FlowService-HTTPD, FlowService-SSL의 Listener 정보에 대한 조회 및 수정에 대한 클래스<br>
 * service.ifx의 구성이 변경될 경우 이 클래스는 수정이 반영되어야 한다.<br>
 */
public class ListenerIfxProcess extends IfxProcess implements KeyConst
{
   Element _config = null;

   Element _host = null;

   Element _hosts = null;

   ListenerIfxProcess(Element process, FlowServiceIfx ifx) throws ConfigurationException
   {
      super(process, ifx);
      _config = getWorkerParamElement("config");

      if (_config == null)
      {
         throw new ConfigurationException(5205, ifx.getFileName(), "config", getId());
      }

      // Lookup is namespace-qualified, so a host element without the framework namespace counts as
      // missing.
      _host = DOMUtil.getChildNS(_config, "http://www.pelvonia.com/asteria/framework", "host");
      if (_host == null)
      {
         throw new ConfigurationException(5205, ifx.getFileName(), "host", getId());
      }

      _hosts = DOMUtil.getChildNS(_host, "http://www.pelvonia.com/asteria/framework", "hosts");
      if (_hosts == null)
      {
         throw new ConfigurationException(5205, ifx.getFileName(), "hosts", getId());
      }
   }

   public String getConfigEnable()
   {
      // Per DOM, an absent attribute reads as an empty string rather than null.
      return _hosts.getAttribute("enable");
   }

   public void setConfigEnable(boolean enable)
   {
      // Stores the literal text "true" or "false".
      _hosts.setAttribute("enable", String.valueOf(enable));
   }

   public String getConfigAllow()
   {
      return _hosts.getAttribute("allow");
   }

   public void setConfigAllow(String allow)
   {
      _hosts.setAttribute("allow", allow);
   }

   public String getConfigDeny()
   {
      return _hosts.getAttribute("deny");
   }

   public void setConfigDeny(String deny)
   {
      _hosts.setAttribute("deny", deny);
   }
}
