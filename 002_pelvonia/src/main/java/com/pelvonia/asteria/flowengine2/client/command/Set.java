/*
 * Adds a "stream" parameter to the generic set command, and leaves "session", "request-id" and any
 * call with fewer than two arguments to the superclass. For "set stream TYPE FILE", the type name
 * is turned into a stream type code. The file, resolved through the owner, is loaded into a
 * StreamDataObject. That object is stored with its type and file name as a StreamItem in the
 * owner's parameters. "set stream NULL" stores an item with no file and no stream. Load failures
 * come back as failed responses, while wrong argument counts and unknown names are thrown.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.ArgumentCountException;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.UnknownParameterException;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;

public class Set extends com.pelvonia.asteria.command.Set {

	private static final CommandInfo messages = CommandInfo.getInstance();

	public final static String NAME_SESSION= "session";	//$NON-NLS$
	public final static String NAME_STREAM= "stream";	//$NON-NLS$
	public final static String NAME_REQUESTID= "request-id";	//$NON-NLS$

	public Set() {
		this("set");
	}

	public Set(String name) {
		super(name);
		setUsage(getName() + " NAME VALUE [OPTIONS]");
	}

	public CommandResponse run(String cmd, String[] args) throws CommandException {
		// With fewer than two arguments there is no NAME VALUE pair to inspect, so the superclass
		// handles the call as it would any other parameter.
		if (args.length < 2) {
			return super.run(cmd, args);
		}
		String name= args[0];
		if (name.equals(NAME_SESSION) || name.equals(NAME_REQUESTID)) {
			return super.run(cmd, args);
		} else if (name.equals(NAME_STREAM)) {
			String strType= args[1];
			int type= StreamType.strToType(strType);
			// Checked before the zero-type rejection, so "NULL" (any case) is accepted whatever
			// strToType returns for it; it must be the whole command, as in "set stream NULL".
			if (strType.equalsIgnoreCase("NULL")) {
				if (args.length != 2) {
					throw new ArgumentCountException();
				}
				getOwner().setParam(name, new StreamItem(type));
				return new CommandResponse();
			}  else if (type == 0) {
				return new CommandResponse(messages.getMessage(
					2019, strType), false);
			}
			// Only three arguments are valid here, "stream", TYPE and FILE; two or four or more
			// throw ArgumentCountException.
			switch (args.length) {
			case 3: {
				String filename= args[2];
				try {
					StreamDataObject stream= null;
					// Type 8 skips StreamFactory: the file is parsed into a DOM Document here and
					// wrapped in a StreamDataParameterList.
					if (type == 8) {
						DOMUtil dom= DOMUtil.newInstance();
						BufferedInputStream bis= null;
						try {
							bis= new BufferedInputStream(new FileInputStream(getOwner().getFile(filename)));
							Document doc= dom.parse(bis);
							stream= new StreamDataParameterList(doc);
						} catch (IOException e) {
							// Read and parse failures both become StreamException 2078, which the
							// outer catch turns into a failed response.
							throw new StreamException(2078);
						} catch (ProcessorException e) {
							throw new StreamException(2078);
						} finally {
							// The stream is closed whether or not parsing succeeded; an error on
							// close is dropped so it cannot hide the real outcome.
							if (bis != null) {
								try {
									bis.close();
								} catch (IOException e) {}
							}
						}
					} else {
						StreamFactory factory= StreamFactory.getInstance(type);
						// XML-based factories get Normalize set to false before the file is read.
						if (factory instanceof StreamFactoryXML) {
							((StreamFactoryXML)factory).addProperty("Normalize", "false");
						}
						stream=  factory.create(getOwner().getFile(filename));
					}
					// The file name is kept with the stream so toString can show it, e.g.
					// TYPE[orders.xml].
					getOwner().setParam(name, new StreamItem(type, filename, stream));
				} catch (CompileException e) {
					return new CommandResponse(e.getMessage(), false);
				} catch (StreamException e) {
					return new CommandResponse(e.getMessage(), false);
				}
			} break;
			default:
				throw new ArgumentCountException();
			}
		} else {
			throw new UnknownParameterException(name);
		}
		return new CommandResponse();
	}

	/**
	 * Value stored in the owner's parameters under "stream". toString prints "NULL" for type 0 and
	 * otherwise the type name with the file name in brackets. The one-argument constructor leaves
	 * the file name and the stream null.
	 */
	public static class StreamItem {
		private int _type;
		private String _filename= null;
		private StreamDataObject _stream= null;

		public StreamItem(int type) {
			_type= type;
		}

		public StreamItem(int type, String filename, StreamDataObject stream) {
			_type= type;
			_filename= filename;
			_stream= stream;
		}

		public String toString() {
			if (_type == 0) {
				return "NULL"; //$NON-NLS-1$
			}
			return StreamType.toString(_type) + "[" + _filename + "]";	//$NON-NLS$
		}

		public int getType() {
			return _type;
		}

		public String getFileName() {
			return _filename;
		}

		public StreamDataObject getStream() {
			return _stream;
		}

	}

}
