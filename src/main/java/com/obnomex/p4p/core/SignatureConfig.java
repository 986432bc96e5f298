package com.obnomex.p4p.core;

import org.json.JSONObject;

/**
 * Names used to verify store purchase signatures, read from the "signature" object of the shipped
 * settings. A name that is not configured is null, and a purchase checked with it does not verify.
 */
public class SignatureConfig {

    private final JSONObject names;

    public SignatureConfig(JSONObject names) {
        this.names = names != null ? names : new JSONObject();
    }

    private String get(String key) {
        return names.optString(key, null);
    }

    public String getSignatureAlgorithm() {
        return get("signatureAlgorithm");
    }

    public String getKeyAlgorithm() {
        return get("keyAlgorithm");
    }

    public String getSignatureClassName() {
        return get("signatureClassName");
    }

    public String getKeyClassName() {
        return get("keyClassName");
    }

    public String getInstanceMethodName() {
        return get("instanceMethodName");
    }

    public String getInitVerifyMethodName() {
        return get("initVerifyMethodName");
    }

    public String getUpdateMethodName() {
        return get("updateMethodName");
    }

    public String getVerifyMethodName() {
        return get("verifyMethodName");
    }

    public String getByteArrayClassName() {
        return get("byteArrayClassName");
    }
}
