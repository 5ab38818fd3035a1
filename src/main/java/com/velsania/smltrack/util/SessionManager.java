/*
 * Keeps the legacy-mode session (token, username, person name) and the tracking diagnostics in
 * private SharedPreferences. It is a Java bean so that Kotlin callers may use either the getter and
 * setter calls or property syntax on the same members. Timestamps are ISO instant strings, except
 * the heartbeat fields, which are epoch milliseconds.
 */
package com.velsania.smltrack.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.time.Instant;
import java.util.UUID;

public class SessionManager {
    private static final String PREFS = "sml_session";

    private final Context context;
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String text(String key) {
        return prefs.getString(key, null);
    }

    private void putText(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** The session marker set at login; null when signed out. */
    public String getToken() { return text("token"); }

    public void setToken(String value) { putText("token", value); }

    public String getUsername() { return text("username"); }

    public void setUsername(String value) { putText("username", value); }

    public String getPersonName() { return text("person_name"); }

    public void setPersonName(String value) { putText("person_name", value); }

    /** True while a session token is stored. */
    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /** The geofence config version last received from the backend; null before the first. */
    public String getConfigVersion() { return text("config_version"); }

    public void setConfigVersion(String value) { putText("config_version", value); }

    /** The rule version the stored daily recaps were built with; 0 before the first build. */
    public int getRecapRuleVersion() { return prefs.getInt("recap_rule_version", 0); }

    public void setRecapRuleVersion(int value) { prefs.edit().putInt("recap_rule_version", value).apply(); }

    /** The config version the stored daily recaps were built against. */
    public String getRecapGeofenceVersion() { return text("recap_geofence_version"); }

    public void setRecapGeofenceVersion(String value) { putText("recap_geofence_version", value); }

    /** Whether legacy background tracking is switched on; off until something turns it on. */
    public boolean getTrackingEnabled() { return prefs.getBoolean("tracking_enabled", false); }

    public void setTrackingEnabled(boolean value) { prefs.edit().putBoolean("tracking_enabled", value).apply(); }

    /** When the tracking service last showed it was alive; 0 when never or after it stopped. */
    public long getLastHeartbeatMillis() { return prefs.getLong("last_heartbeat_ms", 0L); }

    public void setLastHeartbeatMillis(long value) { prefs.edit().putLong("last_heartbeat_ms", value).apply(); }

    /** When the server last accepted a heartbeat or a trace batch. */
    public long getLastRemoteHeartbeatMillis() { return prefs.getLong("last_remote_heartbeat_ms", 0L); }

    public void setLastRemoteHeartbeatMillis(long value) {
        prefs.edit().putLong("last_remote_heartbeat_ms", value).apply();
    }

    public String getLastGpsFixAt() { return text("last_gps_fix_at"); }

    public void setLastGpsFixAt(String value) { putText("last_gps_fix_at", value); }

    public String getLastGpsProvider() { return text("last_gps_provider"); }

    public void setLastGpsProvider(String value) { putText("last_gps_provider", value); }

    public String getLocationEngineMode() { return text("location_engine_mode"); }

    public void setLocationEngineMode(String value) { putText("location_engine_mode", value); }

    public String getLastTraceAcknowledgedAt() { return text("last_trace_ack_at"); }

    public void setLastTraceAcknowledgedAt(String value) { putText("last_trace_ack_at", value); }

    public String getLastTraceError() { return text("last_trace_error"); }

    public void setLastTraceError(String value) { putText("last_trace_error", value); }

    public String getLastTraceErrorAt() { return text("last_trace_error_at"); }

    public void setLastTraceErrorAt(String value) { putText("last_trace_error_at", value); }

    public String getLastTrackingEvent() { return text("last_tracking_event"); }

    public String getLastTrackingEventAt() { return text("last_tracking_event_at"); }

    /** Records the event as the latest tracking event, stamped with the current time. */
    public void noteTrackingEvent(String event) {
        prefs.edit()
            .putString("last_tracking_event", event)
            .putString("last_tracking_event_at", Instant.now().toString())
            .apply();
    }

    /** A random id made on first use and kept for the life of the installation. */
    public String getOrCreateDeviceId(Context context) {
        String id = text("device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    /** True when the vendor settings step was confirmed under the installed app version. */
    public boolean isVendorSetupConfirmedForCurrentVersion() {
        String version = appVersion();
        return version.equals(text("vendor_setup_version"));
    }

    public void confirmVendorSetupForCurrentVersion() { putText("vendor_setup_version", appVersion()); }

    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode() + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
