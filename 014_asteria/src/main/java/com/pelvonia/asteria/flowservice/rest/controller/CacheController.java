/*
 * Lists and clears the engine's caches for the cache controller. list reports cached projects, the
 * function libraries found in the requesting user's home directory, or the connection pools
 * visible to that user. clear empties the project and WSDL caches, the general connection pool, or
 * the user access data. The type parameter picks the cache, compared without regard to case, and
 * any other value is rejected as a bad request. Results are wrapped in a SuccessResponse set on
 * the context.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.connection.ConnectionPool;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibHandler;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibInfo;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.SAXParseBreakException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.webservice.WSDLCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.tools.ant.DirectoryScanner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CacheController extends FlowServiceControllerBase {
	private static final String CONTROLLER_NAME = "cache";

	static {
		addSupportedMethod(CONTROLLER_NAME, "list", 1);
		addSupportedMethod(CONTROLLER_NAME, "clear", 2);
	}

	public void list() throws RestException {
		ContentsContext context = getContext();

		String type = getRequiredParameter(context, "type");

		ResponseMap data = new ResponseMap();
		ResponseArray list = new ResponseArray();
		// The array is stored under the type exactly as sent, so type=Project yields the key
		// "Project" even though matching below ignores case.
		data.putResponseArray(type, list);

		if (type.equalsIgnoreCase("project")) {
			Project[] projectList = FlowEngine.getProjectCache().getCacheList();
			int n = projectList.length;
			for (int i = 0; i < n; i++) {
				ResponseMap map = new ResponseMap();
				map.putString("owner", projectList[i].getOwnerName());
				map.putString("name", projectList[i].getName());
				list.add(map);
			}
		} else if (type.equalsIgnoreCase("function")) {
			// Every function entry reports the requesting user as owner, because getFunctionList
			// scans only that user's home directory.
			String owner = getUser().getCanonicalName();
			FunctionLibInfo[] functionList = getFunctionList();
			int n = functionList.length;
			for (int i = 0; i < n; i++) {
				// One entry is emitted per function, so a library file defining three functions
				// gives three entries that share the same file path.
				for (int j = 0; j < functionList[i].getFunctionCount(); j++) {
					ResponseMap map = new ResponseMap();
					map.putString("owner", owner);
					map.putString("file", functionList[i].getFilePath());
					map.putString("name", functionList[i].getFunctionName(j));
					list.add(map);
				}
			}
		} else if (type.equalsIgnoreCase("connection")) {
			// The positions read here follow the order in which getConnectionList fills each item:
			// kind, type, name, use count and last-used date.
			ListItem.Item[] connectionList = getConnectionList();
			int n = connectionList.length;
			for (int i = 0; i < n; i++) {
				ResponseMap map = new ResponseMap();
				map.putString("owner", connectionList[i].getItem(0));
				map.putString("type", connectionList[i].getItem(1));
				map.putString("name", connectionList[i].getItem(2));
				map.putString("count", connectionList[i].getItem(3));
				map.putString("lastUsedDate", connectionList[i].getItem(4));
				list.add(map);
			}
		} else {
			throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Unsupported type.");
		}

		getContext().setContents(new SuccessResponse(data));
	}

	public void clear() throws RestException {
		ContentsContext context = getContext();
		String type = getRequiredParameter(context, "type");

		if (type.equalsIgnoreCase("project")) {
			// Clearing projects also clears the WSDL cache, so both are emptied in a single
			// request.
			FlowEngine.getProjectCache().clear();
			WSDLCache.getInstance().clear();
		} else if (type.equalsIgnoreCase("connection")) {
			getGeneralConnectionManager().clearPool();
		} else if (type.equalsIgnoreCase("user")) {
			FlowEngine.clearAAC();
		} else {
			throw new RestException(Const.ErrorType.ERROR_BAD_REQUEST, "Unsupported type.");
		}

		// A clear returns a success response without data.
		getContext().setContents(new SuccessResponse(null));
	}

	/**
	 * Recursively finds every *.xmp file under the user's home directory and parses each one with
	 * a FunctionLibHandler. It returns only the files that yield function library info. Paths in
	 * the result are relative to the home directory and use forward slashes.
	 */
	private FunctionLibInfo[] getFunctionList() throws RestException {
		try {
			User user = getUser();

			File home = new File(user.getHomeDirectory());
			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(user.getHomeDirectory());
			ds.setCaseSensitive(true);
			ds.setIncludes(new String[] { "**/*.xmp" });
			ds.scan();
			String[] files = ds.getIncludedFiles();

			if (files == null || files.length == 0) {
				return new FunctionLibInfo[0];
			}

			SAXUtil sax = SAXUtil.newInstance();
			FunctionLibInfo[] ret = new FunctionLibInfo[files.length];

			int idx = 0;

			int n = files.length;
			for (int i = 0; i < n; i++) {
				// Scanner paths may use backslashes, and they are normalised so the reported file
				// path and the File lookup use forward slashes.
				String filepath = files[i].replace('\\', '/');

				XMLReader reader = sax.newXMLReader();
				FunctionLibHandler h = new FunctionLibHandler(filepath, true);
				reader.setContentHandler(h);

				// The stream is opened for each file and closed in finally, so a parse failure
				// does not leave it open.
				InputStream is = new BufferedInputStream(new FileInputStream(new File(home, filepath)));
				try {
					reader.parse(new InputSource(is));
				} catch (SAXParseBreakException e) {
					throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
				} catch (SAXException e) {
					throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
				} catch (IOException e) {
					throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
				} finally {
					is.close();
				}

				FunctionLibInfo info = h.getFunctionLibInfo();
				// A null info means the file parsed but is not a function library. It is skipped,
				// and idx counts only the kept entries.
				if (info != null) {
					ret[idx++] = info;
				}
			}
			// 함수 라이브러리가 아닌 파일을 제외하고 배열을 줄인다
			if (idx < files.length) {
				FunctionLibInfo[] temp = new FunctionLibInfo[idx];
				System.arraycopy(ret, 0, temp, 0, temp.length);
				ret = temp;
			}
			return ret;
		} catch (IOException e) {
			throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
		} catch (Throwable t) {
			throw new RestException(Const.ErrorType.SERVER_ERROR, t.getMessage());
		}
	}

	/**
	 * Dumps the general connection pool and keeps the system pools, which have no owner, plus the
	 * pools owned by the requesting user. Each kept pool becomes an item of kind, short type,
	 * name, use count and last-used date, and the items are sorted before being returned as an
	 * array.
	 */
	private ListItem.Item[] getConnectionList() throws RestException {
		ConnectionPool.PoolItem[] items = getGeneralConnectionManager().dumpPool(true);

		String user = getContext().getUserName();
		ArrayList<ListItem.Item> list = new ArrayList<ListItem.Item>();

		int n = items.length;
		for (int i = 0; i < n; i++) {
			if (items[i].getOwner() == null || items[i].getOwner().equals(user)) {
				// The kind label is "system" for ownerless pools and "user" for the caller's own
				// pools.
				String kind = items[i].getOwner() == null ? "system" : "user";
				String type = items[i].getType();
				if (type.endsWith("Connection")) {
					// Removes the 10-character "Connection" suffix, so "FooConnection" becomes
					// "Foo", while a type without the suffix is kept whole.
					type = type.substring(0, type.length() - 10);
				}

				ListItem.Item item = new ListItem.Item(kind);
				item.add(type);
				item.add(items[i].getName());
				item.add(items[i].getUseCount());
				item.add(getFormatedDate(items[i].getLastUsed()));

				list.add(item);
			}
		}

		// Sorts by kind, then type, then name, then last-used date string. Because "system" sorts
		// before "user", system pools come first. The use count at position 3 is not part of the
		// order.
		Collections.sort(list, new Comparator<ListItem.Item>() {
			public int compare(ListItem.Item o1, ListItem.Item o2) {
				int ret = o1.getItem(0).compareTo(o2.getItem(0));
				if (ret != 0) {
					return ret;
				}

				ret = o1.getItem(1).compareTo(o2.getItem(1));
				if (ret != 0) {
					return ret;
				}

				ret = o1.getItem(2).compareTo(o2.getItem(2));
				if (ret != 0) {
					return ret;
				}

				return o1.getItem(4).compareTo(o2.getItem(4));
			}
		});

		ListItem.Item[] ret = new ListItem.Item[list.size()];
		return list.toArray(ret);
	}
}
