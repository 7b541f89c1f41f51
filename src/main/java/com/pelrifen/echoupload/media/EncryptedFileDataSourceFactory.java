/*
 * Builds ExoPlayer data sources for encrypted files. Each source gets the cipher, key spec, IV
 * spec and transfer listener that were passed to the constructor. Every source the player asks for
 * is handed the same Cipher object.
 */
package com.pelrifen.echoupload.media;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFileDataSourceFactory implements DataSource.Factory {
    private final TransferListener _transferListener;
    private Cipher _cipher;
    private SecretKeySpec _secretKeySpec;
    private IvParameterSpec _ivParameterSpec;

    public EncryptedFileDataSourceFactory(
            Cipher cipher,
            SecretKeySpec secretKeySpec,
            IvParameterSpec ivParameterSpec,
            TransferListener listener) {
        this._cipher = cipher;
        this._secretKeySpec = secretKeySpec;
        this._ivParameterSpec = ivParameterSpec;
        this._transferListener = listener;
    }

    @Override
    public DataSource createDataSource() {
        // A new EncryptedFileDataSource is made on each call, but all of them receive the same
        // Cipher reference, so they share its state.
        return new EncryptedFileDataSource(
                _cipher,
                _secretKeySpec,
                _ivParameterSpec,
                _transferListener);
    }
}
