/*
 * Provides encoding, hashing and random-token helpers, Android Keystore EC key pairs, an AES-256
 * pairing key derived by ECDH plus HMAC-SHA256, and AES-GCM message envelopes. ensureIdentity must
 * run before publicKey, sign or pairKey read the identity alias. A key from pairKey goes into
 * encrypt on one side and decrypt on the other. Both sides rebuild the same header string through
 * aad, so the from, to, id and expiry fields are authenticated but left readable.
 */
package com.aldetix.codexconnect;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Crypto {
  /**
   * Keystore alias of the long-lived identity pair, which serves both ECDSA signing and ECDH
   * agreement.
   */
  static final String IDENTITY = "YumeCodexConnect.Identity.v1";
  static final String BIOMETRIC = "YumeCodexConnect.Biometric.v1";

  static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
  static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }
  /**
   * Whole seconds, the same unit that encrypt writes into expiresAt and decrypt checks.
   */
  static long now() { return System.currentTimeMillis() / 1000; }
  /**
   * 32 random bytes become 43 URL-safe characters, since there is no padding and no line wrap.
   */
  static String token() { byte[] value = new byte[32]; new SecureRandom().nextBytes(value); return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }
  static byte[] un64(String value) { return Base64.decode(value, Base64.DEFAULT); }
  /**
   * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
   */
  static String hash(String value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(bytes(value))); }

  static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff keeps a negative byte such as -1 printing as "ff" instead of a
    // sign-extended value.
    for (byte item : value) out.append(String.format("%02x", item & 0xff));
    return out.toString();
  }

  /**
   * The Android keystore must be loaded with a null parameter before it can be queried.
   */
  static KeyStore store() throws Exception { KeyStore keys = KeyStore.getInstance("AndroidKeyStore"); keys.load(null); return keys; }

  static void ensureIdentity() throws Exception {
    // Returns early when the alias exists, so the pair is created once and reused afterwards.
    if (store().containsAlias(IDENTITY)) return;
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    // Both purposes are set because the same key is used for ECDH in pairKey and for ECDSA in
    // sign.
    generator.initialize(new KeyGenParameterSpec.Builder(IDENTITY, KeyProperties.PURPOSE_AGREE_KEY | KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
    generator.generateKeyPair();
  }

  /**
   * X.509 SubjectPublicKeyInfo encoding, the format pairKey expects for the peer's key.
   */
  static String publicKey(String alias) throws Exception { return b64(store().getCertificate(alias).getPublicKey().getEncoded()); }
  static Signature signer(String alias) throws Exception { Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign((PrivateKey) store().getKey(alias, null)); return signer; }
  static String sign(String input) throws Exception { Signature signer = signer(IDENTITY); signer.update(bytes(input)); return b64(signer.sign()); }

  /**
   * There is no existence check, so each call generates a new pair under the alias.
   */
  static void createBiometric() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    generator.initialize(new KeyGenParameterSpec.Builder(BIOMETRIC, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true).setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL)
      .setInvalidatedByBiometricEnrollment(true).build());
    generator.generateKeyPair();
  }

  // ECDH with the identity key, then an HKDF-style extract/expand (single block) keyed by the transcript.
  static byte[] pairKey(String peerKey, String transcript) throws Exception {
    PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(un64(peerKey)));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init((PrivateKey) store().getKey(IDENTITY, null));
    agreement.doPhase(peer, true);
    byte[] secret = agreement.generateSecret();
    Mac mac = Mac.getInstance("HmacSHA256");
    // Extract step: the transcript bytes are the HMAC key and the raw ECDH secret is the message,
    // so both sides need an identical transcript.
    mac.init(new SecretKeySpec(bytes(transcript), "HmacSHA256"));
    byte[] prk = mac.doFinal(secret);
    // The raw shared secret is zeroed once the PRK has been derived from it.
    Arrays.fill(secret, (byte) 0);
    mac.init(new SecretKeySpec(prk, "HmacSHA256"));
    // Expand step with a single block, HMAC(prk, info || 0x01), gives the 32 bytes used as an
    // AES-256 key.
    mac.update(bytes("yume-codex-bridge/v1")); mac.update((byte) 1);
    return mac.doFinal();
  }

  /**
   * For example, "yume-codex/v1|a|b|x|1120"; a change to any of these four fields on either side
   * makes the GCM tag check fail.
   */
  static String aad(JSONObject envelope) throws Exception { return "yume-codex/v1|" + envelope.getString("from") + "|" + envelope.getString("to") + "|" + envelope.getString("id") + "|" + envelope.getLong("expiresAt"); }

  static JSONObject encrypt(byte[] key, String from, String peer, JSONObject value) throws Exception {
    // A lifetime of 120 seconds; a message sent at 1000 carries expiresAt 1120.
    JSONObject envelope = new JSONObject(); long expiresAt = now() + 120;
    envelope.put("id", UUID.randomUUID().toString().replace("-", "")); envelope.put("from", from); envelope.put("to", peer); envelope.put("expiresAt", expiresAt);
    // A fresh random 12-byte nonce for each message, because GCM must not reuse a nonce under the
    // same key.
    byte[] nonce = new byte[12]; new SecureRandom().nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    // AAD must be supplied before doFinal; the nonce and ciphertext fields are added afterwards,
    // so they are not part of it.
    cipher.updateAAD(bytes(aad(envelope)));
    envelope.put("nonce", b64(nonce)); envelope.put("ciphertext", b64(cipher.doFinal(bytes(value.toString())))); return envelope;
  }

  static JSONObject decrypt(byte[] key, JSONObject envelope) throws Exception {
    long expiresAt = envelope.getLong("expiresAt");
    // Accepts expiresAt in [now, now+180], 60 seconds more than encrypt's lifetime; for 1120, a
    // receiver clock at 1030 passes and one at 1121 throws.
    if (expiresAt < now() || expiresAt > now() + 180) throw new SecurityException("消息已过期。");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, un64(envelope.getString("nonce"))));
    cipher.updateAAD(bytes(aad(envelope)));
    // doFinal throws if the key, nonce, any AAD field or the ciphertext differs from what was
    // encrypted.
    return new JSONObject(new String(cipher.doFinal(un64(envelope.getString("ciphertext"))), StandardCharsets.UTF_8));
  }
}
