package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.client.FlowExecuteClient;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.polling.PollingTrigger;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.trigger.ConverterFactory;
import com.pelvonia.asteria.mc.webapi.trigger.TriggerConverter;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.logic.TriggerUtil;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.InvalidPasswordException;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class TriggerController extends ControllerBase {
	
	/**
	 * Returns a list of triggers registered under the specified user.
	 * <p>
	 * <b>Roles:</b> Operator, Developer <br>
	 * <b>HTTP Method:</b> GET <br>
	 * <b>Parameters:</b> <br>
	 * &#09;- type: Type of trigger (<b>optional</b>)<br>
	 * &#09;- userName: Name of user (<b>optional</b>)<br>
	 * &#09;- needsFuture: Whether to compute the next trigger time of schedule triggers;
	 *   		disabled schedule triggers are then left out (<b>optional</b>)<br>
	 *   (If no user name is given and the current user may view all users, the triggers
	 *   		of all users in the target user's domain are returned.)	<br><br>
	 * <b>Request Body : None</b> <br><br>
	 * <b>Response Body : </b> an object keyed by trigger type, each holding a list
	 *   of the basic information of the triggers of that type.
	 * </p> 
	 */	
	@Api(url = "/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR, McAccessRole.DEVELOPER})
	public void list() throws RestException{
		logInfo(2601, true);
		try {
			String type		  = getParameter("type");
			String userName    = getParameter("userName");
			
			checkTypeValid(type, true);
			
			boolean needsFuture = getParameterAsBoolean("needsFuture", false, false);
			
			McUser targetUser = getValidUser(userName);
			checkServicesRunningByType(type);
			
			boolean getAllUsers = StringUtil.isEmpty(userName) && canViewAll();
			DataMap data = getTriggerInfoForList(type, targetUser, getAllUsers, needsFuture);
			
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2602, true);
	}
	
	/**
	 * Returns the details of the trigger registered under the specified type, name and user.
	 * <p>
	 * <b>Roles:</b> Operator, Developer <br>
	 * <b>HTTP Method:</b> GET <br>
	 * <b>Parameters:</b> <br>
	 * &#09;- type:Trigger type(<b>mandatory</b>)<br>
	 * &#09;- name: Trigger name(<b>mandatory</b>)<br>
	 * &#09;- userName: User name	(<b>optional</b>)<br><br>
	 * <b>Request Body</b> : None <br><br>
	 * <b>Response Body</b> : an object keyed by the type, holding the details of the trigger,
	 *   or a list of details if not exactly one trigger matched.
	 * </p> 
	 */
	@Api(url="/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR, McAccessRole.DEVELOPER})
	public void show() throws RestException{
		logInfo(2603, true);
		String type        = getParameter("type", true);
		String name        = getParameter("name", true);
		String userName    = getParameter("userName");
		
		checkTypeValid(type, false);
		
		McUser targetUser = getValidUser(userName);
		checkServicesRunningByType(type);
		
		DataMap data = getTriggerInfoForShow(type, name, targetUser);
		getContext().setResponseContents(new SuccessResponse(data));
		
		logInfo(2604, true);
	}
	
	/**
	 * Generates one or more triggers under the specified user.
	 * <p>
	 * <b>Roles:</b> Developer <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> <br>	&#09;- userName: Name of user (<b>optional</b>) <br><br>
	 * <b>Request Body</b> : an object keyed by trigger type, each holding one trigger
	 *   object or a list of them. A trigger without a name gets a generated one.<br><br>
	 * <b>Response Body</b> : an object keyed by trigger type, each holding a list
	 *   of the basic information of the created triggers.
	 * </p>
	 */
	@Api(url = "/create", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.DEVELOPER})
	public void create() throws RestException {
		logInfo(2605, true);
		ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
		try {
			DataMap requestData = getRequestContentsAsDataMap();
			
			String userName = getParameter("userName");
			McUser targetUser = getValidUser(userName);
			
			if(!targetUser.equals(getCurrentUser()) && !UserUtil.isAdministrator(getCurrentUser()))
				throw new RestException(3101, 
											McAccessRole.ADMINISTRATOR.getRoleName());
			
			FlowDeployClient client = getFlowDeployClient(targetUser);

			for(String type : requestData.keySet()){
				if(!StringUtil.isEmpty(type) && !ConverterFactory.isSupportedType(type, false))
					throw new RestException(2108, type);
				checkServicesRunningByType(type);
				TriggerConverter converter = ConverterFactory.getConverterByType(type);
				
				List<DataMap> dataMapList = new ArrayList<DataMap>();
				if(requestData.get(type) instanceof DataMapArray) {
					DataArray<DataMap> mapArray = requestData.getDataMapArray(type);
					dataMapList.addAll(mapArray.getList());	
				}
				else
					dataMapList.add(requestData.getDataMap(type));
				
				for(DataMap dataMap : dataMapList) {
					String name = dataMap.getString("name");
					if(StringUtil.isEmpty(name))
						dataMap.putString("name", TriggerUtil.generateTriggerName(type, client));
					else if(TriggerUtil.getTriggerList(type, name, client, false).size() > 0)
						throw new RestException(2501);
					
					Trigger newTrigger = converter.converDataMapToTrigger(dataMap, targetUser);
					setExecuteUser(dataMap, newTrigger, "");
					try {
						client.registerTrigger(newTrigger);
						triggerList.add(newTrigger);
					}catch(AsteriaClientException e) {
						if(e.getMessage().contains(newTrigger.getDetailString()))
							throw new RestException(2502, e);
						throw new RestException(5101, e);
					}
				}
			}
			DataMap data = getTriggerInfoForCreate(triggerList);
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(DataException e) {
			throw new RestException(2102, e);
		}catch(DataParseException e) {
			throw new RestException(2305, e);
		}
		logInfo(2606, true);
	}
	
	/**
	 * Replaces the contents of an existing trigger.
	 * <p>
	 * <b>Roles:</b> Developer <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> <br>
	 * &#09;- type: Trigger type(<b>mandatory</b>)<br>
	 * &#09;- name: Trigger name(<b>mandatory</b>)<br>
	 * &#09;- userName:		Name of user(<b>optional</b>) <br><br>
	 * <b>Request Body</b> : an object whose "type" key holds the new contents of the trigger.
	 *   If no name is given, the current name is kept.
	 * </p>
	 */
	@Api(url = "/update", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.DEVELOPER})
	public void update() throws RestException {
		logInfo(2607, true);
		try {
			DataMap requestData = getRequestContentsAsDataMap();

			String type = getParameter("type", true);
			String name = getParameter("name", true);
			String userName = getParameter("userName");
			checkTypeValid(type, false);
			
			checkServicesRunningByType(type);
			
			McUser targetUser = getValidUser(userName);
			if(!targetUser.equals(getCurrentUser()) && !UserUtil.isAdministrator(getCurrentUser()))
				throw new RestException(3101, 
											McAccessRole.ADMINISTRATOR.getRoleName());
			
			FlowDeployClient client = getFlowDeployClient(targetUser);
			
			List<Trigger> triggerList = TriggerUtil.getTriggerList(type, name, client);
			if(triggerList.size() != 1)
				throw new RestException(5401);
			
			Trigger trigger = triggerList.get(0);
			TriggerConverter converter = ConverterFactory.getConverterByType(type);
			
			DataMap dataMap = requestData.getDataMap(type, true);
			String newName = dataMap.getString("name");
			if(StringUtil.isEmpty(newName))
				dataMap.putString("name", name);
			else if(!newName.equals(name) && 
							TriggerUtil.getTriggerList(type, newName, client, false).size() > 0)
				throw new RestException(2501);
			Trigger newTrigger = converter.converDataMapToTrigger(dataMap, targetUser, trigger);
			
			setExecuteUser(dataMap, newTrigger, trigger.getExecuteUserName());
			
			if(trigger.compareContents(newTrigger) != Trigger.COMPARISON_RESULT.SAME) {
				try {
					client.updateTrigger(trigger, newTrigger);
				}catch(AsteriaClientException e) {
					if(e.getMessage().contains(newTrigger.getDetailString()))
						throw new RestException(2502, e);
					throw new RestException(5101, e);
				}
			}
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(DataException e) {
			throw new RestException(2102, e);
		}catch(DataParseException e) {
			throw new RestException(2305, e);
		}
		logInfo(2608, true);
	}
	
	/**
	 * Runs a trigger manually.
	 * <p>
	 * <b>Roles:</b> Operator, Developer <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> <br>
	 * &#09;- type: Trigger type(<b>mandatory</b>)<br>
	 * &#09;- name: Trigger name(<b>mandatory</b>)<br>
	 * &#09;- userName: User name (<b>optional</b>)<br> <br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/execute", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR, McAccessRole.DEVELOPER})
	public void execute() throws RestException {
		logInfo(2609, true);
		try {
			String type = getParameter("type", true);
			String name = getParameter("name", true);
			String userName = getParameter("userName");
			checkTypeValid(type, false);

			McUser targetUser = getValidUser(userName);
			checkForExecute(type);
			checkServicesRunningByType(type);

			DataMap data = new DataMap();
			
			FlowDeployClient client = getFlowDeployClient(targetUser);
			List<Trigger> triggerList = TriggerUtil.getTriggerList(type, name, client);
			if(triggerList.size() != 1)
				throw new RestException(5401);
			executeTrigger(client, targetUser, triggerList.get(0));
			
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2610, true);
	}
	
	
	/**
	 * Deletes a registered trigger.
	 * <p>
	 * <b>Roles:</b> Developer <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> <br>
	 * &#09;- type   : Trigger type(<b>mandatory</b>) <br>
	 * &#09;- name   : Trigger name(<b>mandatory</b>) <br>
	 * &#09;- userName : Name of user (<b>optional</b>) <br><br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/delete", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.DEVELOPER})
	public void delete() throws RestException {
		logInfo(2611, true);
		try {
			String type = getParameter("type", true);
			String name = getParameter("name", true);
			String userName = getParameter("userName");
			checkTypeValid(type, false);

			McUser targetUser = getValidUser(userName);
			if(!targetUser.equals(getCurrentUser()) && !UserUtil.isAdministrator(getCurrentUser()))
				throw new RestException(3101, 
							McAccessRole.ADMINISTRATOR.getRoleName());
			checkServicesRunningByType(type);

			FlowDeployClient client = getFlowDeployClient(targetUser);
			List<Trigger> triggerList = TriggerUtil.getTriggerList(type, name, client);
			if(triggerList.size() != 1)
				throw new RestException(5401);
			client.unregisterTrigger(triggerList.get(0));
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2612, true);
	}
	
	/**
	 * Changes the trigger status to stopped or started.
	 * <p>
	 * <b>Roles:</b> Operator, Developer <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> <br>
	 * 	&#09;- type: Trigger type (<b>mandatory</b>)<br>
	 * 	&#09;- name: Trigger name (<b>mandatory</b>)<br>
	 * 	&#09;- userName: User name (<b>optional</b>)<br>
	 * 	&#09;- status : New trigger status, true to resume and false to pause (<b>mandatory</b>)<br> <br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/status/set", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR, McAccessRole.DEVELOPER})
	public void setStatus() throws RestException {
		logInfo(2613, true);
		try {
			String type = getParameter("type", true);
			String name = getParameter("name", true);
			String userName = getParameter("userName");
			boolean enabled = getParameterAsBoolean("status", true);
			checkTypeValid(type, false);
			
			McUser targetUser = getValidUser(userName);
			checkServicesRunningByType(type);

			FlowDeployClient client = getFlowDeployClient(targetUser);
			List<Trigger> triggerList = TriggerUtil.getTriggerList(type, name, client);
			if(triggerList.size() != 1)
				throw new RestException(5401);
			if(enabled)
				client.resumeTrigger(triggerList.get(0));
			else
				client.pauseTrigger(triggerList.get(0));

			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));

		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2614, true);
	}
	
	/**
	 * Changes the status of all triggers to enabled.
	 * <p>
	 * <b>Roles:</b> Operator <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> None<br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/status/all/enable", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR})
	public void enableAllStatus() throws RestException {
		logInfo(2615, true);
		try {
			McUser targetUser = getValidUser(null);
			
			FlowDeployClient client = getFlowDeployClient(targetUser);
			client.resumeAllTriggers();
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2616, true);
	}
	
	/**
	 * Changes the status of all triggers to disabled.
	 * <p>
	 * <b>Roles:</b> Operator <br>
	 * <b>HTTP Method:</b> POST <br>
	 * <b>Parameters:</b> None<br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/status/all/disable", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR})
	public void disableAllStatus() throws RestException {
		logInfo(2617, true);
		try {
			McUser targetUser = getValidUser(null);
			
			FlowDeployClient client = getFlowDeployClient(targetUser);
			client.pauseAllTriggers();
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2618, true);
	}
	
	/**
	 * Returns whether all triggers are enabled.
	 * <p>
	 * <b>Roles:</b> Operator, Developer <br>
	 * <b>HTTP Method:</b> GET <br>
	 * <b>Parameters:</b> None<br>
	 * <b>Request Body</b> : None
	 * </p>
	 */
	@Api(url = "/status/all/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = {McAccessRole.OPERATOR, McAccessRole.DEVELOPER})
	public void getAllStatus() throws RestException {
		logInfo(2619, true);
		try {
			McUser targetUser = getValidUser(null);
			
			FlowDeployClient client = getFlowDeployClient(targetUser);
			boolean enabled = client.isAllTriggersEnabled();
			DataMap data = new DataMap();
			data.putBoolean("status", enabled);
			getContext().setResponseContents(new SuccessResponse(data));
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
		logInfo(2620, true);
	}
	
	private FlowDeployClient getFlowDeployClient(McUser targetUser) throws RestException {
		try {
			AsteriaSessionClient asteriaClient = getClient(targetUser);
			return new FlowDeployClient(asteriaClient);
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
	}
	
	private FlowExecuteClient getFlowExecuteClient(McUser targetUser) throws RestException {
		try {
			AsteriaSessionClient asteriaClient = getClient(targetUser);
			return new FlowExecuteClient(asteriaClient);
		}catch(AsteriaClientException e) {
			throw new RestException(5101, e);
		}
	}
	
	private void setExecuteUser(DataMap dataMap, Trigger newTrigger, String oldUserName) 
							throws RestException, DataException {
		String executeUserName = UserUtil.normalizeUserName(dataMap.getString("executeUser"));	
		if(!StringUtil.isEmpty(executeUserName)) {
			if(!UserUtil.isAdministrator(getCurrentUser()))
				throw new RestException(3104);
			
			// The password is only required when the execute user changes
			String password = dataMap.getString("executePassword", 
					!executeUserName.equals(UserUtil.normalizeUserName(oldUserName)));
			AACClient aacClient = getAacClient();
			try {
				if(!aacClient.existUser(getCurrentUser().getAacUser(), executeUserName))
					throw new RestException(4002, "executeUser");

				if(password != null)
					aacClient.getUser(executeUserName, new Password(password.toCharArray()));
			}catch(InvalidPasswordException e) {
				throw new RestException(2401);
			}catch(AsteriaClientException e) {
				throwCommonException(e);
			}
			newTrigger.setExecuteUserName(executeUserName);
		}
	}
	
	private DataMap getTriggerInfoForShow(String requestParamType, 
			String triggerName,  McUser targetUser) throws RestException {
		DataMap data = new DataMap();
		List<Trigger> triggerList = 
			TriggerUtil.getTriggerList(requestParamType, 
											triggerName, getFlowDeployClient(targetUser));
		if(triggerList.size() == 1) {
			TriggerConverter converter = ConverterFactory.getConverterByType(requestParamType);
			data.putDataMap(requestParamType, converter.convertTriggerToDetailMap(triggerList.get(0)));
		}else {
			DataArray<DataMap> array = new DataMapArray();
			data.putDataArray(requestParamType, array);
			TriggerConverter converter = ConverterFactory.getConverterByType(requestParamType);
			for(Trigger trigger : triggerList)
				array.add(converter.convertTriggerToDetailMap(trigger));
		}
		
		return data;
	}
	
	private DataMap getTriggerInfoForList(String requestParamType, 
				McUser targetUser, boolean getAllUsers, boolean needsFuture) 
									throws AsteriaClientException, RestException {
		List<String> triggerTypes = null;
		if(StringUtil.isEmpty(requestParamType))
			triggerTypes = ConverterFactory.getAllTriggerTypes();
		else {
			triggerTypes = new ArrayList<String>();
			triggerTypes.add(ConverterFactory.getTriggerType(requestParamType));
		}
		
		DataMap data = new DataMap();
		FlowDeployClient client = getFlowDeployClient(targetUser);
		for(String triggerType : triggerTypes) {
			Trigger[] triggerList = client.getTriggerList(triggerType, getAllUsers);
			Arrays.sort(triggerList, new TriggerComparator());
			for(Trigger trigger : triggerList) {
				String type = ConverterFactory.getTypeByTrigger(trigger);
				if(StringUtil.isEmpty(requestParamType) || !trigger.getType().equals("schedule")
											|| type.equals(requestParamType) || requestParamType.equals("schedule"))
					if(!getAllUsers || isBelongsToDomain(targetUser.getGroup().getCanonicalName(), 
																		trigger.getOwnerName())) {
						DataArray<DataMap> array = data.getDataMapArray(type);
						if(array == null) {
							array = new DataMapArray();
							data.putDataArray(type, array);
						}
						TriggerConverter converter = ConverterFactory.getConverterByType(type);
						if(needsFuture && trigger.getType().equals("schedule")) {
							if(!trigger.isEnabled())
								continue;
							((ScheduleTrigger)trigger).setNeedsFuture(true);
						}
						array.add(converter.convertTriggerToBasicMap(trigger));
					}
			}
		}
		
		return data;
	}
	
	private DataMap getTriggerInfoForCreate(ArrayList<Trigger> triggerList) throws RestException {
		DataMap data = new DataMap();
		for(Trigger trigger : triggerList) {
			String type = ConverterFactory.getTypeByTrigger(trigger);
			DataArray<DataMap> array = data.getDataMapArray(type);
			if(array == null) {
				array = new DataMapArray();
				data.putDataArray(type, array);
			}
			TriggerConverter converter = ConverterFactory.getConverterByType(type);
			array.add(converter.convertTriggerToBasicMap(trigger));
		}
		return data;
	}
	
	class TriggerComparator implements Comparator<Trigger> {
		@Override
		public int compare(Trigger trigger1, Trigger trigger2) {
			if(trigger1.getOwnerName().equals(trigger2.getOwnerName()))
				return trigger1.getName().compareTo(trigger2.getName());
			else
				return trigger1.getOwnerName().compareTo(trigger2.getOwnerName());
		}
	}
	
	private boolean isBelongsToDomain(String domain, String triggerOwner) {
		String ownerDomain = getDomainName(triggerOwner);
		String prefix = domain.endsWith("/") ? domain : domain + "/";
		return ownerDomain.equals(domain) || ownerDomain.startsWith(prefix);
	}

	private String getDomainName(String userName) {
		int index = userName.lastIndexOf("/");
		String domain = userName.substring(0, index);
		if(StringUtil.isEmpty(domain))
			domain = "/";
		return domain;
	}
	
	private void checkServicesRunningByType(String type) throws RestException {
		checkServiceRunning("FlowService");
		
		if(ConverterFactory.hasSchedule(type))
			checkServiceRunning("Scheduler");
	}
	
	private void checkTypeValid(String type, boolean allowSchedule) throws RestException {
		if(!StringUtil.isEmpty(type))
			if(!ConverterFactory.isSupportedType(type, allowSchedule))
				throw new RestException(2001, "type");
	}
	
	private void checkForExecute(String type) throws RestException {
		String triggerType = ConverterFactory.getTriggerType(type);
		if(triggerType.equals("ftp"))
			throw new RestException(2001, "type");
	}
	
	private void executeTrigger(FlowDeployClient client, McUser targetUser, Trigger trigger) 
												throws AsteriaClientException, RestException {
		if(trigger.getType().equals("schedule")) {
			ScheduleTrigger scheduleTrigger = (ScheduleTrigger)trigger;
			FlowRequest request = new FlowRequest();
			request.setUserName(targetUser.getCanonicalName());
			request.setProjectName(scheduleTrigger.getTriggerObject().getProjectId().getName());
			request.setFlowName(scheduleTrigger.getTriggerObject().getFlowName());
			request.setExecuteMode(scheduleTrigger.getMode());
			request.setSessionId(scheduleTrigger.getScheduleId());
			request.setExecuteUserName(scheduleTrigger.getExecuteUserName());
			request.setParams(scheduleTrigger.getParams());
			
			getFlowExecuteClient(targetUser).post(request, false, true);
		}else if(trigger.getType().equals("pop"))
			client.kickPolling((PollingTrigger)trigger);
		else if(trigger.getType().equals("queue"))
			client.kickPolling((PollingTrigger)trigger);
		else
			throw new RestException(2101, "type");
	}
}
