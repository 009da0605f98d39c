package com.pelvonia.asteria.security.pkcs;

import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.httpclient.HttpHeader;
import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.asteria.httpclient.HttpRequest;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.util.Idn;
import com.pelvonia.asteria.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 * Utility to handle fetching and validation of OCSP and CRL revocation info for certificate.
 */
public class RevocationInfoUtil {

  /** OID of the revocation info archival attribute. */
  private static final String REVOCATION_INFO_ARCHIVAL_OID = "1.2.840.113583.1.1.8";

  /** Mapping of OCSP-error codes to display strings. */
  public static final Map<Integer, String> OCSP_ERRORS;
  static {
    Map<Integer, String> errors = new HashMap<>();
    errors.put(2, "Internal Error");
    errors.put(1, "Malformed Request");
    errors.put(5, "Signature Required");
    errors.put(3, "Try Later");
    errors.put(6, "Unauthorized");
    OCSP_ERRORS = Collections.unmodifiableMap(errors);
  }

  /** Supported URI schemes. */
  public static final List<String> SUPPORTED_PROTOCOLS =
      Collections.unmodifiableList(Arrays.asList("http", "https"));

  /** Default digest algorithm. */
  private static final org.bouncycastle.asn1.x509.AlgorithmIdentifier CERT_HASH_ID =
      CertificateID.HASH_SHA1;

  public enum OcspResponseStatus {
    responseError, unknown, revoked, valid
  }


  private X509Certificate _certificate;

  private Map<String, List<URI>> _crlUris = null;

  private Map<String, List<URI>> _ocspUris = null;

  /**
   * Uses the specified certificate to construct revocation info handler object.
   *
   * @param certificate Certificate to verify.
   * @throws URISyntaxException If unable to create OCSP and CRL URI objects.
   * @throws CertificateEncodingException If unable to extract OCSP and CRL urls from certificate.
   */
  public RevocationInfoUtil(X509Certificate certificate)
      throws URISyntaxException, CertificateEncodingException {

    _certificate = certificate;
    _crlUris = extractCrlUris(_certificate);
    _ocspUris = extractOcspUris(_certificate);
  }


  /**
   * Constructs an OCSP request from specified parameters. Contains two request extensions: the
   * accepted response type (id-pkix-ocsp-basic) and a nonce value.
   *
   * @param issuerCert Certificate to get the digest of issuer name and public key. The issuer name
   *        is a "sequence of relative distinguished names". See: RFC 3280.
   * @param subjectCertSerialNr The unique subject serial number.
   * @return Well-formed OCSP-request.
   */
  public static OCSPReq createOcspRequest(X509CertificateHolder issuerCert,
      BigInteger subjectCertSerialNr) throws IOException, OperatorCreationException, OCSPException {

    CertificateID certId = new CertificateID(
        new BcDigestCalculatorProvider().get(CERT_HASH_ID),
        issuerCert, subjectCertSerialNr);
    OCSPReqBuilder builder = new OCSPReqBuilder();

    Extension[] extensionArray = new Extension[2];

    byte[] nonce = new byte[8];
    new SecureRandom().nextBytes(nonce);

    extensionArray[0] = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_response, false,
        new DEROctetString(new DERSequence(OCSPObjectIdentifiers.id_pkix_ocsp_basic)));
    // the nonce is wrapped in an additional OCTET STRING
    DEROctetString encodedNonce = new DEROctetString(new DEROctetString(nonce));
    extensionArray[1] =
        new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, encodedNonce);

    Extensions extensions = new Extensions(extensionArray);
    builder.setRequestExtensions(extensions);
    builder.addRequest(certId);

    return builder.build();
  }


  /**
   * Creates an ASN.1 revocation info archival attribute to include in CMS documents as part of
   * 'validation data'. See: oid 1.2.840.113583.1.1.8
   */
  public static Attribute createRevocationInfoArchivalAttribute(
      List<org.bouncycastle.asn1.x509.CertificateList> crls, List<OCSPResp> ocspResponses)
      throws IOException {

    DERSequence crlList = new DERSequence(
        crls.toArray(new org.bouncycastle.asn1.x509.CertificateList[0]));

    DERSequence ocspList = new DERSequence(toAsn1Primitive(ocspResponses));

    final ASN1Encodable revocationData[] = {
        new DERTaggedObject(true, 0, crlList),
        new DERTaggedObject(true, 1, ocspList)
    };

    DERSequence revInfoObject = new DERSequence(revocationData);

    Attribute revocationInfoAttr =
        new Attribute(new ASN1ObjectIdentifier(REVOCATION_INFO_ARCHIVAL_OID),
            new DERSet(revInfoObject));

    return revocationInfoAttr;
  }


  /**
   * @return Certificate to verify.
   */
  public X509Certificate getCertificate() {

    return _certificate;
  }


  /**
   * @return Map of all CRL-uris. Key is scheme (protocol).
   */
  public Map<String, List<URI>> getAllCrlUris() {

    return _crlUris;
  }


  /**
   * @return List of supported CRL-uris by current version.
   */
  public List<URI> getSupportedCrlUris() {

    List<URI> supportedUris = new ArrayList<>();
    for (String protocol : SUPPORTED_PROTOCOLS) {
      if (_crlUris.containsKey(protocol)) {
        supportedUris.addAll(_crlUris.get(protocol));
      }
    }
    return supportedUris;
  }


  /**
   * @return Map of all OCSP-uris. Key is scheme (protocol).
   */
  public Map<String, List<URI>> getAllOcspUris() {

    return _ocspUris;
  }


  /**
   * @return List of supported OCSP-uris, by current version.
   */
  public List<URI> getSupportedOcspUris() {

    List<URI> supportedUris = new ArrayList<>();
    for (String protocol : SUPPORTED_PROTOCOLS) {
      if (_ocspUris.containsKey(protocol)) {
        supportedUris.addAll(_ocspUris.get(protocol));
      }
    }
    return supportedUris;
  }


  /**
   * Downloads the CRL from the first of the supported uris that delivers one.
   *
   * @param httpClient HttpClient used in fetching the crl.
   * @param validationDate Date the CRL must be valid at. May be null.
   * @return The downloaded CRL, or null if none could be obtained.
   * @throws HttpException If an HTTP error occurs.
   * @throws IOException If an IO error occurs.
   * @throws CRLException
   * @throws CertificateException
   * @throws URISyntaxException
   */
  public X509CRL downloadCRL(HttpClient httpClient, ZonedDateTime validationDate)
      throws HttpException, IOException, CRLException, CertificateException, URISyntaxException {

    // try each supported CRL uri in turn
    Iterator<URI> iter = getSupportedCrlUris().iterator();
    while (iter.hasNext()) {
      URI uri = iter.next();
      try {
        byte[] crlEncoded = sendHttpRequest(uri.toString(), null,
            new HttpHeader("Accept", "application/pkix-crl"), "CRL download",
            httpClient);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlEncoded));

        if (crl == null) {
          continue; // try the next url
        }

        // make sure that the validationDate lies between thisUpdate and nextUpdate
        if (validationDate != null && crl.getThisUpdate() != null && crl.getNextUpdate() != null) {
          // XXX: Which time zone to use for conversion?
          ZonedDateTime from =
              ZonedDateTime.ofInstant(crl.getThisUpdate().toInstant(), ZoneId.systemDefault());
          ZonedDateTime until =
              ZonedDateTime.ofInstant(crl.getNextUpdate().toInstant(), ZoneId.systemDefault());

          // crl is not valid anymore or not yet
          if (validationDate.isBefore(from) || validationDate.isAfter(until)) {
            throw new CRLException("CRL not valid anymore or not yet valid.");
          }
        }

        return crl;
      } catch (HttpException | IOException | CRLException e) {
        if (!iter.hasNext()) {
          // if we did not find any more download uris, throw the error
          throw e;
        }
      }
    }
    return null;
  }


  /**
   * Fetches the OCSP-response for default certificate belonging to this class.
   *
   * @param issuerCertificate Certificate of the issuer of the target certificate.
   * @param httpClient HttpClient used for sending the request.
   * @return Pair of the last fetched response and its status, or null if no response was fetched.
   * @throws IOException
   * @throws GeneralSecurityException
   * @throws OperatorCreationException
   * @throws OCSPException
   * @throws HttpException
   * @throws URISyntaxException
   */
  public Pair<OCSPResp, OcspResponseStatus> fetchOcspResponseForCertificate(
      X509Certificate issuerCertificate, HttpClient httpClient)
      throws IOException, GeneralSecurityException, OperatorCreationException, OCSPException,
      HttpException, URISyntaxException {

    Pair<OCSPResp, OcspResponseStatus> result = null;

    List<URI> supportedUris = getSupportedOcspUris();
    if (!supportedUris.isEmpty()) {

      OCSPReq request =
          createOcspRequest(new JcaX509CertificateHolder(issuerCertificate),
              _certificate.getSerialNumber());

      byte[] encodedRequest = request.getEncoded();

      Iterator<URI> iter = supportedUris.iterator();
      while (iter.hasNext()) {
        URI uri = iter.next();
        boolean ignoreExceptions = iter.hasNext();
        result = fetchOcspResponseForUri(uri.toString(), encodedRequest, httpClient, ignoreExceptions);
        if (result != null && (result.second == OcspResponseStatus.valid || result.second == OcspResponseStatus.revoked))
          return result;
      }
    }

    return result;
  }

  private Pair<OCSPResp, OcspResponseStatus> fetchOcspResponseForUri(
          String uri,
          byte[] encodedRequest,
          HttpClient httpClient,
          boolean ignoreExceptions)
          throws IOException, OCSPException, HttpException {
    try {
      OCSPResp response =
              new OCSPResp(
                      sendHttpRequest(
                              uri.toString(),
                              encodedRequest,
                              new HttpHeader("Content-Type", "application/ocsp-request"),
                              "OCSP request",
                              httpClient));

      OcspResponseStatus respStatus;

      // 0 = successful
      if (response.getStatus() != 0) {
        respStatus = OcspResponseStatus.responseError;
      } else {
        BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
        // check if response is a valid basic response
        if (basicResponse == null
                || basicResponse.getResponses() == null
                || basicResponse.getResponses().length == 0) {
          respStatus = OcspResponseStatus.unknown;
        } else {
          SingleResp singleResp = basicResponse.getResponses()[0];
          if (singleResp.getNextUpdate() == null) {
            throw new OCSPException("OCSP response must contain next update field.");
          }
          CertificateStatus status = singleResp.getCertStatus();
          if (status instanceof UnknownStatus) // "unknown"
          {
            respStatus = OcspResponseStatus.unknown;
          } else if (status instanceof RevokedStatus) // "revoked"
          {
            respStatus = OcspResponseStatus.revoked;
          } else // "valid"
          {
            respStatus = OcspResponseStatus.valid;
          }
        }
      }

      return new Pair<>(response, respStatus);
    } catch (HttpException | IOException | OCSPException e) {
      if (!ignoreExceptions) {
        // if we did not find any more ocsp uris, throw the error
        throw e;
      }
      else
        return null;
    }
  }


  /**
   * Extracts CRL download uris from certificate.
   *
   * @param certificate Certificate to inspect.
   * @return Map of uri lists (grouped on protocol) extracted from certificate
   *         (cRLDistributionPoints).
   * @throws CertificateEncodingException If unable to get certificate extension from certificate.
   * @throws URISyntaxException
   */
  private Map<String, List<URI>> extractCrlUris(X509Certificate certificate)
      throws CertificateEncodingException, URISyntaxException {

    Map<String, List<URI>> uris = new HashMap<>();
    Extension extension = new JcaX509CertificateHolder(certificate)
        .getExtension(Extension.cRLDistributionPoints);

    if (extension != null) {

      CRLDistPoint distPointsExt = CRLDistPoint.getInstance(extension.getParsedValue());
      DistributionPoint[] distPoints = distPointsExt.getDistributionPoints();

      for (DistributionPoint distPoint : distPoints) {
        DistributionPointName distName = distPoint.getDistributionPoint();
        if (distName.getType() == DistributionPointName.FULL_NAME) {

          GeneralName[] names = GeneralNames.getInstance(distName.getName()).getNames();

          for (GeneralName name : names) {
            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {

              String uriString = ASN1IA5String.getInstance(name.getName()).getString();
              URI uri = new URI(uriString);

              final List<URI> protocolUris =
                  uris.computeIfAbsent(uri.getScheme(), v -> new ArrayList<>());
              protocolUris.add(uri);
            }
          }
        }
      }
    }
    return uris;
  }


  /**
   * Extracts OCSP-uris from certificate.
   *
   * @param certificate Certificate to inspect.
   * @return Map of uri lists (grouped on protocol) extracted from certificate
   *         (authorityInfoAccess) with accessMethod equal to "id-ad-ocsp".
   * @throws CertificateEncodingException
   * @throws URISyntaxException
   */
  private static Map<String, List<URI>> extractOcspUris(X509Certificate certificate)
      throws CertificateEncodingException, URISyntaxException {

    Map<String, List<URI>> uris = new HashMap<>();
    Extension extension = new JcaX509CertificateHolder(certificate)
        .getExtension(Extension.authorityInfoAccess);

    if (extension != null) {
      AuthorityInformationAccess authInfoAccessExt =
          AuthorityInformationAccess.getInstance(extension.getParsedValue());
      AccessDescription[] accessDescriptions = authInfoAccessExt.getAccessDescriptions();

      for (AccessDescription accessDescription : accessDescriptions) {

        if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {

          GeneralName location = accessDescription.getAccessLocation();
          if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {

            String uriString = ASN1IA5String.getInstance(location.getName()).getString();

            URI uri = new URI(uriString);

            final List<URI> protocolUris =
                uris.computeIfAbsent(uri.getScheme(), v -> new ArrayList<>());
            protocolUris.add(uri);
          }
        }
      }
    }
    return uris;
  }


  /**
   * Sends HTTP request to URI via the given HttpClient. If body is set the request method is set
   * to POST, otherwise GET.
   *
   * @param uriString URI to send request to.
   * @param body Body to be included in payload. May be null.
   * @param contentHeader Content type header for request.
   * @param requestName The type of request (like CRL download or OCSP fetch) for user-displayed
   *        errors.
   * @param httpClient HttpClient used for sending the request.
   * @return Response body as byte-array.
   * @throws MalformedURLException
   * @throws HttpException
   * @throws IOException
   */
  private static byte[] sendHttpRequest(String uriString, byte[] body,
      HttpHeader contentHeader, String requestName, HttpClient httpClient)
          throws MalformedURLException, HttpException, IOException {

    HttpMethod method = HttpMethod.POST;
    if (body == null) {
      method = HttpMethod.GET;
    }

    HttpRequest request = new HttpRequest(method, Idn.getURL(uriString));

    HttpHeaders headers = new HttpHeaders();
    headers.addHeader(contentHeader);
    request.appendHeaders(headers);

    // No retries allowed
    request.setApacheRetryCount(0);

    // Only POST requests carry a body.
    if (body != null) {
      request.setBody(body);
    }

    HttpResponse response = httpClient.execute(request);
    if (!response.getSuccessful()) {
      throw new IOException(String.format("%s not successful: %s", requestName,
          response.getStatusLine()));
    }
    return response.getBody();
  }

  /** Converts a list of OCSP responses to ASN.1 primitives. */
  private static ASN1Primitive[] toAsn1Primitive(List<OCSPResp> responses) throws IOException {

    List<ASN1Primitive> asn1Responses = new ArrayList<>();
    for (OCSPResp response : responses) {
      asn1Responses.add(ASN1Primitive.fromByteArray(response.getEncoded()));
    }
    return asn1Responses.toArray(new ASN1Primitive[responses.size()]);
  }
}
