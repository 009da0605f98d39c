package com.pelvonia.asteria.security.pkcs;

import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.Idn;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Requests RFC 3161 time-stamp tokens and adds them to CMS signer infos
 * as unsigned signature time-stamp attributes.
 */
@SuppressWarnings("nls")
public class X509TimeStamp {

	public static Map<Integer, String> ERRORMSGCODES = new HashMap<Integer, String>();
	public static Map<Integer, String> STATUSCODES = new HashMap<Integer, String>();

	// Error messages codes
    static {
        ERRORMSGCODES.put(1, "Incorrect data");
        ERRORMSGCODES.put(2, "Wrong authority");
        ERRORMSGCODES.put(4, "Bad data format");
        ERRORMSGCODES.put(8, "Bad cert ID");
        ERRORMSGCODES.put(16, "Bad time");
        ERRORMSGCODES.put(32, "Bad request");
        ERRORMSGCODES.put(64, "Bad message check");
        ERRORMSGCODES.put(128, "Bad algorithm");
        ERRORMSGCODES.put(256, "Unaccepted policy");
        ERRORMSGCODES.put(512, "Time not available");
        ERRORMSGCODES.put(16384, "Bad proof-of-possession");
        ERRORMSGCODES.put(32768, "Missing time stamp");
        ERRORMSGCODES.put(4194304, "Additional information not available");
        ERRORMSGCODES.put(8388608, "Unaccepted extension");
        ERRORMSGCODES.put(1073741824, "System failure");
    }

    // Status codes
    static {
    	STATUSCODES.put(0, "Granted");
    	STATUSCODES.put(1, "Granted with mods");
    	STATUSCODES.put(2, "Rejection");
    	STATUSCODES.put(5, "Revocation notification");
    	STATUSCODES.put(4, "Revocation warning");
    	STATUSCODES.put(3, "Waiting");
    }
    

    /**
	 * 서명 바이트의 해시에 대한 타임스탬프 토큰을 TSA에 요청한다.
	 *
	 * @param signatureBytes the bytes to be timestamped
	 * @param tsaUrl the tsa url
	 * @param hashAlgorithm the hash algorithm to get the message imprint to be timestamped
	 * @param httpClient the http client used to contact the tsa
	 * @return the encoded time-stamp token
	 * @see org.bouncycastle.tsp.TimeStampToken
	 */
	public static byte[] requestTimeStampToken(byte[] signatureBytes, String tsaUrl, String hashAlgorithm, HttpClient httpClient)
			throws TSPException, IOException, NoSuchAlgorithmException, NotSupportedException {

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(hashAlgorithm, "BC");
		} catch (NoSuchProviderException e1) {
			digest = MessageDigest.getInstance(hashAlgorithm);
		}
		
		byte[] hash = digest.digest(signatureBytes);
		SecureRandom random = new SecureRandom();
		int nonce = random.nextInt();

		// 1. TSP_요청 생성
		TimeStampRequestGenerator tsaGenerator = new TimeStampRequestGenerator();
		tsaGenerator.setCertReq(true); // tsa response shall include the tsa cert
		ASN1ObjectIdentifier oid = getHashAlgorithmID(digest.getAlgorithm());
		TimeStampRequest request = tsaGenerator.generate(oid, hash, BigInteger.valueOf(nonce));
		byte[] tsaResponse = sendTSARequest(request.getEncoded(), tsaUrl, httpClient);

		TimeStampResponse response;
		// 2. TSP (Time-Stamp Protocol) - 응답 수신 및 결과 검증
		try {
			response = new TimeStampResponse(tsaResponse);
			response.validate(request);
		} catch (TSPException e) {
			throw new IOException(e);
		}
		// 3. TSP_Token 검증
		TimeStampToken token = response.getTimeStampToken();
		if (token == null) {
			PKIFailureInfo failInfo = response.getFailInfo();
			String errorMsg;
			if (failInfo != null) {
				errorMsg = String.format("Status: %s. Error: %s",
						STATUSCODES.get(response.getStatus()), ERRORMSGCODES.get(failInfo.intValue()));
			} else {
				errorMsg = String.format("Status: %s.", STATUSCODES.get(response.getStatus()));
			}
			throw new IOException(String.format("Could not get timestamp. %s", errorMsg));
		}
		return token.getEncoded();
	}

	/**
	 * TSAUrl을 통해 TSP (Time-Stamp Protocol) 응답을 http 통신을 한다.
	 *
	 * @param tspRequest the encoded time-stamp request
	 * @param tsaUrl the tsa url
	 * @param httpClient the http client used to contact the tsa
	 * @return the TSPMessage response bytes of the tsa server
	 * @throws IOException if an exceptional situation has occurred
	 */
	public static byte[] sendTSARequest(byte[] tspRequest, String tsaUrl, HttpClient httpClient)
			throws IOException {
		try {
			HttpRequest request = new HttpRequest(HttpMethod.POST, Idn.getURL(tsaUrl));
			HttpHeaders headers = new HttpHeaders();
			headers.addHeader(new HttpHeader("Content-Type", "application/timestamp-query"));
			request.appendHeaders(headers);

			// Disable Apache retries so the request is sent only once.
			request.setApacheRetryCount(0);
			request.setBody(tspRequest);
			
			HttpResponse response;
			response = httpClient.execute(request);
			if (response.getSuccessful() == false) {
				throw new IOException(response.getStatusLine());
			}
			return response.getBody();
		} catch (HttpException e) {
			throw new IOException(e);
		}
	}

	/**
	 * SignerInfo의 SignerInfo 유닛에 대해서 시간을 찍은 토큰을 추가한다.
	 *
	 * @param signedData the CMSSignedData 
	 * @param tsaUrl the tsa url
	 * @param hashAlgorithm the hash algorithm to get the message imprint to be timestamped
	 * @param httpClient the http client used to contact the tsa
	 * @see org.bouncycastle.cms.CMSSignedData
	 * @see org.bouncycastle.cms.SignerInformation
	 * @see org.bouncycastle.cms.SignerInformationStore
	 */
	public static CMSSignedData updateWithTimeStamp(CMSSignedData signedData, String tsaUrl, String hashAlgorithm, HttpClient httpClient)
			throws TSPException, IOException, NoSuchAlgorithmException, NotSupportedException {

		SignerInformationStore signerStore = signedData.getSignerInfos();
		List<SignerInformation> newSigners = new ArrayList<SignerInformation>();

		for (Object signer : signerStore.getSigners()) {
			newSigners.add(addUnsignedTSPAttribute((SignerInformation) signer, tsaUrl, hashAlgorithm, httpClient));
		}

		// create new store of signer information
		return CMSSignedData.replaceSigners(signedData,
				new SignerInformationStore(newSigners));
	}

	/**
	 * SignerInfo에 대해 시간을 찍은 토큰을 추가한다.
	 *
	 * @param signer the original SignerInfo to be timestamped
	 * @param tsaUrl the tsa url
	 * @param hashAlgorithm the hash algorithm to get the message imprint to be timestamped
	 * @param httpClient the http client used to contact the tsa
	 */
	private static SignerInformation addUnsignedTSPAttribute(SignerInformation signer, String tsaUrl
			, String hashAlgorithm, HttpClient httpClient) throws TSPException, IOException, NoSuchAlgorithmException, NotSupportedException {

		AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
		ASN1EncodableVector vector = new ASN1EncodableVector();
		 
		if (unsignedAttributes != null) {
			vector = unsignedAttributes.toASN1EncodableVector();
		}

		byte[] token = requestTimeStampToken(signer.getSignature(), tsaUrl, hashAlgorithm, httpClient);
		
		ASN1ObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
		ASN1Encodable signatureTimeStamp = new Attribute(oid, new DERSet(ASN1Primitive.fromByteArray(token)));
		
		vector.add(signatureTimeStamp);
		Attributes unsignedAttributesNew = new Attributes(vector);

		// replace unsigned attributes with new attributes
		return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsignedAttributesNew));
	}

	private static ASN1ObjectIdentifier getHashAlgorithmID(String algorithmName) throws NotSupportedException {
		DefaultDigestAlgorithmIdentifierFinder algFinder = new DefaultDigestAlgorithmIdentifierFinder();
		ASN1ObjectIdentifier oid = algFinder.find(algorithmName).getAlgorithm();
		if (oid == null) {
			throw new NotSupportedException("Hash algorithm not supported: " + algorithmName);
		}
		return oid;
	}

}
