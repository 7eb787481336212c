/*
 * STAND-IN for the parts of a real TV box that Robolectric lacks: a hardware video decoder
 * (registered with ShadowMediaCodec so that ExoPlayer can reach READY on the stand-in's media),
 * the display's surface for a TextureView, the installed app's signing certificate (the test key
 * that signs the stand-in's update), and the main looper running in real time.
 */
package com.dalrerio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class DeviceParts {
    private DeviceParts() {}

    /** Readies the device and starts the stand-in server. */
    public static void prepare(Context context) throws Exception {
        StandInServer.start();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setProfileLevels(new CodecProfileLevel[] {level})
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Decoded frames go to the surface; the stand-in passes the bytes through.
        ShadowMediaCodec.addDecoder("standin.avc.decoder", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
            (in, out) -> { while (in.hasRemaining() && out.hasRemaining()) out.put(in.get()); }));
        Signature signer = new Signature(Files.readAllBytes(new File("target/stubs/signer.cer").toPath()));
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[] {signer};
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(installed.signatures);
    }

    /** Gives every TextureView on screen a surface, as the display does once it is laid out. */
    public static void showSurfaces(Activity activity) {
        show(activity.getWindow().getDecorView());
    }

    private static void show(View view) {
        // A real TextureView reports its laid-out size once attached. Here the listener is called
        // directly, an unmeasured view gets 1x1, and isAvailable() stays false.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null && !((TextureView) view).isAvailable())
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
    }

    /** Runs the main looper in real time, in small steps, for the given time. */
    public static void run(Duration time) throws InterruptedException {
        for (long left = time.toMillis(); left > 0; left -= 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
