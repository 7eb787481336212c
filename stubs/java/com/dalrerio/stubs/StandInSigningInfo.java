/*
 * STAND-IN fix for the device's package manager: Robolectric's SigningInfo answers only with the
 * signers that a test set on it, so for an archive that the framework parsed and verified it would
 * report none. Here those report the signers that the verification found.
 */
package com.dalrerio.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class StandInSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation @Override protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Framework.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Framework {
        @Direct Signature[] getApkContentsSigners();
    }
}
