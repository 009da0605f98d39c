/*
 * Identifies a REST endpoint by URL and HTTP method, so it can serve as a key in hashed
 * collections.
 */
package com.pelvonia.asteria.rest;

import java.util.Objects;

public class RestServiceApi
{
    private String _url = "";
    private HttpMethod _httpMethod = HttpMethod.GET;

    public RestServiceApi(String url, HttpMethod httpMethod)
    {
        // The URL is stored in lower case so that equal instances also hash alike; url must not be
        // null.
        _url = url.toLowerCase();
        _httpMethod = httpMethod;
    }

    public String getUrl()
    {
        return _url;
    }

    public HttpMethod getHttpMethod()
    {
        return _httpMethod;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_url, _httpMethod);
    }

    @Override
    public boolean equals(Object object)
    {
        // URLs compare without case and methods must be equal; any other type is unequal.
        if (object instanceof RestServiceApi serviceApi)
            if (serviceApi.getUrl().equalsIgnoreCase(_url) && serviceApi.getHttpMethod().equals(_httpMethod))
                return true;

        return false;
    }
}
