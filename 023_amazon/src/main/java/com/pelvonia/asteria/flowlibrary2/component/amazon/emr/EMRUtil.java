package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.util.StringUtil;

/**
 * Derives EMR names from a region. getStepFactory uses "<region>.elasticmapreduce", or the default
 * factory when the region is empty. getEndPoint returns "elasticmapreduce.<region>.amazonaws.com",
 * or null for a null region.
 */
public class EMRUtil {

	/**
	 * @param region リージョン名
	 * @return StepFactory
	 */
	public static StepFactory getStepFactory(String region) {
		if (StringUtil.isEmpty(region)) {
			return new StepFactory();
		}
		return new StepFactory(region+".elasticmapreduce");
	}

	/**
	 * @param region　リージョン名
	 * @return EndPoint
	 */
	public static String getEndPoint(String region) {
		if (region != null) {
			return "elasticmapreduce."+region+".amazonaws.com";
		}
		return null;
	}
}
