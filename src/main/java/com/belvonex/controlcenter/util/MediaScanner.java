/*
 * Scans a single file with a new MediaScannerConnection. scanFile creates an instance whose
 * constructor connects at once. The connected callback starts the scan, and scan completion
 * disconnects, notifies the ScanCallback and drops the connection reference. Callers get the
 * connection back so they can keep pending ones in a collection and pass it to disconnectAll.
 */
package com.belvonex.controlcenter.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collection;

/**
 * Scans a single file, reporting the event to the {@link ScanCallback} provided in
 * {@link #scanFile(Context, ScanCallback, String)}.
 */
public class MediaScanner implements MediaScannerConnectionClient {
    private final String filePath;
    private Context context;
    private MediaScannerConnection scanner;
    private ScanCallback callback;

    private MediaScanner(Context context, ScanCallback callback, String filePath) {
        this.filePath = filePath;
        this.context = context;
        this.callback = callback;
        // The instance is its own connection client. connect() binds asynchronously, so the scan
        // starts later, in onMediaScannerConnected.
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Passing a null MIME type lets the scanner infer the type from the file extension.
        scanner.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        // A null uri means the scan failed. Disconnect and the callback still run, so the caller
        // is notified either way.
        if (uri == null) {
            Log.e("Scanner connection", "onScanCompleted: failed to scan the file");
        }
        scanner.disconnect();
        // The callback gets the same connection object that scanFile returned, which lets the
        // caller remove it from its collection.
        callback.onScanFinished(scanner);
        scanner = null;
    }

    public static MediaScannerConnection scanFile(final Context context,
                                                  final ScanCallback callback, String filePath) {
        return new MediaScanner(context, callback, filePath).scanner;
    }

    public static void disconnectAll(final Collection<MediaScannerConnection> connections) {
        // A non-empty collection is logged as an error because any entries left are scans that
        // have not reported completion.
        if (connections.size() > 0) {
            Log.e("MediaScannerConnections", "clear: media scanner connections are not empty: " + connections.size());
        }
        for (MediaScannerConnection connection : connections) {
            // Only connected entries are disconnected, but clear() then removes every entry
            // whatever its state.
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
        connections.clear();
    }

    public interface ScanCallback {
        void onScanFinished(@NonNull final MediaScannerConnection connection);
    }
}
