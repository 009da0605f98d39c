/*
 * Lets a service decide whether a session holds a named role.
 */
package com.pelvonia.asteria.rest;

public interface RestServiceInterface
{
    boolean hasRole(Object session, String role) throws RestException;
}
