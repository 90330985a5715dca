/*
 * Checks the v2 settings built by VeltaViaConfig: which builder inputs make them v2-valid, which
 * single diagnostic reason is reported when several inputs are absent, and how the credential
 * source is labelled. Each case starts from full(), which passes, and removes one or two inputs.
 */
package com.veltavia.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VeltaViaConfigTest {

    /**
     * Never sets the OS, yet its build is v2-valid while an empty OS is not, so the builder must
     * supply an OS by default.
     */
    private static VeltaViaConfig.Builder full() {
        return VeltaViaConfig.v2Builder("app", "secret", "1.0").setBaseUrl("http://127.0.0.1:1");
    }

    @Test
    public void v2ValidityNeedsCredentialsBaseUrlVersionAndOs() {
        assertTrue(full().build().isV2Valid());
        // A v2 build still fails the separate isValid check.
        assertFalse(full().build().isValid());
        assertFalse(full().setAppSecret("  ").build().isV2Valid());
        assertFalse(full().setBaseUrl(" ").build().isV2Valid());
        assertFalse(full().setOs("").build().isV2Valid());
    }

    @Test
    public void diagnosticReasonFollowsTheFixedOrder() {
        assertEquals("configured", full().build().getV2ConfigDiagnosticReason());
        // Base URL and OS both missing reports base_url_missing, so the base URL is checked first;
        // the following lines show the order continues with SDK version, OS, credentials, app id
        // and app secret.
        assertEquals("base_url_missing", full().setBaseUrl(null).setOs(null).build().getV2ConfigDiagnosticReason());
        assertEquals("sdk_version_missing", VeltaViaConfig.v2Builder("a", "s", " ").setBaseUrl("u").build().getV2ConfigDiagnosticReason());
        // A blank OS wins over a missing app id, so OS is checked before the credentials.
        assertEquals("os_missing", full().setOs(" ").setAppId(null).build().getV2ConfigDiagnosticReason());
        // With both credentials absent, one combined reason is reported instead of app_id_missing.
        assertEquals("v2_credentials_missing", full().setAppId(null).setAppSecret(null).build().getV2ConfigDiagnosticReason());
        assertEquals("app_id_missing", full().setAppId(" ").build().getV2ConfigDiagnosticReason());
        assertEquals("app_secret_missing", full().setAppSecret(null).build().getV2ConfigDiagnosticReason());
    }

    @Test
    public void credentialSourceTellsHostPartialAndMissing() {
        assertEquals("host", full().build().getV2CredentialSource());
        // One credential present and one absent is reported as partial.
        assertEquals("partial", full().setAppSecret(null).build().getV2CredentialSource());
        assertEquals("missing", full().setAppId(null).setAppSecret(null).build().getV2CredentialSource());
    }
}
