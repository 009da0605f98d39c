/*
 * Value source naming a data source in a database file, together with an integer cf and a
 * multiplier. initFetchData scales the fetched values by the multiplier and stores them through
 * setFetchData, after which the inherited accessors read them.
 */
package com.pelvonia.asteria.statistics.graph;

import com.pelvonia.asteria.statistics.FetchData;

public class GraphDefElement extends GraphValueElement {
    private String _filename;
    private String _dsname;
    private int _cf;
    private double _mul = 1.0D;

    GraphDefElement(String filename, String dsname, int cf) {
        this(filename, dsname, cf, 1.0D);
    }

    GraphDefElement(String filename, String dsname, int cf, double mul) {
        _filename = filename;
        _dsname = dsname;
        _cf = cf;
        _mul = mul;
    }

    public void setFilename(String s) {
        _filename = s;
    }

    public String getFilename() {
        return _filename;
    }

    public void setDataSourceName(String s) {
        _dsname = s;
    }

    public String getDataSourceName() {
        return _dsname;
    }

    public void setCF(int cf) {
        _cf = cf;
    }

    public int getCF() {
        return _cf;
    }

    public void setMultiply(double v) {
        _mul = v;
    }

    public double getMultiply() {
        return _mul;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GraphDefElement) {
            GraphDefElement defelement = (GraphDefElement) obj;
            // Two elements are equal only when file name, data source name, cf and multiplier all
            // match; the multiplier is compared with ==.
            return defelement._filename.equals(_filename) && defelement._dsname.equals(_dsname) && defelement._cf == _cf && defelement._mul == _mul;
        }
        return false;
    }

    void initFetchData(FetchData fetchdata) {
        // A multiplier of exactly 1.0 skips the loop entirely.
        if (_mul != 1.0D) {
            double[] da = fetchdata.getValues();
            for (int i = 0; i < da.length; i++) {
                // NaN and infinite values stay as they are; with a multiplier of 8, 12.5 becomes
                // 100.0.
                if (!Double.isNaN(da[i]) && !Double.isInfinite(da[i])) {
                    da[i] *= _mul;
                }
            }
        }
        setFetchData(fetchdata);
    }
}
