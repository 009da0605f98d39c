package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.util.StringUtil;

/**
 * SOAP 트리거 변환기.
 *
 */
public class SoapTriggerConverter extends TriggerConverter {

	/**
	 * SOAPTrigger 객체로부터 DataMap에 삽입한다.
	 *
	 * @param info Map변환 객체.
	 * @param trigger SOAP 트리거.
	 */
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) {

		// SOAPTrigger 객체를 복구한다.
		SOAPTrigger soapTrigger = (SOAPTrigger) trigger;

		// targetNamespace.
		info.putString("targetNamespace", soapTrigger.getTargetObjectURI());

		// soap-method.
		info.putString("soapMethod", soapTrigger.getOperationName());

		// style.
		info.putString("style", soapTrigger.getStyle());
	}

	/**
	 * SOAPTrigger 객체로부터 DataMap에 삽입한다.
	 *
	 * @param info Map변환 객체.
	 * @param trigger SOAP 트리거.
	 */
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) {
		SOAPTrigger soapTrigger = (SOAPTrigger) trigger;

		// use.
		info.putString("use", soapTrigger.getUse());
		// end-point.
		info.putString("endPoint", soapTrigger.getEndpoint());
	}

	/**
	 * Map 정보로부터 SOAP 트리거를 생성한다.
	 *
	 * @param dataMap 상세내용.
	 * @param triggerObject 트리거객체.
	 * @return SOAPTrigger 객체.
	 * @throws com.pelvonia.asteria.mc.webapi.DataException 데이터 접근 예외.
	 * 
	 * @see com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter#createTrigger(com.pelvonia.asteria.mc.webapi.DataMap, com.pelvonia.asteria.flowengine2.trigger2.TriggerObject, com.pelvonia.asteria.flowengine2.trigger2.Trigger)
	 */
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject,
			Trigger oldTrigger) throws DataException {
		
		// SOAPTrigger.
		String targetNamespace = dataMap.getString("targetNamespace", true);
		// oldTrigger is not used, and a new SOAPTrigger is always built from the map.
		String soapMethod = dataMap.getString("soapMethod", true);
		SOAPTrigger newTrigger = new SOAPTrigger(targetNamespace, soapMethod, triggerObject);

		newTrigger.setStyle(dataMap.getString("style", true));
		// setStyle must run before isDocument. Document style always stores literal and ignores
		// any use sent; other styles default to literal when use is absent.
		if (newTrigger.isDocument()) {	// Style이 문서인 경우, use는 고려되지 않는다.
			newTrigger.setUse("literal");
		} else {
			newTrigger.setUse(dataMap.getString("use", "literal"));
		}

		// endPoint는 지정된 경우에만 설정한다.
		String endPoint = dataMap.getString("endPoint");	// 생략될 수 있음.
		// An empty or missing endPoint leaves the endpoint as the constructor set it, rather than
		// setting an empty one.
		if (!StringUtil.isEmpty(endPoint)) {
			newTrigger.setEndpoint(endPoint);
		}

		return newTrigger;
	}
}
