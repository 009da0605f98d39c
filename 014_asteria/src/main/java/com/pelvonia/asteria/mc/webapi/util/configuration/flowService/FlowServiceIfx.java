/*
 * Represents a service.ifx file and turns each process element into a typed wrapper chosen by its
 * id attribute. Listener ids get ListenerIfxProcess, admin ids get AdminIfxProcess, and the rest
 * get plain IfxProcess. setPorts then rewrites the port-bearing accepter parameters of the engine,
 * listener and admin processes from one new port value.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.flowService;

import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;

import org.w3c.dom.Element;

/**
 * 서비스 목록과 Admin 프로세스, Listener 프로세스, HTTP 포트 정보에 대한 조회 및 설정을 위한
 * service.ifx파일에 대한 클래스<br>
 *
 * 서비스 정보 조회 및 Listener 프로세스 정보를 조회/수정, FlowService 포트 설정을 위해 사용 됨.<br>
 */
public class FlowServiceIfx extends Ifx
{
	/**
	 * 생성자
	 * @param filename
	 * @throws ConfigurationException 
	 */
   public FlowServiceIfx(String filename) throws ConfigurationException
   {
      super(filename);
   }

   protected IfxProcess createIfxProcess(Element process) throws ConfigurationException
   {
      String _id = process.getAttribute("id");
      // Ids are matched exactly. A listener or admin id makes construction fail with
      // ConfigurationException when its required config elements are absent, while unknown ids
      // never do.
      if (_id.equals("FlowService-HTTPD") || _id.equals("FlowService-SSL") || _id.equals("FlowService-AJP"))
      {
         return new ListenerIfxProcess(process, this);
      }
      else if (_id.equals("Admin-HTTPD") || _id.equals("Admin-SSL"))
      {
         return new AdminIfxProcess(process, this);
      }
      else
      {
         return new IfxProcess(process, this);
      }
   }

   public AdminIfxProcess getAdminProcess(String processId) throws ConfigurationException
   {
      // The cast only succeeds for "Admin-HTTPD" or "Admin-SSL"; any other id yields a
      // ClassCastException.
      return (AdminIfxProcess) getIfxProcess(processId);
   }

	/**
	 * Service Port 변경한다.
	 * @param newPort
	 * @throws ConfigurationException
	 */
   public void setPorts(int newPort) throws ConfigurationException
   {
      // The standalone port is set first, then each process. The HTTPD processes use calculatePort
      // on their old value, whereas the engine URLs and SSL ports use replacePortInString.
      setStandAlonePort(newPort);
      IfxProcess _process = getIfxProcess("FlowService-Engine");
      _process.setAccepterParamText("SOAP_URL", ConfigurationUtils.replacePortInString(_process.getAccepterParamText("SOAP_URL"), newPort));
      _process.setAccepterParamText("REST_PORT", ConfigurationUtils.replacePortInString(_process.getAccepterParamText("REST_PORT"), newPort));
      _process = getIfxProcess("FlowService-HTTPD");
      _process.setAccepterParamText("port", ConfigurationUtils.calculatePort(_process.getAccepterParamText("port"), newPort));
      _process = getIfxProcess("FlowService-SSL");
      _process.setAccepterParamText("port", ConfigurationUtils.replacePortInString(_process.getAccepterParamText("port"), newPort));
      _process = getIfxProcess("Admin-HTTPD");
      _process.setAccepterParamText("port", ConfigurationUtils.calculatePort(_process.getAccepterParamText("port"), newPort));
      _process = getIfxProcess("Admin-SSL");
      _process.setAccepterParamText("port", ConfigurationUtils.replacePortInString(_process.getAccepterParamText("port"), newPort));
   }
}
