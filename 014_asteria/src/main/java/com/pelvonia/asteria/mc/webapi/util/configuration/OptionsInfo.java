/*
 * Converts a JVM option string to a DataMap and back. Parsing splits the string on spaces outside
 * double quotes, sends -D tokens to a systemProperties map and all others to a javaOptions map,
 * and stores both under a configuration entry. generateOptionString reverses this for a map built
 * by parse or passed in directly. For example, "-Xmx512m -Dfile.encoding=UTF-8 -server" parses to
 * javaOptions {-Xmx: 512m, -server: ""} and systemProperties {file.encoding: UTF-8}.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Options 정보를 처리하기 위한 클래스
 *
 */
public class OptionsInfo implements KeyConst {

    private static final String SYSTEM_PROPERTIES_PREFIX = "-D";
    private static final String XMX_PREFIX = "-Xmx";
    private static final String XMS_PREFIX = "-Xms";

    private DataMap _dataMap = null;

    /**
     * Constructor
     *
     * @param optionString Options 정보 String
     */
    public OptionsInfo(String optionString) {
        _dataMap = new DataMap();
        parse(optionString);
    }

    /**
     * Constructor
     *
     * @param dataMap Options 정보 DataMap
     */
    public OptionsInfo(DataMap dataMap) {
        // The map is used as given, and generateOptionString reads its configuration entry.
        _dataMap = dataMap;
    }

    /**
     * Options 정보를 DataMap 형태로 변환하여 반환한다.
     *
     * @return options 정보를 담은 DataMap
     */
    public DataMap getDataMap() {
        return _dataMap;
    }

    /**
     * Options 정보를 Parsing 한다.
     *
     * @param optionString Options 정보 String
     */
    private void parse(String optionString) {
        DataMap javaOptions = new DataMap();
        DataMap systemProperties = new DataMap();

        List<String> options = new ArrayList<>();

        StringBuilder buf = new StringBuilder();
        char c = 0;
        boolean inQuote = false;
        for (int i = 0; i < optionString.length(); i++) {
            c = optionString.charAt(i);

            // Quote characters are kept in the token and only toggle whether a space splits. A
            // token such as -Dp="a b" stays one token, quotes included.
            if (c == '"') {
                if (inQuote)
                    inQuote = false;
                else
                    inQuote = true;

                buf.append(c);
            } else if (c == ' ') {
                if (inQuote)
                    buf.append(c);
                else {
                    // Each unquoted space ends a token, so two spaces in a row add an empty token.
                    options.add(buf.toString());
                    buf.setLength(0);
                }
            } else
                buf.append(c);
        }

        // An odd number of quotes leaves the last token unclosed, and the whole string is
        // rejected.
        if (inQuote)
            throw new IllegalArgumentException("Invalid option string : " + optionString);

        if (buf.length() > 0)
            options.add(buf.toString());

        for (String token : options) {
            String[] tokenPair = null;
            // Splits at the first '=' only, so "-Dk=a=b" gives key "k" and value "a=b". A token
            // with no '=' becomes a one-element pair.
            int index = token.indexOf('=');

            if (index == -1)
                tokenPair = new String[] { token };
            else {
                tokenPair = new String[2];
                tokenPair[0] = token.substring(0, index);
                tokenPair[1] = token.substring(index + 1);
            }

            // The -D prefix is removed from the key before storing, and generateOptionString adds
            // it back.
            if (token.startsWith(SYSTEM_PROPERTIES_PREFIX)) {
                tokenPair[0] = tokenPair[0].substring(SYSTEM_PROPERTIES_PREFIX.length());
                setTokenValue(systemProperties, tokenPair);
            }
            else
                setTokenValue(javaOptions, tokenPair);
        }

        DataMap configuration = new DataMap();
        configuration.putDataMap("javaOptions", javaOptions);
        configuration.putDataMap("systemProperties", systemProperties);

        _dataMap.putDataMap("configuration", configuration);
    }

    /**
     * Options를 DataMap에 설정한다.
     *
     * @param map DataMap
     * @param tokenPair Option 이름과 Option 값의 pair
     */
    private void setTokenValue(DataMap map, String[] tokenPair) {
        String key = tokenPair[0];
        String value = "";
        // Heap sizes have no '=', so the key is the four-character prefix and the value is the
        // rest: "-Xmx512m" becomes key "-Xmx" with value "512m". Both prefixes are four characters
        // long, so XMX_PREFIX's length serves for both.
        if (tokenPair[0].startsWith(XMX_PREFIX) || tokenPair[0].startsWith(XMS_PREFIX)) {
            key = tokenPair[0].substring(0, XMX_PREFIX.length());
            value = tokenPair[0].substring(XMX_PREFIX.length());
        } else {
            // Options without '=' are stored with an empty value.
            if (tokenPair.length > 1)
                value = tokenPair[1];
        }
        map.putString(key, value);
    }

    /**
     * Options 정보를 String 형태로 변환하여 반환한다.
     *
     * @return options 정보를 담은 String
     * @throws DataException
     */
    public String generateOptionString() throws DataException {
        StringBuilder options = new StringBuilder();
        DataMap configuration = _dataMap.getDataMap("configuration", true);

        DataMap javaOptions = configuration.getDataMap("javaOptions");
        DataMap systemProperties = configuration.getDataMap("systemProperties");
        if (javaOptions != null) {
            for (String key : javaOptions.keySet()) {
                // Heap sizes are written back with no '=' between prefix and value, so "-Xmx" with
                // "512m" yields "-Xmx512m".
                if (key.startsWith(XMS_PREFIX) || key.startsWith(XMX_PREFIX)) {
                    options.append(key).append(javaOptions.getString(key));
                } else {
                    // An empty value writes a bare flag such as "-server".
                    if (StringUtil.isEmpty(javaOptions.getString(key)))
                        options.append(key);
                    else
                        options.append(key).append("=").append(javaOptions.getString(key));
                }
                options.append(" ");
            }
        }

        if (systemProperties != null) {
            for (String key : systemProperties.keySet()) {
                options.append(SYSTEM_PROPERTIES_PREFIX);
                if (StringUtil.isEmpty(systemProperties.getString(key)))
                    options.append(key);
                else
                    options.append(key).append("=").append(systemProperties.getString(key));
                options.append(" ");
            }
        }

        // Drops the trailing space left after the last option.
        if (options.length() > 0)
            options.setLength(options.length() - 1);

        String ret = options.toString();
        // An empty key written first leaves a leading space, which is removed here.
        if (!ret.isEmpty() && ret.charAt(0) == ' ')
            ret = ret.substring(1);

        return ret;
    }
}
