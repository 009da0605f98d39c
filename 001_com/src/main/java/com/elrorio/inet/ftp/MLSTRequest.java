/*
 * Sends one MLST command for a path and parses the second line of the positive reply into an
 * FtpFile, which getFile then returns. setFilename must be called before execute. An empty name
 * sends MLST with no argument.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Assert;

import java.io.BufferedReader;
import java.io.StringReader;

public final class MLSTRequest extends AbstractRequest {
	private static final String COMMAND = "MLST";
	private static final MLSDParser PARSER = new MLSDParser();

	private String filename;
	private FtpFile file;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		Assert.notNull(filename);
		this.filename = filename;
	}

	public FtpFile getFile() {
		return file;
	}

	public boolean isValid() {
		return filename != null;
	}

	public void execute(ClientProtocolInterpreter interpreter) throws FtpException {
		Assert.notNull(interpreter);
		assertIsValid();

		String command = filename.length() > 0 ? COMMAND + " " + filename : COMMAND;

		interpreter.sendCommand(command);
		String reply = interpreter.receiveReply();
		assertIsPositive(reply);

		BufferedReader reader = new BufferedReader(new StringReader(reply));

		try {
			// The first reply line is the status line, so it is skipped. The second line carries
			// the facts for the file and is handed to MLSDParser.
			reader.readLine();

			String line = reader.readLine();

			if (null == line) {
				throw new Exception("Invalid response.");
			}

			file = PARSER.parse(line);
		} catch (Exception e) {
			throw new FtpException(e.getMessage(), e);
		}
	}
}
