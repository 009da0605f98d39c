/*
 * Nine named states a request's processing can be in, including two retry waits.
 */
package com.pelvonia.asteria.warp.monitor;

public enum RequestProcessStatus {
	Start, WaitProcess, Process, Cancel, Stop, Finish, WaitAutoRetry, WaitManualRetry, Error;
}
