package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The app's Application: hands out the application context to classes that have none, and
 * starts the image loader.
 */
public class SollavoApplication extends Application {

    /** Polling period of the connection outage logger. */
    private static final long CONNECTION_POLL_MS = 1000;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Java memory chunks, the Java transcoder and the platform decoder: no native library is needed
        ImagePipelineConfig.Builder images = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        images.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, images.build());
        ConnectionListener.getInstance().start(CONNECTION_POLL_MS);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
