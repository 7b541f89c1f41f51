package com.pelrifen.echoupload.media;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;
import com.pelrifen.echoupload.ApplicationContext;

/**
 * Logs the player's events: ExoPlayer's EventLogger does the analytics events, and the player
 * listener and metadata output hooks are accepted here as well.
 */
public class EchoMediaLogger extends EventLogger implements Player.EventListener, MetadataOutput {

    public EchoMediaLogger(MappingTrackSelector trackSelector) {
        super(trackSelector, "EchoMediaLogger");
    }

    @Override
    public void onMetadata(Metadata metadata) {
        ApplicationContext.ApiLogger.logString("Media metadata: " + metadata);
    }
}
