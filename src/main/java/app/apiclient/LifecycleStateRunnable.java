/*
 * Replays lifecycle steps to a callback that was added after its LifecycleStateHolder owner had
 * already advanced. The owner's current state is read through static accessors, and each step runs
 * only once that state reaches its threshold, in ascending order. For example, state 3 runs f, j
 * and h but not k or g.
 */
package app.apiclient;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateRunnable implements Runnable {
	final LifecycleStateHolder owner;

	final LifecycleCallback callback;

	final String bundleKey;

	@Override
	public final void run() {
		if (LifecycleStateHolder.getLifecycleState(this.owner) > 0) {
			// f receives the bundle stored under bundleKey in the owner's saved state, or null
			// when there is no saved state.
			this.callback.f(LifecycleStateHolder.getSavedState(this.owner) != null ? LifecycleStateHolder.getSavedState(this.owner).getBundle(this.bundleKey) : null);
		}

		if (LifecycleStateHolder.getLifecycleState(this.owner) >= 2) {
			this.callback.j();
		}

		if (LifecycleStateHolder.getLifecycleState(this.owner) >= 3) {
			this.callback.h();
		}

		if (LifecycleStateHolder.getLifecycleState(this.owner) >= 4) {
			this.callback.k();
		}

		if (LifecycleStateHolder.getLifecycleState(this.owner) >= 5) {
			this.callback.g();
		}
	}

	LifecycleStateRunnable(LifecycleStateHolder owner, LifecycleCallback callback, String bundleKey) {
		this.owner = owner;
		this.callback = callback;
		this.bundleKey = bundleKey;
	}
}
