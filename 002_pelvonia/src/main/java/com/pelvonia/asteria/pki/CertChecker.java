package com.pelvonia.asteria.pki;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** Verisign, Yessign와 같은 형태의 인증서로 Trust List를 체크하기 위해서 자료를 찾아 둔다.
 *  CertChecker를 생성하면서 초기화 된다면 아래와 같은 방식을 적용한다.
 *  1. 파일 콘텐츠를 읽는다. ( X509, PKCS7 형식을 처리할 수 있다. )
 *  2. issuer로서 소요되는 리스트 ALIssuer를 완성한다.
 *  3. subject 리스트 ALSubject를 완성한다.
 *  4. 클라이언트 판단은 발급자의 subject로 클라이언트 인증서를 찾아 낸다. 즉 발급자/클라이언트 인증서를 찾아 낸다.
 *  5. 최상위 루트 CA의 issuer와 subject는 동일하게 마련이다. 
 *  6. 클라이언트 인증서가 2개는 있을 수 없다.
 */
public class CertChecker {

	/**
	 * 0 until a file has been read. After that it is X509 or PKCS7, describing the last file read.
	 */
	int iFileType = 0; // set file type (PKCS7 or X509)
	public final static int X509 = 1;
	public final static int PKCS7 = 2;

	X509Certificate[] objs = null;
	int iSize = 0;
	ArrayList<String> ALIssuer = null;
	ArrayList<String> ALSubject = null;

	/** 파일이름으로 List를 구성
	 * @param _path
	 * @throws CertificateException
	 * @throws IOException
	 */
	public CertChecker(String _path) throws CertificateException, IOException {
		File file = new File(_path);

		addFileCert(file);
		search();
	}

	public CertChecker(File _file) throws CertificateException, IOException {
		addFileCert(_file);
		search();
	}

	public CertChecker(File[] _files) throws CertificateException, IOException {
		for (int i = 0; i < _files.length; i++) {
			if (_files[i] != null)
				addFileCert(_files[i]);
		}
		search();
	}

	/** 내부간 파일을 읽을때 표준설계에 맞춘다.
	 * @param _file
	 * @throws CertificateException
	 * @throws IOException
	 */
	private void addFileCert(File _file) throws CertificateException, IOException {

		FileInputStream fis;
		DataInputStream dis;

		// Missing or empty files are skipped and add nothing.
		if (!_file.exists())
			return;
		if (_file.length() == 0)
			return;
		try {
			fis = new FileInputStream(_file);
			dis = new DataInputStream(fis);
			byte[] bytes = new byte[dis.available()];
			dis.readFully(bytes);
			dis.close();
			fis.close();

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			X509Certificate cert;
			int iAlias = 0;
			ArrayList<X509Certificate> AL = new ArrayList<X509Certificate>();
			// Each generateCertificate call consumes one certificate, so several certificates
			// concatenated in one file are all loaded.
			while (bais.available() > 0) { // read certificates one by one until the data is exhausted
				cert = (X509Certificate) cf.generateCertificate(bais);
				AL.add(cert);
				iAlias++;
			}

			bais.close();
			// iSize is only increased after a file has fully parsed, so it stays equal to the
			// length of objs.
			iSize += iAlias;
			// Certificates from earlier files are appended after the new file's ones, so the most
			// recently read file comes first in objs.
			if (objs != null) {
				for (int i = 0; i < objs.length; i++) {
					AL.add(objs[i]);
				}
			}
			objs = AL.toArray(new X509Certificate[0]);
			iFileType = X509;
		}
		catch (CertificateException ex) { // PKCS#7 file

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			Collection cCert;
			ArrayList<X509Certificate> tAL = new ArrayList<X509Certificate>();
			try (FileInputStream fis2 = new FileInputStream(_file)) {
				cCert = cf.generateCertificates(fis2);
				Iterator<Certificate> in = cCert.iterator();
				while (in.hasNext()) {
					X509Certificate cert = (X509Certificate) in.next();
					tAL.add(cert);
				}
			}
			cCert = tAL;

			iSize += cCert.size();
			if (objs != null) {
				for (int i = 0; i < objs.length; i++) {
					cCert.add(objs[i]);
				}
			}
			objs = (X509Certificate[]) cCert.toArray(new X509Certificate[0]);
			iFileType = PKCS7;
		}
		catch (Exception e) {
		} 
	}

	/** 내부로서 발행자와 대상자 목록을 비교한다.
	 */
	private void search() {
		ALIssuer = new ArrayList<String>();
		ALSubject = new ArrayList<String>();

		// ALIssuer and ALSubject are index-aligned with objs. root() and getNo() depend on that
		// alignment.
		for (int i = 0; objs != null && i < objs.length; i++) {
			X509Certificate cert = objs[i];
			String strIssuer = cert.getIssuerX500Principal().getName();
			ALIssuer.add(strIssuer);
			String strSubject = cert.getSubjectX500Principal().getName();
			ALSubject.add(strSubject);
		}
	}

	public int type() {
		return iFileType;
	}

	/**
	 * 전체 갯수
	 * @return
	 */
	public int size() {
		return iSize;
	}

	public int rootSize() {
		int size = 0;
		for (int i = 0; i < iSize; i++) {
			if (root(i))
				size++;
		}
		return size;
	}

	/** 초기 위치로 부터 루트의 위치를 반환한다. 없으면 -1을 반환한다.
	 * @param _iStart
	 * @return
	 */
	public int getRoot(int _iStart) {
		if (_iStart < iSize) {
			for (int i = _iStart; i < iSize; i++) {
				if (root(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** 해당 내부위치가 루트인지 아닌지를 반환한다.
	 * @param _i
	 * @return
	 */
	public boolean root(int _i) {
		if (_i < iSize) {
			// A certificate counts as a root when its issuer and subject names are equal as RFC
			// 2253 strings. The comparison is exact and case-sensitive.
			if ((ALIssuer.get(_i)).compareTo(ALSubject.get(_i)) == 0)
				return true;
		}
		return false;
	}

	/** 클라이언트 위치값을 찾아 낸다.
	 * @param _i
	 * @return
	 */
	private int getMyClient(int _i) {
		if (_i < iSize) {
			X509Certificate cert = objs[_i];
			String myName = cert.getSubjectX500Principal().getName();
			return getNo(myName, _i);
		}
		return -1;
	}

	/** 정상적인 경우가 있고, 꼬인 경우가 있다.
	 * 정상적인 경우를 위한 -1의 반환을 의도한다.
	 * @param _strSubjectName
	 * @return
	 */
	private int getNo(String _strSubjectName, int _i) {
		for (int i = 0; i < iSize; i++) {
			// Finds the first certificate whose issuer is the given subject, that is, one issued
			// by certificate _i. Excluding _i keeps a self-issued root from matching itself.
			if ((_strSubjectName.compareTo(ALIssuer.get(i)) == 0) && (i != _i))
				return i;
		}
		return -1;
	}

	/** 내부에 자신의 위치로 자신의 체인을 반환한다.
	 * @param _i
	 * @return
	 */
	public ArrayList<X509Certificate> getChain(int _i) {
		ArrayList<X509Certificate> AL = new ArrayList<X509Certificate>();

		if (_i < iSize) {
			int iTarget;
			AL.add(objs[_i]);

			// The walk goes from _i toward certificates it issued. At each step the first one
			// issued by the previous certificate is added, so the list starts at _i.
			iTarget = getMyClient(_i);
			while (iTarget >= 0 && !AL.contains(objs[iTarget])) {
				AL.add(objs[iTarget]);
				iTarget = getMyClient(iTarget);
			}
			return AL;
		}
		return null;
	}

	/** 내부에 자신의 위치로 자신의 최상위 체인을 반환한다.
	 * @param _i
	 * @return
	 */
	public Object getChainLast(int _i) {
		// The last element is where the downward walk stopped. It is _i itself when nothing was
		// issued by it.
		ArrayList<X509Certificate> AL = getChain(_i);
		return AL.get(AL.size()-1);
	}

	/**
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		// Stops at the first certificate outside its validity period at the current time, and
		// later certificates are not checked.
		for (int i = 0; i < iSize; i++) {
			X509Certificate cert = objs[i];
			cert.checkValidity();
		}
	}
}
