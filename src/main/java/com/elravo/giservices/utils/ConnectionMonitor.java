/*
 * Answers network questions from the Android ConnectivityManager of the currently held Context,
 * using the active network's transport capabilities; getConnectionState folds these answers into one level.
 */
package com.elravo.giservices.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.elravo.giservices.GIServices;

public class ConnectionMonitor
{
	private Context context;
	private GIServices services;

	public ConnectionMonitor(Context context, GIServices services)
	{
		this.context = context;
		this.services = services;
	}
	public void OnPause(Context context)
	{
	}

	public void OnResume(Context context)
	{
	}

	public void SetContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns 0 for no counted network, 1 for any counted transport and 2 for Wi-Fi. The Wi-Fi
	 * check runs last so it overrides: cellular alone gives 1, while Wi-Fi passes both checks and
	 * ends at 2.
	 */
	public int getConnectionState()
	{
		int result = 0;

		if(IsAnythingConnected())
			result = 1;

		if(IsWifiConnected())
			result = 2;

		return result;
	}

	public boolean IsAnythingConnected()
	{
		try
		{
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			return isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Only cellular, Wi-Fi and Ethernet transports count. A missing active network, missing
	 * capabilities or an exception all give false, and an exception also logs a warning.
	 */
	public boolean isConnected()
	{
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			Network network = connectivityManager.getActiveNetwork();
			if (network != null)
			{
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				if (capabilities != null)
				{
					return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
				}
			}
		}
		catch (Exception e)
		{
			GILogger.w("ConnectionMonitor: isConnected: exception: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Uses the same lookup as isConnected but is true only for a Wi-Fi transport.
	 * Exceptions are swallowed silently and give false.
	 */
	public boolean IsWifiConnected()
	{
		try
		{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = connManager.getActiveNetwork();
			if (network != null)
			{
				NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);
				if (capabilities != null)
				{
					if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
						return true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}
}
