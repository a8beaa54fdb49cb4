/*
 * Stores a single JSON object as an AES-GCM record in the no-backup files directory. The AES key
 * lives in the Android keystore under a package-specific alias. write creates the key on first
 * use, encrypts with the package name as associated data, and atomically replaces the file with
 * the 12-byte IV followed by ciphertext and tag. read reverses this and returns null when no file
 * exists. All entry points synchronize on the class, so read, write and clear never interleave.
 */
package com.dorbedor.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypted store for native notification data, keyed in the Android keystore. */
final class NotificationStore {
  /**
   * key and clear must use this same alias, so changing the suffix orphans any existing key and
   * file.
   */
  private static String alias(Context context) {
    return context.getPackageName() + ".native-notifications-v1";
  }

  /**
   * The no-backup directory keeps the record out of automatic backup; the name's version suffix
   * should stay in step with the alias.
   */
  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "native-notifications-v1.bin"));
  }

  /**
   * Returns the stored key if present; otherwise read (create false) fails, and write generates a
   * 256-bit AES key limited to GCM without padding, matching the cipher string used by both.
   */
  private static SecretKey key(Context context, boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore provider must be loaded with null before it can be queried.
    store.load(null);
    if (store.containsAlias(alias(context))) return (SecretKey) store.getKey(alias(context), null);
    if (!create) throw new IOException("Missing key");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias(context), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  static synchronized JSONObject read(Context context) throws Exception {
    byte[] encrypted;
    try (FileInputStream stream = file(context).openRead()) {
      long length = stream.getChannel().size();
      // The minimum of 28 bytes is the 12-byte IV plus the 16-byte GCM tag; the maximum
      // comfortably exceeds the largest record write allows, 60,000 plaintext bytes plus 28.
      if (length < 28 || length > 65536) throw new IOException("Invalid record");
      encrypted = new byte[(int) length];
      new DataInputStream(stream).readFully(encrypted);
    } catch (FileNotFoundException missing) {
      // A missing file means nothing has been stored, so callers get null; every other read error
      // propagates.
      return null;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV is the first 12 bytes; the 128-bit tag length must match what encryption produced.
    cipher.init(Cipher.DECRYPT_MODE, key(context, false), new GCMParameterSpec(128, Arrays.copyOf(encrypted, 12)));
    // The package name is authenticated but not stored, so doFinal throws if it differs or if any
    // stored byte was altered.
    cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
    byte[] bytes = cipher.doFinal(encrypted, 12, encrypted.length - 12);
    try {
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } finally {
      // Zeroes the decrypted buffer after parsing; the String and JSONObject built from it still
      // hold the data.
      Arrays.fill(bytes, (byte) 0);
    }
  }

  static synchronized void write(Context context, JSONObject value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider chooses a fresh one, read back below with getIV.
    cipher.init(Cipher.ENCRYPT_MODE, key(context, true));
    cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
    byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
    // Checked in UTF-8 bytes so the resulting file stays under read's 65,536-byte ceiling.
    if (plain.length > 60_000) throw new IOException("Invalid record");
    byte[] encrypted;
    try {
      encrypted = cipher.doFinal(plain);
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
    // AtomicFile writes a side file and swaps it in on finishWrite; failWrite discards it, leaving
    // the previous record intact.
    AtomicFile atomic = file(context);
    FileOutputStream output = null;
    try {
      output = atomic.startWrite();
      // IV first, then ciphertext with appended tag, the layout read expects.
      output.write(cipher.getIV());
      output.write(encrypted);
      atomic.finishWrite(output);
    } catch (Exception error) {
      if (output != null) atomic.failWrite(output);
      throw error;
    }
  }

  /**
   * With the key deleted first, any file that survives deletion can no longer be decrypted, and
   * read reports the missing key.
   */
  static synchronized void clear(Context context) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    store.deleteEntry(alias(context));
    file(context).delete();
  }
}
