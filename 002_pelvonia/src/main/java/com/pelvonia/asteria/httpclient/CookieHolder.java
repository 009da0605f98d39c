package com.pelvonia.asteria.httpclient;

/**
 * Holds cookie information for internal use.
 * An instance of {@code CookieHolder} can be obtained by calling
 * {@link HttpClient#getCookies} and can be set to other {@link HttpClient}
 * instance by calling {@link HttpClient#setCookies}.
 * <p>
 * Note: This interface is only designed to hold cookies and does not provide
 * any further operations. Cookies are managed internally by
 * {@link HttpClient}.
 *
 */
public interface CookieHolder
{
}
