/*
 * Provides one lazily created ISdkAgreement with a single consent type, whose page URL is built
 * from the host and AirPush.getAppId(). A user choice is stored in the "agreements"
 * SharedPreferences with a server-sync flag set to false, and is then sent on a background thread.
 * The flag becomes true only after that request succeeds, and an unsynced choice is resent the
 * next time the agreement is constructed. Remote status checks run on the calling thread and map
 * the server's "agree" field to GdprInternal status constants.
 */
package com.ap.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ap.AirPush;
import com.ap.gdpr.internal.GdprInternal;
import com.ap.gdpr.internal.IAgreementConsentType;
import com.ap.gdpr.internal.IOnRemoteStatusListener;
import com.ap.gdpr.internal.ISdkAgreement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

public class ApAgreement {
	private static volatile ISdkAgreement agreement;

	/**
	 * The instance is created on the first call, and later calls ignore their context argument.
	 */
	public static ISdkAgreement getAgreement(Context context) {
		if (agreement == null) {
			agreement = new AirpushSdkAgreement(context);
		}
		return agreement;
	}

	private static class AirpushSdkAgreement implements ISdkAgreement {
		private final IAgreementConsentType[] consentTypes;
		private final SharedPreferences agreementStore;
		private final Context context;
		/**
		 * Hex MD5 of the device's ANDROID_ID, sent as userId in every status request.
		 */
		private final String deviceId;
		private static final String KEY_AGREEMENT_CONSENT_TYPE = "agreement_type";
		private static final String KEY_AGREEMENT_STATE = "agreement_state";
		private static final String KEY_AGREEMENT_TIMESTAMP = "agreement_timestamp";
		/**
		 * False while the last stored choice is not yet confirmed by the server.
		 */
		private static final String KEY_AGREEMENT_SERVER_STATE = "agreement_server_state";

		private static final String CONSENT_TYPE_ID = "1fc54da2d68b7ff052bbb7667f4899e6";

		public AirpushSdkAgreement(Context context) {
			this.context = context;
			deviceId = md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
			agreementStore = context.getSharedPreferences("agreements", Context.MODE_PRIVATE);

			this.consentTypes = new IAgreementConsentType[] {
					new AgreementConsentType(CONSENT_TYPE_ID, String.format("https://%s/consent/agreement?appId=%s&consentId=%s", getHost(), AirPush.getAppId(), CONSENT_TYPE_ID)),
			};

			// The default of true means that when no choice has ever been stored, nothing is sent;
			// only a choice left unsynced is replayed here.
			boolean serverState = agreementStore.getBoolean(KEY_AGREEMENT_SERVER_STATE, true);
			if(!serverState) {
				String typeId = agreementStore.getString(KEY_AGREEMENT_CONSENT_TYPE, "nothing");
				long timestamp = agreementStore.getLong(KEY_AGREEMENT_TIMESTAMP, System.currentTimeMillis());
				boolean state = agreementStore.getBoolean(KEY_AGREEMENT_STATE, false);
				sendAgreementStateToServer(typeId, timestamp, state);
			}
		}

		/**
		 * Performs a blocking GET with 30 s timeouts and returns the whole body. A non-200 code is
		 * thrown as IOException, so callers treat it like a network failure.
		 */
		private static byte[] request(String url) throws IOException {
			URL requestUrl = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
			httpURLConnection.setConnectTimeout(30000);
			httpURLConnection.setReadTimeout(30000);
			httpURLConnection.setRequestProperty("Connection", "close");
			InputStream inputStream = httpURLConnection.getInputStream();
			try {
				if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int nRead;
					byte[] data = new byte[1024];

					while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}

					buffer.flush();

					return buffer.toByteArray();
				} else {
					throw new IOException("Response code is " + httpURLConnection.getResponseCode());
				}
			} finally {
				inputStream.close();
			}
		}

		@Override
		public IAgreementConsentType[] getConsentTypes() {
			return this.consentTypes;
		}

		@Override
		public void setUserConsent(IAgreementConsentType consentType, long timestamp, boolean agreed) {
			// The flag is stored as false before the send starts, so a failed or interrupted send
			// is retried at the next construction.
			agreementStore.edit()
					.putString(KEY_AGREEMENT_CONSENT_TYPE, consentType.getConsentTypeId())
					.putBoolean(KEY_AGREEMENT_STATE, agreed)
					.putLong(KEY_AGREEMENT_TIMESTAMP, timestamp)
					.putBoolean(KEY_AGREEMENT_SERVER_STATE, false)
					.apply();
			sendAgreementStateToServer(consentType.getConsentTypeId(), timestamp, agreed);
		}

		@Override
		public String getSdkIdentifier() {
			return "9d967bdd1579b37dbaa9fa95d39028e0";
		}

		@Override
		public void fetchRemoteStatus(IAgreementConsentType agreementConsentType, final IOnRemoteStatusListener onRemoteStatusListener) {

			// This blocks the calling thread for the whole request.
			String url = String.format(Locale.US, "https://%s/consent/status/check?userId=%s&appId=%s&consentId=%s", getHost(), deviceId, AirPush.getAppId(), agreementConsentType.getConsentTypeId());
			// Any failure, including a malformed body, is swallowed and the listener is not
			// called.
			try {

				byte[] data = request(url);
				JSONObject json = new JSONObject(new String(data));
				String agree = json.optString("agree");
				int status;
				// For example, "TRUE" gives STATUS_ACCEPTED and "false" gives STATUS_DECLINED. A
				// missing field, where optString returns an empty string, or any other value gives
				// STATUS_UNDEFINED.
				if ("true".equalsIgnoreCase(agree)) {
					status = GdprInternal.STATUS_ACCEPTED;
				} else if("false".equalsIgnoreCase(agree)) {
					status = GdprInternal.STATUS_DECLINED;
				} else {
					status = GdprInternal.STATUS_UNDEFINED;
				}
				onRemoteStatusListener.onStatusUpdated(status);
			} catch (Throwable ignored) {}
		}

		/**
		 * Each call starts its own thread. The timestamp is formatted with %d and the flag with %b
		 * as true or false.
		 */
		private void sendAgreementStateToServer(final String consentTypeId, final long timestamp, final boolean state) {
			new Thread() {
				@Override
				public void run() {
					String url = String.format(Locale.US, "https://%s/consent/status/change?userId=%s&appId=%s&consentId=%s&timestamp=%d&flag=%b", getHost(), deviceId, AirPush.getAppId(), consentTypeId, timestamp, state);
					try {
						request(url);
						// The choice is marked synced only on success; after an IOException the
						// flag stays false.
						agreementStore.edit().putBoolean(KEY_AGREEMENT_SERVER_STATE, true).apply();
					} catch (IOException ignored) {}
				}
			}.start();
		}

		private String getHost() {
			// The host can be overridden through the com.ap.gdpr.host system property.
			return System.getProperty("com.ap.gdpr.host", "gdpr.consent-service.example");
		}

		/**
		 * Returns the hex MD5 of the bytes of s, or defaultValue if MD5 is unavailable.
		 */
		private String md5(String s, String defaultValue){
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte[] messageDigest = digest.digest();

				StringBuilder hexString = new StringBuilder();
				for (byte aMessageDigest : messageDigest) {
					// Masking with 0xFF maps a negative byte to 0 to 255, and the loop pads to two
					// digits, so byte 0x0A becomes "0a" and the result has 32 characters.
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = "0" + h;
					hexString.append(h);
				}
				return hexString.toString();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return defaultValue;
		}
	}

}
