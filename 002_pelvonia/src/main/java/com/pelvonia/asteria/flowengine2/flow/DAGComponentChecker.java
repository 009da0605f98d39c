/*
 * Detects cycles among flow components by building a 0/1 adjacency matrix over numbered components
 * and looking for a nonzero diagonal in its successive powers. check numbers the given components
 * 1..n in list order, fills the matrix from each component's entrance links, then maps the first
 * looping number back to a component name. The file constructor instead reads numbered edges
 * directly and leaves the component map empty, so after it only exists and the connection and
 * matrix dumps are meaningful. matrix stays null until check or the loading constructor runs, so
 * the query methods must come after one of them.
 */
package com.pelvonia.asteria.flowengine2.flow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 순환 의존관계 체크 (flow component 용)
 */
public class DAGComponentChecker {

	/**
	 * 체크용 생성자
	 */
	public DAGComponentChecker() {
	}

	/**
	 * 로드용 생성자.
	 * @param loadfile 로드할 파일
	 * @throws Exception 에러
	 */
	public DAGComponentChecker(File loadfile) throws Exception {
		obj2number = new HashMap<Component, Integer>();
		try {
			FileReader fr = new FileReader(loadfile);
			BufferedReader br = new BufferedReader(fr);
			// Targets are grouped per source first because the matrix size, the largest number, is
			// known only after the whole file is read.
			HashMap<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
			int size = 0;
			String line = br.readLine();
			while (line != null) {
				String[] nums = line.split(" ");
				// Lines with fewer than two tokens are skipped; only the first two tokens are
				// used, and a non-numeric one throws NumberFormatException out of the constructor.
				if (nums.length > 1) {
					Integer key = Integer.valueOf(nums[0]);
					List<Integer> list = map.get(key);
					if (list == null) {
						list = new ArrayList<Integer>();
					}
					list.add(Integer.valueOf(nums[1]));
					// size is the largest number seen, source or target. Every number in the file
					// must be at least 1, or set throws ArrayIndexOutOfBoundsException.
					size = Math.max(size, Math.max(key.intValue(), Integer.parseInt(nums[1])));
					map.put(key, list);
				}

				line = br.readLine();
			}
			br.close();

			// A file with no edge lines gives size 0, for which exists runs no step and returns
			// -1.
			matrix = new IntMatrix(size);
			Iterator<Integer> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				Integer key = keys.next();
				List<Integer> vals = map.get(key);
				for (int cnt = 0; cnt < vals.size(); cnt++) {
					Integer value = vals.get(cnt);
					connect(key, value);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private Map<Component, Integer> obj2number		= null;
	private IntMatrix matrix = null;

	/**
	 * 순환 의존관계체크
	 * @param componentlist 컴퍼넌트 리스트
	 * @return 에러가 발생한 컴퍼넌트명
	 */
	public String check(List<Component> componentlist) {
		// A null or empty list cannot loop, so null is returned and the matrix is left as it was.
		if (componentlist == null) {
			return null;
		}

		if (componentlist.size() == 0) {
			return null;
		}

		setup(componentlist);
		return errorComponentName();
	}

	/**
	 * 순환 존재 체크를 실행하고 존재하면 true를 리턴한다.
	 * @return true:순환있음
	 */
	public boolean loopExistence() {
		return exists() != -1;
	}

	/**
	 * 순환 의존관계가 존재하는 컴퍼넌트를 리턴한다.
	 * @return 에러가 발생한 컴퍼넌트명
	 */
	public String errorComponentName() {
		// The number from exists was assigned in setup, so a search over the map entries finds its
		// component; after the file constructor the map is empty and null is returned even when a
		// loop exists.
		int idx = exists();
		if (idx != -1) {
			Iterator<Map.Entry<Component, Integer>> itr = obj2number.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<Component, Integer> ent = itr.next();
				Integer i = ent.getValue();
				if (i.intValue() == idx) {
					Component c = ent.getKey();
					return c.getName();
				}
			}
		}
		return null;
	}

	/**
	 * 순환인가?
	 * @return -1 : not exits , otherwise 1..size
	 */
	private int exists() {
		// Starting from the identity and multiplying by the adjacency matrix once per step, entry
		// (j,j) after step k counts closed walks of length k through j; a cycle among n nodes is
		// at most n long, so n steps suffice. Example: edges 1→2 and 2→1 give a zero diagonal at
		// power 1 and the identity at power 2, so 1 is returned.
		IntMatrix mtrx = new IntMatrix(matrix.size());
		mtrx.unit();
		for (int cnt = 1; cnt <= mtrx.size(); cnt++) {
			mtrx = mtrx.multiply(matrix);
			for (int jj = 1; jj <= mtrx.size(); jj++) {
				if (mtrx.get(jj, jj) != 0) {
					return jj;
				}
			}
		}
		return -1;
	}

	/**
	 * 서치용셋업
	 */
	private void setup(List<Component> componentlist) {
		int size = componentlist.size();
		matrix = new IntMatrix(size);

		obj2number = new HashMap<Component, Integer>(size);
		for (int cnt = 0; cnt < size; cnt++) {
			// Numbers start at 1 because IntMatrix indices are 1-based; a component listed twice
			// keeps the later number in the map.
			obj2number.put(componentlist.get(cnt), cnt + 1);
		}
		for (int idx = 0; idx < size; idx++) {
			Component comp = componentlist.get(idx);
			updateMatrix(idx + 1, comp);
		}
	}

	/**
	 * matrix 업데이트.
	 */
	private void updateMatrix(int number, Component comp) {
		ComponentEntrance entrance = comp.getComponentEntrance();
		InputConnector con = entrance.getDefaultConnector();
		Integer iobj = null;
		for (int cnt = 0; cnt < con.getLinkCount(); cnt++) {
			// Only links whose entry connector belongs to a listed component add an edge, and
			// repeated links between the same pair still leave a single 1.
			iobj = obj2number.get(con.getLink(cnt).getEntryConnector().getOwnerComponent());
			if (iobj != null) {
				connect(number, iobj.intValue());
			}
		}

		Iterator<Connector> itr = entrance.subConnectors();
		while (itr.hasNext()) {
			con = (InputConnector) itr.next();
			for (int cnt = 0; cnt < con.getLinkCount(); cnt++) {
				iobj = obj2number.get(con.getLink(cnt).getEntryConnector().getOwnerComponent());
				if (iobj != null) {
					connect(number, iobj.intValue());
				}
			}
		}
	}

	/**
	 * 접속
	 */
	private void connect(int x, int y) {
		matrix.set(x, y, 1);
	}

	/**
	 * x⇒y에 접속이 있는가?
	 */
	private boolean connected(int x, int y) {
		return (matrix.get(x, y) == 0) ? false : true;
	}

	/**
	 * 접속정보 얻기
	 */
	public String dumpConnection() {
		StringBuilder buf = new StringBuilder();
		for (int ll = 1; ll <= matrix.size(); ll++) {
			for (int kk = 1; kk <= matrix.size(); kk++) {
				if (connected(ll, kk)) {
					buf.append("[").append(ll).append(" , ").append(kk).append("]").append("\n");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * 오브젝트맵 설정용 out
	 */
	private String dumpObjectMap() {
		StringBuilder buf = new StringBuilder();
		Iterator<Component> itr = obj2number.keySet().iterator();
		while (itr.hasNext()) {
			Component c = itr.next();
			Integer i = obj2number.get(c);
			buf.append("[ ").append(i.intValue()).append(" , ").append(c.getName()).append("]").append("\n");
		}
		return buf.toString();
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("-- Objct Map --\n");
		b.append(dumpObjectMap());
		b.append("-- Connection --\n");
		b.append(dumpConnection());
		b.append("-- Matrix --\n");
		b.append(matrix.toString());

		return b.toString();
	}

	/**
	 * 매트릭스용클래스
	 */
	public static class IntMatrix {
		/**
		 * Square int matrix with 1-based indices: set and get subtract 1, so index 0 or one above
		 * size throws ArrayIndexOutOfBoundsException.
		 */
		private int[][] matrix = null;

		public IntMatrix(int size) {
			matrix = new int[size][size];

			for (int kk = 1; kk <= size; kk++) {
				for (int ll = 1; ll <= size; ll++) {
					set(kk, ll, 0);
				}
			}
		}

		public int size() {
			return matrix.length;
		}

		public void set(int x, int y, int i) {
			matrix[x - 1][y - 1] = i;
		}

		public int get(int x, int y) {
			return matrix[x - 1][y - 1];
		}

		/**
		 * Sets only the diagonal, so it yields the identity only on a freshly zeroed matrix, as
		 * exists uses it.
		 */
		public void unit() {
			for (int cnt = 1; cnt <= size(); cnt++) {
				set(cnt, cnt, 1);
			}
		}

		/**
		 * Returns this × a as a new matrix and changes neither; only this matrix's size bounds the
		 * loops.
		 */
		public IntMatrix multiply(IntMatrix a) {
			int size = size();
			IntMatrix ret = new IntMatrix(size);
			for (int ii = 1; ii <= size; ii++) {
				for (int jj = 1; jj <= size; jj++) {
					int s = 0;
					for (int kk = 1; kk <= size; kk++) {
						s += get(ii, kk) * a.get(kk, jj);
					}
					ret.set(ii, jj, s);
				}
			}
			return ret;
		}

		public String toString() {
			StringBuilder buf = new StringBuilder();
			for (int cnt = 1; cnt <= size(); cnt++) {
				for (int kk = 1; kk <= size(); kk++) {
					buf.append(get(cnt, kk)).append(" ");
				}
				buf.append("\n");
			}
			return buf.toString();
		}
	}

	public static void main(String[] args) {
		if (args.length > 0) {
			File file = new File(args[0]);
			if (file.exists()) {
				try {
					DAGComponentChecker dag = new DAGComponentChecker(file);
					// Prints the raw result of exists: -1 for no loop, otherwise the 1-based
					// number of the first node found on one.
					System.out.println("Loop : " + dag.exists());
					System.out.println(dag.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("File not found : " + file);
			}
		} else {
			System.out.println("usage : command {file name}");
		}
	}

}
