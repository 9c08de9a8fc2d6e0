/*
 * Immutable key for an API, its options and an optional account name, used as a map key, for
 * example in PendingResultsTracker. equals compares all three fields with null-tolerant equality,
 * and the hash is computed from the same three fields, so equal keys always share a hash.
 */
package app.apiclient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

/**
 * A key made of an API, its options and an optional name string.
 */
public final class ApiKey<O extends Api.ApiOptions> {
	private final Api<O> api;

	@Nullable
	private final O apiOptions;

	@Nullable
	private final String accountName;

	private final int hash;

	private ApiKey(Api<O> api, @Nullable O options, @Nullable String accountName) {
		this.api = api;
		this.apiOptions = options;
		this.accountName = accountName;
		// Computed once in the constructor; every field is final, so the cached value cannot go
		// stale.
		this.hash = Objects.hashCode(api, options, accountName);
	}

	/**
	 * Creates an API key from given parameters.
	 */
	@NonNull
	public static <O extends Api.ApiOptions> ApiKey<O> create(@NonNull Api<O> api, @Nullable O options, @Nullable String accountName) {
		return new ApiKey<>(api, options, accountName);
	}

	@NonNull
	public final String getApiName() {
		return this.api.zad();
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		if (o == null) return false;
		if (o == this) return true;
		// The raw instanceof ignores the type parameter, so two keys with different option types
		// are compared only by their field values.
		if (!(o instanceof ApiKey)) return false;
		ApiKey other = (ApiKey) o;
		return Objects.equal(this.api, other.api) && Objects.equal(this.apiOptions, other.apiOptions) && Objects.equal(this.accountName, other.accountName);
	}

	@Override
	public final int hashCode() {
		return this.hash;
	}
}
