/*
 * Does the same replay as LifecycleStateRunnable, but for a SupportLifecycleStateHolder owner.
 * Each step runs only when the owner's state has reached its threshold, in ascending order. For
 * example, state 4 runs f, j, h and k but not g.
 */
package app.apiclient;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateRunnableTwo implements Runnable {
	final SupportLifecycleStateHolder owner;

	final LifecycleCallback callback;

	final String bundleKey;

	@Override
	public final void run() {
		if (SupportLifecycleStateHolder.getLifecycleState(this.owner) > 0) {
			// Saved state is optional; without it f gets null instead of the bundle under
			// bundleKey.
			this.callback.f(SupportLifecycleStateHolder.getSavedState(this.owner) != null ? SupportLifecycleStateHolder.getSavedState(this.owner).getBundle(this.bundleKey) : null);
		}

		if (SupportLifecycleStateHolder.getLifecycleState(this.owner) >= 2) {
			this.callback.j();
		}

		if (SupportLifecycleStateHolder.getLifecycleState(this.owner) >= 3) {
			this.callback.h();
		}

		if (SupportLifecycleStateHolder.getLifecycleState(this.owner) >= 4) {
			this.callback.k();
		}

		if (SupportLifecycleStateHolder.getLifecycleState(this.owner) >= 5) {
			this.callback.g();
		}
	}

	LifecycleStateRunnableTwo(SupportLifecycleStateHolder owner, LifecycleCallback callback, String bundleKey) {
		this.owner = owner;
		this.callback = callback;
		this.bundleKey = bundleKey;
	}
}
