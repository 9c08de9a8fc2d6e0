package app.apiclient;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Identifies a listener by its instance and an id string.
 */
public final class ListenerKey<L> {
	private L listener;
	private String listenerId;

	/**
	 * The listener is compared by identity rather than equals. listenerId may be null.
	 */
	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (!(o instanceof ListenerKey)) return false;

		ListenerKey that = (ListenerKey) o;
		return this.listener == that.listener && Objects.equals(this.listenerId, that.listenerId);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash so that it matches the == comparison in equals.
		return System.identityHashCode(this.listener) * 31 + Objects.hashCode(this.listenerId);
	}
}
