/*
 * Watches a license expiry date and reacts as it approaches and passes. check() is meant to be
 * called repeatedly. Once the expiry plus one day has passed, it logs and mails an expiry notice,
 * then starts a thread that stops the FlowService and kills it if its status does not return 4
 * within about 300 seconds, and then deactivates itself. Before that point, getDaysOfWarning
 * consumes registered day thresholds, and check() logs and mails the remaining day count when one
 * is crossed.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.version.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//-------------------------------------------------------------------
public class LicenseObserver
{
    /**
     * Message identifiers passed to MailInfo.send and Logger.warn for the warning and expiry
     * notices.
     */
    private static final int MAIL_WARNING = 11;
    private static final int MAIL_EXPIRED = 12;
    private static final int LOG_WARNING = 2011;
    private static final int LOG_EXPIRED = 2012;

    private static final long MILLIS_PER_DAY = 86400 * 1000L;
    private static final String FLOW_SERVICE_ID = "FlowService";

    private Logger _log;
    private Date _expiryTime;
    private MailInfo _mailInfo;

    /**
     * Day thresholds before expiry; created lazily and may hold duplicates; entries are removed
     * once crossed, so each fires only once and updateExpiryTime does not restore them.
     */
    private List<Integer> _warningList;

    /**
     * Cleared after expiry handling so the shutdown starts once; set again by updateExpiryTime.
     */
    private boolean _bActive = true;

    public LicenseObserver(Date expiryTime)
    {
        _expiryTime = expiryTime;
    }

    public void updateExpiryTime(Date expiryTime)
    {
        // A null update never clears a known expiry, and the observer then also stays inactive if
        // it had been deactivated.
        if (_expiryTime != null && expiryTime == null) {
            return;
        }

        _expiryTime = expiryTime;
        _bActive = true;
    }

    public Date geExpiryTime()
    {
        return _expiryTime;
    }

    public void setLogger(Logger log)
    {
        _log = log;
    }

    public Logger getLogger()
    {
        return _log;
    }

    public void setMailInfo(MailInfo mailInfo)
    {
        _mailInfo = mailInfo;
    }

    public MailInfo getMailInfo()
    {
        return _mailInfo;
    }

    public void addWarning(int day)
    {
        if (_warningList == null) {
            _warningList = new LinkedList<Integer>();
        }
        _warningList.add(day);
    }

    public void check()
    {
        if (!_bActive) {
            return;
        }

        if (_expiryTime == null) {
            return;
        }

        long current = System.currentTimeMillis();

        // One day of grace: with expiry at midnight, the expiry branch runs only after the
        // following midnight.
        if (current > _expiryTime.getTime() + MILLIS_PER_DAY * 1) {
            if (_log != null) {
                _log.warn(LOG_EXPIRED);
            }
            if (_mailInfo != null) {
                try {
                    _mailInfo.send(MAIL_EXPIRED, ProductInfo.getName());
                } catch (NMONException e) {
                    e.printStackTrace();
                }
            }
            // 最大300秒停止を待ち、停止しなければ強制終了する
            Thread t = new Thread()
                    {
                        @Override
                        public void run() {
                            try {
                                Control.stop(FLOW_SERVICE_ID);
                                int wait = 300;
                                do {
                                    // Status is polled before each one-second sleep, so at most
                                    // 300 polls happen before the kill.
                                    if (Control.status(FLOW_SERVICE_ID) == 4) {
                                        return;
                                    }
                                    wait--;
                                    sleep(1000);
                                } while (wait > 0);
                                Control.kill(FLOW_SERVICE_ID);
                            } catch (InterruptedException ignore){
                            }
                        }
            };
            t.start();
            _bActive = false;
            return;
        }

        // Reached before expiry or within the grace day; -1 means no threshold was newly crossed.
        int days = getDaysOfWarning(current);
        if (days != -1) {
            if (_log != null) {
                _log.warn(LOG_WARNING, Integer.toString(days));
            }
            if (_mailInfo != null) {
                try {
                    // The Formatter passed with the day count and product name renders the expiry
                    // date with any SimpleDateFormat pattern.
                    _mailInfo.send(MAIL_WARNING, new Object[] {days, new Formatter(),ProductInfo.getName()});
                } catch (NMONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private int getDaysOfWarning(long current)
    {
        if (_warningList == null) {
            return -1;
        }

        int ret = -1;
        Iterator<Integer> it = _warningList.iterator();
        while (it.hasNext()) {
            long warnDays =  it.next();
            // Example: with warnings 7 and 3 and expiry 2.5 days away, both thresholds are crossed
            // and removed in one pass, and a single warning is issued.
            long warnTime = (_expiryTime.getTime() - (warnDays * MILLIS_PER_DAY));
            if (warnTime < current) {
                if (ret == -1 || ret > warnDays) {
                    ret = (int)warnDays;
                }
                it.remove();
            }
        }
        if (ret != -1) {
        	//同一日の場合は1を返却。
            ret = (int)((_expiryTime.getTime() - current) / MILLIS_PER_DAY + 1);
        }
        return ret;
    }

    /**
     * Inner class, so it reads the observer's current _expiryTime when format is called, not when
     * it is created.
     */
    public class Formatter
    {
        public String format(String fmt)
        {
            SimpleDateFormat fmat = new SimpleDateFormat(fmt);
            return fmat.format(_expiryTime);
        }
    }
}
