/*
 * Rejects connections by client address with 403. An address must match the allow set when one
 * exists, and must not match the deny set. init builds both sets from multi-valued allow and deny
 * parameters and, unless localhost is false, adds loopback addresses to the allow set.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.InetAddressesSelector;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class HostsFilter implements Filter {

    private InetAddressesSelector _allow = null;

    private InetAddressesSelector _deny = null;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // 接続を許可するネットワークを設定する
        String[] allows = ((HttpFilterConfig) filterConfig).getInitParameters("allow");
        if (allows != null && allows.length > 0) {
            try {
                _allow = new InetAddressesSelector();
                for (int i = 0; i < allows.length; i++) {
                    _allow.addPattern(allows[i]);
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        // Any value other than a case-insensitive true, such as no, turns this off. With it on and
        // no allow parameters, the allow set holds only loopback addresses, so every remote client
        // gets 403.
        boolean blocalhost = true;
        String localhost = filterConfig.getInitParameter("localhost");
        if (localhost != null) {
            blocalhost = Boolean.valueOf(localhost);
        }
        if (blocalhost) {
            try {
                // localhost からの接続を許可する
                if (_allow == null) {
                    _allow = new InetAddressesSelector();
                }
                if (!_allow.match("127.0.0.1")) {
                    _allow.addPattern("127.0.0.1");
                }
                InetAddress address = InetAddress.getByName(null);
                if (!_allow.match(address)) {
                    _allow.addPattern(address);
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        // 接続を拒否するネットワークを設定する
        String[] denys = ((HttpFilterConfig) filterConfig).getInitParameters("deny");
        if (denys != null && denys.length > 0) {
            try {
                _deny = new InetAddressesSelector();
                for (int i = 0; i < denys.length; i++) {
                    _deny.addPattern(denys[i]);
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        InetAddress address = ((HttpRequest) request).getInetAddress();

        // 接続を許可しない場合はエラーとする
        if (_allow != null && !_allow.match(address)) {
            ((HttpResponse) response).sendError(403);
            return;
        }

        // 接続を拒否する場合はエラーとする
        if (_deny != null && _deny.match(address)) {
            ((HttpResponse) response).sendError(403);
            return;
        }

        // 後続の処理を呼び出す
        filterChain.doFilter(request, response);
    }

}
