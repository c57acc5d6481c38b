/*
 * Registers a device with a remote service through an activation code. newActivationCode posts the
 * device id, IP address and model, and parses the reply into an ActivationCode.
 * pollForRegistrationStatus then fetches that code's status again and again until the device shows
 * as registered or the code's ttl runs out. Each request runs in an AsyncTask and hands its result
 * to a callback from onPostExecute, with null meaning failure. All requests use the service URL
 * and API key given to the constructor.
 */
package com.calrorel.cloudid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.calrorel.net.http.HttpTask;
import com.calrorel.utils.NetworkUtils;

public class DeviceActivator {

	private static final String MIME_TYPE = "application/json";
	private static final String REGISTERED = "registered";

	private Context mContext;
	private String mServiceUrl;
	private String mAPIKey;

	public interface ActivationCodeCallback
	{
		public void onResult(ActivationCode code);
	}

	public interface RegistrationCallback
	{
		public void onResult(RegistrationStatus status);
	}

	/**
	 * Repeating task driven by a Handler: each round calls onPoll and then schedules the next
	 * round mInterval milliseconds later. finish removes the pending round and marks the poll
	 * finished.
	 */
	public static abstract class Poll
	{
		private final long mInterval;
		private boolean mIsFinished = false;
		/**
		 * The no-argument Handler binds to the Looper of the thread that constructs the Poll. That
		 * thread needs a Looper, and every later round runs on it.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				poll();
			}
		};

		public Poll(long interval)
		{
			mInterval = interval;
		}

		/**
		 * Only the first cancel of an unfinished poll stops it and calls onCancel. A repeat
		 * cancel, or a cancel after finish, does nothing.
		 */
		public void cancel()
		{
			if (!mIsFinished) {
				finish();
				onCancel();
			}
		}

		protected void finish()
		{
			mIsFinished = true;
			mHandler.removeCallbacks(mRunnable);
		}

		private void poll()
		{
			onPoll();
			mHandler.postDelayed(mRunnable, mInterval);
		}

		public Poll start()
		{
			poll();
			return this;
		}

		protected abstract void onPoll();
		protected abstract void onCancel();
	}

	public DeviceActivator(Context context, String serviceUrl, String apiKey) {
		mContext = context;
		mServiceUrl = serviceUrl;
		mAPIKey = apiKey;
	}

	public void newActivationCode(final ActivationCodeCallback callback)
	{
		new AsyncTask<Void, Void, ActivationCode>(){

			@Override
			protected ActivationCode doInBackground(Void... params) {
				ActivationCode result = null;
				try {
					String body = "{\"device_id\":\""+DeviceUtils.getDeviceId()+"\", \"device_ip\":\""+NetworkUtils.getIPAddress(mContext, true)+"\", \"device_type\":\""+DeviceUtils.getDeviceModel()+"\"}";
					HttpTask.HttpRequestBase request = HttpTask.createPost(mServiceUrl+"/registrationCode", body);
					request.addHeader("X-Api-Key", mAPIKey);
					request.addHeader("Content-type", MIME_TYPE);
					HttpTask.HttpResponse response = HttpTask.executeSync(request);
					// Any exception, from building the request to parsing the JSON, leaves result
					// null, so the callback receives null on any failure.
					result = HttpTask.getContentsAsJson(response, ActivationCode.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			protected void onPostExecute(ActivationCode code) {
				callback.onResult(code);
			}
		}.execute();
	}

	/**
	 * interval is in seconds: it becomes the Handler delay times 1000, and it is added to
	 * mRetryCounter on each reply. mRetryCounter is compared with the ttl parsed as an int. For
	 * example, interval 5 and ttl 60 allow up to 12 status replies before the callback gets null.
	 * A ttl that is not a number makes parseInt throw here, before any poll exists.
	 */
	public Poll pollForRegistrationStatus(final ActivationCode activationCode, final int interval, final RegistrationCallback callback) {
		final int retryDuration = Integer.parseInt(activationCode.retryduration);
		return new Poll(interval*1000)
		{
			int mRetryCounter = 0;
			public void onPoll()
			{
				fetchRegistrationStatus(activationCode, new RegistrationCallback()
				{
					@Override
					public void onResult(final RegistrationStatus status) {
						// The counter advances on every reply, including a null one from a failed
						// request.
						mRetryCounter+=interval;
						// Success needs a non-null status and device, the registered flag set, and
						// device_status equal to "registered". Any other reply counts as one more
						// retry.
						if(status!=null && status.device!=null && status.device.registered && REGISTERED.contentEquals(status.device.device_status))
						{
							finish();
							// finish stops further rounds first. The caller hears of success only
							// after the delete request completes, whatever its outcome.
							deleteActivationCode(activationCode, new DeleteActivationCodeCallback()
							{
								@Override
								public void onComplete(boolean result)
								{
									callback.onResult(status);
								}
							});
						}
						else if(mRetryCounter>=retryDuration)
						{
							finish();
							callback.onResult(null);
						}
					}
				});
			}

			// Cancellation reports null, just as a timeout does.
			public void onCancel()
			{
				callback.onResult(null);
			}
		};
	}

	public void fetchRegistrationStatus(final ActivationCode activationCode, final RegistrationCallback callback)
	{
		new AsyncTask<Void, Void, RegistrationStatus>(){

			@Override
			protected RegistrationStatus doInBackground(Void... params) {
				RegistrationStatus result = null;
				try {
					HttpTask.HttpRequestBase request = HttpTask.createGet(mServiceUrl+"/registrationCode/"+activationCode.regcode);
					request.addHeader("X-Api-Key", mAPIKey);
					request.addHeader("Accept", MIME_TYPE);
					request.addHeader("Content-type", MIME_TYPE);
					HttpTask.HttpResponse response = HttpTask.executeSync(request);
					result = HttpTask.getContentsAsJson(response, RegistrationStatus.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			protected void onPostExecute(RegistrationStatus status) {
				callback.onResult(status);
			}
		}.execute();
	}

	private interface DeleteActivationCodeCallback
	{
		void onComplete(boolean result);
	}

	/**
	 * Yields true whenever executeSync returns without throwing, whatever the reply. A null
	 * callback just drops the result.
	 */
	public void deleteActivationCode(final ActivationCode activationCode, final DeleteActivationCodeCallback callback)
	{
		new AsyncTask<Void,Void,Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				try {
					HttpTask.HttpRequestBase request = HttpTask.createDelete(mServiceUrl+"/registrationCode/"+activationCode.regcode);
					HttpTask.executeSync(request);
					result = true;
				} catch (Exception e) {
					// deletion failure is reported as a false result
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (callback != null) {
					callback.onComplete(result);
				}
			}
		}.execute();
	}

	/**
	 * Gson fills these fields from the JSON names given. ttl lands in retryduration, which the
	 * poll reads in the same unit as its interval.
	 */
	public static final class ActivationCode {

		@SerializedName("registration_code")
		public String regcode;

		@SerializedName("retry_interval")
		public String retryinterval;

		@SerializedName("ttl")
		public String retryduration;

		@SerializedName("created_at")
		public String createdAt;

	}

	public static final class RegistrationStatus
	{

		public static final class Device
		{

			@SerializedName("device_id")
			public String device_id;

			@SerializedName("device_ip")
			public String device_ip;

			@SerializedName("device_type")
			public String device_type;

			@SerializedName("registered")
			public boolean registered;

			@SerializedName("device_status")
			public String device_status;
		}
		@SerializedName("user")
		public String user;
		public Device device;
	}
}
