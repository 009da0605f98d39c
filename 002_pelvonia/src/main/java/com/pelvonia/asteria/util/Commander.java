package com.pelvonia.asteria.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.concurrent.FutureTask;

/**
 * Excute command line utility.
 *
 */
public class Commander {
	
	/** command excution result stdout. */
	private Vector<String> vecOsOutput;
	
	/** command excution result stderr. */
	private Vector<String> vecErrorOsOutput;
	
	/**
	 * command and arguments
	 */
	private String[] commands;
	
	/**
	 * set command and arguments
	 * @param strCommand command and arguments
	 */
	public void SetCommand(String strCommand)
	{
		int iCount = SpaceCount(strCommand);
		commands = null;
		commands = new String[iCount + 1];
		
		int iStart = 0;
		int iEnd = 0;

		for(int i = 0; i < (iCount+1); i++)
		{
			iEnd = strCommand.indexOf(" ", iStart);
			if(iEnd==-1) {
				commands[i] = strCommand.substring(iStart);
				break;
			}
			
			commands[i] = new String(strCommand.substring(iStart,iEnd));
			iStart = iEnd+1;
		}
	}
	
	/**
	 * execute command and arguments.
	 * @return true if command exited with code 0, otherwise false
	 * @throws Exception
	 */
	public boolean exec() 
		throws Exception
	{
		return exec(commands);
	}
	
	/**
	 * execute command and arguments
	 * @param sCmd command and arguments
	 * @return true if command exited with code 0, otherwise false (also false if command runtime not available)
	 * @throws Exception
	 */
	public boolean exec(String[] sCmd) 
		throws Exception 
	{
		Runtime rt = Runtime.getRuntime();
		if(rt==null) return false;

		Process pr = rt.exec(sCmd);

		// Standard error is read beside standard output, so neither pipe fills while the other is read.
		InputStream eis = pr.getErrorStream();
		FutureTask<Vector<String>> errorReader = new FutureTask<Vector<String>>(() -> StreamToVector(eis));
		new Thread(errorReader).start();

		InputStream is = pr.getInputStream();
		vecOsOutput = StreamToVector(is);
		vecErrorOsOutput = errorReader.get();

		try {
			pr.waitFor();
		} catch (Exception ex) {
			throw ex;
		}
		if(pr.exitValue() == 0) {
			pr.destroy();
			return true;
		}
		pr.destroy();
		return false;
	}
	
	/**
	 * command excution result stdout getter
	 * @return command excution result stdout
	 */
	public String[] response()
	{
		if(vecOsOutput==null || vecOsOutput.size()==0) return new String[0];
		String[] res = new String[vecOsOutput.size()];
		for(int i = 0;i < res.length;i++)
		{
			System.out.println("loop["+i+"]");
			res[i] = vecOsOutput.get(i);
		}
		return res;
	}
	
	/**
	 * command excution result stderr getter
	 * @return command excution result stderr
	 */
	public String[] responseError()
	{
		if(vecErrorOsOutput==null || vecErrorOsOutput.size()==0) return new String[0];
		String[] res = new String[vecErrorOsOutput.size()];
		for(int i = 0;i < res.length;i++)
		{
			System.out.println("loop["+i+"]");
			res[i] = vecErrorOsOutput.get(i);
		}
		return res;
	}
	
	private Vector<String> StreamToVector(InputStream _is) throws Exception
	{
		@SuppressWarnings("resource")
		Vector<String> Vec = new Vector<String>();
		BufferedReader br;
		br = new BufferedReader(new InputStreamReader(_is));
		String strTemp;
		while((strTemp = br.readLine()) != null)
		{
			Vec.add(strTemp);
		}
		return Vec;
	}
	
	private int SpaceCount(String command)
	{
		int i = 0;
		int spaceCount = 0;
		while((i=command.indexOf(" ",i))!=-1)
		{
			spaceCount++;
			i++;
		}
		return spaceCount;
	}

}
