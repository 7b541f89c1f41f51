package com.pelrifen.echoupload.media;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a file written by EncryptedDownload (AES/CTR/NoPadding) and hands ExoPlayer the plain
 * bytes. Seeking to any position restarts the counter at the position's block.
 */
public class EncryptedFileDataSource extends BaseDataSource {
    private static final int AES_BLOCK = 16;

    private final Cipher _cipher;
    private final SecretKeySpec _secretKeySpec;
    private final IvParameterSpec _ivParameterSpec;
    private RandomAccessFile _file;
    private Uri _uri;
    private long _bytesRemaining;
    private boolean _opened;

    public EncryptedFileDataSource(Cipher cipher, SecretKeySpec secretKeySpec, IvParameterSpec ivParameterSpec, TransferListener listener) {
        super(false);
        _cipher = cipher;
        _secretKeySpec = secretKeySpec;
        _ivParameterSpec = ivParameterSpec;
        if (listener != null) addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        _uri = dataSpec.uri;
        transferInitializing(dataSpec);
        _file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        _file.seek(dataSpec.position);
        long remaining = _file.length() - dataSpec.position;
        _bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? remaining : Math.min(dataSpec.length, remaining);
        try {
            long block = dataSpec.position / AES_BLOCK;
            byte[] counter = new BigInteger(1, _ivParameterSpec.getIV()).add(BigInteger.valueOf(block)).toByteArray();
            byte[] iv = new byte[AES_BLOCK];
            int copy = Math.min(counter.length, AES_BLOCK);
            System.arraycopy(counter, counter.length - copy, iv, AES_BLOCK - copy, copy);
            _cipher.init(Cipher.DECRYPT_MODE, _secretKeySpec, new IvParameterSpec(iv));
            int skip = (int) (dataSpec.position % AES_BLOCK);
            if (skip > 0) _cipher.update(new byte[skip]);
        } catch (Exception e) {
            throw new IOException(e);
        }
        _opened = true;
        transferStarted(dataSpec);
        return _bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        if (_bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        int toRead = (int) Math.min(readLength, _bytesRemaining);
        byte[] encrypted = new byte[toRead];
        int read = _file.read(encrypted, 0, toRead);
        if (read == -1) return C.RESULT_END_OF_INPUT;
        byte[] plain = _cipher.update(Arrays.copyOf(encrypted, read));
        System.arraycopy(plain, 0, buffer, offset, plain.length);
        _bytesRemaining -= plain.length;
        bytesTransferred(plain.length);
        return plain.length;
    }

    @Override
    public Uri getUri() {
        return _uri;
    }

    @Override
    public void close() throws IOException {
        _uri = null;
        try {
            if (_file != null) _file.close();
        } finally {
            _file = null;
            if (_opened) {
                _opened = false;
                transferEnded();
            }
        }
    }
}
