/*
 * Opens an HTTPS connection to the fixed dispatch server and fills in its request headers; nothing
 * is sent yet. openUrlConnection builds the URL from HOST and its first argument and reads
 * credentials and vehicle identifiers from the app's private preferences. When a certificate
 * resource is configured, it attaches a socket factory from an SSLContext that is built once and
 * shared by all instances through static fields. It then sets Basic authorization, JSON content
 * headers, a user agent with app and user details, and UI mode and orientation headers.
 * getUrlConnection and getHTTPSUrlConnection return the connection that call stored, so they
 * belong after it.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WSHTTPSUrlConnection  extends SrvUrlConnection {


    /** The dispatch server that every connection of this class goes to. */
    static final String HOST = "https://ws.dispatch.example";

    /**
     * Null until the first call that finds a certificate configured completes the build; after
     * that every such connection reuses its socket factory.
     */
    private static SSLContext sslContext = null;
    /**
     * The trust managers of the built context. Once sslContext is built, the keystore is never
     * reloaded, even if the resource changes.
     */
    private static TrustManagerFactory tmf = null;

    /**
     * The context goes to the superclass; openUrlConnection reads preferences, resources and
     * package info through it as ctx and getContext().
     */
    public WSHTTPSUrlConnection(Context ctx) {
        super(ctx);
    }




    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store, and the result becomes the default for HttpsURLConnection objects created afterwards.
     * Connections that get the pinned factory in openUrlConnection override it. Any exception is
     * printed and the previous default stays.
     */
    public static void installDefaultSocketFactory() {
        try {
            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultTmf.init((KeyStore) null);
            TrustManager[] defaultTrustManagers = defaultTmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, defaultTrustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void openUrlConnection(String ...connParams) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        String urlStr = HOST + connParams[0];
        URL url = new URL(urlStr);

        // The file is named after the package plus "_prefs"; absent keys read as empty strings,
        // which still take their place in the auth string and user agent.
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName() + "_prefs", Context.MODE_PRIVATE);

        CharSequence username = sp.getString("username", "");
        CharSequence password = sp.getString("password", "");
        String vehicleId = sp.getString("vehicleId", "");

        String carNumber = sp.getString("carNumber", "");


        if(vehicleId.equals("")){
            System.out.println("TODO: Using carNumber for authentication. this is a bug!");
        }

        // An empty string resource switches pinning off; otherwise its text is the name of the raw
        // resource holding the keystore.
        CharSequence sslCert = ctx.getResources().getText(R.string.ssl_trust_certificate);
        boolean initCert = sslCert.length() > 0;

        //Some caching
        if(initCert) { //if a cert is configured, build the ssl context once
            // Built once under the class lock. sslContext is set only when fully initialised, so
            // a failed build is retried on the next call.
            synchronized (WSHTTPSUrlConnection.class) {
            if(sslContext == null) {
                char[] passphrase = "ssltestcert".toCharArray();
                KeyStore ksTrust = KeyStore.getInstance("BKS");
                // getIdentifier returns 0 for an unknown name, so openRawResource throws
                // Resources.NotFoundException; that, like any failure in this block, reaches the
                // caller and leaves sslContext null.
                ksTrust.load(ctx.getResources().openRawResource(ctx.getResources().getIdentifier((String) sslCert, "raw", ctx.getPackageName())),
                        passphrase);
                tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                tmf.init(ksTrust);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, tmf.getTrustManagers(), new SecureRandom());
                sslContext = tls;
            }
            }
        }


        // HOST uses https, so openConnection returns an HttpsURLConnection and the cast holds.
        mUrlConnection = (HttpsURLConnection) url.openConnection();

        mUrlConnection.setUseCaches(false);
        ((HttpsURLConnection)mUrlConnection).setHostnameVerifier(new LoggingHostNameVerifier());

        // Without a configured certificate the connection keeps whatever default factory is
        // installed, such as the one from installDefaultSocketFactory.
        if(initCert)
            ((HttpsURLConnection)mUrlConnection).setSSLSocketFactory(sslContext.getSocketFactory());




        // With username "u", vehicleId "12", carNumber "AB1" and password "p" this gives
        // "u@12@AB1:p"; NO_WRAP keeps the Base64 on one line so it fits a single header value.
        String authString = username + "@" + vehicleId + "@" + carNumber + ":" + password;


        byte[]  authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
        String authStringEnc = new String(authEncBytes);

        mUrlConnection.setRequestProperty  ("Authorization", "Basic " + authStringEnc);
        mUrlConnection.setRequestProperty("Accept","application/json");
        mUrlConnection.setRequestProperty("Content-Type","application/json");

        String ua;
        try{
            // Falls back to "Unkown UA" when the property is unset or reading it throws.
            ua = System.getProperty("http.agent", "Unkown UA");
        }
        catch(Throwable ex){
            ua = "Unkown UA";
            ex.printStackTrace();
        }
        //try to collect some information for the useragent
        String packageName = "com.torvirex.taximan.";
        // If the package lookup fails, -1 and the fixed package prefix stay, so the headers are
        // still sent.
        int appVersionCode = -1;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appVersionCode = pInfo.versionCode;
            packageName = pInfo.packageName;
        }
        catch(Throwable ex){
            ex.printStackTrace();
        }


        // e.g. "<agent>(com.torvirex.taximan); u; 12; 57".
        String ua1 = ua + "(" + packageName + "); " + username + "; " + vehicleId + "; " + appVersionCode;

        mUrlConnection.setRequestProperty("User-Agent", ua1);
        mUrlConnection.setRequestProperty("X-App-VC", String.valueOf(appVersionCode));

        //some context properties
        Configuration configuration = getContext().getResources().getConfiguration();
        int uiMode = configuration.uiMode;
        int orientation = configuration.orientation;


        // The app-wide AppCompat night mode overrides the configuration: MODE_NIGHT_YES sets the
        // UI_MODE_NIGHT_YES bit, MODE_NIGHT_NO clears it, and any other mode leaves the
        // configuration's value.
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                uiMode |= Configuration.UI_MODE_NIGHT_YES;
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                uiMode &= ~Configuration.UI_MODE_NIGHT_YES;
                break;
        }

        // Sent as the decimal value of the whole mask, type bits included.
        mUrlConnection.setRequestProperty("X-App-UIMode", String.valueOf(uiMode));
        mUrlConnection.setRequestProperty("X-App-Orientation", String.valueOf(orientation));

        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:


                break;
            case Configuration.UI_MODE_NIGHT_NO:

                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:


                break;
        }
    }

    /**
     * Returns what the last openUrlConnection call stored.
     */
    public HttpsURLConnection getHTTPSUrlConnection(){
        return (HttpsURLConnection)mUrlConnection;
    }

    @Override
    public HttpURLConnection getUrlConnection() {
        return mUrlConnection;
    }

   /**
    * Delegates to the default verifier, so the usual hostname check still decides. It only adds a
    * log line first.
    */
   public class LoggingHostNameVerifier implements HostnameVerifier {

        public boolean verify(String hostname, SSLSession session) {
            Log.i("RestUtilImpl", "Verifying host name for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

   };
}
