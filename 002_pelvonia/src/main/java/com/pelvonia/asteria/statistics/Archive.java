/*
 * One round-robin archive of a DataSource: a consolidation function, an xff ratio, the number of
 * primary data points (PDPs) per consolidated point (CDP), and a fixed row count. read and write
 * serialize the header fields in a fixed order (int, double, long, long). Values live in a ring of
 * 8-byte doubles that starts at file offset _fdpos and is indexed by _current_row, which wraps at
 * the row count. The CDP accumulator and its unknown count hold the state of the point being built
 * and are updated only through the setters.
 */
package com.pelvonia.asteria.statistics;

import java.io.IOException;
import java.io.RandomAccessFile;

//아카이브에 저장되는 값은 CF가 지칭하는 함수에 따라 변환된 값이어야 한다.
//AVERAGE : 시간별 평균
//MAX : 시간별 최대값
//MIN : 시간별 최소값
//LAST : 시간별 마지막 값
public class Archive {

    public static final int CF_AVERAGE = 1;
    public static final int CF_MIN = 2;
    public static final int CF_MAX = 3;
    public static final int CF_LAST = 4;

    public static final double DEFAULT_XFF = 0.5;

    private DataSource _ds;

    // 통합함수 (Consolidation Function)
    private int _cf;
    private double _xff = DEFAULT_XFF;

    // 하나의 CDP를 구성하는 PDP 갯수
    private long _steps;

    // Row Count(행갯수)
    private long _row_count;

    // row-index of current row. Starts with 0
    private long _current_row;

    private double _cdp_value = Double.NaN;
    private long _cdp_unknown_count;
    private long _fdpos;


    Archive(DataSource ds, int cf, long steps, long row_count) {
        this(ds, cf, DEFAULT_XFF, steps, row_count);
    }

    Archive(DataSource ds, int cf, double xff, long steps, long row_count) {
        _ds = ds;
        _cf = cf;
        _xff = xff;
        _steps = steps;
        _row_count = row_count;
        // Counts the PDPs already elapsed in the current CDP: (last update minus unknown seconds)
        // modulo the CDP span, divided by the PDP step. For example, update 1000, unknown 0, step
        // 60 and 5 steps give (1000 % 300) / 60 = 1.
        _cdp_unknown_count = (getDatabase().getLastUpdate() - _ds.getUnknownSeconds()) % (getDatabase().getPDPStep() * _steps) / getDatabase().getPDPStep();
        // 업데이트 되지 않고 남은 PDP 갯수를 카운팅한다.
    }

    // 읽기용 생성자
    Archive(DataSource ds) {
        // The other fields keep their defaults until read() fills in the header; _cdp_value starts
        // as NaN.
        _ds = ds;
    }

    private Database getDatabase() {
        return _ds.getDatabase();
    }

    /**
     * Must mirror write() field for field, which gives 4+8+8+8 = 28 header bytes per archive.
     */
    void read(RandomAccessFile fd) throws IOException {
        _cf = fd.readInt();
        _xff = fd.readDouble();
        _steps = fd.readLong();
        _row_count = fd.readLong();
    }

    void write(RandomAccessFile fd) throws IOException {
        fd.writeInt(_cf);
        fd.writeDouble(_xff);
        fd.writeLong(_steps);
        fd.writeLong(_row_count);
    }

    void writeValue(RandomAccessFile fd, double v) throws IOException {
        writeValue(fd, _current_row, v);
    }

    /**
     * The value at row i sits at _fdpos + i*8, so row 3 of an archive at offset 100 is at byte
     * 124; _fdpos must be set before any value is accessed.
     */
    void writeValue(RandomAccessFile fd, long index, double v) throws IOException {
        fd.seek(_fdpos + index * Constants.VALUE_SIZEOF);
        fd.writeDouble(v);
    }

    double readValue(RandomAccessFile fd) throws IOException {
        return readValue(fd, _current_row);
    }

    double readValue(RandomAccessFile fd, long index) throws IOException {
        fd.seek(_fdpos + index * Constants.VALUE_SIZEOF);
        return fd.readDouble();
    }

    int getCF() {
        return _cf;
    }

    void setXFF(double v) {
        _xff = v;
    }

    double getXFF() {
        return _xff;
    }

    void setSteps(long v) {
        _steps = v;
    }

    public long getSteps() {
        return _steps;
    }

    void setRowCount(long v) {
        _row_count = v;
    }

    public long getRowCount() {
        return _row_count;
    }

    void setCurrentRow(long v) {
        _current_row = v;
    }

    /**
     * Advances the ring index and wraps to 0 after the last row: with 4 rows, row 3 goes to 0.
     */
    void incCurrentRow() {
        _current_row++;
        if (_current_row >= _row_count) {
            _current_row = 0;
        }
    }

    long getCurrentRow() {
        return _current_row;
    }

    void setCDPValue(double v) {
        _cdp_value = v;
    }

    void addCDPValue(double v) {
        _cdp_value += v;
    }

    double getCDPValue() {
        return _cdp_value;
    }

    void setCDPUnknownCount(long v) {
        _cdp_unknown_count = v;
    }

    void incCDPUnknownCount() {
        _cdp_unknown_count++;
    }

    long getCDPUnknownCount() {
        return _cdp_unknown_count;
    }

    long getFDPOS() {
        return _fdpos;
    }

    void setFDPOS(long fdpos) {
        _fdpos = fdpos;
    }

    /**
     * Matching ignores case; null or any other name throws IllegalArgumentException.
     */
    public static int convertCF(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Invalid Consolidation Function: null");
        }
        if (name.equalsIgnoreCase("AVERAGE")) {
            return CF_AVERAGE;
        }
        if (name.equalsIgnoreCase("MIN")) {
            return CF_MIN;
        }
        if (name.equalsIgnoreCase("MAX")) {
            return CF_MAX;
        }
        if (name.equalsIgnoreCase("LAST")) {
            return CF_LAST;
        }
        throw new IllegalArgumentException("Invalid Consolidation Function: " + name);
    }

    public String getCFString() {
        return getCFString(_cf);
    }

    /**
     * Codes outside 1 to 4 map to "Unknown" instead of throwing.
     */
    public static String getCFString(int cf) {
        switch (cf) {
            case Archive.CF_AVERAGE:
                return "Average";
            case Archive.CF_MIN:
                return "Min";
            case Archive.CF_MAX:
                return "Max";
            case Archive.CF_LAST:
                return "Last";
            default:
                return "Unknown";
        }
    }


}
