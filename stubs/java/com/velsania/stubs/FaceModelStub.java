/*
 * Stands in for the face model FaceVerifier drives on a device (it can't run here). It "loads" at
 * once and describes a photo by its bytes: the 128 values come from the SHA-256 of the data URL's
 * base64 part, so the same photo gives the same descriptor and another photo a distant one; a data
 * URL without a JPEG gives no face. Installed in FaceVerifier.model by the StubServer rule (the tests
 * and the launcher).
 */
package com.velsania.stubs;

import android.content.Context;
import com.velsania.smltrack.vps.FaceVerifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.json.JSONArray;
import org.json.JSONException;

public final class FaceModelStub implements FaceVerifier.Model {
    @Override
    public void load(Context context, Function0<Unit> onLoaded) {
        onLoaded.invoke();
    }

    @Override
    public JSONArray describe(String dataUrl) {
        if (!dataUrl.startsWith("data:image/jpeg;base64,")) return null;
        try {
            JSONArray out = new JSONArray();
            for (int i = 0; out.length() < 128; i++) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((i + dataUrl).getBytes(StandardCharsets.UTF_8));
                for (int j = 0; j < hash.length && out.length() < 128; j++) out.put((hash[j] & 0xff) / 255.0 * 0.2);
            }
            return out;
        } catch (java.security.NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
