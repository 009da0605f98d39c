/*
 * Reuses HttpPost so the request can hold an entity, while the getMethod override makes HttpClient
 * send GET on the request line.
 */
package com.pelvonia.asteria.connection.kintone;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

 /* GET request that can carry an entity body. */
 public class HttpGetWithEntity extends HttpPost {
   public final static String METHOD_NAME = "GET";

   public HttpGetWithEntity(final URI uri) {
     super(uri);
   }

   public HttpGetWithEntity(final String uri) {
     super(uri);
   }

   @Override
   public String getMethod() {
     return METHOD_NAME;
   }
 }
