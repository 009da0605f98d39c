/*
 * Base for the in-memory stream strategies. A static factory maps a numeric type value to a
 * concrete strategy. The base keeps a byte buffer that callers can write into directly instead of
 * adding data through the strategy. getFactoryOutputStream switches the instance into
 * output-stream mode, and it is refused when the subclass reports add-data mode or the mode is
 * already on. initialize and terminate empty the buffer and clear the flag so the instance can be
 * reused. File, input-stream and checkpoint sources are all read fully into bytes and passed to
 * the subclass's byte-array create, which does the decoding.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamStrategy extends StreamDataStrategy implements IStreamStrategy {
    /** ライタを介さずにストリームを生成する場合のバッファ。 */
    protected transient ByteArrayOutputStream _os = new ByteArrayOutputStream();
    /**
     * Set once the buffer has been handed out; subclasses such as the CSV strategy check it to
     * refuse added records, so one stream never takes data from both sources.
     */
    private transient boolean _isOutputStreamMode = false;

    /** ストリームのタイプに対応するストラテジクラスのインスタンスを取得します。 */
    public static IStreamStrategy getStrategyForType(int typeVal) {
        // Each listed value yields a new instance, so callers never share strategy state; any
        // other value, e.g. 3, ends in IllegalStateException.
        switch (typeVal) {
        case 1:
            return new StreamStrategyBinary();

        case 2:
            return new StreamStrategyText();

        case 4:
            return new StreamStrategyHTML();

        case 8:
            return new StreamStrategyParameterList();

        case 16:
            return new StreamStrategyRecord();

        case 32:
            return new StreamStrategyCSV();

        case 64:
            return new StreamStrategyFixedString();

        case 128:
            return new StreamStrategyMIME();

        case 256:
            return new StreamStrategyXML();

        default:
            throw new IllegalStateException();
        }
    }

    /**
     * ストラテジを初期化します。
     *
     * @param streamProperties ストラテジのインスタンス化元のストリームオブジェクトから取得したストリームプロパティ（インスタンス化元のストリームオブジェクトが保持しているストリームプロパティのコピー）、本メソッド内では参照しません
     */
    @Override
    public void initialize(StreamProperties streamProperties) {
        // The buffer is recreated if it is null and then emptied, so bytes from an earlier use are
        // never carried into the next stream.
        if (_os == null) {
            _os = new ByteArrayOutputStream();
        }
        _os.reset();
        _isOutputStreamMode = false;
    }

    @Override
    public OutputStream getFactoryOutputStream(final StreamProperties streamProperties) throws StreamException {
        // The buffer can be handed out only once per initialize cycle and never after records were
        // added; a second call or mixed use fails with a StreamException wrapping
        // IllegalStateException.
        if (_isOutputStreamMode || isAddDataMode()) {
            throw new StreamException(new IllegalStateException());
        }
        _isOutputStreamMode = true;
        return _os;
    }

    /**
     * 現在出力ストリーム利用モードかどうかを取得します。
     * @return 出力ストリーム利用モードの場合はtrue, そうでなければ false
     */
    protected boolean isOutputStreamMode() {
        return _isOutputStreamMode;
    }
    protected abstract boolean isAddDataMode();

    /**
     * 本ストラテジの利用を終了します。
     *
     */
    @Override
    public void terminate() {
        // Passing null is enough here because this base initialize ignores its argument;
        // subclasses overriding initialize receive null as well.
        initialize(null);
    }

    /**
     * {@inheritDoc}
     * <p>ファイルのデコードは各ストラテジ内で行われます。</p>
     */
    @Override
    public StreamDataObject create(final File file, final StreamProperties streamProperties) throws StreamException, IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
        // The file length goes to readStream together with the stream, and the resulting bytes go
        // to the subclass's byte-array create.
        return create(StreamFactory.readStream(is, (int) file.length()), streamProperties);
    }
    @Override
    public StreamDataObject create(final InputStream is, final StreamProperties streamProperties) throws StreamException, IOException {
        return create(StreamFactory.readStream(is), streamProperties);
    }

    /**
     *
     * {@inheritDoc}
     * <p>ファイルのデコードは各ストラテジ内で行われます。</p>
     */
    @Override
    public StreamDataObject createFromCheckpoint(final File checkpointFile, final StreamProperties streamProperties) throws StreamException, IOException {
        // A checkpoint file is read like any other file, so restoring uses the same decoding as
        // normal creation.
        return create(checkpointFile, streamProperties);
    }

    /**
     * @param streamProperties ストラテジのインスタンス化元のストリームオブジェクトから取得したストリームプロパティ（インスタンス化元のストリームオブジェクトが保持しているストリームプロパティのコピー）、本メソッド内では参照しません
     */
    @Override
    public StreamDataObject recreateCheckpointStream(final StreamDataObject checkpointStream, final StreamProperties streamProperties) throws StreamException {
        // A fresh stream is built from the checkpoint stream's bytes rather than the same object
        // being returned.
        return create(checkpointStream.byteValue(), streamProperties);
    }
}
