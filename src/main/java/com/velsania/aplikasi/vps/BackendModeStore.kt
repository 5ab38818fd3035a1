/*
 * Persists the on/off switch for the VPS backend in private SharedPreferences; it reads as enabled
 * until a value has been stored.
 */
package com.velsania.aplikasi.vps

import android.content.Context

object BackendModeStore {
  private const val NAME = "aplikasi_backend_mode_v1"
  private const val KEY = "vps"

  fun isVpsEnabled(context: Context): Boolean {
    return context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(KEY, true)
  }

  /**
   * commit() writes synchronously and returns false on failure, which becomes STORAGE_UNAVAILABLE.
   */
  fun enableVps(context: Context) {
    val saved = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(KEY, true)
      .commit()
    if (!saved) throw VpsException("STORAGE_UNAVAILABLE")
  }

  fun disableVps(context: Context) {
    val saved = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(KEY, false)
      .commit()
    if (!saved) throw VpsException("STORAGE_UNAVAILABLE")
  }
}
