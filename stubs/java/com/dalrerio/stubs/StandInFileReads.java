/*
 * STAND-IN for how the device reads a package file to verify its signature: Android maps the file
 * into memory through a class that the JVM keeps private, so here the package verifier reads the
 * same bytes with plain file reads (its path for files that may not be mapped). The verification
 * itself is the framework's own.
 */
package com.dalrerio.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class StandInFileReads {
    /**
     * True for any file, unlike Android.
     */
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
