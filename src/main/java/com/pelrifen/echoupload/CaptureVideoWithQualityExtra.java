/*
 * Video capture contract that adds a quality extra to the camera intent built by the standard
 * CaptureVideo contract.
 */
package com.pelrifen.echoupload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

public class CaptureVideoWithQualityExtra extends ActivityResultContracts.CaptureVideo {
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
        // The base contract builds the capture intent with the output URI, and only the quality
        // extra is added on top.
        Intent captureVideoIntent = super.createIntent(context, input);
        // A value of 1 for EXTRA_VIDEO_QUALITY requests high-quality capture, where 0 would
        // request low quality.
        captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        return captureVideoIntent;
    }
}
