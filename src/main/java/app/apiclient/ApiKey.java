package app.apiclient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import apiutil.ObjectUtils;

/**
 * A key made of an API, its options and an optional name string.
 */
public final class ApiKey<O extends com.google.android.gms.common.api.a_2.d> {
	private final com.google.android.gms.common.api.a_2<O> api;

	@Nullable
	private final O apiOptions;

	@Nullable
	private final String accountName;

	/**
	 * The hash is computed once at construction from the same three fields that equals compares,
	 * which keeps hashCode and equals consistent.
	 */
	private final int hash;

	private ApiKey(com.google.android.gms.common.api.a_2<O> api, @Nullable O options, @Nullable String accountName) {
		this.api = api;
		this.apiOptions = options;
		this.accountName = accountName;
		this.hash = ObjectUtils.hash(api, options, accountName);
	}

	/**
	 * Creates an API key from given parameters.
	 */
	@NonNull
	public static <O extends com.google.android.gms.common.api.a_2.d> ApiKey<O> create(@NonNull com.google.android.gms.common.api.a_2<O> api, @Nullable O options, @Nullable String accountName) {
		return new ApiKey<>(api, options, accountName);
	}

	@NonNull
	public final String getApiName() {
		return this.api.b();
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		// Two keys are equal when their api, options and accountName are all equal, using a
		// null-tolerant comparison.
		if (o == null) return false;
		if (o == this) return true;
		if (!(o instanceof ApiKey)) return false;
		ApiKey other = (ApiKey) o;
		return ObjectUtils.equal(this.api, other.api) && ObjectUtils.equal(this.apiOptions, other.apiOptions) && ObjectUtils.equal(this.accountName, other.accountName);
	}

	@Override
	public final int hashCode() {
		return this.hash;
	}
}
