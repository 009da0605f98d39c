package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.parallel.data.ParallelRequest;
import com.pelvonia.asteria.flowengine2.parallel.data.ParallelResponse;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 병렬처리 요청에 따른 처리를 진행하기 위한 워커 인터페이스.<br>
 * @see ParallelRequest 
 */
public interface ParallelWorker {
	/**
	 * This differs from the "_" that ParallelManager puts between the request id and the component
	 * name.
	 */
	public static final String REQUEST_ID_SEPARATOR = "-";
	/**
	 * 요청 처리 워커의 상태 값.
	 */
	public static enum STATUS {
		/**
		 * 요청 처리 후, 처리를 완료함.
		 */
		DONE,
		/**
		 * 요청 처리를 중단함.
		 */
		KILL,
		/**
		 * 요청 처리 중 에러가 발생함.
		 */
		ERROR,
		/**
		 * 요청 처리 중 타임 아웃이 발생함.
		 */
		TIMEOUT,
		/**
		 * 요청이 처리대기 상태임.
		 */
		WAIT,
	}
	/*
	 * 요청 스레드 실행에 대한 예외 처리 방식
	 *  - CONTINUE : 예외가 발생해도 다른 요청 항목 수행을 계속한다. (예외가 발생한 항목은 다시 실행하지 않는다.)
	 *  - CANCEL : 예외가 발생하면 즉시 요청 처리를 중단한다.
	 * @see ParallelRequest 
	 */
	public static enum EXCEPTION_EXECUTE_MODE {
		/**
		 * CONTINUE is the declared default (DEFAULT_EXCEPTION_MODE).
		 */
		CONTINUE, CANCEL
	}
	
	/**
	 * Worker 대기 시간 기본값 - milli second(60초)
	 */
	public static final int DEFAULT_WAIT_TIME = 60*1000;
	/**
	 * Thread 최대 개수 기본값 - 32
	 */
	public static final int DEFAULT_MAX_COUNT_OF_THREAD = 32;
	/**
	 * 스레드 실행에 대한 예외 처리 방식 기본값 - EXCEPTION_EXECUTE_MODE.CONTINUE
	 */
	public static final EXCEPTION_EXECUTE_MODE DEFAULT_EXCEPTION_MODE = EXCEPTION_EXECUTE_MODE.CONTINUE;

	/**
	 * work 이름을 취득한다.
	 * @return work 이름
	 */
	public String getName();
	
	/**
	 * 스레드 실행에 대한 예외 처리 방식을 설정한다.
	 * @param exceptionMode 예외 처리 방식
	 */
	public void setExceptionMode(EXCEPTION_EXECUTE_MODE exceptionMode);
	
	/**
	 * 요청 데이터를 받아 플로 실행 처리한다.
	 * 플로 호출 시에는 각 병렬처리 용도에 맞게 병렬처리 배포 컴포넌트에서 설잘된 값을 사용한다.(array 소스 값 또는 명시적인 호출 회수)
	 * @param request 요청모델
	 */
	public void execute(ParallelRequest request, Object obj);

	/**
	 * 처리 결과를 병렬처리 배포 컴포넌트로 전달한다.
	 * 
	 * @return 요청별 처리 결과
	 */
	public ConcurrentHashMap<String, ParallelResponse> waitFinish();
	
	/**
	 * 요청에 따른 병렬처리에 대한 실행 중인 모든 스레드의 요청을 cancel 처리하고 요청 처리를 종료한다.
	 * Worker에는 해당 요청 건에 대한 처리 결과로 KILL이 전달된다.
	 * 수행 중간에 파라미터(mayInterruptIfRunning)를 통해 처리 중인 스레드들을 interrupt할 것인지를 설정한다.
	 * Thread.sleep()에 의해 대기 상태인 경우에는 mayInterruptIfRunning 값에 관계 없이 InterruptedException에 의해 쓰레드를 종료한다.
	 * @param mayInterruptIfRunning 처리 중 이면서, 쓰레드가 대기 중이 아닐 경우 interrupt 처리 여부 설정 값
	 */
	public void cancel(boolean mayInterruptIfRunning);
	
	/**
	 * 병렬처리 배포 컴포넌트의 병렬처리간 데이터 교환을 위한 매니저인 Worker를 파기한다.
	 * 요청에 따라 Worker 객체 생성 후, 작업이 완료되면 필수로 호출해야 한다.
	 */
	public void destroy();
}
