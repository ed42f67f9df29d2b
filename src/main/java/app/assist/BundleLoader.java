/*
 * Holds what is needed to load one named asset: the target file, an executor, a result callback,
 * and a byte array picked by the device's SDK level at construction. openAssetFd opens the asset
 * as a stream and reports the compressed-asset case to the callback. post hands a value and
 * payload to the executor, where a DispatchTask of kind 0 passes them to callback.onResult.
 */
package app.assist;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class BundleLoader {
    public final String assetName;
    public final ResultCallback callback;
    public Chunk[] chunks;
    public byte[] data;
    public final File file;
    public final Executor executor;
    public boolean ready = false;
    public final byte[] resourceBytes;

    public BundleLoader(AssetManager assetManager, Executor executor, ResultCallback callback, String name, File file) {
        this.executor = executor;
        this.callback = callback;
        this.assetName = name;
        this.file = file;
        int version = Build.VERSION.SDK_INT;
        byte[] decoded = null;
        // SDK 30 gets one array and 31 through 34 share another; any other level leaves
        // resourceBytes null, so SDK 29 and SDK 35 both get null.
        if (version <= 34) {
            switch (version) {
                case 30:
                    decoded = ProfileUtil.bytesForApi30;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    decoded = ProfileUtil.bytesForApi31;
                    break;
            }
        }
        this.resourceBytes = decoded;
    }

    public final FileInputStream openAssetFd(AssetManager assetManager, String name) throws IOException {
        try {
            return assetManager.openFd(name).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // openFd cannot give a descriptor for a compressed asset, and when the exception
            // message says so the callback is told; in both cases null is returned instead of the
            // exception.
            if (message != null && message.contains("compressed")) {
                callback.onCompressedAsset();
            }
            return null;
        }
    }

    public final void post(int value, Serializable payload) {
        // The callback runs on the executor's thread, not on the caller's.
        executor.execute(new DispatchTask(this, value, payload, 0));
    }
}
