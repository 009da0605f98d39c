/*
 * Finds the lines that match a query in files under a base directory fixed at construction. An Ant
 * DirectoryScanner picks files by one include pattern minus the option's excludes. SearchOption
 * compiles the query once into ordered PatternInfo entries. Each file is then read line by line,
 * in the option's encoding or the platform default, and every line isMatch accepts becomes a
 * SearchResult.
 */
package com.pelvonia.asteria.repository.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.ant.DirectoryScanner;

public class SearchEngine {
	private File _baseDir;

	/**
	 * constructor
	 * @param baseDir
	 */
	public SearchEngine(File baseDir) {
		_baseDir = baseDir;
	}

	/**
	 * Returns an unscanned scanner, so the caller must call scan() before asking for included
	 * files. A null option means no excludes.
	 */
	public DirectoryScanner getDirectoryScanner(String filepattern , SearchOption option) {
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(_baseDir);
		ds.setIncludes(new String[] { filepattern });
		
		if(option != null) {
			String[] excludes = option.getExcludeFilePatterns();
			if(excludes != null && excludes.length > 0) {
				ds.setExcludes(excludes);
			}
		}
		return ds;
	}

	public List<SearchResult> search(String filepattern , String str , SearchOption option) throws IOException {
		DirectoryScanner ds = this.getDirectoryScanner(filepattern, option);
		ds.scan();

		// Compiled once and reused for every file. Unlike getDirectoryScanner, search needs a
		// non-null option.
		PatternInfo[] patterns = option.getPatterns(str);

		ArrayList<SearchResult> list = new ArrayList<SearchResult>();
		
		String[] files = ds.getIncludedFiles();
		for(int i = 0 ; i < files.length ; i++) {
			// Included paths are relative to the base directory, so they are resolved against it
			// here.
			FileInputStream is = new FileInputStream(new File(_baseDir , files[i]));
			try {
				InputStreamReader r = null;
				if(option.getEncoding() == null) {
					r = new InputStreamReader(is);
				}else {
					r = new InputStreamReader(is , option.getEncoding());
				}
				execute(list , files[i] , new BufferedReader(r) , patterns);
			}finally {
				// Runs even when reading fails or the encoding name is unknown, so the file is
				// released either way.
				is.close();
			}
		}
		return list;
	}

	private void execute(List<SearchResult> list , String filepath , BufferedReader r , PatternInfo[] patterns) throws IOException {
		String str = r.readLine();
		int cnt = 0;
		while(str != null) {
			// Incremented before the test, so line numbers start at 1.
			cnt++;
			if(isMatch(str , patterns)) {
				list.add(new SearchResult(filepath , cnt , str));
			}
			str = r.readLine();
		}
	}

	private boolean isMatch(String value , PatternInfo[] patterns) {
		boolean ret = false;
		// Patterns combine strictly left to right with no precedence, so "a and b or c" means (a
		// and b) or c. For the line "c": a fails, the AND step is skipped, and c sets ret to true.
		for(int i = 0 ; i < patterns.length ; i++) {
			Pattern p = patterns[i].getPattern();
			int op = patterns[i].getOp();
			
			// skip patterns that cannot change the result
			if(op == PatternInfo.OP_OR && ret) {
				continue;
			}
			if(op == PatternInfo.OP_AND && !ret) {
				continue;
			}
			
			boolean b = p.matcher(value).find();
			if(op == PatternInfo.OP_OR) {
				ret |= b;				
			}else {
				ret &= b;				
			}
		}
		return ret;
	}

	public static void main(String[] args) throws IOException {
		String filepattern = args[0];
		String str = args[1];

		SearchOption option = new SearchOption();
		option.setUseRegexp(true);
		option.setUseLogicalOp(true);
		
		List<SearchResult> list = new SearchEngine(new File(".")).search(filepattern, str, option);
		for(int i = 0 ; i < list.size() ; i++) {
			System.out.println(list.get(i));
		}
	}
}
