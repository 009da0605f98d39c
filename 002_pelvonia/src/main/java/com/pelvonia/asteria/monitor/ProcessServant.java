/*
 * Sets up the child process's link to the monitor from system properties. Unless
 * asteria.monitor.self is set, it starts a Servant on the given ports with a provider that wraps
 * the caller's provider and records stop requests. The other methods forward to that servant or
 * provider, and do nothing or report false when none was created.
 */
package com.pelvonia.asteria.monitor;

/**
 * ProcessServant
 */
public class ProcessServant
{
	private Servant _servant = null;
	private ProcessServantCommandProvider _commandProvider = null;
	private String _processname = null;
	private boolean _buselogserver = false;
	
	/**
	 * 생성자
	 * @exception NMONException
	 */
	public ProcessServant() throws NMONException
	{
		this(null);
	}

	/**
	 * 생성자
	 * @param provider 커맨드 프로바이더
	 * @exception NMONException
	 */
	public ProcessServant(ICommandProvider provider) throws NMONException
	{
		_processname = System.getProperty("asteria.monitor.process.name");

		String self = System.getProperty("asteria.monitor.self");
		if (self == null) {
			String serverport = System.getProperty("asteria.monitor.port.server");
			String clientport = System.getProperty("asteria.monitor.port.client");
			if (serverport == null || clientport == null) {
				// Both port properties are required unless running as self.
				throw new NMONException("Can not initialize servant.");
			}

			try {
				// The client-port value is passed as Servant's first argument and the server-port
				// value as its second; a non-numeric value throws NumberFormatException, which the
				// catch below handles.
				_servant = new Servant(Integer.parseInt(clientport), Integer.parseInt(serverport));
				_commandProvider = new ProcessServantCommandProvider(provider);
				_servant.setCommandProvider(_commandProvider);
				_servant.start();
			} catch (Exception e) {
				// On any failure the started servant is terminated and both fields are reset
				// before the wrapped exception propagates.
				if (_servant != null) {
					_servant.terminate();
					_servant = null;
				}

				_commandProvider = null;

				throw new NMONException(e);
			}
		}

		// Boolean.valueOf gives false for a missing property or any value other than a
		// case-insensitive true.
		_buselogserver = Boolean.valueOf(System.getProperty("asteria.monitor.uselogserver")).booleanValue();
	}

	/**
	 * 서번트를 종료한다
     */
	public void terminate()
	{
		if (_servant != null) {
			_servant.terminate();
		}
	}

	/**
	 * 상태값을 지정한다
	 * @param status
     */
	public void setSelfStatus(ProcessStatus status)
	{
		if (_servant != null) {
			_servant.setSelfStatus(status);
		}
	}

	/**
	 * 종료(stop) 요청 여부를 반환한다
	 * @return  종료요청 여부
	 */
	public boolean isStopRequest()
	{
		return (_commandProvider == null) ? false : _commandProvider.isStopRequest();
	}

	/**
	 * 프로세스명을 반환한다
	 * @return 프로세스명
	 */
	public String getProcessName()
	{
		return _processname;
	}

	/**
	 * LogServer를 사용하여 로그를 출력하는지 여부를 반환한다
	 * @return  useLogServer
	 */
	public boolean isUseLogServer()
	{
		return _buselogserver;
	}
}
