/*
 * Performs one blocking HTTP request per call and returns the response body as text, or the
 * literal "error". fetch builds a fresh OkHttp client with 5-second timeouts, redirects and no
 * cache. It passes the builder through enableTls12, which changes it only on API 21 and below, and
 * then builds either a GET request or a multipart POST. Headers come from the user-agent argument
 * and from a JSON object string; when no JSON string is given, a no-cache header is sent instead.
 */
package app.media.launch;

import android.os.Build;

import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TlsFetcher {

    // Below API 22 the client gets a TLS 1.2 socket factory and connection spec set explicitly.
    public final OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted CA store.
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                if (trustManagers.length == 0) {
                    throw new NoSuchAlgorithmException("No trust manager found");
                }
                X509TrustManager defaultManager = (X509TrustManager) trustManagers[0];
                // Each check is passed to the default manager, so trust decisions stay the
                // platform's own.
                X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        defaultManager.checkClientTrusted(x509Certificates, s);
                    }
                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                        defaultManager.checkServerTrusted(x509Certificates, s);
                    }
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultManager.getAcceptedIssuers();
                    }
                };

                // OkHttp takes the trust manager alongside a custom socket factory.
                builder.sslSocketFactory(new Tls12SocketFactory(), trustManager);

                // Keeps the MODERN_TLS cipher suites but allows only TLS 1.2.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                // Without CLEARTEXT in the list, OkHttp would reject plain http URLs.
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception exc) {
                // The builder is still returned, with any settings applied before the failure.
                exc.printStackTrace();
            }
        }
        return builder;
    }

    public String fetch(String URL, HashMap<String, String> postData, String headers, String user_agent) {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followSslRedirects(true);
            builder.followRedirects(true);
            builder.retryOnConnectionFailure(true);
            // With no response cache, every call goes to the network.
            builder.cache(null);
            builder.connectTimeout(5L, TimeUnit.SECONDS);
            builder.readTimeout(5L, TimeUnit.SECONDS);
            builder.writeTimeout(5L, TimeUnit.SECONDS);

            builder = enableTls12(builder);

            OkHttpClient client = builder.build();
            Request.Builder bodyData = new Request.Builder();
            bodyData.url(URL);
            // A null or empty agent leaves OkHttp's default User-Agent in place.
            if (user_agent != null && (!user_agent.equals("")))
                bodyData.addHeader("User-Agent", user_agent);
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject head = new JSONObject(headers);
                    JSONArray array = head.names();
                    // head.length() equals the number of names; array is null only for an empty
                    // object, and then the loop does not run.
                    for (int i = 0; i < head.length(); i++) {
                        // Names are lowercased with Locale.ENGLISH, so "Range" or "USER-AGENT" are
                        // dropped and user_agent stays the only agent header.
                        if (array != null && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                            bodyData.addHeader(array.getString(i), head.get(array.getString(i)).toString());
                    }
                } catch (JSONException e) {
                    // With malformed JSON, the request goes on with only the user agent, and no
                    // Cache-Control is added.
                    e.printStackTrace();
                }
            } else
                bodyData.addHeader("Cache-Control", "no-cache");

            // A null or empty map leaves the request as a GET.
            if (postData != null && (!postData.isEmpty())) {
                MultipartBody.Builder mb = new MultipartBody.Builder();
                mb.setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : postData.entrySet()) {
                    // A null key or value throws here, and the call returns "error".
                    String key = e.getKey().toString();
                    String value = e.getValue().toString();
                    mb.addFormDataPart(key, value);
                }
                // build() throws when the body has no part.
                bodyData.method("POST", mb.build());
            }
            Request req = bodyData.build();
            // The status code is not checked, so a 404 page body is returned as text. The call
            // blocks for up to the 5-second timeouts set above.
            ResponseBody res = client.newCall(req).execute().body();
            if (res != null){
                // Decoded with the content type's charset, or UTF-8 when there is no content
                // type, no charset, or an unsupported charset name; the body is closed after.
                return res.string();
            }
        } catch (Exception e) {
            // A malformed URL, a timeout or an I/O failure all end here.
            e.printStackTrace();
            return "error";
        }
        // Reached only when the response has no body.
        return "error";
    }

}
