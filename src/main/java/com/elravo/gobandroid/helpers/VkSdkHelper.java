/*
 * Wraps the VK SDK for a host that receives every result as a string message through
 * UnitsHelper.SendMessage, sent under one of three headers: token, error or request result. Each
 * request method builds a VKRequest with retry attempts, starts it with the shared listener,
 * registers a Future for it and returns that Future's sequence number. When the listener fires,
 * the Future is looked up by its request object and removed from the map. A JSON message carrying
 * "seq" and either "data" or "error" is then sent, so the receiver can match the reply to the
 * number it got.
 */
package com.elravo.gobandroid.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elravo.gobandroid.GunsOfBoomActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class VkSdkHelper {
	
	/**
	 * Per-request state until the SDK answers; isReady gates sending, and isError chooses whether
	 * "error" or "data" goes into the message.
	 */
	public class Future{
		public int sequence;
		public JSONObject result;
		public String error;
		public boolean isReady;
		public boolean isError;
	}


	private static final String ORDER = "order";
	private static final String TYPE = "type";
	private static final String TEXT = "text";
	
	private static final String ErrorRequestUnknownError = "Request error (unknown)";
	private static final String NoAccessTokenError = "Access token not found";
	private static final String NoFutureError = "Future not found";
	
	private static final String GetFriendsColumns = "uid,online,first_name,last_name,photo_100";
	/**
	 * Page size, used both as the default count and as the multiplier that turns a page index into
	 * an item offset.
	 */
	private static final int RequestResultCount = 25;
	
	/**
	 * Returned in place of a sequence number when no request was registered.
	 */
	private static final int SEQUENCE_ERROR = -1;
	private static final int RequestRetryAttempts = 5;
	private static final String TAG = "VkSdkHelper";
	private static final String HeaderVKAccessToken = "VKAccessToken";
	private static final String HeaderVKError = "VKError";
	private static final String HeaderVKRequestSuccess = "VKRequestSuccess";
	
	/**
	 * Serializes the token fields to a JSON string; a null token gives an empty string, so a lost
	 * token is still reported with an empty payload.
	 */
	protected String parseVKAccessToken(VKAccessToken newToken){
		String token = "";
		if (newToken != null){
			Map<String,Object> dictToken = new HashMap<String, Object>();
			dictToken.put("access_token", newToken.accessToken);
			dictToken.put("expires_in", newToken.expiresIn);
			dictToken.put("user_id", newToken.userId);
			dictToken.put("created", newToken.created);
			
			JSONObject jsonObject = new JSONObject(dictToken);
			
			token = jsonObject.toString();
		}
		return token;
	}
	
	//########################
	//## Trackers
	//########################
	
	private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
			// Only the loss of a token is forwarded here; a token that changes to another non-null
			// token sends nothing.
			if (newToken == null){
				VkSdkHelper.this.handleVKAccessToken(null);
			}
		}
	};
	
	
	//########################
	//## Request Callbacks
	//########################		
	
	private VKRequest.VKRequestListener requestListener = new VKRequest.VKRequestListener(){
		@Override
		public void onComplete(VKResponse response) {
			VkSdkHelper.this.completeFuture(response);
		}
		@Override
		public void onError(VKError error) {
			VkSdkHelper.this.errorFuture(error);
		}		
	};
	
	
	//########################
	//## Handlers
	//########################	
	
	public void handleVKAccessToken(VKAccessToken newToken){
		String token = parseVKAccessToken(newToken);
		UnitsHelper.SendMessage(HeaderVKAccessToken,token);
	}	
	
	public void handleVKError(VKError error){
		if (error != null){
			handleVKError(error.toString());
		}else{
			handleVKError(ErrorRequestUnknownError);
		}	
	}	
	
	/**
	 * Empty or null texts are dropped and no message is sent.
	 */
	public void handleVKError(String error){
		if (!TextUtils.isEmpty(error)){
			Map<String,Object> dict = new HashMap<String, Object>();
			dict.put("error", error);
			
			JSONObject jsonObject = new JSONObject(dict);
			
			UnitsHelper.SendMessage(HeaderVKError,jsonObject.toString());
		}
	}
	
	
	//########################
	//## Future Response
	//########################	
	
	protected void sendFutureResponse(Future future){
		// Sends nothing unless the future is marked ready; an error future yields e.g.
		// {"seq":3,"error":"..."}, a successful one {"seq":3,"data":{...}}.
		if (future != null && future.isReady){
			Map<String,Object> dict = new HashMap<String, Object>();
			dict.put("seq", future.sequence);
			if (future.isError){
				dict.put("error", future.error);
			}else{
				dict.put("data", future.result);
			}
			
			JSONObject jsonObject = new JSONObject(dict);
			
			UnitsHelper.SendMessage(HeaderVKRequestSuccess,jsonObject.toString());
		}
	}
	
	/**
	 * Shared by all request methods; each registered request takes the next value.
	 */
	private final AtomicInteger sequenceCounter = new AtomicInteger();
	/**
	 * Links each in-flight request object to its Future until a callback removes it.
	 */
	private Map<VKRequest, Future> requestFutureMap = new ConcurrentHashMap<VKRequest, Future>();
	
	private int createFuture(VKRequest request){
		int seq = SEQUENCE_ERROR;
		if (request != null){
			Future future = new Future();
			requestFutureMap.put(request, future);
			future.sequence = sequenceCounter.incrementAndGet();
			// skip the value reserved for errors
			if (future.sequence == SEQUENCE_ERROR){
				future.sequence = sequenceCounter.incrementAndGet();
			}
			seq = future.sequence;
		}
		return seq;
	}
	
	private void completeFuture(VKResponse response){
		if (response != null){
			// A response with no request cannot be matched to a Future, so it is reported as a
			// general error without a sequence.
			if (response.request == null){
				handleVKError(ErrorRequestUnknownError);
			}else{
				// Removing the entry means each Future is reported at most once; a response whose
				// request is not in the map is silently ignored.
				Future future = requestFutureMap.remove(response.request);
				if (future != null){
					future.isReady = true;
					future.result = response.json;
					sendFutureResponse(future);
				}				
			}
		}

	}	
	
	private void errorFuture(VKError error){
		if (error != null){
			// Errors not tied to a request go out under the error header instead of as a sequenced
			// result.
			if (error.request == null){
				handleVKError(error);
			}else{
				Future future = requestFutureMap.remove(error.request);
				if (future != null){
					future.isReady = true;
					future.isError = true;
					future.error = error.toString();
					sendFutureResponse(future);
				}
			}
		}
	}
	
	
	
	
	
	//########################
	//## External Code Access
	//########################	
	public void initialize(Context context){
		// Token tracking starts before the SDK is initialized.
		vkAccessTokenTracker.startTracking();
		VKSdk.initialize(context);	
	}
	
	public static boolean enabled(){
		return true;
	}
	
	public boolean isLoggedIn(){
		return VKSdk.isLoggedIn();
	}
	
	public void login(){
		// Uses the shared activity instance returned by GunsOfBoomActivity.getInstance().
		login(GunsOfBoomActivity.getInstance());
	}
	
	public void login(Activity activity){
		VKSdk.login(activity, vkScopes);
	}
	
	public void logout(){
		VKSdk.logout();
		// Reports whatever token remains current after logout, formatted by parseVKAccessToken.
		handleVKAccessToken(VKAccessToken.currentToken());
	}
	
	//### Requests ###
	
	public String getAccessToken(){
		return parseVKAccessToken(VKAccessToken.currentToken());
	}
	
	public int getUserInfo(){
		VKParameters parameters = VKParameters.from("fields", GetFriendsColumns);
		// No user_ids are passed, so VK answers for the user who owns the token.
		VKRequest request = new VKRequest("users.get", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int getUsersInfo(String ids){
		VKParameters parameters = VKParameters.from("fields", GetFriendsColumns, "user_ids", ids);
		VKRequest request = new VKRequest("users.get", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int getPlayingFriends(){
	    VKRequest request = VKApi.friends().getAppUsers(VKParameters.from());
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int getFriendsToInvite(int offset, int count){
		// A count of zero or less falls back to the page size.
		if (count <= 0){
			count = RequestResultCount;
		}
		// offset is a page index, e.g. offset 2 with count 0 becomes count 25 and an item offset
		// of 50.
		VKParameters parameters = VKParameters.from("fields", GetFriendsColumns, "extended", 1, TYPE, "invite", "offset", offset*count, "count", count);
		VKRequest request = new VKRequest("apps.getFriendsList", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int inviteFriend(int toId, String text){
		VKParameters parameters = VKParameters.from("user_id", toId, TYPE, "invite", TEXT, text);
		VKRequest request = new VKRequest("apps.sendRequest", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int getAllFriends(String name, int offset){
		int requestId = SEQUENCE_ERROR;
		VKAccessToken currentToken = VKAccessToken.currentToken();
		// An empty name lists friends ordered by hint; a name runs friends.search, which needs the
		// user id from the current token. Either way, offset 1 skips the first 25 results.
		if (TextUtils.isEmpty(name)){	
			VKParameters parameters = VKParameters.from("fields", GetFriendsColumns, ORDER, "hint", "offset", offset*RequestResultCount,"count", RequestResultCount);		
			VKRequest request = new VKRequest("friends.get", parameters);
			request.attempts = RequestRetryAttempts;
			request.executeWithListener(requestListener);
			requestId = createFuture(request);
		}else if (currentToken != null){	
			VKParameters parameters = VKParameters.from("user_id", currentToken.userId, "fields", GetFriendsColumns, "offset", offset*RequestResultCount,"count", RequestResultCount,"q", name);		
			VKRequest request = new VKRequest("friends.search", parameters);
			request.attempts = RequestRetryAttempts;
			request.executeWithListener(requestListener);
			requestId = createFuture(request);
		}else{
			// Without a token, an error message is sent and -1 is returned, with no Future
			// created.
			handleVKError(NoAccessTokenError);
		}
		return requestId;
	}
	
	public int isMemberOfGroup(int public_id){
		VKParameters parameters = VKParameters.from("group_id", public_id);		
		VKRequest request = new VKRequest("groups.isMember", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	public int joinGroup(int public_id){
		VKParameters parameters = VKParameters.from("group_id", public_id);		
		VKRequest request = new VKRequest("groups.join", parameters);
		request.attempts = RequestRetryAttempts;
		request.executeWithListener(requestListener);
		return createFuture(request);
	}
	
	/**
	 * Permissions requested at login.
	 */
	private static final String[] vkScopes = new String[] 
	{	
		"friends",
		"offline",
		"groups",
	};
	
	
}
