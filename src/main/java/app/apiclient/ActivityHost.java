/*
 * Wraps an Activity that is null-checked at construction, and casts it back on request.
 * getFragmentActivity throws ClassCastException unless isFragmentActivity is true, so callers
 * should check that first.
 */
package app.apiclient;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Represents an {@link Activity}.
 */
public class ActivityHost {
	/**
	 * Stored as Object, so isActivity and isFragmentActivity test its runtime type with
	 * instanceof.
	 */
	private final Object host;

	public ActivityHost(@NonNull Activity host) {
		Preconditions.checkNotNull(host, "Activity must not be null");
		this.host = host;
	}

	@NonNull
	public final FragmentActivity getFragmentActivity() {
		return (FragmentActivity) this.host;
	}

	public final boolean isActivity() {
		return this.host instanceof Activity;
	}

	public final boolean isFragmentActivity() {
		return this.host instanceof FragmentActivity;
	}

	@NonNull
	public final Activity getActivity() {
		return (Activity) this.host;
	}
}
