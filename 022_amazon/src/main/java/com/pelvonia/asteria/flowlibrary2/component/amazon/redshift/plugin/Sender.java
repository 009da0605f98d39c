/*
 * Client for S3 operations carried as plugin requests. Each public method creates a request named
 * by an S3Plugin method constant, attaches bucket, key or date parameters, and sends it. getBucket
 * and getObject return the raw response Document. The list and create calls parse the reply as a
 * contents list and map each Row to Bucket or S3File objects by column position. The delete calls
 * parse the reply but discard the result.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsList;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.Row;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.SenderBase;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.Bucket;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.S3File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class Sender extends SenderBase implements S3Plugin {

	public Sender(ContextBase context) {
		super(context);
	}

	public List<Bucket> buckets() throws IOException {
		PluginRequest req = this.createRequest(METHOD_LIST_BUCKETS);
		return convertToBuckets(this.parseContentsListDocument(this.send(req).getDocument()));
	}

	/**
	 * The reply is returned unparsed, so the caller reads the Document itself.
	 */
	public Document getBucket(String bucket, String date) throws IOException {
		PluginRequest req = this.createRequest(METHOD_GET_BUCKET);
		req.setParamString(PARAM_BUCKET, bucket);
		req.setParamString(PARAM_BUCKET_CREATE_DATE, date);
		return this.send(req).getDocument();
	}

	/**
	 * One Bucket per row, built from the row's first two columns; an empty list gives an empty
	 * result.
	 */
	private List<Bucket> convertToBuckets(ContentsList<Row> list) {
		List<Bucket> ret = new ArrayList<>();
		for(Row r: list) {
			ret.add(new Bucket(r.first(), r.get(1)));
		}
		return ret;
	}

	public List<S3File> listObjects(String bucket, String key) throws IOException {
		PluginRequest req = this.createRequest(METHOD_LIST_OBJECTS);
		req.setParamString(PARAM_BUCKET, bucket);
		req.setParamString(PARAM_KEY, key);
		return convertToS3File(this.parseContentsListDocument(this.send(req).getDocument()));
	}

	/**
	 * Expected row layout: columns 0 and 1 go to the S3File constructor, column 2 is parsed by
	 * Boolean.parseBoolean (any text other than "true" in any case gives false), and column 3 is
	 * the parent name.
	 */
	private List<S3File> convertToS3File(ContentsList<Row> parseContentsListDocument) {
		List<S3File> list = new ArrayList<>();
		for(Row r: parseContentsListDocument) {
			S3File file = new S3File(r.first(), r.get(1));
			file.setFile(Boolean.parseBoolean(r.get(2)));
			file.setParentName(r.get(3));
			list.add(file);
		}
		return list;
	}

	public void deleteBucket(String bucket) throws IOException {
		PluginRequest req = this.createRequest(METHOD_DELETE_BUCKET);
		req.setParamString(PARAM_BUCKET, bucket);
		// The parsed list is not used; the reply is parsed but nothing is returned.
		this.parseContentsListDocument(this.send(req).getDocument());
	}

	public void deleteObject(String bucket, String object) throws IOException {
		PluginRequest req = this.createRequest(METHOD_DELETE_OBJECT);
		req.setParamString(PARAM_BUCKET, bucket);
		req.setParamString(PARAM_KEY, object);
		this.parseContentsListDocument(this.send(req).getDocument());
	}
	
	public Bucket createBucket(String bucket) throws IOException {
		PluginRequest req = this.createRequest(METHOD_CREATE_BUCKET);
		req.setParamString(PARAM_BUCKET, bucket);
		return convertToBucket(this.parseContentsListDocument(this.send(req).getDocument()));
	}

	// Only the first row is used; null when the list is empty.
	private Bucket convertToBucket(ContentsList<Row> list) {
		for(Row r: list) {
			return new Bucket(r.first(), r.get(1));
		}
		return null;
	}

	/**
	 * Like getBucket, hands back the raw response document instead of converting it.
	 */
	public Document getObject(String bucket, String key) throws IOException {
		PluginRequest req = this.createRequest(METHOD_GET_OBJECT);
		req.setParamString(PARAM_BUCKET, bucket);
		req.setParamString(PARAM_KEY, key);
		return this.send(req).getDocument();
	}
}
