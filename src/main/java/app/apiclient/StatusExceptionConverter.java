package app.apiclient;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.ApiExceptionUtil;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

/**
 * Converts a Status into an Exception by delegating to ApiExceptionUtil.fromStatus.
 */
public class StatusExceptionConverter implements StatusExceptionMapper {
	@Override
	@NonNull
	public final Exception getException(@NonNull Status status) {
		return ApiExceptionUtil.fromStatus(status);
	}
}
