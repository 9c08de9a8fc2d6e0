/*
 * Callback pair for connection events; onConnected may get a null hint bundle.
 */
package app.apiclient;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Callbacks for connection events.
 */
public interface ConnectionCallbacks {
	void onConnectionSuspended(int cause);

	void onConnected(@Nullable Bundle connectionHint);
}
