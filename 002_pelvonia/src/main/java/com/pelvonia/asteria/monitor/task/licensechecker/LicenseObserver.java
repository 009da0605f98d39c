package com.pelvonia.asteria.monitor.task.licensechecker;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.monitor.MailInfo;
import com.pelvonia.asteria.monitor.NMONException;
import com.pelvonia.asteria.version.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Observe and Check expire date of license
 */
public class LicenseObserver {

	private static final int MAIL_WARNING 	= 11;
	private static final int MAIL_EXPIRED 	= 12;
	
	private static final int LOG_WARNING 	= 2011;
	private static final int LOG_EXPIRED 	= 2012;
	
	private static final long  MILLIS_PER_DAY = 24*60*60*1000; 
	private static final String FLOW_SERVICE_ID = "FlowService";
	
	private Logger 	 _log;
	private Date     _expiryTime;
	private MailInfo _mailInfo;
	private List<Integer>	_warningList;
	private boolean 		_bActive = true;
	
	/**
	 * Constructor
	 * @param Date expiryTime
	 */
	public LicenseObserver(Date expiryTime) {
		_expiryTime = expiryTime;
	}
	
	/**
	 * Update expire Date of license 
	 * @param Date expiryTime
	 */
	public void updateExpiryTime(Date expiryTime) {
		// A null date never replaces a known one. Any accepted update re-arms check(), which is
		// disabled after expiry handling.
		if(_expiryTime != null && expiryTime == null) {
			return;
		}
		_expiryTime = expiryTime;
		_bActive = true;
	}
	
	public Date geExpiryTime() {
		return _expiryTime;
	}
	
	/**
	 * Set Logger object
	 * @param log
	 */
	public void setLogger(Logger log) {
		_log = log;
	}
	
	/**
	 * Get Logger
	 */
	public Logger getLogger() {
		return _log;
	}
	
	/**
	 * Set MailInfo 
	 * @param mailInfo
	 */
	public void setMailInfo(MailInfo mailInfo) {
		_mailInfo = mailInfo;
	}
	
	/**
	 * Get MailInfo
	 */
	public MailInfo getMailInfo() {
		return _mailInfo;
	}
	
	/**
	 * Add Number of days before getting expire date
	 * @param day : number of days
	 */
	public void addWarning(int day) {
		// Duplicate days are allowed. All copies are removed in the same pass, so they produce one
		// warning.
		if(_warningList == null) {
			_warningList = new LinkedList<Integer>();
		}
		_warningList.add(day);
	}
	
	/**
	 * Check expiry date
	 * If it needs warning or expired, then notify.
	 */
	public void check() {
		// After expiry has been handled once, checks stay silent until updateExpiryTime is called.
		if(_bActive == false) {
			return;
		}
		
		// No records for expire date, not to make errors
		if(_expiryTime == null) {
			return;
		}
		
		long current = System.currentTimeMillis();
		// Expiry fires only after the expiry time plus one day, which gives a one-day grace
		// period.
		if(current > _expiryTime.getTime() + MILLIS_PER_DAY) {			
			if(_log != null) {				
				_log.warn(LOG_EXPIRED);
			}

			if(_mailInfo != null) {
				try {
					_mailInfo.send(MAIL_EXPIRED, ProductInfo.getName());
				} catch (NMONException e) {
					e.printStackTrace();
				}
			}
			
			// stops FlowService
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// stops FlowService
						Control.stop(FLOW_SERVICE_ID);
						
						// wait 5minutes for stopping
						int wait = 300;
						// Polls the status once per second. After 300 polls without status 4 the
						// service is killed. An interrupt ends the wait without killing it.
						while(true) {
							// stopped? (status 4)
							if(Control.status(FLOW_SERVICE_ID) == 4) {
								break;
							}
							wait--;
							
							// sleep 1second
							sleep(1000);
							if(wait <= 0) {
								Control.kill(FLOW_SERVICE_ID);
								break;
							}
						}
					} catch (InterruptedException e) {
						// nop
					}
				}
			};
			
			// run Thread
			t.start();			
			_bActive = false;
		} else {
			int d = getDaysOfWarning(current);
			if(d != -1) {
				if(_log != null) {
					_log.warn(LOG_WARNING, Integer.toString(d));
				}

				if(_mailInfo != null) {
					try {
						Object[] args = new Object[3];
						args[0] = d;
						// The receiver can format the expiry date with a pattern of its own
						// choosing.
						args[1] = new Formatter(); 
						args[2] = ProductInfo.getName();

						_mailInfo.send(MAIL_WARNING, args);
					} catch (NMONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the observer's expiry time when format is called, not when the Formatter was created.
	 */
	public class Formatter {
		public String format(String pattern) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			return f.format(_expiryTime);
		}
	}
	
	/**
	 * Returns -1 if no threshold was crossed, otherwise the remaining days plus one. For example,
	 * 2.5 days left gives 2 + 1 = 3. Crossed thresholds are removed, so each warns once.
	 */
	private int getDaysOfWarning(long current) {
		if(_warningList == null) {
			return -1;
		}
		
		int ret = -1;
		Iterator<Integer> it = _warningList.iterator();
		while(it.hasNext()) {
			long n = it.next();
			long d = _expiryTime.getTime() - (n * MILLIS_PER_DAY);
			if(d < current) {
				if(ret == -1 || ret > n) {
					ret = (int)n;
				}
				it.remove();
			}
		}
		
		if(ret != -1) {
			ret = (int)((_expiryTime.getTime() - current) / MILLIS_PER_DAY + 1);
		}
		
		return ret;
	}
}
