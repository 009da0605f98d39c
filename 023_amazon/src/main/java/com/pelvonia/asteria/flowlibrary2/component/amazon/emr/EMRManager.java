/*
 * Wraps an EMR client to read the execution state of one named step. getStatus describes the
 * single given job flow, scans its steps for the name and converts the state string to
 * StepExecutionState.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.DescribeJobFlowsRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeJobFlowsResult;
import com.amazonaws.services.elasticmapreduce.model.JobFlowDetail;
import com.amazonaws.services.elasticmapreduce.model.StepDetail;
import com.amazonaws.services.elasticmapreduce.model.StepExecutionState;

import java.util.Iterator;

/**
 * EMR Helper Class
 */
public class EMRManager {

	private AmazonElasticMapReduceClient _client;

	/**
	 * Accepts Object so callers can pass an untyped service interface; anything other than an EMR
	 * client is rejected at construction.
	 */
	public EMRManager(Object client) {
		if (!(client instanceof AmazonElasticMapReduceClient)) {
			throw new IllegalArgumentException("client is not class of AmazonElasticMapReduceClient");
		}
		_client = (AmazonElasticMapReduceClient)client;
	}

	public StepExecutionState getStatus(String jobFlowId, String jobName) throws JobNotFoundException {
		DescribeJobFlowsRequest describeJobFlowsRequest = new DescribeJobFlowsRequest().withJobFlowIds(new String[]{jobFlowId});
		DescribeJobFlowsResult describeJobFlowsResult = _client.describeJobFlows(describeJobFlowsRequest);
		// Only the first job flow returned is examined. If none of its steps has the name,
		// JobNotFoundException is thrown at once, and if no job flow is returned, null comes back.
		for (Iterator<JobFlowDetail> iterator = describeJobFlowsResult.getJobFlows().iterator(); iterator.hasNext();) {
			JobFlowDetail jobFlowDetail = iterator.next();
			for (StepDetail stepDetail : jobFlowDetail.getSteps()) {
				// The name comparison is exact and case-sensitive.
				if (stepDetail.getStepConfig().getName().equals(jobName)) {
					// valueOf throws IllegalArgumentException if the state string has no matching
					// enum constant.
					return StepExecutionState.valueOf(stepDetail.getExecutionStatusDetail().getState());
				}
			}
			throw new JobNotFoundException().withJobName(jobName);
		}
		return null;	// not found for jobFlowId
	}
}
