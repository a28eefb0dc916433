package app.media.launch;

import android.os.Build;

import h.d0;
import h.f0;
import h.g0.c_2;
import h.i_2;
import h.o;
import h.t;
import h.u;
import h.v;
import h.v.b;
import h.x;
import h.y;

import java.nio.charset.Charset;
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
    public final b enableTls12(b builder) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                // An empty trust-manager array is thrown here and caught below, so the builder
                // comes back unchanged.
                if (trustManagers.length == 0) {
                    throw new NoSuchAlgorithmException("No trust manager found");
                }
                // Every check is delegated to the first platform trust manager; if that is not an
                // X509TrustManager, the cast failure is caught the same way.
                X509TrustManager defaultManager = (X509TrustManager) trustManagers[0];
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

                builder.l = new Tls12SocketFactory();
                builder.m_2 = h.g0.i.g_2.a_4.c(trustManager);

                i_2.a specBuilder = new i_2.a(i_2.g);
                specBuilder.f(f0.TLS_1_2);
                i_2 cs = new i_2(specBuilder);

                // The list order matters: the TLS 1.2-restricted spec comes first, followed by the
                // two predefined specs.
                List<i_2> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(i_2.h_4);
                specs.add(i_2.i);
                builder.c = c_2.p(specs);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return builder;
    }

    /**
     * Returns the decoded response body, or the literal "error" on any exception or when there is
     * no response.
     */
    public String fetch(String URL, HashMap<String, String> postData, String headers, String user_agent) {
        try {
            b builder = new b();
            builder.u = true;
            builder.t = true;
            builder.v_2 = true;
            builder.i = null;
            builder.j = null;
            builder.x = c_2.d("timeout", 5L, TimeUnit.SECONDS);
            builder.z = c_2.d("timeout", 5L, TimeUnit.SECONDS);
            builder.y = c_2.d("timeout", 5L, TimeUnit.SECONDS);

            builder = enableTls12(builder);

            v client = new v(builder);
            y.a bodyData = new y.a();
            bodyData.e(URL);
            if (user_agent != null && (!user_agent.equals("")))
                bodyData.a("User-Agent", user_agent);
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject head = new JSONObject(headers);
                    JSONArray array = head.names();
                    for (int i = 0; i < head.length(); i++) {
                        // Range and User-Agent keys are always dropped from the JSON, so the user
                        // agent comes only from the parameter. Locale.ENGLISH keeps the
                        // case-folding from varying with the device locale.
                        if (array != null && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !array.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))
                            bodyData.a(array.getString(i), head.get(array.getString(i)).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                bodyData.a("Cache-Control", "no-cache");

            if (postData != null && (!postData.isEmpty())) {
                u.a mb = new u.a();
                mb.b(u.f);
                for (Map.Entry<String, String> e : postData.entrySet()) {
                    String key = e.getKey().toString();
                    // A null key or value throws here and ends in "error".
                    String value = e.getValue().toString();
                    mb.a(key, value);
                }
                if (mb.c.isEmpty()) {
                    throw new IllegalStateException("Multipart body must have at least one part.");
                }
                bodyData.d("POST", new u(mb.a, mb.b, mb.c));
            }
            y req = bodyData.b();
            x call = new x(client, req, false);
            call.e = ((o) client.h_4).a;
            d0 res = call.c().h_4;
            if (res != null){
                i.g_2 source = res.m();
                try{
                    t contentType = res.k();
                    // This fallback applies when there is no content type, no charset, or an
                    // unsupported charset name.
                    Charset charset = c_2.i_3;
                    if (contentType != null) {
                        try {
                            if (contentType.c != null)
                                charset = Charset.forName(contentType.c);

                        } catch (IllegalArgumentException e1) {
                            charset = c_2.i_3;
                        }
                    }
                    return source.U(c_2.b(source, charset));
                }finally{
                    c_2.f(source);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
        return "error";
    }

}
