/*
 * Keeps one encrypted string per allow-listed namespace in the app's no-backup files directory,
 * each with its own AES key in the Android Keystore. write encrypts the value with AES-GCM, uses
 * the package name as associated data, frames the result as version byte, IV and ciphertext, and
 * commits it through AtomicFile; read undoes those steps, and clear removes both key and file. All
 * three plugin methods are synchronized on the plugin instance and first check the namespace,
 * returning early once it has rejected the call.
 */
package com.dorbedor.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {
  /**
   * Stored as the first byte of every file; read refuses any other value.
   */
  private static final byte VERSION = 1;
  /**
   * Plaintext cap for the "session" namespace only; other namespaces take their caps from limit.
   */
  private static final int MAX_BYTES = 64 * 1024;

  /**
   * Returns the namespace when it is on the allow-list, defaulting to "session" when absent;
   * otherwise rejects the call itself and returns null, so callers must stop on null rather than
   * reject again.
   */
  private String namespace(PluginCall call) {
    String candidate = call.getString("namespace", "session");
    if ("session".equals(candidate) || "assistant".equals(candidate) || "tutoring".equals(candidate) || "operations".equals(candidate) || "aiReviews".equals(candidate) || "studentDrafts".equals(candidate) || "gradingDrafts".equals(candidate) || "selfBuiltImports".equals(candidate) || "papers".equals(candidate) || "notifications".equals(candidate) || "assignmentPublish".equals(candidate) || "classImports".equals(candidate) || "rewards".equals(candidate) || "gradingConfig".equals(candidate) || "reportGeneration".equals(candidate) || "reportValidation".equals(candidate) || "courseKnowledge".equals(candidate)) return candidate;
    call.reject("Unsupported storage namespace", "STORAGE_NAMESPACE_INVALID");
    return null;
  }

  /**
   * Maximum UTF-8 plaintext size per namespace, enforced by write and, with framing slack added,
   * by read.
   */
  private int limit(String namespace) {
    if ("notifications".equals(namespace) || "rewards".equals(namespace) || "gradingConfig".equals(namespace) || "courseKnowledge".equals(namespace)) return 1024 * 1024;
    if ("assignmentPublish".equals(namespace) || "classImports".equals(namespace) || "reportGeneration".equals(namespace) || "reportValidation".equals(namespace)) return 256 * 1024;
    if ("studentDrafts".equals(namespace) || "gradingDrafts".equals(namespace) || "selfBuiltImports".equals(namespace) || "papers".equals(namespace)) return 8 * 1024 * 1024;
    // Fallback chain: "session" gets 65536 bytes, "operations" and "aiReviews" get 262144, and any
    // remaining allowed namespace such as "assistant" or "tutoring" gets 2 MiB.
    return "session".equals(namespace) ? MAX_BYTES : "operations".equals(namespace) || "aiReviews".equals(namespace) ? 256 * 1024 : 2 * 1024 * 1024;
  }

  /**
   * The "-v1" suffix in both file name and key alias pairs each file with the key that encrypted
   * it.
   */
  private AtomicFile sessionFile(String namespace) {
    return new AtomicFile(new File(getContext().getNoBackupFilesDir(), namespace + "-v1.bin"));
  }

  private String alias(String namespace) {
    return getContext().getPackageName() + "." + namespace + "-v1";
  }

  private KeyStore store() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android Keystore needs load(null) before use; no password stream applies.
    keyStore.load(null);
    return keyStore;
  }

  /**
   * Returns the existing key for the namespace; creates one only when create is true, so read
   * never generates a key that could not have encrypted an existing file.
   */
  private SecretKey key(boolean create, String namespace) throws Exception {
    KeyStore keyStore = store();
    if (keyStore.containsAlias(alias(namespace))) return (SecretKey) keyStore.getKey(alias(namespace), null);
    if (!create) throw new IOException("Missing installation key");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // Randomized encryption required means the caller cannot supply an IV; the keystore picks one
    // on each encryption.
    generator.init(new KeyGenParameterSpec.Builder(alias(namespace), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }

  @PluginMethod
  public synchronized void read(PluginCall call) {
    String namespace = namespace(call); if (namespace == null) return;
    AtomicFile atomic = sessionFile(namespace);
    try (FileInputStream input = atomic.openRead()) {
      // 29 is the smallest valid file: 1 version byte, 12 IV bytes and a 16-byte tag for an empty
      // plaintext. The upper bound adds 29 or 64 bytes to the plaintext cap, e.g. "session" allows
      // up to 65600 bytes.
      long fileSize = input.getChannel().size(); if (fileSize < 29 || fileSize > limit(namespace) + ("notifications".equals(namespace) || "classImports".equals(namespace) || "rewards".equals(namespace) || "gradingConfig".equals(namespace) || "reportGeneration".equals(namespace) || "reportValidation".equals(namespace) || "courseKnowledge".equals(namespace) ? 29 : 64)) throw new IOException("Invalid session size");
      // The cast is safe since size is already bounded by 8 MiB plus slack; a short read throws
      // and lands in the generic failure path.
      byte[] encoded = new byte[(int) fileSize]; new DataInputStream(input).readFully(encoded);
      if (encoded[0] != VERSION) throw new IOException("Invalid session format");
      // Bytes 1 to 12 hold the IV, matching the 12-byte check enforced in write.
      byte[] iv = Arrays.copyOfRange(encoded, 1, 13);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Throws if the key alias is gone, for example after a clear that removed the key but not
      // the file; that ends as a read failure rather than a null value.
      cipher.init(Cipher.DECRYPT_MODE, key(false, namespace), new GCMParameterSpec(128, iv));
      // Must match the associated data used in write, or tag verification fails.
      cipher.updateAAD(getContext().getPackageName().getBytes(StandardCharsets.UTF_8));
      // doFinal checks the 128-bit tag, so any altered byte, wrong key or different package name
      // raises an exception instead of returning data.
      byte[] plain = cipher.doFinal(encoded, 13, encoded.length - 13);
      // The plaintext buffer is zeroed once the String has been built from it.
      String value = new String(plain, StandardCharsets.UTF_8); Arrays.fill(plain, (byte) 0);
      JSObject result = new JSObject(); result.put("value", value); call.resolve(result);
    } catch (FileNotFoundException missing) {
      // No readable file: if neither the base file nor its ".bak" backup exists, nothing was ever
      // stored and value resolves as null; if either exists, the namespace-specific read failure
      // is reported instead.
      if (atomic.getBaseFile().exists() || new File(atomic.getBaseFile() + ".bak").exists()) call.reject("assignmentPublish".equals(namespace) ? "本机发布记录无法读取或保存，请保留记录并核对各课程作业" : "studentDrafts".equals(namespace) ? "本机作答草稿无法读取或保存，请保留记录并同步到云端" : "reportValidation".equals(namespace) ? "本机反馈记录无法读取或保存，请保留原请求并核对" : "courseKnowledge".equals(namespace) ? "本机知识点修改记录无法读取或保存，请保留原请求并核对" : "reportGeneration".equals(namespace) ? "本机报告请求记录无法读取或保存，请保留原请求并核对" : "gradingConfig".equals(namespace) ? "本机批改设置意图无法读取或保存，请保留记录并核对" : "rewards".equals(namespace) ? "本机奖励草稿或待确认请求无法读取或保存，请保留记录并核对" : "classImports".equals(namespace) ? "本机班级导入记录无法读取或保存，请保留记录并核对" : "notifications".equals(namespace) ? "本机通知草稿或待确认请求无法读取，请保留记录并核对" : "papers".equals(namespace) ? "本机试卷草稿或待确认请求无法读取，请保留记录并核对" : "selfBuiltImports".equals(namespace) ? "本机导入草稿或待确认请求无法读取，请保留记录并联系管理员核对" : "gradingDrafts".equals(namespace) ? "本机评分草稿无法读取，请保留记录并联系管理员核对" : "aiReviews".equals(namespace) ? "AI 批改请求记录无法读取，请联系管理员核对，不能直接清除" : "operations".equals(namespace) ? "待确认退回记录无法读取，请联系管理员核对，不能直接清除" : !"session".equals(namespace) ? "本机对话记录无法读取，请清除后重新开始" : "本机登录记录无法读取，请重新登录", "SESSION_READ_FAILED"); else { JSObject result = new JSObject(); result.put("value", JSONObject.NULL); call.resolve(result); }
    } catch (Exception error) {
      call.reject("assignmentPublish".equals(namespace) ? "本机发布记录无法读取或保存，请保留记录并核对各课程作业" : "studentDrafts".equals(namespace) ? "本机作答草稿无法读取或保存，请保留记录并同步到云端" : "reportValidation".equals(namespace) ? "本机反馈记录无法读取或保存，请保留原请求并核对" : "courseKnowledge".equals(namespace) ? "本机知识点修改记录无法读取或保存，请保留原请求并核对" : "reportGeneration".equals(namespace) ? "本机报告请求记录无法读取或保存，请保留原请求并核对" : "gradingConfig".equals(namespace) ? "本机批改设置意图无法读取或保存，请保留记录并核对" : "rewards".equals(namespace) ? "本机奖励草稿或待确认请求无法读取或保存，请保留记录并核对" : "classImports".equals(namespace) ? "本机班级导入记录无法读取或保存，请保留记录并核对" : "notifications".equals(namespace) ? "本机通知草稿或待确认请求无法读取，请保留记录并核对" : "papers".equals(namespace) ? "本机试卷草稿或待确认请求无法读取，请保留记录并核对" : "selfBuiltImports".equals(namespace) ? "本机导入草稿或待确认请求无法读取，请保留记录并联系管理员核对" : "gradingDrafts".equals(namespace) ? "本机评分草稿无法读取，请保留记录并联系管理员核对" : "aiReviews".equals(namespace) ? "AI 批改请求记录无法读取，请联系管理员核对，不能直接清除" : "operations".equals(namespace) ? "待确认退回记录无法读取，请联系管理员核对，不能直接清除" : !"session".equals(namespace) ? "本机对话记录无法读取，请清除后重新开始" : "本机登录记录无法读取，请重新登录", "SESSION_READ_FAILED");
    }
  }

  @PluginMethod
  public synchronized void write(PluginCall call) {
    String namespace = namespace(call); if (namespace == null) return;
    String value = call.getString("value");
    // The cap applies to encoded bytes, not characters; 30000 CJK characters take about 90000
    // UTF-8 bytes and exceed the "session" cap.
    if (value == null || value.getBytes(StandardCharsets.UTF_8).length > limit(namespace)) { call.reject("登录记录格式不正确", "SESSION_INVALID"); return; }
    AtomicFile atomic = sessionFile(namespace); FileOutputStream output = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed; it is read back from the cipher afterwards and stored in the file.
      cipher.init(Cipher.ENCRYPT_MODE, key(true, namespace));
      cipher.updateAAD(getContext().getPackageName().getBytes(StandardCharsets.UTF_8));
      byte[] plain = value.getBytes(StandardCharsets.UTF_8);
      byte[] encrypted; try { encrypted = cipher.doFinal(plain); } finally { Arrays.fill(plain, (byte) 0); }
      // read assumes a fixed 12-byte IV at offsets 1 to 12, so any other length is refused before
      // anything is written.
      byte[] iv = cipher.getIV();
      if (iv.length != 12) throw new IOException("Unsupported IV length");
      // Layout: version byte, 12-byte IV, ciphertext with GCM tag
      ByteBuffer encoded = ByteBuffer.allocate(1 + iv.length + encrypted.length);
      // Byte layout is exactly what read parses: offset 0 version, offsets 1 to 12 IV, the rest
      // ciphertext plus tag.
      encoded.put(VERSION).put(iv).put(encrypted);
      // finishWrite replaces the old file only after the new bytes are written; on failure,
      // failWrite in the catch discards the partial write so the previous value stays readable.
      output = atomic.startWrite(); output.write(encoded.array()); atomic.finishWrite(output); call.resolve();
    } catch (Exception error) { if (output != null) atomic.failWrite(output); call.reject("assignmentPublish".equals(namespace) ? "本机发布记录无法读取或保存，请保留记录并核对各课程作业" : "studentDrafts".equals(namespace) ? "本机作答草稿无法读取或保存，请保留记录并同步到云端" : "reportValidation".equals(namespace) ? "本机反馈记录无法读取或保存，请保留原请求并核对" : "courseKnowledge".equals(namespace) ? "本机知识点修改记录无法读取或保存，请保留原请求并核对" : "reportGeneration".equals(namespace) ? "本机报告请求记录无法读取或保存，请保留原请求并核对" : "gradingConfig".equals(namespace) ? "本机批改设置意图无法读取或保存，请保留记录并核对" : "rewards".equals(namespace) ? "本机奖励草稿或待确认请求无法读取或保存，请保留记录并核对" : "classImports".equals(namespace) ? "本机班级导入记录无法读取或保存，请保留记录并核对" : "notifications".equals(namespace) ? "通知草稿或待确认请求尚未保存到本机，请重试" : "papers".equals(namespace) ? "试卷草稿或请求尚未保存到本机，请重试" : "selfBuiltImports".equals(namespace) ? "导入草稿或请求意图尚未保存到本机，请重试" : "gradingDrafts".equals(namespace) ? "评分草稿尚未保存到本机，请重试" : "aiReviews".equals(namespace) ? "AI 批改请求记录保存失败，请重试" : "operations".equals(namespace) ? "待确认退回记录保存失败，请重试" : !"session".equals(namespace) ? "本机对话记录保存失败，请重试" : "本机无法安全保存登录状态，请关闭保持登录后重试", "SESSION_WRITE_FAILED"); }
  }

  @PluginMethod
  public synchronized void clear(PluginCall call) {
    String namespace = namespace(call); if (namespace == null) return;
    try {
      // The key is deleted before the file; if file removal then fails, the leftover file can no
      // longer be decrypted and later reads report failure.
      KeyStore keyStore = store(); if (keyStore.containsAlias(alias(namespace))) keyStore.deleteEntry(alias(namespace));
      // AtomicFile.delete removes the base file and its backup; the exists check turns a silent
      // failure into a rejection.
      AtomicFile atomic = sessionFile(namespace); atomic.delete(); if (atomic.getBaseFile().exists()) throw new IOException("Session file was not removed");
      call.resolve();
    } catch (Exception error) { call.reject("本机登录记录未能清除，请重试", "SESSION_CLEAR_FAILED"); }
  }
}
