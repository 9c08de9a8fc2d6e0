/*
 * Collects one ConnectionResult and an optional message for each ApiKey, and completes a single
 * task once the outstanding results are in. Each onResultReceived call records the pair and
 * decrements pendingCount. The call that brings the count to exactly zero completes resultTask: it
 * fails with an AvailabilityException over all results if any result was unsuccessful, and
 * otherwise succeeds with the message map.
 */
package app.apiclient;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.android.gms.common.api.AvailabilityException;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.Set;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Tracks pending API call results
 */
public final class PendingResultsTracker {
	private ArrayMap<ApiKey<?>, ConnectionResult> connectionResults = new ArrayMap<>();

	private ArrayMap<ApiKey<?>, String> errorMessages = new ArrayMap<>();

	private TaskCompletionSource<Map<ApiKey<?>, String>> resultTask = new TaskCompletionSource<>();

	private int pendingCount;

	/**
	 * Once set, it stays set, so one failure fails the task even if later results succeed.
	 */
	private boolean hasFailure;

	public final Set<ApiKey<?>> getApiKeys() {
		return this.connectionResults.keySet();
	}

	public final void onResultReceived(ApiKey<?> key, ConnectionResult result, @Nullable String message) {
		this.connectionResults.put(key, result);
		this.errorMessages.put(key, message);
		this.pendingCount--;

		if (!result.isSuccess()) {
			this.hasFailure = true;
		}

		if (this.pendingCount == 0) {
			if (this.hasFailure) {
				AvailabilityException exception = new AvailabilityException(this.connectionResults);

				this.resultTask.setException(exception);
			}
			else {
				this.resultTask.setResult(this.errorMessages);
			}
		}
	}
}
