/*
 * Keeps a general Context and an application Context behind weak references, so neither is kept
 * alive here; each getter falls back to the other slot, and each setter fills the other slot when
 * it has been cleared.
 */
package de.evlator.landapotheke

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Hält Contexts nur über [WeakReference].
 */
@Suppress("ObjectPropertyName")
object ContextProvider {

	private var mContext: WeakReference<Context>? = null

	private var mApplicationContext: WeakReference<Context>? = null

	@JvmStatic
	@Synchronized
	public fun getContext(): Context? {
		return mContext?.get() ?: mApplicationContext?.get()
	}

	@JvmStatic
	@Synchronized
	public fun setContext(value: Context?) {
		// Null is ignored, so a slot is never cleared explicitly, only by garbage collection.
		if (value != null) {
			// Save Context
			if (value !== mContext?.get()) mContext = WeakReference(value)

			// Extract AppContext, if needed
			if (mApplicationContext?.get() == null) value.applicationContext?.let { mApplicationContext = WeakReference(it) }
		}
	}

	@JvmStatic
	@Synchronized
	public fun getApplicationContext(): Context? {
		return mApplicationContext?.get() ?: mContext?.get()
	}

	@JvmStatic
	@Synchronized
	public fun setApplicationContext(value: Context?) {
		if (value != null) {
			if (value !== mApplicationContext?.get()) {
				mApplicationContext = WeakReference(value)

				// Let Context use AppContext as fallback, if needed
				if (mContext?.get() == null) setContext(value)
			}
		}
	}

	@JvmStatic
	@Synchronized
	public fun getAnyContext(): Context {
		// Throws IllegalStateException when both references are unset or collected.
		return mContext?.get() ?: mApplicationContext?.get() ?: error("Missing Context")
	}

}
