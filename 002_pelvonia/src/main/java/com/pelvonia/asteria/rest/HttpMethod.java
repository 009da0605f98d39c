/*
 * Lists the four HTTP verbs used to select REST service methods.
 */
package com.pelvonia.asteria.rest;

public enum HttpMethod {

    GET,POST,PUT,DELETE;
}
