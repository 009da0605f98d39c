package com.pelvonia.asteria.mc.webapi.util.configuration.flowService;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;

import org.w3c.dom.Element;

/**
 * 각 서비스의 AMX의 프로세스 정보와 관련된 클래스<br>
 * 각 서비스 설정의 서비스 명 및 설명을 수정하거나 조회 한다.<br>
 */
public class FlowServiceAmxProcess extends AmxProcess
{
	/**
	 * 생성자
	 * @param process
	 * @param amxFileName
	 */
   public FlowServiceAmxProcess(Element process, String amxFileName)
   {
      super(process, amxFileName);
   }

   /**
    * Every instance of this subclass reports itself as a flow service.
    */
   public boolean isFlowService()
   {
      return true;
   }
}
