/*
 * Builds a chart image from a sequence of "NAME:params" command strings. parseCommand splits each
 * string at its first colon and either changes settings on a shared GraphRender or creates an
 * element and adds it there; parseFile feeds non-blank, non-comment lines through the same path,
 * and an "@name" command includes another command file. Commands depend on order: LINE, AREA,
 * STACK and GPRINT look up a value name that an earlier DEF or CDEF must already have registered,
 * and RANGE sets the start relative to the end already set. main applies each argument as one
 * command, renders, and writes the image with ImageIO using the current file type and name.
 */
package com.pelvonia.asteria.statistics.command;

import com.pelvonia.asteria.statistics.ConvertUtil;
import com.pelvonia.asteria.statistics.graph.GraphAreaElement;
import com.pelvonia.asteria.statistics.graph.GraphCalcDefElement;
import com.pelvonia.asteria.statistics.graph.GraphCommentElement;
import com.pelvonia.asteria.statistics.graph.GraphDefElement;
import com.pelvonia.asteria.statistics.graph.GraphGPrintElement;
import com.pelvonia.asteria.statistics.graph.GraphHRulerElement;
import com.pelvonia.asteria.statistics.graph.GraphLineElement;
import com.pelvonia.asteria.statistics.graph.GraphRender;
import com.pelvonia.asteria.statistics.graph.GraphResult;
import com.pelvonia.asteria.statistics.graph.GraphStackElement;
import com.pelvonia.asteria.statistics.graph.GraphVRulerElement;
import com.pelvonia.asteria.statistics.graph.GraphValueElement;
import com.pelvonia.asteria.statistics.graph.RenderingException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class Graph {
	/**
	 * Output path used when no FILE command or setFilename call replaces it.
	 */
	private String _filename = "a.png";
	/**
	 * Format name handed to ImageIO.write to choose an image writer.
	 */
	private String _filetype = "png";
	/**
	 * Accumulates every element and setting; rendering() reads the state built up by all earlier
	 * commands.
	 */
	private GraphRender _render = null;
	/**
	 * Counts every non-include command parsed by this instance, across nested files too, and
	 * serves as the ParseException offset, so it is an ordinal, not a line number.
	 */
	private int _comnum = 0;

	public Graph() {
		_render = new GraphRender();
	}

	public GraphRender getRender() {
		return _render;
	}


	/**
	 * File reading, parsing, and execution
	 * @param filename File name to be read
	 * @throws java.io.IOException IO error
	 * @throws java.text.ParseException Analysis error
	 */
	public void parseFile(String filename) throws IOException, ParseException {
		// try-with-resources closes the file both at end of input and when parseCommand throws
		// part way through.
		try (LineNumberReader reader = new LineNumberReader(new FileReader(filename))) {
			while (true) {
				String s = reader.readLine();
				if (s == null)
					return;
				
				s = s.trim();
				if (s.length() == 0)
					continue;
				
				char c = s.charAt(0);
				// After trimming, lines starting with '#' or ';' are comments.
				if (c == '#' || c == ';')
					continue;
				
				// parseCommand may call back into parseFile for an "@" line, so included files
				// nest inside this loop.
				parseCommand(s);
			}
		}
	}

	/**
	 * Command analysis and execution
	 * @param s Command string delimited by ":", or "@" followed by the name of a command file
	 * @throws java.io.IOException IO error
	 * @throws java.text.ParseException Analysis error
	 */
	public void parseCommand(String s) throws IOException, ParseException {
		// s must be non-empty; a leading '@' makes the rest of the string a file name to read
		// before returning.
		if (s.charAt(0) == '@') {
			parseFile(s.substring(1));
			return;
		}

		// Incremented before parsing, so a failing command reports its own 1-based ordinal.
		_comnum++;

		String command = null;
		String param = null;

		// Only the first colon separates name and parameters; any later colons stay in param for
		// the branch to split or keep.
		int index = s.indexOf(':');
		if (index >= 0) {
			command = s.substring(0, index);
			param = s.substring(index + 1);
		} else {
			command = s;
		}


		// For "DEF:data.db:cpu:AVERAGE:c" the tokens are file data.db, source cpu, function
		// AVERAGE and name c; the fifth slot stays null, so no multiplier is set.
		if (command.equalsIgnoreCase("DEF")) {
			// DEF:filename:dsname:cf:name[:multiply]
			String[] sa = new String[5];
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			// The first four tokens are required; only the multiplier may be missing.
			if (sa[0] == null || sa[1] == null || sa[2] == null || sa[3] == null) {
				throw new ParseException("Invalid 'DEF' element", _comnum);
			}

			GraphDefElement elem = _render.createDefElement(sa[0], sa[1], ConvertUtil.convertCF(sa[2]));
			elem.setName(sa[3]);
			if (sa[4] != null) {
				elem.setMultiply(ConvertUtil.convertValue(sa[4]));
			}

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("CDEF")) {
			// CDEF:expression:name
			String[] sa = new String[2];
			// Both tokens are required and a shortfall raises ParseException at once; because the
			// parameters are split on ':', the expression itself cannot contain a colon.
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				throw new ParseException("Invalid 'CDEF' element", _comnum);
			}

			GraphCalcDefElement elem = _render.createCalcDefElement(sa[0]);
			elem.setName(sa[1]);
			
			_render.addElement(elem);
		} else if (command.length() >= 4
				&& Character.toUpperCase(command.charAt(0)) == 'L'
				&& Character.toUpperCase(command.charAt(1)) == 'I'
				&& Character.toUpperCase(command.charAt(2)) == 'N'
				&& Character.toUpperCase(command.charAt(3)) == 'E'
				&& (command.length() == 4 || Character.isDigit(command.charAt(4)))) {
			// LINE[width]:name:color[:legend]
			String[] sa = new String[3];
			// Reached for "LINE" and for "LINE" followed by a digit, ignoring case, so "line2"
			// matches and "LINEX" falls through to the unknown-command error.
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			if (sa[0] == null || sa[1] == null) {
				throw new ParseException("Invalid 'LINE' element", _comnum);
			}
			
			// The value name must already have been registered by an earlier DEF or CDEF, so a
			// LINE placed before its definition is rejected.
			GraphValueElement velem = _render.findValueElement(sa[0]);
			if (velem == null)
				throw new ParseException("Unknown value element: " + sa[0], _comnum);			
			
			int width = 1;
			if (command.length() > 4) {
				try {
					// The width is the text after "LINE"; "LINE3" gives 3, while "LINE2x" still
					// matches the test above but fails to parse here, leaving the width at 1.
					width = Integer.parseInt(command.substring(4));
				} catch (NumberFormatException e) {
					/* ignore */
				}
			}
			
			GraphLineElement elem = _render.createLineElement(width, velem, ConvertUtil.convertColor(sa[1]));
			if (sa[2] != null)
				elem.setLegend(sa[2]);

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("AREA")) {
			// AREA:name:color[:legend]
			String[] sa = new String[3];
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			if (sa[0] == null || sa[1] == null) {
				throw new ParseException("Invalid 'AREA' element", _comnum);
			}
			
			// As with LINE, the value must be defined by an earlier command.
			GraphValueElement velem = _render.findValueElement(sa[0]);
			if (velem == null)
				throw new ParseException("Unknown value element: " + sa[0], _comnum);
			
			GraphAreaElement elem = _render.createAreaElement(velem, ConvertUtil.convertColor(sa[1]));
			if (sa[2] != null)
				elem.setLegend(sa[2]);

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("STACK")) {
			// STACK:name:color[:legend]
			String[] sa = new String[3];
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			if (sa[0] == null || sa[1] == null) {
				throw new ParseException("Invalid 'STACK' element", _comnum);
			}
			
			// STACK needs the same earlier definition of its value name as LINE and AREA.
			GraphValueElement velem = _render.findValueElement(sa[0]);
			if (velem == null)
				throw new ParseException("Unknown value element: " + sa[0], _comnum);
			
			GraphStackElement elem = _render.createStackElement(velem, ConvertUtil.convertColor(sa[1]));
			if (sa[2] != null)
				elem.setLegend(sa[2]);

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("GPRINT")) {
			// GPRINT:vname:cf:format
			String[] sa = new String[3];
			// All three tokens are required, so the format string cannot contain a colon.
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				throw new ParseException("Invalid 'GPRINT' element", _comnum);
			}
			
			GraphValueElement velem = _render.findValueElement(sa[0]);
			if (velem == null)
				throw new ParseException("Unknown value element: " + sa[0], _comnum);
			
			// The consolidation function is applied by this element to the referenced value,
			// separately from the function used by its DEF.
			GraphGPrintElement elem = _render.createGPrintElement(velem, ConvertUtil.convertCF(sa[1]), sa[2]);

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("COMMENT")) {
			// COMMENT:text
			GraphCommentElement elem = _render.createCommentElement(param);
			// The whole remainder after the first colon is the text, colons included; a bare
			// "COMMENT" passes null.
			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("HRULER")) {
			// HRULER:value:color[:legend]
			String[] sa = new String[3];
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			if (sa[0] == null || sa[1] == null) {
				throw new ParseException("Invalid 'HRULER' element", _comnum);
			}

			// NaN is only a placeholder; a value that fails to convert becomes a ParseException
			// instead of being drawn.
			double v = Double.NaN;
			try {
				v = ConvertUtil.convertValue(sa[0]);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid 'HRULER' element", _comnum);
			}
			
			GraphHRulerElement elem = _render.createHRulerElement(v, ConvertUtil.convertColor(sa[1]));
			if (sa[2] != null)
				elem.setLegend(sa[2]);

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("VRULER")) {
			// VRULER:time:color[:legend]
			String[] sa = new String[3];
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				/* ignore */
			}

			if (sa[0] == null || sa[1] == null) {
				throw new ParseException("Invalid 'VRULER' element", _comnum);
			}

			long v = 0L;
			try {
				// The time is converted by the renderer rather than ConvertUtil; only a
				// NumberFormatException from it is mapped to ParseException.
				v = _render.convertTime(sa[0]);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid 'VRULER' element", _comnum);
			}
			
			GraphVRulerElement elem = _render.createVRulerElement(v, ConvertUtil.convertColor(sa[1]));
			if (sa[2] != null) {
				elem.setLegend(sa[2]);
			}

			_render.addElement(elem);
		} else if (command.equalsIgnoreCase("BASE")) {
			// BASE:base
			_render.setBase(Integer.parseInt(param));
		} else if (command.equalsIgnoreCase("HEIGHT") || command.equalsIgnoreCase("YSIZE")) {
			// HEIGHT:ysize
			_render.setYSize(Integer.parseInt(param));
		} else if (command.equalsIgnoreCase("WIDTH") || command.equalsIgnoreCase("XSIZE")) {
			// WIDTH:xsize
			_render.setXSize(Integer.parseInt(param));
		} else if (command.equalsIgnoreCase("MAX") || command.equalsIgnoreCase("UPPERLIMIT")) {
			// MAX:value
			_render.setUpperLimit(ConvertUtil.convertValue(param));
		} else if (command.equalsIgnoreCase("MIN") || command.equalsIgnoreCase("LOWERLIMIT")) {
			// MIN:value
			_render.setLowerLimit(ConvertUtil.convertValue(param));
		} else if (command.equalsIgnoreCase("TITLE")) {
			// TITLE:text
			_render.setTitle(param);
		} else if (command.equalsIgnoreCase("YLEGEND")) {
			// YLEGEND:text
			_render.setVerticalLabel(param);
		} else if (command.equalsIgnoreCase("START")) {
			// START:time
			_render.setStart(_render.convertTime(param));
		} else if (command.equalsIgnoreCase("END")) {
			// END:time
			_render.setEnd(_render.convertTime(param));
		} else if (command.equalsIgnoreCase("RANGE")) {
			// RANGE:range
			_render.setStart(_render.getEnd() - ConvertUtil.convertRange(param));
		} else if (command.equalsIgnoreCase("RIGID")) {
			// RIGID
			_render.setRigid(true);
		} else if (command.equalsIgnoreCase("YGRIDSTEP")) {
			// YGRIDSTEP:step:sub
			String[] sa = new String[2];
			// Both the step and the sub count are required; "YGRIDSTEP:10:2" sets step 10.0 and
			// sub 2.
			try {
				StringTokenizer tokenizer = new StringTokenizer(param, ":");
				for (int i = 0; i < sa.length; i++) {
					sa[i] = tokenizer.nextToken();
				}
			} catch (NoSuchElementException e) {
				throw new ParseException("Invalid 'YGRIDSTEP' element", _comnum);
			}
			
			try {
				_render.setYGridStep(Double.parseDouble(sa[0]), Integer.parseInt(sa[1]));
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid 'YGRIDSTEP' element", _comnum);
			}
		} else if (command.equalsIgnoreCase("TIMEZONE")) {
			// TIMEZONE:timezone
			_render.setTimeZone(TimeZone.getTimeZone(param));
		} else if (command.equalsIgnoreCase("TYPE")) {
			// TYPE:outputformat
			_filetype = param;
		} else if (command.equalsIgnoreCase("FILE")) {
			// FILE:outputfilename
			_filename = param;
		} else {
			// Any name not matched above, including misspellings, aborts parsing with the
			// command's ordinal.
			throw new ParseException("Unknown command: " + command, _comnum);
		}
	}

	/**
	 * Same effect as a FILE command; whichever runs last decides the output path.
	 */
	public void setFilename(String filename) {
		_filename = filename;
	}

	public String getFilename() {
		return _filename;
	}

	public void setFiletype(String filetype) {
		_filetype = filetype;
	}

	public String getFiletype() {
		return _filetype;
	}

	/**
	 * Call after all commands have been parsed, since the renderer draws from the elements and
	 * settings collected so far.
	 */
	public GraphResult rendering() throws RenderingException {
		return _render.rendering();
	}

	/**
	 * Graphic rendering
	 * <pre>
	 *
	 * (ie.) graph ...
	 *
	 *      DEF:filename:dsname:cf:name[:multiply]
	 * 		CDEF:expression:name
	 *      LINE[width]:name:color[:legend]
	 *      AREA:name:color[:legend]
	 *      STACK:name:color[:legend]
	 *      GPRINT:vname:cf:format
	 *      COMMENT:text
	 *      HRULER:value:color[:legend]
	 *      VRULER:time:color[:legend]
	 *      BASE:base
	 *      HEIGHT:ysize
	 *      WIDTH:xsize
	 *      MAX:value
	 *      MIN:value
	 *      TITLE:text
	 *      YLEGEND:text
	 *      YGRIDSTEP:step:sub
	 *      START:time
	 *      END:time
	 *      RANGE:range
	 *      TYPE:outputformat
	 *      FILE:outputfilename
	 *
	 * </pre>
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Each argument is one command, so "@file" arguments can pull in whole command files.
		Main.title("Graph");
		
		try {
			Graph render = new Graph();
			for (int i = 0; i < args.length; i++) {
				render.parseCommand(args[i]);
			}
			
			// The image is produced only once every argument has parsed; a failure anywhere stops
			// before any file is written.
			GraphResult result = render.rendering();
			System.out.println("Writing " + render.getFilename() + " (" + result.getWidth() 
				+ "x" + result.getHeight() + ")");
			
			// The output file and format are read after rendering, so FILE and TYPE may appear
			// anywhere in the arguments.
			ImageIO.write(result.getImage(), render.getFiletype(), new File(render.getFilename()));
		} catch (Exception e) {
			// Parse, rendering and I/O errors alike print a stack trace and then the usage text.
			e.printStackTrace();
			usage();
		}
	}

	private static void usage() {
		Main.usage("graph ...\n\n"
				+ "\tDEF:filename:dsname:cf:name[:multiply]\n"
				+ "\tCDEF:expr:name\n"
				+ "\tLINE:name:color[:legend]\n"
				+ "\tAREA:name:color[:legend]\n"
				+ "\tSTACK:name:cf:color[:legend]\n"
				+ "\tGPRINT:name:cf:format\n"
				+ "\tCOMMENT:comment\n"
				+ "\tHRULER:value:color[:legend]\n"
				+ "\tVRULER:time:color[:legend]\n"
				+ "\tBASE:base\n"
				+ "\tHEIGHT:ysize\n"
				+ "\tWIDTH:xsize\n"
				+ "\tMAX:value\n"
				+ "\tMIN:value\n"
				+ "\tTITLE:title\n"
				+ "\tYLEGEND:title\n"
				+ "\tYGRIDSTEP:step:fact\n"
				+ "\tSTART:time\n"
				+ "\tEND:time\n"
				+ "\tRANGE:range\n"
				+ "\tTYPE:outputformat\n"
				+ "\tFILE:outputfilename\n\n"
				+ "\tcf: AVERAGE|MAX|MIN|LAST");
	}
}
