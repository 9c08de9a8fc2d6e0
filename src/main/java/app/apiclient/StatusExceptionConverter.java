package app.apiclient;

import androidx.annotation.NonNull;

import apiutil.StatusExceptions;

import com.google.android.gms.common.api.Status;

/**
 * Converts a Status into an Exception by delegating to StatusExceptions.fromStatus.
 */
public class StatusExceptionConverter implements StatusExceptionFactory {
	@Override
	@NonNull
	public final Exception createException(@NonNull Status status) {
		return StatusExceptions.fromStatus(status);
	}
}
