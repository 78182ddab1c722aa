// Stand-in for the native core's asset resolver (the Rust library is not part of this program).
// The core would hand MediaPlayer the local copy of an asset it fetched; without it the asset's
// location is given to MediaPlayer as it is.
package com.tapsdk.tapad.internal.runtime;

public final class RustResolvedAsset {

    private RustResolvedAsset() {
    }

    /** The data source MediaPlayer plays for {@code url}. */
    public static String mediaDataSource(String url) {
        return url;
    }
}
