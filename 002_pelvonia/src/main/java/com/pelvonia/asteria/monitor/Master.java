package com.pelvonia.asteria.monitor;

import java.net.InetAddress;

public class Master extends Watchman
{
    /**
     * Master.
     * 
     * @param serverport server port
     * @param clientport client port
     */
    public Master(int serverport, int clientport)
    {
        super(serverport, clientport);
        setMaster();
    }

    /**
     * Master.
     * 
     * @param serverport server port
     * @param clienthost client host
     * @param clientport client port
     */
    public Master(int serverport, InetAddress clienthost, int clientport)
    {
        super(serverport, clienthost, clientport);
        setMaster();
    }

    /**
     * 파트너의 마지막 상태 정보를 구한다.
     * 
     * @return 상태 정보
     */
    public ProcessStatus getServantStatus()
    {
        return getPartnerStatus();
    }
}
