/*
 * Keeps named OkHttp clients in a static registry, each built once with timeouts read from integer
 * resources, a process-wide accept-all cookie manager, and a TLS context that checks servers
 * against the platform trust store. Callers register a manager with createHttpManager or
 * createDefaultHttpManager, fetch it with getHttpManager and drop it with destroyHttpManager. A
 * second create under the same key only logs a warning and keeps the first manager. An optional
 * CustomHttpCallback receives each request builder and response through requestCallback and
 * responseCallback, and interrupt cancels the stored currCall.
 */
package com.galterix.android.http;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpManager
{
	public static final String		TAG					= "HttpManager";
	public static final String		KEY_DEFAULT_MANAGER	= "default";
	/**
	 * Static, so a manager stays registered for the life of the process until destroyHttpManager
	 * removes its key.
	 */
	private static Map<String, HttpManager>	managers		= new HashMap<String, HttpManager>();
	private OkHttpClient			okHttpClient;
	/**
	 * Both hold -1 until the constructor overwrites them with the connection_timeout and
	 * socket_timeout resource values, in milliseconds.
	 */
	public int						CONNECTION_TIMEOUT	= -1;
	public int						SOCKET_TIMEOUT		= -1;
	// The call that Request started last; interrupt cancels it.
	Call							currCall;
	private CustomHttpCallback		callback;

	// Validates certificates against the platform's default trust store
	private TrustManager			tm					= new X509TrustManager()
														{
															public void checkClientTrusted(X509Certificate[] chain,
																	String authType) throws CertificateException
															{
																// Certificate failures pass through unchanged; any
																// other GeneralSecurityException from building the
																// default manager, such as none being found, is
																// wrapped so the method keeps its
																// CertificateException signature.
																try
																{
																	getDefaultTrustManager().checkClientTrusted(chain, authType);
																} catch (CertificateException e)
																{
																	throw e;
																} catch (GeneralSecurityException e)
																{
																	throw new CertificateException(e);
																}
															}

															public void checkServerTrusted(X509Certificate[] chain,
																	String authType) throws CertificateException
															{
																try
																{
																	getDefaultTrustManager().checkServerTrusted(chain, authType);
																} catch (CertificateException e)
																{
																	throw e;
																} catch (GeneralSecurityException e)
																{
																	throw new CertificateException(e);
																}
															}

															public X509Certificate[] getAcceptedIssuers()
															{
																try
																{
																	return getDefaultTrustManager().getAcceptedIssuers();
																} catch (GeneralSecurityException e)
																{
																	// If the default trust manager cannot be built, this
																	// reports no accepted issuers instead of throwing.
																	return new X509Certificate[0];
																}
															}
														};

	/**
	 * Delegates each check to the HttpsURLConnection default verifier, fetched anew on every call.
	 */
	private HostnameVerifier		hostName			= new HostnameVerifier()
														{
															@Override
															public boolean verify(String hostname, SSLSession session)
															{
																return HttpsURLConnection.getDefaultHostnameVerifier()
																		.verify(hostname, session);
															}
														};

	/**
	 * Hooks reached through requestCallback and responseCallback; Options carries the per-request
	 * settings passed along with each one.
	 */
	public interface CustomHttpCallback
	{
		public void onRequest(Request.Builder builder, Options ops);

		public void onResponse(Response response, Options ops);
	}

	/**
	 * Builds a fresh factory on every call; init with a null KeyStore loads the platform's default
	 * trusted certificates, and the first X509TrustManager among them is returned.
	 */
	private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
				return (X509TrustManager) manager;
		}
		throw new GeneralSecurityException("No X509TrustManager available");
	}

	public HttpManager(CustomHttpCallback callback, Context context)
	{
		okHttpClient = new OkHttpClient();
		this.callback = callback;
		Config.getInt("connection_manager_timeout", context);
		CONNECTION_TIMEOUT = Config.getInt("connection_timeout", context);
		SOCKET_TIMEOUT = Config.getInt("socket_timeout", context);

		// Setting this as the default CookieHandler affects every HttpURLConnection in the
		// process, and each new manager replaces the default installed by the previous one.
		CookieManager cm = new CookieManager();
		CookieHandler.setDefault(cm);
		cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		okHttpClient.setCookieHandler(cm);

		/* set timeout */
		okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		okHttpClient.setWriteTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
		okHttpClient.setReadTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
		try
		{
			// If the TLS context cannot be created, the exception is only printed and the client
			// keeps OkHttp's own socket factory and hostname verifier.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { tm }, new SecureRandom());
			okHttpClient.setSslSocketFactory(sc.getSocketFactory());
			okHttpClient.setHostnameVerifier(hostName);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} catch (KeyManagementException e)
		{
			e.printStackTrace();
		}

	}

	public static void createDefaultHttpManager(CustomHttpCallback callback, Context context)
	{
		createHttpManager(KEY_DEFAULT_MANAGER, callback, context);
	}

	/**
	 * Only the first call for a key builds a manager; a later call with another callback or
	 * context leaves the existing one untouched.
	 */
	public static void createHttpManager(String key, CustomHttpCallback callback, Context context)
	{
		HttpManager manager = managers.get(key);
		if (manager == null)
		{
			manager = new HttpManager(callback, context);
			managers.put(key, manager);
		} else
		{
			Log.w(TAG, "HttpManager " + key + " dose exist already");
		}
	}

	public OkHttpClient getOKHttpClient()
	{
		return okHttpClient;
	}

	/**
	 * Changes write and read timeouts on this manager's client only; the connect timeout stays as
	 * set in the constructor.
	 */
	public void setSocketTimeout(long timeout)
	{
		okHttpClient.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
		okHttpClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Same as the one-argument form but applied to the given client; a null client is ignored.
	 */
	public void setSocketTimeout(long timeout, OkHttpClient client)
	{
		if (client != null)
		{
			client.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
			client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Reports the read timeout in milliseconds; both setSocketTimeout forms keep the write timeout
	 * equal to it.
	 */
	public long getSocketTimeout()
	{
		return okHttpClient.getReadTimeout();
	}

	public void requestCallback(Request.Builder builder, Options ops)
	{
		if (callback != null)
			callback.onRequest(builder, ops);
	}

	public void responseCallback(Response response, Options ops)
	{
		if (callback != null)
			callback.onResponse(response, ops);
	}

	/**
	 * Cancels only the most recently stored call, and leaves it alone when it is already canceled.
	 */
	public void interrupt()
	{
		Log.i(TAG, "interrupt : " + currCall);
		if (currCall != null)
		{
			Log.i(TAG, "isCanceled:" + currCall.isCanceled());
			if (!currCall.isCanceled())
			{
				Log.i(TAG, "cancel......");
				currCall.cancel();
			}
		}
	}

	public void destory()
	{

	}

	public static HttpManager getHttpManager(String key)
	{
		return managers.get(key);
	}

	/**
	 * The entry is removed before destory runs, so a later create under the same key builds a new
	 * manager.
	 */
	public static void destroyHttpManager(String key)
	{
		HttpManager httpManager = managers.remove(key);
		if (httpManager != null)
			httpManager.destory();
	}

	public static void destroyDefaultHttpManager()
	{
		destroyHttpManager(KEY_DEFAULT_MANAGER);
	}
}
