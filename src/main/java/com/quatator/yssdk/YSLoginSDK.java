/*
 * Keeps one login provider per LOGINTYPE in a map filled by initLogin, and routes calls to them.
 * login and logout look up the provider for a single type. Activity results, permission results,
 * destroy and reportLoginResult go to every registered provider, in HashMap order, which is
 * unspecified. Providers report back to this object as their ILoginCallback, and it tags each
 * result JSON with an "Action" field before passing it to the listener given at init. Until
 * initLogin runs, the map is empty: single-type calls only log, and the fan-out loops do nothing.
 */
package com.quatator.yssdk;

import android.app.Activity;
import android.content.Intent;

import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.login.impl.FacebookLogin;
import com.quatator.yssdk.login.impl.GoogleCMLogin;
import com.quatator.yssdk.login.impl.GoogleLogin;
import com.quatator.yssdk.login.impl.TwitterLogin;
import com.quatator.yssdk.login.impl.QuatatorLogin;
import com.quatator.yssdk.util.SDKLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class YSLoginSDK implements ILoginCallback {

	private static YSLoginSDK instance;
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static YSLoginSDK getInstance() { 
		if(instance == null) {
			instance = new YSLoginSDK();
		}
        return instance;
    }
	
	/**
	 * put overwrites, so a type listed twice keeps only its later provider, even though both were
	 * initialised.
	 */
	private final Map<LOGINTYPE, ILogin> loginImpls = new HashMap<LOGINTYPE, ILogin>();
	private ISDKListener sdkListener;
	
	public void initLogin( List<LOGINTYPE> logintypeList, Activity activity, ISDKListener ysSDKListener ) {
		
		// Replaced on every initLogin; onLoginResult and onLogout read it at call time.
		sdkListener = ysSDKListener;
		for( LOGINTYPE logintype : logintypeList ) {
			ILogin loginImpl = null;
			switch(logintype) {
			case LT_Google:
				loginImpl = new GoogleLogin();
				break;
			case LT_GoogleCM:
				loginImpl = new GoogleCMLogin();
				break;
			case LT_Facebook:
				loginImpl = new FacebookLogin();
				break;
			case LT_Twitter:
				loginImpl = new TwitterLogin();
				break;
			// Because it is loaded by name, a missing VK class fails at run time: the failure is
			// logged, VK stays unregistered and later types in the list are still set up.
			case LT_VK:
				// VK 登录通过反射加载，可选依赖
				try {
					loginImpl = createClassInstance("com.quatator.yssdk.login.impl.VKIDLogin");
				}catch (Exception ex){
					SDKLog.error(SDKLog.TAG, "VK login unavailable: " + ex);
				}
				break;
			default:
				// Every type without its own case gets QuatatorLogin, so loginImpl stays null only
				// when VK loading fails.
				loginImpl = new QuatatorLogin(); // 默认的其他未实现的
				break;
			}
			
			if(loginImpl != null) {
				// init runs before registration and is not guarded, so if it throws, the exception
				// leaves initLogin and the remaining types are not set up.
				loginImpl.init(activity);
				loginImpls.put(logintype, loginImpl);
			}else {
				SDKLog.error(SDKLog.TAG, " Valid login type: " + logintype);
			}
		}	
	}
	/**
	 * Loads the class by name and calls its no-argument constructor. Any failure, such as a
	 * missing class, no such constructor or a constructor that throws, is rethrown as a
	 * RuntimeException wrapping the cause. The cast to T is unchecked, so a wrong type shows up as
	 * a ClassCastException where the caller assigns the result.
	 */
	public static <T> T createClassInstance(String className) {
		Class<?> clazz;
		T instance = null;

		try {
			clazz = Class.forName(className);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			instance = (T) constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return instance;

	}
	public void login(LOGINTYPE loginType, String loginData) {
		ILogin loginImpl = getLoginImpl(loginType);
		if(loginImpl == null) {
			SDKLog.error(SDKLog.TAG, " Valid login type: " + loginType);
			return;
		}
		
		// Passing this as the callback routes the provider's answer to onLoginResult below.
		loginImpl.login(loginData,this);
	}
	
	public void logout(LOGINTYPE loginType) {
		ILogin loginImpl = getLoginImpl(loginType);
		if(loginImpl == null) {
			SDKLog.error(SDKLog.TAG, " Valid login type: " + loginType);
			return;
		}
		loginImpl.logout();
	}
		
	public void logoutAll(String s) {
		for (Iterator<LOGINTYPE> iterator = loginImpls.keySet().iterator(); iterator.hasNext();) {
			LOGINTYPE logintype = iterator.next();
			ILogin iLogin = loginImpls.get(logintype);
			// Only providers that report themselves logged in are asked to log out.
			if(iLogin.isLogin()) {
				iLogin.logout();
			}
		}
	}
	ILogin getLoginImpl(LOGINTYPE logintype) {
		return loginImpls.get(logintype);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Iterator<LOGINTYPE> iterator = loginImpls.keySet().iterator(); iterator.hasNext();) {
			LOGINTYPE logintype = iterator.next();
			ILogin loginImpl = loginImpls.get(logintype);
			// Every provider sees every result whatever the requestCode, and each must ignore
			// codes that are not its own.
			loginImpl.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (Iterator<LOGINTYPE> iterator = loginImpls.keySet().iterator(); iterator.hasNext();) {
			LOGINTYPE logintype = iterator.next();
			ILogin loginImpl = loginImpls.get(logintype);
			loginImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	public void onDestroy() {
		for (Iterator<LOGINTYPE> iterator = loginImpls.keySet().iterator(); iterator.hasNext();) {
			LOGINTYPE logintype = iterator.next();
			ILogin loginImpl = loginImpls.get(logintype);
			loginImpl.onDestroy();
		}
	}
	@Override
	public void onLoginResult(String loginResult) {
		// Expects a JSON object string and adds or overwrites "Action". For example, {"Code":1}
		// reaches the listener as {"Code":1,"Action":"Login"}. If parsing fails, the error is
		// logged and the listener is not called.
		SDKLog.debug(SDKLog.TAG, "YSLoginSDK onLoginResult"+loginResult);
		if(sdkListener == null)
			return;
		
		try {
			JSONObject result = new JSONObject(loginResult);
		    result.put("Action", "Login");
			sdkListener.onActionResult(result.toString());
			
		}catch (Exception e) { 
			SDKLog.error(SDKLog.TAG, "YSLoginSDK onLoginResult ->" + e.toString());
		}
		
		
	}
	
	@Override
	public void onLogout() {
		SDKLog.debug(SDKLog.TAG, "YSLoginSDK onLogout");
		if(sdkListener == null)
			return;
		
		try {
			// Always sends the fixed payload {"Code":0,"Action":"Logout"}.
			JSONObject result = new JSONObject();
			result.put("Code", 0);
			result.put("Action", "Logout");
			
			
			sdkListener.onActionResult(result.toString());
		}
		catch (Exception e) { 
			SDKLog.error(SDKLog.TAG, "YSLoginSDK onLogout ->" + e.toString());
		}
	}
	public void reportLoginResult(String msg) {
		for (Iterator<LOGINTYPE> iterator = loginImpls.keySet().iterator(); iterator.hasNext();) {
			LOGINTYPE logintype = iterator.next();
			ILogin loginImpl = loginImpls.get(logintype);
			// Every registered provider gets the same message.
			loginImpl.reportLoginResult(msg);
		}
	}
}
