/*
 * Writes a text dump of one mapper component's definitions and of each record's item values to a
 * file in the user's work directory. The constructor registers the component's inputs, functions,
 * function sub-items and outputs as DefinitionItems, each with a short synonym. open() writes them
 * as a $definition block. Each dump(recordNumber, record) call then wraps a record in
 * #record/#endrecord, and the item-level dump calls write one line per item, after the lines of
 * any inputs not yet written. init() loads the size and record limits, open() must run before any
 * dump call, close() releases the writer, and terminate() deletes the file.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.execute.mapping.DefinitionItem;
import com.pelvonia.asteria.flowengine2.execute.mapping.Mapping;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionSubItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.value.Value;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileMappingDumper extends MappingDumper {
	public static final String ENCODING = "utf-8";
	public static final String ENCODER = "base64";
	public static final String NULL_STRING = "null";
	public static final char SPACE = ' ';
	public static final String WORK_DIR = ".mapper-work";

	/**
	 * Every line ends with CR LF, whatever the platform's line separator is.
	 */
	private static char[] newline = new char[] { '\r', '\n' };

	/**
	 * The request id is joined directly to the component's full name, and every '/' becomes '.' so
	 * the result is a single file name inside the work directory; for example "r1" and "flow/map"
	 * give "r1flow.map.mapper.dump".
	 */
	public static String getFileNamePrefix(String requestId, MapperComponent component) {
		String s = requestId + component.getFullName() + ".mapper.dump";
		return s.replace('/', '.');
	}

	private File dumpFile = null;
	/**
	 * Gives each MappingItem one synonym for the life of the dumper, so the definition lines and
	 * the value lines refer to the same item by the same short name.
	 */
	private Map<MappingItem, String> synonymMap = new HashMap<MappingItem, String>();
	private Mapping mapping = new Mapping();
	private FileOutputStream fileOut = null;
	private BufferedWriter writer = null;

	private Logger logger;

	/**
	 * Items already written for the current record; it is cleared when a new record number starts,
	 * so each item is written at most once per record.
	 */
	private List<MappingItem> dumpedItems = new ArrayList<MappingItem>();
	/**
	 * Starts at -1 so the first dump call is not taken as a repeat, unless it uses -1 as its
	 * record number.
	 */
	private int nowRecordNumber = -1;

	/**
	 * Set by init(); a file size or record count of zero or less means that limit is not checked.
	 */
	private boolean _isLimitDumpFile = true;
	private long _limitDumpFileSize = -1;
	private int _limitDumpRecordCount = -1;

	public FileMappingDumper(User user, String requestId, MapperComponent component, Logger log) {
		super(component);
		this.logger = log;
		// The work directory sits under the user's home directory, and mkdir creates only its last
		// level.
		File workDir = new File(user.getHomeDirectory(), WORK_DIR);
		if (!workDir.exists()) {
			workDir.mkdir();
		}
		dumpFile = new File(workDir, FileMappingDumper.getFileNamePrefix(requestId, component));

		// Items are registered as inputs, then functions with each multi-output function followed
		// by its sub-items, then outputs; synonyms are handed out in the order items are first
		// met, including items first seen as another item's input.
		String mapperName = component.getName();
		Iterator<? extends MappingItem> itr = component.getInputs();
		while (itr.hasNext()) {
			MappingItem mi = itr.next();
			addDefinitionItem(mapperName, mi, 1);
		}

		itr = component.getFunctions();
		while (itr.hasNext()) {
			MappingItem mi = itr.next();
			addDefinitionItem(mapperName, mi, 3);
			if (mi instanceof MultiOutputFunction) {
				MultiOutputFunction multiOutputFunction = (MultiOutputFunction) mi;
				Iterator<String> subitemItr = multiOutputFunction.getSubValueNames();
				while (subitemItr.hasNext()) {
					MappingItem subItem = multiOutputFunction.getSubItem(subitemItr.next());
					addDefinitionItem(mapperName, subItem, 106);
				}
			}
		}

		itr = component.getOutputs();
		while (itr.hasNext()) {
			MappingItem mi = itr.next();
			addDefinitionItem(mapperName, mi, 2);
		}

		// Runs once every definition item is in the mapping, so links can refer to items that were
		// registered later.
		mapping.resolveItemLinks();
		mapping.fixed(true);
	}

	/**
	 * Uses the mapping's own name as the component name.
	 */
	protected void addDefinitionItem(MappingItem mi, int type) {
		addDefinitionItem(mapping.getName(), mi, type);
	}

	/**
	 * Input items (type 1) take their component and connector names from MapperUtil; every other
	 * type records its inputs by synonym and takes mapperName as its component name.
	 */
	protected void addDefinitionItem(String mapperName, MappingItem mi, int type) {
		String synonym = getSynonym(mi);
		DefinitionItem di = new DefinitionItem(type);
		di.setName(getItemName(mi));
		di.setSynonym(synonym);
		di.setMappingType(mi.getType());
		di.setLayer(mi.getLayerName());
		if (type != 1) {
			List<MappingItem> lst = mi.getInputList();
			if (lst != null) {
				int len = lst.size();
				for (int ii = 0; ii < len; ii++) {
					MappingItem itm = lst.get(ii);
					synonym = getSynonym(itm);
					di.addInputItem(synonym);
				}
			}
			di.setComponentName(mapperName);
		} else {
			di.setComponentName(MapperUtil.getComponentName(mi));
			di.setConnectorName(MapperUtil.getConnectorName(mi));
		}
		mapping.addItem(di);
	}

	/**
	 * A new synonym is derived from the map size before insertion, so the first item met gets
	 * index 0, the next index 1, and so on; an item already in the map keeps its synonym.
	 */
	protected String getSynonym(MappingItem mi) {
		String synonym;
		synonym = synonymMap.get(mi);
		if (synonym == null) {
			synonym = DefinitionItem.getSynonym(synonymMap.size());
			synonymMap.put(mi, synonym);
		}
		return synonym;
	}

	/**
	 * Either limit stops the dump. With a record limit of 100, record 100 is still written and
	 * record 101 is refused. The size check reads the file's length on disk, which covers what has
	 * been flushed so far.
	 */
	private boolean isDumpLimitReached(int recordNumber) {
		if (_isLimitDumpFile) {
			if (_limitDumpFileSize > 0 && getCurrentFileSize() > _limitDumpFileSize) {
				return true;
			}
			if (_limitDumpRecordCount > 0 && recordNumber > _limitDumpRecordCount) {
				return true;
			}
		}
		return false;
	}

	private long getCurrentFileSize() {
		return getFile().length();
	}

	/**
	 * A repeated call with the same record number returns at once, so the header is written once
	 * per record. The limit check runs before any state changes, so a refused record leaves the
	 * previous record's state in place.
	 */
	public void dump(int recordNumber, com.pelvonia.asteria.flowlibrary2.stream.Record record) {
		if (nowRecordNumber == recordNumber) {
			return;
		}
		if (isDumpLimitReached(recordNumber)) {
			return;
		}
		try {
			// Clearing lets items that were written for the previous record be written again for
			// this one.
			dumpedItems.clear();
			nowRecordNumber = recordNumber;

			writer.write("#record ");
			writer.write(Integer.toString(recordNumber));
			writer.write(newline);
			// A null record still yields an empty #record ... #endrecord block.
			if (record != null) {
				dumpRecord(record);
			}
			writer.write("#endrecord");
			writer.write(newline);
			writer.flush();
		} catch (IOException e) {
			error(e);
		}
	}

	/**
	 * Each field becomes one value line carrying the field name; a field that throws
	 * StreamException is logged and skipped, and the loop goes on with the next field.
	 */
	protected void dumpRecord(com.pelvonia.asteria.flowlibrary2.stream.Record record) throws IOException {
		for (int ff = 0; ff < record.getFieldCount(); ff++) {
			Field fld;
			try {
				fld = record.getField(ff);
				Value v = record.getValue(ff);
				writeValue(v, fld.getName());
				writer.write(newline);
			} catch (StreamException e) {
				error(e);
			}// endtry
		}// endfor
	}

	/**
	 * Writes the item, preceded by any of its inputs that are not yet written for this record.
	 */
	public void dump(int recordNumber, MappingItem item, Value value) {
		try {
			dumpItem(item, value, null, null);
		} catch (IOException e) {
			error(e);
		}
	}

	/**
	 * The exception message is written as the value, and the stack trace is written as the item's
	 * error text.
	 */
	public void dump(int recordNumber, MappingItem item, Throwable err) {
		try {
			dumpItem(item, new Value(err.getMessage()), null, err == null ? "" : getStackTrace(err));
		} catch (IOException e) {
			error(e);
		}
	}

	public void dump(String layerName, int recordNumber, MappingItem item, Value value) {
		try {
			dumpItem(item, value, layerName, null);
		} catch (IOException e) {
			error(e);
		}
	}

	public void dump(String layerName, int recordNumber, MappingItem item, Throwable err) {
		try {
			dumpItem(item, new Value(err.getMessage()), layerName, err == null ? "" : getStackTrace(err));
		} catch (IOException e) {
			error(e);
		}
	}

	/**
	 * The item is marked as written before its inputs are visited, so a loop among inputs ends.
	 * Each input's value is read through getValue; if that throws MapperException, the message and
	 * stack trace are written for that input instead. Only the top item carries the error
	 * argument.
	 */
	protected void dumpItem(MappingItem item, Value value, String layerName, String error) throws IOException {
		int idx = dumpedItems.indexOf(item);
		if (idx != -1) {
			return;
		}

		dumpedItems.add(item);
		List<MappingItem> list = item.getInputList();
		if (list != null) {
			int len = list.size();
			for (int ii = 0; ii < len; ii++) {
				MappingItem mpitem = list.get(ii);
				try {
					dumpItem(mpitem, mpitem.getValue(), layerName, null);
				} catch (MapperException e) {
					dumpItem(mpitem, new Value(e.getMessage()), layerName, getStackTrace(e));
				}
			}
		}
		writeItem(item, value, layerName, error);
	}

	/**
	 * By default the sub-items of a multi-output function are written after it.
	 */
	protected void writeItem(MappingItem item, Value value, String layerName, String error) throws IOException {
		writeItem(item, value, layerName, error, true);
	}

	/**
	 * write item line.
	 * see {@link Mapping#stringToDump}
	 * 
	 * @param item
	 * @param value
	 * @param layerName
	 * @param error
	 * @param traverseFunctionSubItem true is traverse function subitems
	 * @throws IOException
	 */
	protected void writeItem(MappingItem item, Value value, String layerName, String error, boolean traverseFunctionSubItem) throws IOException {
		// 姉妹関数の場合は、姉の出力結果を、妹が利用することができる
		if (item.getType() == 106) {
			// A sub-item's owning function is written first, so the owner's line comes before the
			// sub-item's line; if the owner was already written this record, dumpItem returns
			// early.
			FunctionSubItem sub = (FunctionSubItem) item;
			Function owner = sub.getOwnerFunction();
			dumpItem(owner, getMappingItemValue(owner), layerName, error);
		}
		// Line layout: synonym, optional layer name, input synonyms in parentheses, then the
		// value; for example "C L (A,B) " followed by the value fields.
		StringBuilder line = new StringBuilder();
		String synonym = getSynonym(item);
		line.append(synonym).append(SPACE);
		if (layerName != null)
			line.append(Mapping.stringToDump(layerName)).append(SPACE);
		List<MappingItem> inputs = item.getInputList();
		if (inputs != null) {
			boolean bFirst = true;
			line.append('(');
			int len = inputs.size();
			for (int ii = 0; ii < len; ii++) {
				MappingItem mp = inputs.get(ii);
				synonym = getSynonym(mp);
				if (synonym != null) {
					if (!bFirst)
						line.append(',');
					line.append(synonym);
					bFirst = false;
				}
			}
			line.append(')').append(SPACE);
		}
		this.writer.write(line.toString());
		writeValue(value, null);
		if (error == null) {
			// For a multi-output function with no error, its sub-values follow on the same line as
			// name/value fields separated by " , ". The newline is written here, before the
			// sub-items are dumped, so their lines come after the owner's line.
			if (item instanceof MultiOutputFunction) {
				MultiOutputFunction mof = (MultiOutputFunction) item;
				Map<String, Value> map = MapperUtil.getCompositeFunctionSubValueMap(mof);
				if (map.isEmpty() == false) {
					writer.append(' ');
					Iterator<Map.Entry<String, Value>> itr = map.entrySet().iterator();
					boolean bFirst = true;
					while (itr.hasNext()) {
						Map.Entry<String, Value> ent = itr.next();
						if (!bFirst)
							writer.write(" , ");
						writeValue(ent.getValue(), ent.getKey());
						bFirst = false;
					}
				}
				writer.write(newline);

				// Each sub-item's own owner step finds the owner already in dumpedItems and does
				// not write it again.
				if (traverseFunctionSubItem) {
					// 姉妹関数の場合は、姉の出力結果を、妹が利用することができる
					Iterator<String> subItemNameIterator = mof.getSubValueNames();
					while (subItemNameIterator.hasNext()) {
						String subItemName = subItemNameIterator.next();
						MappingItem subItem = mof.getSubItem(subItemName);
						dumpItem(subItem, getMappingItemValue(subItem), layerName, null);
					}
				}
			}
		} else {
			// The error text follows the value after one space, encoded by Mapping.stringToDump.
			writer.append(SPACE);
			Mapping.stringToDump(error, writer);
		}
		// Multi-output functions without an error already wrote their newline above, so it is
		// skipped here to avoid an empty line.
		if (error != null || !(item instanceof MultiOutputFunction)) {
			writer.write(newline);
		}
	}

	/**
	 * write value.
	 * see {@link Mapping#stringToDump}
	 * 
	 * @param value
	 * @param vname
	 * @throws IOException
	 */
	protected void writeValue(Value value, String vname) throws IOException {
		// Fields written: type index, optional name, length, content. A null value is written with
		// the string type index, then "0 null". A string "abc" named "f" gives its type index,
		// "f", "3" and the text as encoded by Mapping.stringToDump.
		int valueType = Value.TYPE_STRING.getIndex();
		if (value == null) {
			writer.write(Integer.toString(Value.TYPE_STRING.getIndex()));
		} else {
			valueType = value.getType().getIndex();
			writer.write(Integer.toString(valueType));
		}
		writer.append(SPACE);
		if (vname != null) {
			Mapping.stringToDump(vname, writer);
			writer.append(SPACE);
		}
		if (value != null && !value.isNull()) {
			// The header gives the full byte length, but when getLimitByteSize() is not -1 only
			// that many bytes are encoded; for example 10 bytes with a limit of 4 give "10
			// #base64" and 4 encoded bytes. The writer is flushed first because the base64 stream
			// writes straight to fileOut and must land after the text already buffered.
			if (valueType == Value.TYPE_BINARY.getIndex()) {
				try {
					byte[] data = value.byteValue();

					writer.write(Integer.toString(data.length));
					writer.append(SPACE);
					writer.write("#base64");
					writer.write(newline);

					writer.flush();

					OutputStream o = MimeUtility.encode(fileOut, ENCODER);
					int len = getLimitByteSize() == -1 ? data.length : Math.min(data.length, getLimitByteSize());
					for (int bb = 0; bb < len; bb++) {
						o.write(data[bb]);
					}

					// The encoder is only flushed, not closed, so fileOut stays open for the
					// writer.
					o.flush();

					writer.write(newline);
					writer.write("#endbase64");
					writer.write(newline);

				} catch (MessagingException e) {
					error(e);
				} catch (IOException e) {
					error(e);
				}
			} else {
				// The length written is the number of chars in strValue(), not a byte count.
				String s = value.strValue();
				writer.write(Integer.toString(s.length()));
				writer.append(SPACE);
				Mapping.stringToDump(s, writer);
			}
		} else {
			writer.write("0");
			writer.append(SPACE);
			writer.write(NULL_STRING);
		}
	}

	/**
	 * All of these logging helpers do nothing when no logger was supplied.
	 */
	protected void error(String msg) {
		if (logger != null)
			logger.error(2055, msg);
	}

	protected void error(Throwable cause) {
		if (logger != null)
			logger.error(cause);
	}

	protected void warn(String msg) {
		if (logger != null)
			logger.warn(msg);
	}

	protected void info(String msg) {
		if (logger != null)
			logger.info(msg);
	}

	protected Mapping getMapping() {
		return mapping;
	}

	protected File getFile() {
		return dumpFile;
	}

	public boolean isOpened() {
		return writer != null;
	}

	/**
	 * Calling open() again does nothing while the dumper is open. Each open resets the per-record
	 * state and rewrites the file from the start. Every function's type-106 outputs are written
	 * right after its definition line.
	 */
	public void open() throws IOException {
		if (writer != null) {
			return;
		}
		this.dumpedItems.clear();
		this.nowRecordNumber = -1;
		this.fileOut = new FileOutputStream(dumpFile);
		writer = new BufferedWriter(new OutputStreamWriter(fileOut, ENCODING));
		writer.write("$definition " + Mapping.stringToDump(getMapper().getName()));
		writer.write(newline);
		int len = mapping.getItemCount();
		for (int ii = 0; ii < len; ii++) {
			DefinitionItem di = mapping.getItem(ii);
			writeDefinitionItem(di);
			if (di.getType() == 3) {
				for (int i = 0; i < di.getOutputCount(); i++) {
					DefinitionItem functionSubItem = di.getOutput(i);
					if (functionSubItem.getType() == 106) {
						writeDefinitionItem(functionSubItem);
					}
				}
			}
		}
		writer.write("$enddefinition");
		writer.write(newline);
	}

	/**
	 * Closing the writer also closes fileOut. Both references are cleared even when close fails,
	 * so isOpened() returns false afterwards; the failure is logged and then rethrown.
	 */
	public void close() throws IOException {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			error(e);
			throw e;
		} finally {
			writer = null;
			fileOut = null;
		}
	}

	public void init() {
		MappingDumper.DumpFileLimitationInfo limitInfo = getDumpFileLimit();
		_isLimitDumpFile = limitInfo.isLimited();
		// The 1024L factors make the product a long, so 5 megabytes becomes 5,242,880 bytes.
		_limitDumpFileSize = limitInfo.getFileSize() * 1024L * 1024L; // mega byteとして保存されているため、byteへ変換
		_limitDumpRecordCount = limitInfo.getRecordCount();
	}

	/**
	 * Removes the dump file if it exists.
	 */
	public void terminate() {
		if (dumpFile.exists())
			dumpFile.delete();
	}

	/**
	 * Line layout: keyword for the type, optional layer, mapping type, name, synonym, then input
	 * synonyms in parentheses when there are any. A type other than 1, 2, 3 or 106 gets no
	 * keyword.
	 */
	private void writeDefinitionItem(DefinitionItem di) throws IOException {
		if (di.getType() == 1) {
			writer.write("$in ");
		} else if (di.getType() == 2) {
			writer.write("$out ");
		} else if (di.getType() == 3) {
			writer.write("$function ");
		} else if (di.getType() == 106) {
			writer.write("$subitem ");
		}

		if (di.getLayer() != null) {
			writer.write(Mapping.stringToDump(di.getLayer()));
			writer.write(SPACE);
		}
		writer.write(Integer.toString(di.getMappingType()));
		writer.write(SPACE);
		writer.write(Mapping.stringToDump(di.getName()));
		writer.write(SPACE);
		writer.write(di.getSynonym());

		int inLen = di.getInputItemCount();
		if (inLen > 0) {
			writer.write(SPACE);
			writer.write('(');
			for (int nn = 0; nn < inLen; nn++) {
				if (nn > 0)
					writer.write(',');
				writer.write(di.getInputItem(nn));
			}
			writer.write(')');
		}
		writer.write(newline);
	}

}
