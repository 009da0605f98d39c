package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.ftpserver.io.Logger;

/****************************************************
 * 클래스 개요 :  FTP Service의 log 어댑터
 * 			log level을 FTP Service 기반으로 변환
 ****************************************************/
class LogAdapter extends Logger {

	/***********************************
	 * 메소드 개요 : FTP 서버의 log level(0~3)에 맞는 FtpLogger 메소드로 기록
	 ***********************************/
    public void _write(int level, String message) {
        // Levels 1 and 2 both go to info. Any level outside 0 to 3 is dropped.
        if(level == 0) 
        	FtpLogger.instance.debug(message);
        else if(level == 1)
        	FtpLogger.instance.info(message);
        else if(level == 2)
        	FtpLogger.instance.info(message);
        else if(level == 3)
        	FtpLogger.instance.error(message);
    }

    /**
     * Nothing to release; FtpLogger.instance is shared and stays open.
     */
    public void dispose() {
    }
}
