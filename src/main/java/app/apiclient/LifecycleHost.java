package app.apiclient;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Interface for Lifecycle management.
 */
public interface LifecycleHost {
	/**
	 * Adds a LifecycleCallback under the given name.
	 */
	void addCallback(@NonNull String name, @NonNull LifecycleCallback callback);

	/**
	 * Returns the LifecycleCallback with the given name, or null.
	 */
	@Nullable
	<T extends LifecycleCallback> T getCallback(@NonNull String name, @NonNull Class<T> clazz);

	/**
	 * Returns the Activity, or null.
	 */
	@Nullable
	Activity getActivity();

	/**
	 * The result is delivered to the callbacks registered on this host.
	 */
	void startActivityForResult(@NonNull Intent intent, int requestCode);
}
