/*
 * Wraps an Admin-HTTPD or Admin-SSL process element of the flow-service ifx file. The constructor
 * requires a worker "config" parameter holding a "context" child whose path attribute is "/api".
 * If either is missing it throws ConfigurationException 5205 naming that element. Afterwards the
 * process reports its accepter port and the fixed API context path.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.flowService;

import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * FlowService 설정의 Admin-HTTPD, Admin-SSL 프로세스와 관련된 클래스<br>
 * Ifx 파일에서 Admin 관련 프로세스는 서비스별 설정의 추가, 삭제등의 작업으로 수정과 Configuration에 명시된 정보를 조회하거나 변경 할 수 있다.<br>
 */
public class AdminIfxProcess extends IfxProcess
{
   private static final String API_PATH = "/api";

   Element _config = null;

   Element _flowApi = null;

   AdminIfxProcess(Element process, FlowServiceIfx ifx) throws ConfigurationException
   {
      super(process, ifx);
      _config = getWorkerParamElement("config");
      if (_config == null)
      {
         throw new ConfigurationException(5205, ifx.getFileName(), "config", getId());
      }

      // Only the first context whose path equals "/api" is kept; the loop stops there, and other
      // contexts are ignored.
      int n = DOMUtil.getChildCount(_config, "context");
      for (int i = 0; i < n; i++)
      {
         Element _element = DOMUtil.getChild(_config, "context", i);
         if (API_PATH.equals(_element.getAttribute("path")))
         {
            _flowApi = _element;
            break;
         }
      }
      if (_flowApi == null)
      {
         throw new ConfigurationException(5205, ifx.getFileName(), "context", getId());
      }
   }

   public int getPort() throws DataParseException
   {
      // Parses the accepter "port" text, so a non-numeric value surfaces as DataParseException.
      return getAccepterParamTextAsInt("port");
   }

   public String getApiContextPath()
   {
      return API_PATH;
   }
}
