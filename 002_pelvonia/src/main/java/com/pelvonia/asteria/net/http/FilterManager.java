/*
 * Holds named filter configurations and an ordered list of URL-pattern mappings to them, and
 * builds a filter chain for each request from those mappings. A configuration must be registered
 * with createFilterConfig before enableFilter can map it. Chains list filters in the order they
 * were enabled. The copy constructor lets a new manager start from another's filters and add its
 * own without changing the source's map or array.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.util.PathsSelector;

import java.util.HashMap;
import java.util.Map;

public class FilterManager {

    /**
     * Passed to each HttpFilterConfig created here; HostContext passes itself.
     */
    private Object _context;

    private Map<String, HttpFilterConfig> _filters = null;

    /**
     * Grows by one element per successful enableFilter call. It stays null until the first
     * mapping, and the chain builders report that case by returning null.
     */
    private FilterMap[] _filtermap = null;

    FilterManager(Object context) {
        this(context, null);
    }

    /**
     * Copies the map and the array, but not the HttpFilterConfig or FilterMap objects they hold,
     * so both managers share the same filter instances.
     */
    FilterManager(Object context, FilterManager manager) {
        _context = context;
        if (manager != null) {
            if (manager._filters != null) {
                _filters = new HashMap<String, HttpFilterConfig>(manager._filters);
            }
            if (manager._filtermap != null) {
                // クローンを作成する
                _filtermap = new FilterMap[manager._filtermap.length];
                System.arraycopy(manager._filtermap, 0, _filtermap, 0, _filtermap.length);
            }
        }
    }

    /**
     * Destroys the configuration behind every mapping. A configuration that was created but never
     * enabled is not destroyed here.
     */
    void destroy() {
        if (_filtermap != null) {
            // フィルタを終了する
            for (int i = 0; i < _filtermap.length; i++) {
                _filtermap[i].getFilterConfig().destroy();
            }
        }
    }

    public HttpFilterConfig createFilterConfig(String name, String classname) {
        // フィルタを作成する
        HttpFilterConfig filterConfig = new HttpFilterConfig(this, name, classname, _context);
        if (_filters == null) {
            _filters = new HashMap<String, HttpFilterConfig>();
        }
        // Registering a name again replaces the earlier configuration for later enableFilter
        // calls; existing mappings keep the old one.
        _filters.put(name, filterConfig);
        return filterConfig;
    }

    /**
     * Unknown names, and calls made before any createFilterConfig, are ignored without error. Each
     * call copies the array into one a slot longer; for example, three mappings become four, with
     * the new one last.
     */
    public void enableFilter(String urlpatterns, String name) {
        if (_filters == null) {
            return;
        }

        // フィルタを取得する
        HttpFilterConfig config = _filters.get(name);
        if (config == null) {
            return;
        }

        if (_filtermap == null) {
            _filtermap = new FilterMap[1];
            _filtermap[0] = new FilterMap(urlpatterns, config);
        } else {
            // フィルタマップを作成する
            FilterMap[] filtermap = new FilterMap[_filtermap.length + 1];
            System.arraycopy(_filtermap, 0, filtermap, 0, _filtermap.length);
            filtermap[_filtermap.length] = new FilterMap(urlpatterns, config);
            _filtermap = filtermap;
        }
    }

    /**
     * Includes every mapping regardless of path.
     */
    HttpFilterChain createFilterChain() {
        if (_filtermap != null) {
            // フィルタチェインを作成する
            HttpFilterChain filterChain = new HttpFilterChain();
            for (int i = 0; i < _filtermap.length; i++) {
                filterChain.addFilterConfig(_filtermap[i].getFilterConfig());
            }
            return filterChain;
        }
        return null;
    }

    /**
     * Matches the patterns against the full request URI. The returned chain may be empty when no
     * pattern matches, which differs from the null returned when nothing is mapped at all.
     */
    HttpFilterChain createFilterChainByRequestURI(HttpRequest request) {
        if (_filtermap != null) {
            // フィルタチェインを作成する
            HttpFilterChain filterChain = new HttpFilterChain();
            String requestPath = request.getRequestURI();
            for (int i = 0; i < _filtermap.length; i++) {
                if (_filtermap[i].matchPath(requestPath)) {
                    filterChain.addFilterConfig(_filtermap[i].getFilterConfig());
                }
            }
            return filterChain;
        }
        return null;
    }

    /**
     * Same rule as createFilterChainByRequestURI, but matched against the servlet path.
     */
    HttpFilterChain createFilterChainByServletPath(HttpRequest request) {
        if (_filtermap != null) {
            // フィルタチェインを作成する
            HttpFilterChain filterChain = new HttpFilterChain();
            String requestPath = request.getServletPath();
            for (int i = 0; i < _filtermap.length; i++) {
                if (_filtermap[i].matchPath(requestPath)) {
                    filterChain.addFilterConfig(_filtermap[i].getFilterConfig());
                }
            }
            return filterChain;
        }
        return null;
    }

    /**
     * フィルタ/URLマッピング
     */
    private static class FilterMap {

        private PathsSelector _selector;

        private HttpFilterConfig _config;

        private FilterMap(String urlpatterns, HttpFilterConfig config) {
            _selector = new PathsSelector(urlpatterns);
            _config = config;
        }

        private boolean matchPath(String s) {
            return _selector.matchPath(s);
        }

        private HttpFilterConfig getFilterConfig() {
            return _config;
        }

    }

}
