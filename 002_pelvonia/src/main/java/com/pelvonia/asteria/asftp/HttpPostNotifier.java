package com.pelvonia.asteria.asftp;

import com.pelvonia.asteria.asftp.ftpserver.server.ftp.FtpUser;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpLogger;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/* 
	Sends a POST notification with the path of an uploaded file
    to the user's notification url. */

class HttpPostNotifier {

	/**
	 * One formatter is shared by every notification thread and stamps each result line as
	 * yyyyMMdd-HHmmss.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

	private static String formatTime(Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}
	
	public static void notifyFileUpload(final FtpUser user, final File file, final FtpConfigAdapter config) {
//Only users having a notification url are notified.

		final String url = user.getNotificationURL();
		if(url != null && url.length() > 0) {
			// Notification runs on its own thread, so the caller returns at once and all attempts
			// happen off the caller's thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean done = false;
					try {
//retry until the notification succeeds or the retry count is exhausted
						for(int i=0; !done && i<=config.getFtpConfiguration().getNotificationRetryCount(); i++)
						{
							// The time is taken at the start of each attempt, so every result line
							// shows when that attempt began.
							Date notificationTime = new Date();

							try {
								FtpLogger.instance.info("Starting notification for user=" + user.getName() + " to url=" + url);
								
								HttpClient client = new HttpClient();
								HttpRequest request = new HttpRequest(HttpMethod.POST, new URL(url));
//specify the timeout limit of notification and retry count,we set retry count to 0
								client.setTimeout(config.getFtpConfiguration().getNotificationTimeout());
								// Client-level retries are turned off so that only the outer loop
								// decides the attempt count. That loop runs retry count + 1 times,
								// so a count of 2 gives up to 3 attempts.
								request.setRetryCount(0);
								request.setApacheRetryCount(0);
								// The request body is only the file's canonical path, encoded as
								// UTF-8 bytes.
								request.setBody(file.getCanonicalPath().getBytes("UTF-8"));
//use the httpClient api of asteria platform to send post method to the url
								HttpResponse response = client.execute(request, new HttpLogger() {

									@Override
									public void info(String message) {
										config.getLogger().info(message);
									}

									@Override
									public void error(String message) {
										config.getLogger().error(message);
									}

									@Override
									public void debug(String message) {
										config.getLogger().debug(message);
									}});
								
								// Success ends the loop. A failed response starts the next attempt
								// at once, with no delay.
								if(response.getSuccessful()) {
									user.info(user.getName() 
											+ "," + "\"" + file.getCanonicalPath() + "\","
											+ "" + formatTime(notificationTime) + ","
											+ "Success,\"" + response.getStatusLine() + "\"");

									// mark as successful
									done = true;
								}
								else {
									user.info(user.getName() 
											+ "," + "\"" + file.getCanonicalPath() + "\","
											+ "" + formatTime(notificationTime) + ","
											+ "Fail,\"" + response.getStatusLine() + "\"");
								}
							} catch (Exception e) {
								e.printStackTrace();
								FtpLogger.instance.error("HttpPostNotifier caught an exception", e);

								// getCanonicalPath can itself throw an IOException, so this line
								// uses the absolute path instead.
								user.info(user.getName() 
										+ "," + "\"" + file.getAbsolutePath() + "\","
										+ "" + formatTime(notificationTime) + ","
										+ "Fail,\"" + e.getMessage() + "\"");
							}
						}
					}
					finally {
						// This is logged once after the last attempt, whether or not any attempt
						// succeeded.
						FtpLogger.instance.info("Notification completed for user=" + user.getName() + " to url=" + url);
					}
				}
			}).start();
		}
	}
}
