/*
 * Compresses a text payload with GZIP and encrypts it under a fresh random AES key and IV. It then
 * seals that key and IV with an RSA public key and sends the Base64 result to the address taken
 * from AppConfig. upload and uploadIfSmall share this encrypt path and differ only for payloads
 * over 10 KB. upload sends those as a bodiless request whose URL carries the current time and the
 * payload length, while uploadIfSmall drops them. Each call generates new key material, so no
 * state is kept between uploads.
 */
package app.analytics.event;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.reader.core.util.Strings;
import app.http.RequestBuilder;
import app.http.HttpResponse;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.api.book.AppConfig;
import app.api.book.BaseApi;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.lifecycle.AppState;

public class SessionUploader extends BaseApi {


    public SessionUploader(SessionTask task) {
        super(task, (Account2) null);
    }

    /**
     * Returns AppConfig's configured URL, which both upload methods extend with a suffix before
     * passing it to buildUrl.
     */
    private String getSessionId() {
        return AppConfig.getInstance().getUrl();
    }


    /**
     * 使用公钥通过rsa加密前16个byte的aes密钥
     * 使用aes密钥加密gzip的压缩包
     */
    private String encryptPayload(byte[] s) throws Exception {
        //1.生成aes秘钥
        KeyGenerator kgen = KeyGenerator.getInstance(Strings.decode(""));
        // A 128-bit key gives 16 key bytes, which together with the 16-byte IV make the 32-byte
        // block that RSA encrypts.
        kgen.init(128, new SecureRandom());
        SecretKey key = kgen.generateKey();
        //注意：生成的key用的时候用key.getEncoded()转成byte[]数组，
        //在要用到key的地方用new SecretKeySpec（byte[]）把byte[]数组转成SecretKeySpec
        byte[] aesKeyBytes = key.getEncoded();
        //随机生成一个16byte的向量
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        //向量
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        //将aes秘钥和向量转成byte[]数组
        byte[] skey = new byte[aesKeyBytes.length + iv.length];
        // copyOf yields 32 bytes, with the key in 0-15 and zeros in 16-31. arraycopy then writes
        // the IV into 16-31, so the block reads key first, then IV.
        skey = Arrays.copyOf(aesKeyBytes, aesKeyBytes.length + iv.length);
        System.arraycopy(iv, 0, skey, aesKeyBytes.length, iv.length);
        //2.用rsa加密aes秘钥和向量
        byte[] skeyEncrypt = rsaEncrypt(skey, Strings.decode(""));
        //3.用aes加密压缩包
        byte[] contentEncrypt = aesEncrypt(s, aesKeyBytes, ivSpec);

        //4.将加密后的秘钥和压缩包组合在一起
        byte[] payload = Arrays.copyOf(skeyEncrypt, skeyEncrypt.length + contentEncrypt.length);
        // The RSA ciphertext comes first, and its length equals the RSA modulus size in bytes. A
        // reader who knows the key size can therefore split it from the AES ciphertext that
        // follows.
        System.arraycopy(contentEncrypt, 0, payload, skeyEncrypt.length, contentEncrypt.length);
        //5.最终报文
        return Base64.encodeToString(payload, Base64.DEFAULT);
    }

    @SuppressLint("TrulyRandom")
    private byte[] rsaEncrypt
            (byte[] s, String publicKey) throws Exception {
        OAEPParameterSpec oaepParams =
                OAEPParameterSpec.DEFAULT;
        SecureRandom secureRandom = new SecureRandom();
        // publicKey must be Base64 text of an X.509 SubjectPublicKeyInfo encoding. Bad Base64 or
        // bad key data throws out of encryptPayload.
        byte[] decoded = Base64.decode(publicKey, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decoded);
        KeyFactory kf = null;
        kf = KeyFactory.getInstance(Strings.decode(""));
        PublicKey pub = kf.generatePublic(x509KeySpec);
        Cipher cp = Cipher.getInstance(Strings.decode(""));
        // OAEPParameterSpec.DEFAULT selects SHA-1 for both the digest and MGF1, so decryption must
        // use the same OAEP settings.
        cp.init(Cipher.ENCRYPT_MODE, pub, oaepParams, secureRandom);
        return cp.doFinal(s);
    }

    /**
     * 使用GZIP压缩字符串，空字符串返回null
     */
    private byte[] gzip(String s) {
        // An empty or null string returns null. encryptPayload then throws a NullPointerException
        // on s.length inside aesEncrypt, so both upload methods fail for empty input.
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(s.getBytes());
            // Closing the GZIP stream before reading out the bytes writes the remaining deflate
            // data and the GZIP trailer. Reading first would give a truncated archive.
            gzip.close();
            byte[] compressed = out.toByteArray();
            out.flush();
            out.close();
            return compressed;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] aesEncrypt(byte[] s, byte[] skey,
                              IvParameterSpec iv) throws Exception {
        int blockSize = 16;
        int len = s.length;
        if (len % blockSize != 0) {
            // Pads the length up to the next multiple of 16. For 37 bytes, 37 % 16 = 5, so 11
            // bytes are added to reach 48, and copyOf fills the extra bytes with zeros.
            len = len + (blockSize - (len % blockSize));
        }
        byte[] dnrs = Arrays.copyOf(s, len);
        SecretKeySpec keySpec = new SecretKeySpec(skey, Strings.decode(""));
        Cipher cp = Cipher.getInstance(Strings.decode(""));
        cp.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        return cp.doFinal(dnrs);
    }

    @SuppressLint("TrulyRandom")
    public ValueHolder
    upload(String s) throws Exception {
        if (AppState.getInstance().isDebuggable()) {
            Logger.getInstance().log(LogLevel.INFO, Strings.decode(""), Strings.decode("") + s);
        }
        // The size check uses the bytes of the Base64 text, not the compressed size, and the limit
        // is 10 * 1024 = 10240 bytes.
        byte[] singleData = encryptPayload(gzip(s)).getBytes();
        // 超过10KB时不附带报文，只在地址中附带时间戳和长度
        HttpResponse response = execute(singleData.length > 10 * 1024
                ? new RequestBuilder().setMethod(Strings.decode("")).setUrl(buildUrl(false,
                getSessionId() + String.format(Strings.decode(""), System.currentTimeMillis(), singleData.length))).build()
                : new RequestBuilder().setMethod(Strings.decode("")).setUrl(buildUrl(false, getSessionId() + Strings.decode(""))).setBody(singleData).build());
        if (AppState.getInstance().isDebuggable()) {
            Logger.getInstance().log(LogLevel.INFO, Strings.decode(""), Strings.decode("") + response.readInt());
        }
        // The response's int is stored as both statusCode and value.
        ValueHolder holder = new ValueHolder<>();
        holder.statusCode = response.readInt();
        holder.value = holder.statusCode;
        return holder;
    }

    @SuppressLint("TrulyRandom")
    public void uploadIfSmall(String s) throws Exception {
        if (AppState.getInstance().isDebuggable()) {
            Logger.getInstance().log(LogLevel.INFO, Strings.decode(""), Strings.decode("") + s);
        }
        byte[] singleData = encryptPayload(gzip(s)).getBytes();
        // Payloads over 10240 bytes return here without any request. upload, by contrast, still
        // sends a request without a body.
        if (singleData.length > 10 * 1024) {
            return;
        }
        // Sends the encrypted Base64 text as the body. The response is read only for the debug
        // log.
        HttpResponse response = execute(new RequestBuilder().setMethod(Strings.decode("")).setUrl(buildUrl(false, getSessionId() + Strings.decode("")))
                .setBody(singleData).build());
        if (AppState.getInstance().isDebuggable()) {
            Logger.getInstance().log(LogLevel.INFO, Strings.decode(""), Strings.decode("") + response.readInt());
        }
    }
}
