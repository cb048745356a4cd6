/*
 * Base for one stats back-end. Subclasses implement the lifecycle and ad event hooks plus
 * SendEvent and Flush, while this class owns an optional SenderFilter and a debug mirror flag.
 * CreateFilter has to run first, because it stores the GIServices reference that the settings
 * checks, the service notification loop and the mirroring all read. Events enter through
 * SendEventFiltered, are either gated by the filter or passed to SendEvent, are reported to every
 * GIService, and may be copied to the AWS sender. The mirror flag is recomputed after filter
 * creation, settings updates and advertising ID updates, and SetDebugMirrorFlag can force it.
 */
package com.elravo.giservices.stats;

import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public abstract class StatsSender
{
	protected GIServices services;
	protected SenderFilter filter;

	/**
	 * Once true, the settings and ADID check never clears it; only SetDebugMirrorFlag(false) does.
	 */
	private boolean debugMirror = false;
	protected String senderId;

	public StatsSender(String id)
	{
		senderId = id;
	}

	/**
	 * Turns the flag on when this sender's id appears in debug_mirror_senders and either the user
	 * id appears in checklist_users or, failing that, the advertising ID appears in
	 * checklist_adids. All matching uses contains, so it is substring matching: with
	 * debug_mirror_senders "aws,fb", a sender id "fb" qualifies, and so would "a".
	 */
	private void updateDebugMirrorFlag()
	{
		if(debugMirror)
		{
			GILogger.d("StatsSender: UpdateDebugMirrorFlag: flag is already enabled (whether through cheat client call or through settings/ADID update, so skip further checks and attempts to toggle it");
			return;
		}

		try
		{
			if (services != null && services.GetSettings() != null)
			{
				String senders = services.GetSettings().GetSettingString("debug_mirror_senders", "");

				GILogger.d("StatsSender: UpdateDebugMirrorFlag: debug_mirror_senders (current sender: " + senderId + ") : '" + senders + "'");

				if (senders.contains(senderId))
				{
					String devices = services.GetSettings().GetSettingString("checklist_users", "");
					String id = services.GetUser().GetUserID();

					GILogger.d("StatsSender: UpdateDebugMirrorFlag: checklist users (our user id - " + id + "): '" + devices + "'");

					boolean oldV = debugMirror;
					// The empty user id is excluded on purpose, because contains("") is true for
					// any checklist string.
					debugMirror = !id.isEmpty() && devices.contains(id);

					if (!debugMirror)
					{
						// The advertising ID list is a fallback, checked only when the user id did
						// not match and only if the ID request reported success.
						boolean adidRequestResult = services.GetAdvertisingIDProvider().GetResult();

						GILogger.d("StatsSender: UpdateDebugMirrorFlag: ADID request result: " + adidRequestResult);

						if (adidRequestResult)
						{
							String adid = services.GetAdvertisingIDProvider().GetAdvertisingID();
							String adids = services.GetSettings().GetSettingString("checklist_adids", "");

							GILogger.d("StatsSender: UpdateDebugMirrorFlag: ADIDs users (our ADID - " + adid + "): '" + adids + "'");

							if (adids.contains(adid))
								debugMirror = true;
						}
					}

					GILogger.d("StatsSender: UpdateDebugMirrorFlag: " + oldV + " -> " + debugMirror);
				}
			}
			else
				GILogger.d("StatsSender: UpdateDebugMirrorFlag: no service/settings, skip processing, flag would remain in OFF state");
		} catch (Exception e)
		{
			// Any failure, such as a null user or provider, is logged as a warning and leaves the
			// flag at whatever value it had reached.
			GILogger.w("StatsSender: UpdateDebugMirrorFlag: something gone wrong: " + e.getMessage());
		}
	}

	abstract public void OnInit(String gid, String uid, int build, String affid);
	abstract public void OnPause(int ticks);
	abstract public void OnResume(int ticks);
	abstract public void OnUserIDSet(String uid, String platform);
	abstract public void OnAFIDSet(String afid, String affid);
	abstract public void OnInitAds(int ticks, String affid);
	abstract public void OnAuctionStarted(String aid, int ticks, String network, String affid, String placement);
	abstract public void OnAuctionFailed(String aid, int ticks, String network, String affid, String reason);
	abstract public void OnBidderFailed(String aid, int ticks, String network, String affid, String reason);
	abstract public void OnAuctionCompleted(String aid, int ticks, String network, String affid, String initticks, String completeticks, float price);
	abstract public void OnAuctionTimedout(String aid, int ticks, String network, String affid, String reason);
	abstract public void OnInsentiveShown(String aid, int ticks, String network, String affid);
	abstract public void OnItemUsed(String item, int count, String aid);
	abstract public void OnLogGIResult(int nattemps, int dnstimeout, int contimeout, int readtimeout, int status, int completeticks, int ticks);
	abstract public void OnPrerollPlayed(String aid, int ticks, String network);
	abstract public void OnPurchase(String name, String originalJson, String signature, String price, String currency, String sku, int quantity, boolean validated, boolean sandbox);
	abstract public void OnRequestVideo(String aid, int ticks, String network, String affid, AdsRequestPersonalizedEnum personalized);
	abstract public void OnRequestVideoCompleted(String aid, int ticks, String network, String affid, String format, String completeticks, AdsRequestPersonalizedEnum personalized);
	abstract public void OnRequestVideoFailed(String aid, int ticks, String network, String affid, String format, String reason, String completeticks, AdsRequestPersonalizedEnum personalized);
	abstract public void OnSlotOnScreen(String aid, int ticks, String network, String affid, String ticks1, boolean atest, boolean usingalpheus, boolean useCache);
	abstract public void OnVideoStarted(String aid, int ticks, String network, String affid, String format, String ticks1, String completeticks, String ticks2);
	abstract public void OnVideoFinished(String aid, int ticks, String network, String affid, String format, boolean completed, boolean rewarded, String ticks1, String itemName, String itemCount, String splashBundle);
	abstract public void OnImpressionConfirm(String aid, int ticks, String network, String affid, String format, String itext, int value);

	abstract public void SendEvent(String eventName, AdsEvent event);

	abstract public void Flush();

	public void SetFilter(SenderFilter f)
	{
		filter = f;
	}

	public SenderFilter GetFilter()
	{
		return filter;
	}

	/**
	 * Parses the bundled gigs/<eventName>.json, then replaces it with the server setting of the
	 * same name when one exists, so the server config wins. Any failure while loading or parsing
	 * is only logged and leaves the previous filter in place. The mirror flag is updated either
	 * way.
	 */
	public void CreateFilter(GIServices service, String eventName)
	{
		services = service;

		String clientFilter = service.LoadFile("gigs/" + eventName + ".json");
		try
		{
			JSONObject json = new JSONObject(clientFilter);
			JSONObject json_server = services.GetSettings().GetSettingJSON(eventName);
			if (json_server != null)
			{
				GILogger.d("Using for filter " + eventName + " server-side config");
				json = json_server;
			}
			else
				GILogger.d("Using for filter " + eventName + " client-side config");

			SetFilter(new SenderFilter(this, eventName, json));
		}
		catch (Exception e)
		{
			GILogger.d("Failed to create filter: " + e.getMessage());
		}

		updateDebugMirrorFlag();
	}

	public String GetID()
	{
		return senderId;
	}

	public void SetDebugMirrorFlag(boolean flag)
	{
		GILogger.d("StatsSender: SetDebugMirrorFlag (" + senderId + "): " + debugMirror + " -> " + flag);
		debugMirror = flag;
	}

	public void OnADIDUpdated()
	{
		updateDebugMirrorFlag();
	}

	public void OnSettingsUpdated()
	{
		try
		{
			if (filter != null)
			{
				// Reloads the existing filter in place under its own name. When the server has no
				// config for that name, the current rules are kept.
				JSONObject clientFilter = services.GetSettings().GetSettingJSON(filter.mName);
				if (clientFilter != null)
				{
					filter.Clear();
					filter.Load(clientFilter);
					GILogger.d("Updated filter from server-side settings");
				}
			}

			updateDebugMirrorFlag();
		}
		catch(Exception e)
		{
			GILogger.e("OnSettingsUpdated: " + e.getMessage());
		}
	}

	/**
	 * With a filter, an event that Apply rejects is dropped before any notification. Without a
	 * filter, the event goes straight to SendEvent. Events that get through are then reported to
	 * every GIService under this sender's id.
	 */
	public void SendEventFiltered(String eventName, AdsEvent event)
	{
		if (filter != null)
		{
			if (!filter.Apply(eventName, event))
				return;
		}
		else
			SendEvent(eventName, event);

		for (GIService service : services.GetServices())
			service.OnEventSent(senderId, event);

		// Mirroring is on when this sender's flag is set or when GISettings.mDebugMirrorEvents is
		// set globally.
		if( debugMirror || GISettings.mDebugMirrorEvents )
		{
			StatsSender awsSender = services.GetStats().GetSender( Stats.SENDER_AWS );
			// The identity check stops the AWS sender from mirroring its own events back to
			// itself.
			if ( awsSender != null && awsSender != this )
			{
				// The copy is tagged debug_mirror and records the producing sender and the
				// original event name. SendEvent still receives the original eventName argument.
				AdsEvent e = new AdsEvent(event, "debug_mirror");
				e.With("sender", senderId);
				e.With("name_original", event.mEventName);

				awsSender.SendEvent(eventName, e);
			}
		}
	}
}
