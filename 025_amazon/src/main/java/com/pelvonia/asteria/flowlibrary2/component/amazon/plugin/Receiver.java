/*
 * Bridges flow-engine plugin requests to Amazon S3, SQS and SimpleDB and answers each one with an
 * XML document. receive picks a public method of this class by the "method.name" parameter and
 * invokes it reflectively. The public dispatchers turn the numeric "id" parameter into a service
 * type (1 S3, 2 SQS, 3 SimpleDB) and call the matching operation. Each operation hands an
 * anonymous Communicate to response(), which runs it, logs any service, client or I/O failure to
 * the TestContext, rethrows it as a FlowException and always closes the provider that subclass
 * opened. Results are a Contents root holding either the text "true" or a Tab of Row elements made
 * of D cells, with a NextMarker element added when the service returns a paging token.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ListBucketsRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.model.Attribute;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.ListDomainsRequest;
import com.amazonaws.services.simpledb.model.ListDomainsResult;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.ServiceInterfaceProvider;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.Util;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Receiver {

    /**
     * Credentials and settings passed to every Communicate this instance builds; they are shared
     * by all operations and never changed after construction.
     */
    private AccessInformation _information;
    /**
     * Receives every error logged by receive and response before it is rethrown.
     */
    private TestContext _context;

    public Receiver(TestContext ctx, AccessInformation info) {
        _context = ctx;
        _information = info;
    }

    /**
     * Invokes the public method of this class named by the "method.name" parameter.
     *
     * @param request
     * @return the response of the invoked method
     * @throws FlowException
     */
    public PluginResponse receive(PluginRequest request) throws FlowException {

        String methodName = request.getParamString("method.name");
        // This check runs before the try block, so a missing or empty name escapes as a plain
        // IllegalArgumentException that is neither logged to the context nor wrapped in a
        // FlowException.
        if (methodName == null || methodName.isEmpty())
            throw new IllegalArgumentException("Method name is null");

        // getMethod only finds public methods whose single parameter is a PluginRequest, such as
        // getContents or getOwnerList. The typed helpers like deleteObject(String, String) and all
        // private methods cannot be named here; asking for them ends in NoSuchMethodException.
        try {
            // メソッドを取得
            Method method = Receiver.class.getMethod(methodName, PluginRequest.class);

            // メソッドを実行。
            Object obj = method.invoke(this, request);

            return (PluginResponse) obj;

        } catch (IllegalAccessException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (IllegalArgumentException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (InvocationTargetException e) {
            // The invoked method's own exception is carried as the cause of the reflective
            // wrapper.
            Throwable cause = e.getCause();
            // A FlowException produced by response() is rethrown as the same object, so callers do
            // not get it wrapped a second time.
            if (cause instanceof FlowException) {
                FlowException fe = (FlowException) cause;
                _context.error(fe);
                throw fe;
            } else {
                // Any other cause, for example the IllegalStateException for an unsupported
                // service, is wrapped together with its InvocationTargetException.
                _context.error(methodName, e);
                throw new FlowException(e);
            }
        } catch (NoSuchMethodException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        } catch (SecurityException e) {
            _context.error(methodName, e);
            throw new FlowException(e);
        }
    }

    /**
     * Deletes one entry inside a container. "owner" is the bucket, queue URL or domain, and "name"
     * is the object key, receipt handle or item name. For example, id 140 maps to type 1 and calls
     * deleteObject(owner, name).
     */
    public PluginResponse deleteContents(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return deleteObject(request.getParamString("owner"), request.getParamString("name"));
        else if (type == 2)
            return deleteMessage(request.getParamString("owner"), request.getParamString("name"));
        else if (type == 3)
            return deleteAttributes(request.getParamString("owner"), request.getParamString("name"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    /**
     * Returns a Contents document whose only text is "true" when the call does not throw. This
     * method is public but takes two Strings, so receive cannot dispatch to it directly.
     */
    public PluginResponse deleteObject(final String bucketName, final String objectKey) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                // The number passed to getServiceInterface must match the client class in the
                // cast; a mismatch would fail with a ClassCastException, which response() does not
                // convert.
                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                s3.deleteObject(bucketName, objectKey);

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    /**
     * receiptHandle is the value shown in the second cell of a getMessages row, not the message
     * id.
     */
    public PluginResponse deleteMessage(final String queueUrl, final String receiptHandle)
            throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(2);

                sqs.deleteMessage(new DeleteMessageRequest(queueUrl, receiptHandle));

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    /**
     * The request names no attributes, and with an empty attribute list SimpleDB removes every
     * attribute of the item.
     */
    public PluginResponse deleteAttributes(final String domainName, final String itemName) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                db.deleteAttributes(new DeleteAttributesRequest(domainName, itemName));

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    /**
     * SQS has no single-entry fetch here. For example, id 141 maps to type 2, which falls to the
     * final branch and throws IllegalStateException, and receive then wraps it.
     */
    public PluginResponse getContents(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return getObject(request.getParamString("owner"), request.getParamString("name"));
        else if (type == 3)
            return getItem(request.getParamString("owner"), request.getParamString("name"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    public PluginResponse getObject(final String bucketName, final String objectKey) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                // The object's metadata and its body are both read from this single GetObject
                // response.
                S3Object object = s3.getObject(bucketName, objectKey);
                ObjectMetadata meta = object.getObjectMetadata();
                ContentsBuilder builder = new ContentsBuilder();
                // The title joins key and bucket, e.g. key "a.txt" in bucket "logs" gives "a.txt
                // @logs".
                builder.setTitle(objectKey + " @" + bucketName);
                builder.addKeyValue("ContentType", meta.getContentType());
                builder.addKeyValue("ContentLength", Long.toString(meta.getContentLength()));
                builder.addKeyValue("LastModified", Util.formatDate(meta.getLastModified()));
                builder.addKeyValue("Encoding", meta.getContentEncoding());
                builder.addKeyValue("CacheControl", meta.getCacheControl());
                builder.addKeyValue("ContentDisposition", meta.getContentDisposition());
                builder.addKeyValue("Etag", meta.getETag());
                builder.addKeyValue("MD5", meta.getContentMD5());
                builder.addKeyValue("VersionId", meta.getVersionId());

                // User metadata entries are added after the fixed system keys, in the map's
                // iteration order.
                Map<String, String> userMeta = meta.getUserMetadata();
                for (Map.Entry<String, String> ent : userMeta.entrySet())
                    builder.addKeyValue(ent.getKey(), ent.getValue());
                // The body is turned into a byte array and encoded, then stored with the content
                // type and encoding so a reader can interpret it.
                builder.setData(Util.encode(Util.toByteArray(object)), meta.getContentType(), meta.getContentEncoding());

                return new PluginResponse(builder.getDocument());
            }
        });
    }

    public PluginResponse getItem(final String domainName, final String itemName) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                GetAttributesResult result = db.getAttributes(new GetAttributesRequest(domainName, itemName));

                ContentsBuilder builder = new ContentsBuilder();
                builder.setTitle("Domain:" + domainName + ", Item:" + itemName);
                // The builder's document is edited directly, so the Item element is created in the
                // same document that is returned.
                Document doc = builder.getDocument();
                Element data = builder.getDataElement();
                // Marks the data section as XML, because it holds an Item element rather than
                // encoded bytes.
                data.setAttribute("type", "application/xml");
                Element item = builder.createElement("Item");
                data.appendChild(item);
                // Each attribute becomes a child of Item named after the attribute. A multi-valued
                // attribute yields repeated elements with the same name. A name that is not a valid
                // XML name yields an Attribute element carrying the name in its "name" attribute.
                for (Attribute attr : result.getAttributes()) {
                    Element elm;
                    try {
                        // A null attribute value yields an element with isnull="true" instead of
                        // text.
                        elm = createElement(doc, attr.getName(), attr.getValue());
                    } catch (DOMException e) {
                        elm = createElement(doc, "Attribute", attr.getValue());
                        elm.setAttribute("name", attr.getName());
                    }
                    item.appendChild(elm);
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * No service is called and the request is not read. The work still goes through response(), so
     * a provider is created and closed like in every other operation.
     */
    public PluginResponse getRegions(PluginRequest request) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                Document doc = getContentsDocument(true);
                // The Tab created by getContentsDocument(true) is the root's first child; this
                // lookup relies on nothing being inserted before it.
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                for (Region region : Region.values()) {
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    String disp = region.toString();
                    // Only the regions listed here get a readable label; any other region shows
                    // its toString() in both cells.
                    if (region == Region.US_Standard)
                        disp = "US East (N. Virginia)";
                    else if (region == Region.US_West_2)
                        disp = "US West (Oregon)";
                    else if (region == Region.US_West)
                        disp = "US West (N. California)";
                    else if (region == Region.EU_Ireland)
                        disp = "EU (Ireland)";
                    else if (region == Region.AP_Singapore)
                        disp = "Asia Pacific (Singapore)";
                    else if (region == Region.AP_Tokyo)
                        disp = "Asia Pacific (Tokyo)";
                    else if (region == Region.AP_Sydney)
                        disp = "Asia Pacific (Sydney)";
                    else if (region == Region.SA_SaoPaulo)
                        disp = "South America (Sao Paulo)";

                    // Each row has two cells: the display label, then the value Region.fromValue
                    // accepts, which createBucket expects in its "region" parameter.
                    row.appendChild(createDataElement(doc, disp));
                    row.appendChild(createDataElement(doc, region.toString()));
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Lists the entries inside one container. "owner" is the bucket, queue URL or domain. "marker"
     * is the NextMarker from an earlier page, where one was returned.
     */
    public PluginResponse getContentsList(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return getObjects(request.getParamString("owner"), request.getParamString("prefix"), request.getParamString("marker"));
        else if (type == 2)
            return getMessages(request.getParamString("owner"), request.getParamString("prefix"), request.getParamString("marker"));
        else if (type == 3)
            return getItems(request.getParamString("owner"), request.getParamString("marker"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    /**
     * Each row holds seven cells: key, size in bytes, last-modified date, ETag, owner id, owner
     * display name and storage class.
     */
    private PluginResponse getObjects(final String owner, final String prefix, final String marker)
            throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                ListObjectsRequest arg = new ListObjectsRequest();
                arg.setBucketName(owner);
                arg.setPrefix(prefix);
                arg.setMarker(marker);
                // A single listObjects call returns only one page; further pages need the
                // NextMarker added below.
                ObjectListing objects = s3.listObjects(arg);
                List<S3ObjectSummary> objs = objects.getObjectSummaries();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                int len = objs.size();
                for (int i = 0; i < len; i++) {
                    S3ObjectSummary obj = objs.get(i);

                    Element row = doc.createElement("Row");
                    tab.appendChild(row);

                    row.appendChild(createDataElement(doc, obj.getKey()));
                    row.appendChild(createDataElement(doc, Long.toString(obj.getSize())));
                    row.appendChild(createDataElement(doc, Util.formatDate(obj.getLastModified())));
                    row.appendChild(createDataElement(doc, obj.getETag()));

                    // This local shadows the bucket-name parameter of the same name, so the bucket
                    // name can only be read before the loop, as the request setup does.
                    Owner owner = obj.getOwner();
                    row.appendChild(createDataElement(doc, owner.getId()));
                    row.appendChild(createDataElement(doc, owner.getDisplayName()));

                    row.appendChild(createDataElement(doc, obj.getStorageClass()));
                }

                // The marker is appended to the root after the Tab and only when non-empty;
                // passing it back as "marker" requests the next page.
                String txt = objects.getNextMarker();
                if (!StringUtil.isEmpty(txt)) {
                    Element nextToken = doc.createElement("NextMarker");
                    nextToken.setTextContent(txt);
                    doc.getDocumentElement().appendChild(nextToken);
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Each row holds eight cells: message id, receipt handle, body MD5, sender id, sent timestamp,
     * approximate receive count, first-receive timestamp and body.
     */
    private PluginResponse getMessages(final String owner, final String prefix, final String marker)
            throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(2);

                // For queues the "owner" parameter is the queue URL, which is also what
                // createQueue returns.
                ReceiveMessageRequest arg = new ReceiveMessageRequest(owner);
                ArrayList<String> attrs = new ArrayList<String>();
                // "All" asks SQS to return every system attribute, and the four read below come
                // from that set.
                attrs.add("All");
                arg.setAttributeNames(attrs);

                // A visibility timeout of zero leaves the received messages visible to other
                // consumers right away, so listing does not hide them.
                arg.setVisibilityTimeout(0);
                // Ten is the largest batch SQS returns from one receive call, and no paging marker
                // is emitted for messages.
                arg.setMaxNumberOfMessages(10);

                ReceiveMessageResult result = sqs.receiveMessage(arg);
                List<Message> entries = result.getMessages();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                StringBuilder str = new StringBuilder();
                int len = entries.size();
                for (int i = 0; i < len; i++) {
                    Message ent = entries.get(i);

                    Element row = doc.createElement("Row");
                    tab.appendChild(row);

                    row.appendChild(createDataElement(doc, ent.getMessageId()));
                    row.appendChild(createDataElement(doc, ent.getReceiptHandle()));
                    row.appendChild(createDataElement(doc, ent.getMD5OfBody()));

                    str.setLength(0);

                    Map<String, String> attrmap = ent.getAttributes();
                    // Four isnull cells keep the row at eight cells when attributes are missing,
                    // so the body always lands in the last column.
                    if (attrmap == null || attrmap.isEmpty()) {
                        row.appendChild(createDataElement(doc, null));
                        row.appendChild(createDataElement(doc, null));
                        row.appendChild(createDataElement(doc, null));
                        row.appendChild(createDataElement(doc, null));
                    } else {
                        row.appendChild(createDataElement(doc, attrmap.get("SenderId")));
                        row.appendChild(createDataElement(doc, attrmap.get("SentTimestamp")));
                        row.appendChild(createDataElement(doc, attrmap.get("ApproximateReceiveCount")));
                        row.appendChild(createDataElement(doc, attrmap.get("ApproximateFirstReceiveTimestamp")));
                    }
                    row.appendChild(createDataElement(doc, ent.getBody()));
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Each row holds two cells: the item name and a comma-separated summary of its attributes.
     */
    private PluginResponse getItems(final String owner, final String token) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                // The domain name is quoted, e.g. domain "logs" gives select * from `logs`.
                StringBuilder select = new StringBuilder("select * from ").append(quoteName(owner));
                SelectRequest arg = new SelectRequest(select.toString());
                arg.setNextToken(token);
                SelectResult result = db.select(arg);
                List<Item> entries = result.getItems();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                // The length check runs before each append, so the summary may pass 128 characters
                // before it is cut. For example, if it reaches 130 after three attributes, the
                // fourth pass appends " ..." and stops.
                int max = 128;
                StringBuilder str = new StringBuilder(max);
                int len = entries.size();
                for (int i = 0; i < len; i++) {
                    Item ent = entries.get(i);

                    Element row = doc.createElement("Row");
                    tab.appendChild(row);

                    row.appendChild(createDataElement(doc, ent.getName()));

                    // One builder is reused for every item, so it is cleared before each row.
                    str.setLength(0);
                    for (Attribute attr : ent.getAttributes()) {
                        if (str.length() > max) {
                            str.append(" ...");
                            break;
                        }
                        if (str.length() > 0)
                            str.append(", ");
                        str.append(attr.toString());
                    }
                    row.appendChild(createDataElement(doc, str.toString()));
                }

                // SimpleDB's next token is exposed under the same NextMarker name used for S3, so
                // callers page both services the same way.
                String txt = result.getNextToken();
                if (!StringUtil.isEmpty(txt)) {
                    Element nextToken = doc.createElement("NextMarker");
                    nextToken.setTextContent(txt);
                    doc.getDocumentElement().appendChild(nextToken);
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Creates a container from "name": a bucket (with optional "region"), a queue or a domain. The
     * reply row gives the identifier later calls need as "owner".
     */
    public PluginResponse createOwner(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return createBucket(request.getParamString("name"), request.getParamString("region"));
        else if (type == 2)
            return createQueue(request.getParamString("name"));
        else if (type == 3)
            return createDomain(request.getParamString("name"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    private PluginResponse createBucket(final String bucketName, final String regionStr)
            throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                // Any failure of Region.fromValue, including a null or unknown region string,
                // falls back to US_Standard, so creation is always attempted.
                Region region = null;
                try {
                    region = Region.fromValue(regionStr);
                } catch (Throwable e) {
                    region = Region.US_Standard;
                }

                CreateBucketRequest cb = new CreateBucketRequest(bucketName, region);

                Bucket bk = s3.createBucket(cb);


                Document doc = getContentsDocument(true);
                // If the client returns no Bucket, the reply is an empty Tab instead of an error.
                if (bk != null) {
                    Element tab = (Element) doc.getDocumentElement().getFirstChild();
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    row.appendChild(createDataElement(doc, bk.getName()));
                    Date d = bk.getCreationDate();
                    // A missing creation date is replaced by the current time, so the second cell
                    // is never null.
                    row.appendChild(createDataElement(doc,
                            d == null ? Util.formatDate(new Date()) : Util.formatDate(d)));
                    Owner owner = bk.getOwner();
                    // A missing owner yields two empty-string cells, not isnull cells, keeping the
                    // row at four cells.
                    if (owner != null) {
                        row.appendChild(createDataElement(doc, owner.getId()));
                        row.appendChild(createDataElement(doc, owner.getDisplayName()));
                    } else {
                        row.appendChild(createDataElement(doc, ""));
                        row.appendChild(createDataElement(doc, ""));
                    }
                }

                return new PluginResponse(doc);
            }
        });
    }

    private PluginResponse createQueue(final String name) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(2);

                CreateQueueRequest cq = new CreateQueueRequest(name);
                CreateQueueResult result = sqs.createQueue(cq);

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                // The queue URL is the only cell; it is the value that message listing, message
                // deletion and queue deletion expect.
                row.appendChild(createDataElement(doc, result.getQueueUrl()));

                return new PluginResponse(doc);
            }
        });
    }

    private PluginResponse createDomain(final String domainName) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                CreateDomainRequest dc = new CreateDomainRequest(domainName);
                db.createDomain(dc);

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                // SimpleDB returns no data on creation, so the row echoes the requested domain
                // name.
                row.appendChild(createDataElement(doc, domainName));

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * "name" is the bucket name, the queue URL or the domain name, depending on the id.
     */
    public PluginResponse deleteOwner(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return deleteBucket(request.getParamString("name"));
        else if (type == 2)
            return deleteQueue(request.getParamString("name"));
        else if (type == 3)
            return deleteDomain(request.getParamString("name"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    /**
     * Replies "true" when the call does not throw; this same pattern holds for deleteQueue and
     * deleteDomain below.
     */
    private PluginResponse deleteBucket(final String bucketName) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                s3.deleteBucket(bucketName);

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    private PluginResponse deleteQueue(final String url) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(2);

                DeleteQueueRequest dq = new DeleteQueueRequest(url);
                sqs.deleteQueue(dq);

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    private PluginResponse deleteDomain(final String domainName) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                DeleteDomainRequest dd = new DeleteDomainRequest(domainName);
                db.deleteDomain(dd);

                return new PluginResponse(getContentsDocument(Boolean.TRUE.toString()));
            }
        });
    }

    /**
     * Lists the containers of the chosen service. Buckets and queues accept a "prefix"; domains
     * are paged by "marker".
     */
    public PluginResponse getOwnerList(PluginRequest request) throws FlowException {

        int type = getServiceInterfaceType(request.getParamInt("id"));
        if (type == 1)
            return getBuckets(request.getParamString("prefix"), request.getParamString("marker"));
        else if (type == 2)
            return getQueues(request.getParamString("prefix"), request.getParamString("marker"));
        else if (type == 3)
            return getDomains(request.getParamString("marker"));
        else
            throw new IllegalStateException("Unknown service.");
    }

    /**
     * Each row holds four cells: bucket name, creation date, owner id and owner display name.
     */
    private PluginResponse getBuckets(final String prefix, final String marker) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonS3Client s3 = (AmazonS3Client) getServiceInterface(1);

                List<Bucket> list = null;
                if (!StringUtil.isEmpty(prefix)) {
                    ListBucketsRequest req = new ListBucketsRequest();
                    // The prefix goes on the request as a query parameter, and the loop below
                    // also filters by name. Rows therefore hold only names starting with the
                    // prefix, whatever the service returns.
                    req.putCustomQueryParameter("prefix", prefix);
                    list = s3.listBuckets(req);
                } else
                    list = s3.listBuckets();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                int len = list.size();
                for (int i = 0; i < len; i++) {
                    Bucket bk = list.get(i);

                    if (StringUtil.isEmpty(prefix) || bk.getName().startsWith(prefix)) {
                        Element row = doc.createElement("Row");
                        tab.appendChild(row);

                        row.appendChild(createDataElement(doc, bk.getName()));
                        row.appendChild(createDataElement(doc, Util.formatDate(bk.getCreationDate())));
                        Owner owner = bk.getOwner();
                        row.appendChild(createDataElement(doc, owner.getId()));
                        row.appendChild(createDataElement(doc, owner.getDisplayName()));
                    }
                }

                return new PluginResponse(doc);
            }
        });
    }

    private PluginResponse getQueues(final String prefix, final String marker) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSQSClient sqs = (AmazonSQSClient) getServiceInterface(2);

                ListQueuesResult result = null;
                if (!StringUtil.isEmpty(prefix)) {
                    // The prefix is sent as the queue-name prefix, and SQS filters on its side.
                    ListQueuesRequest arg = new ListQueuesRequest(prefix);
                    result = sqs.listQueues(arg);
                } else
                    result = sqs.listQueues();

                List<String> entries = result.getQueueUrls();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                // Each row holds one cell, the queue URL; no NextMarker is produced for queues.
                int len = entries.size();
                for (int i = 0; i < len; i++) {
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    row.appendChild(createDataElement(doc, entries.get(i)));
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Each row holds one cell, the domain name, and a NextMarker is added when more domains
     * remain.
     */
    private PluginResponse getDomains(final String token) throws FlowException {

        return response(new Communicate(_information) {

            public PluginResponse process() throws IOException, AmazonClientException, AmazonServiceException {

                AmazonSimpleDBClient db = (AmazonSimpleDBClient) getServiceInterface(3);

                ListDomainsResult result = null;
                // Only a null token selects the plain listDomains call; any other value, including
                // an empty string, is set on the request.
                if (token != null) {
                    ListDomainsRequest arg = new ListDomainsRequest();
                    arg.setNextToken(token);
                    result = db.listDomains(arg);
                } else
                    result = db.listDomains();

                List<String> entries = result.getDomainNames();

                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                int len = entries.size();
                for (int i = 0; i < len; i++) {
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    row.appendChild(createDataElement(doc, entries.get(i)));
                }

                String txt = result.getNextToken();
                if (!StringUtil.isEmpty(txt)) {
                    Element nextToken = doc.createElement("NextMarker");
                    nextToken.setTextContent(txt);
                    doc.getDocumentElement().appendChild(nextToken);
                }

                return new PluginResponse(doc);
            }
        });
    }

    /**
     * Builds a new document whose root is Contents, with an empty Tab as its only child when
     * addTable is true. Rows go into the Tab and any NextMarker goes after it.
     */
    private Document getContentsDocument(boolean addTable) {

        Document doc = DOMUtil.newInstance().createDocument(null, "Contents", null);
        if (addTable) {
            Element elm = doc.getDocumentElement();
            elm.appendChild(doc.createElement("Tab"));
        }
        return doc;
    }

    /**
     * Gives a Contents root holding only text, e.g. "true" for the delete operations, with no Tab.
     */
    private Document getContentsDocument(String txt) {

        Document doc = getContentsDocument(false);
        doc.getDocumentElement().setTextContent(txt);
        return doc;
    }

    /**
     * A null value yields <D isnull="true"/> with no text, so a reader can tell null from an empty
     * string.
     */
    private Element createDataElement(Document doc, String s) {

        Element elm = doc.createElement("D");
        if (s == null)
            elm.setAttribute("isnull", Boolean.TRUE.toString());
        else
            elm.setTextContent(s);
        return elm;
    }

    /**
     * Uses the same null convention as createDataElement but lets the caller pick the tag.
     * Document.createElement throws DOMException for a name that is not valid XML, and getItem
     * relies on that to fall back.
     */
    private Element createElement(Document doc, String name, String txt) {

        Element elm = doc.createElement(name);
        if (txt == null)
            elm.setAttribute("isnull", Boolean.TRUE.toString());
        else
            elm.setTextContent(txt);
        return elm;
    }

    // Quotes a SimpleDB domain or attribute name for use in a select expression
    private static String quoteName(String name) {
        // Backticks inside the name are doubled, e.g. my`dom becomes `my``dom`; a null name
        // becomes `null` through String.valueOf.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Maps a component id to the service type (1: S3, 2: SQS, 3: SimpleDB)
    private int getServiceInterfaceType(int id) {

        // For example, id 141 returns 2 (SQS). Any other id throws IllegalArgumentException, and
        // receive then wraps it as an InvocationTargetException cause.
        switch (id) {
            case 140:
                return 1;
            case 141:
                return 2;
            case 142:
                return 3;
        }
        throw new IllegalArgumentException("Unknown id " + id);
    }

    /**
     * Runs one Processor and converts service, client and I/O failures into FlowException after
     * logging them. Runtime exceptions such as DOMException pass through unconverted.
     */
    private PluginResponse response(Processor proc) throws FlowException {

        try {
            return proc.process();
        } catch (AmazonServiceException e) {
            _context.error(e);
            throw new FlowException(e);
        } catch (AmazonClientException e) {
            _context.error(e);
            throw new FlowException(e);
        } catch (IOException e) {
            _context.error(e);
            throw new FlowException(e);
        } finally {
            // terminate runs on success and on every failure, so the provider opened for this call
            // is closed each time.
            proc.terminate();
        }
    }

    /**
     * Contract used by response(): process does the work once, then terminate releases what it
     * held.
     */
    interface Processor {

        public PluginResponse process()
                throws IOException, AmazonClientException, AmazonServiceException;

        public void terminate();
    }

    /**
     * Base for the anonymous operations above. Each one is built for a single call and owns its
     * own provider.
     */
    class Communicate implements Processor {

        private AccessInformation _info;
        private ServiceInterfaceProvider _provider;

        public Communicate(AccessInformation inf) {
            _info = inf;
            // A new provider per instance means no client is shared between operations; terminate
            // is expected to close it.
            _provider = new ServiceInterfaceProvider();
        }

        /**
         * The type number follows getServiceInterfaceType: 1 for S3, 2 for SQS and 3 for SimpleDB,
         * as the casts in each operation show.
         */
        protected Object getServiceInterface(int type) {
            return _provider.newInstance(type, _info);
        }

        public PluginResponse process()
                throws IOException, AmazonClientException, AmazonServiceException {
            // Every subclass in this class overrides process, so this null result is never
            // returned through response().
            return null;
        }

        public void terminate() {
            _provider.close();
        }
    }
}
