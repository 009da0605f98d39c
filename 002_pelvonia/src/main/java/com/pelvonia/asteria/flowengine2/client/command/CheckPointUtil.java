package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.UnknownParameterException;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * CheckPoint 명령에서 사용되는 명령 옵션 파싱과 정보 출력을 위한 유틸리티
 */
public class CheckPointUtil {
	/**
	 * The colon ends each prefix, so "-p:" never matches a "-pn:" or "-ps:" argument and the order
	 * of the tests below does not change the result.
	 */
	private static final String OWNER_SERVERID_PREFIX  = "-o:";
    private static final String DATE_PREFIX  = "-d:";
    private static final String PROJECT_PREFIX  = "-p:";
    private static final String FLOW_PREFIX  = "-f:";
    private static final String STATUS_PREFIX  = "-s:";
    private static final String PAGENUM_PREFIX  = "-pn:";
    private static final String PAGESIZE_PREFIX  = "-ps:";
    
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in
     * synchronized on it. The output is eight digits: year, month, day.
     */
    private static SimpleDateFormat _sdf = new SimpleDateFormat("yyyyMMdd");
    
    /**
     * Parsed query options. An option that is not given keeps the value set here: empty text, page
     * 1, or 50 items per page.
     */
    public static class Option {
 	   /**
         * CheckPoint 프로젝트 소유 서버 ID
         */
        String _serverId = "";
        /**
         * CheckPoint 날짜
         */
        String _date = "";
        /**
         * CheckPoint 프로젝트 이름
         */
        String _project = "";
        /**
         * CheckPoint 플로우 이름
         */
        String _flow = "";
        /**
         * CheckPoint 상태
         */
        String _status = "";

        /**
         * 화면에 표시 될 페이지 번호 (1부터 시작)
         */
        int _pageNum = 1;
        
        /**
         * 한번에 표시될 아이템 갯수
         */
        int _pageSize = 50;
    }

    /**
     * CheckPoint 조회 명령에 대한 옵션을 파싱 한다.
     * @param args 파싱할 옵션
     * @param start 파싱을 시작할 파라미터 인덱스
     * @param initDateByToday 날짜 옵션이 없을 경우 오늘 날짜를 사용할 것인지 설정 한다.
     * true일 경우 오늘 날짜, false 일 경우 빈 문자열로 설정 한다.
     * @return 파싱한 결과를 담은 {@link Option} 객체
     * @throws CommandException 파싱중 오류가 발생하였을 경우
     */
    public static Option parseOption(String[] args, int start, boolean initDateByToday) throws CommandException{
        // If the same option is given twice, the later value overwrites the earlier one.
        Option ret = new Option();
        
        // When start is at or beyond args.length, the loop does nothing and only the defaults are
        // returned.
        for( int i = start, n = args.length; i < n ; ++ i ){
            String option = args[i];

            if( option.startsWith(OWNER_SERVERID_PREFIX)){
                ret._serverId = option.substring(OWNER_SERVERID_PREFIX.length());
            }else if( option.startsWith(DATE_PREFIX)){
                ret._date = option.substring(DATE_PREFIX.length());
            }else if( option.startsWith(PROJECT_PREFIX )){
                ret._project = option.substring(PROJECT_PREFIX.length());
            }else if( option.startsWith(FLOW_PREFIX )){
                ret._flow = option.substring(FLOW_PREFIX.length());
            }else if( option.startsWith(STATUS_PREFIX )){
                ret._status = option.substring(STATUS_PREFIX.length());
            }else if( option.startsWith(PAGENUM_PREFIX )){
                // Only the number format is checked. Zero or negative page values are accepted as
                // given.
                try{
                    ret._pageNum = Integer.parseInt(option.substring(PAGENUM_PREFIX.length()));
                }catch(NumberFormatException e){
                    throw new CommandException("Invalid option. [" + option + "]");
                }
            }else if( option.startsWith(PAGESIZE_PREFIX )){
                try{
                    ret._pageSize = Integer.parseInt(option.substring(PAGESIZE_PREFIX.length()));
                }catch(NumberFormatException e){
                    throw new CommandException("Invalid option. [" + option + "]");
                }
            }else{
                // Any argument without a known prefix ends the whole parse, so one bad argument
                // rejects the command.
                throw new UnknownParameterException(option);
            }
        }
        
        // Today's date is filled in only after the loop, so an explicit "-d:" value takes
        // priority. "-d:" with nothing after it counts as empty and also gets today's date.
        if( initDateByToday){
            if( StringUtil.isEmpty(ret._date)){
                synchronized (_sdf){
                    ret._date = _sdf.format(new Date());
                }
            }
        }
        
        return ret;
    }
    
    /**
     * {@link CheckPointInfo}를 텍스트 형태의 {@link CommandResponse} 객체로 변환 한다.
     * @param info 변환할 {@link CheckPointInfo} 객체
     * @return {@link CheckPointInfo}를 통한 텍스트 형태의 {@link CommandResponse} 객체
     */
    public static CommandResponse getResponse( CheckPointInfo info ){
        // A new formatter is made on each call, so this method needs no lock, unlike the shared
        // _sdf.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        StringBuilder  buf = new StringBuilder(256);
        
        // A null info gives a response with empty text.
        if( info != null ){
            buf.append("Status: " + info.getRequestStatus()).append('\n');
            buf.append("Project: " + info.getProject()).append('\n');
            buf.append("Flow: " + info.getFlow()).append('\n');
            buf.append("Owner: " + info.getProjectOwner()).append('\n');
            buf.append("Start: " + sdf.format(info.getStart())).append('\n');
            
            String checkPointStatus = info.getCheckPointStatus(); 
            if( !StringUtil.isEmpty(checkPointStatus)){
                buf.append("CheckPointStatus: " + checkPointStatus).append('\n');
            }
            
            Date endDate = info.getEnd(); 
            // A time of 0 or less is treated as not set, the same as null.
            if( endDate != null &&  endDate.getTime() > 0 ){
                buf.append("End: " + sdf.format(endDate)).append('\n');
            }
            
            // The restart status is shown only together with a restart date.
            Date restartDate = info.getReStart(); 
            if( restartDate != null && restartDate.getTime() > 0 ){
                buf.append("Restart: " + sdf.format(restartDate)).append('\n');
                buf.append("ResartCheckPointStatus: " + info.getCheckPointReStartStatus()).append('\n');
            }
            
            String ownerServerId = info.getOwnerServerId(); 
            if( !StringUtil.isEmpty(ownerServerId)){
                buf.append("OwnerServerId: " + ownerServerId).append('\n');
            }
            
            String queueTypeName = info.getRequestQueueTypeName(); 
            if( !StringUtil.isEmpty(queueTypeName)){
                buf.append("QueueTypeName: " + queueTypeName).append('\n');
            }
            
            String retryCount = String.valueOf(info.getRetryCount()); 
            if( !StringUtil.isEmpty(retryCount)){
                buf.append("RetryCount: " + retryCount).append('\n');
            }
            
            String maxRetryCount = String.valueOf(info.getMaxRetryCount()); 
            if( !StringUtil.isEmpty(maxRetryCount)){
                buf.append("MaxRetryCount: " + maxRetryCount).append('\n');
            }
            
            String retryInterval = String.valueOf(info.getRetryInterval()); 
            if( !StringUtil.isEmpty(retryInterval)){
                buf.append("RetryInterval: " + retryInterval).append('\n');
            }
            
            Date nextRetrytime = info.getNextRetryTime();
            if ( nextRetrytime != null && nextRetrytime.getTime() > 0 ){
                buf.append("NextRetrytime: " + sdf.format(nextRetrytime)).append('\n');
            }
            
            String startServerId = String.valueOf(info.getStartServerId()); 
            if( !StringUtil.isEmpty(startServerId)){
                buf.append("StartServerId: " + startServerId).append('\n');
            }
            
            String otherServerRetry = String.valueOf(info.canOtherServerRetry()); 
            if( !StringUtil.isEmpty(otherServerRetry)){
                buf.append("OtherServerRetry: " + otherServerRetry).append('\n');
            }
        }
        return new CommandResponse(buf.toString());
    }
    
    /**
     * 지정한 {@link FlowAdminClient}를 통한 작업 요청 ID와 날짜에 해당하는 {@link CheckPointInfo}를 가져온다.
     * @param client {@link FlowAdminClient} 객체
     * @param requestId 작업 요청 ID
     * @param date 날짜. 비어 있으면 조회 가능한 모든 날짜를 최근 순으로 검색한다.
     * @return 조회된 {@link CheckPointInfo} 객체. 찾지 못하면 null
     * @throws FlowClientException
     */
    public static CheckPointInfo getInfo(FlowAdminClient client, String requestId, String date)throws FlowClientException{
        String[] dates = null;
        // With no date given, every date that has a checkpoint table is searched. If the list is
        // null, only today's date is searched.
        if( StringUtil.isEmpty(date)){
            dates = getDateList(client);
            if( dates == null ){
                synchronized (_sdf){
                    dates = new String[]{ _sdf.format(new Date())};
                }
            }
        }else{
            dates = new String[]{date};
        }
        
        // 최근(큰값)부터 검색
        Arrays.sort(dates); 
        // The dates are fixed-width yyyyMMdd digits, so sorting them as text puts them in time
        // order and the last entry is the most recent.
        for( int i = dates.length - 1 ; i >= 0 ; -- i ){ 
            // Only the request ID is used as a filter, and page 1 with size 1 is enough because
            // only the first match is used.
            CheckPointInfo[] infos = client.listRequestWithCheckPoint(dates[i], requestId, "", "", "", "", "", "", "", "", 1, 1 );
            if( infos != null && infos.length > 0 ){
                return infos[0];
            }
        }
        
        return null;
    }
    
    /**
     * 지정한 클라이언트로 부터 날짜 목록을 조회 한다.
     * @param client {@link FlowAdminClient}
     * @return 조회된 날짜 목록
     * @throws FlowClientException
     */
    private static String[] getDateList(FlowAdminClient client) throws FlowClientException {
        // The text after the last underscore of each table name is used as the date. A name with
        // no underscore is kept whole, because lastIndexOf gives -1 and -1 + 1 = 0. Example:
        // "ABC_DEF" becomes "DEF". The entries of the returned array are overwritten.
        String[] tables = client.getCheckPointTableList();
        int n = tables.length;
        for (int i = 0; i < n; i++) {
            tables[i] = tables[i].substring(tables[i].lastIndexOf('_') + 1);
        }
        return tables;
    }
}
