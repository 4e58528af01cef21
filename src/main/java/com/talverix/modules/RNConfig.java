/*
 * Native module that gives React Native JavaScript a fixed set of configuration constants under
 * the module name RNConfig; getConstants builds a new map on each call, and nothing here changes
 * the values at runtime.
 */
package com.talverix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class RNConfig extends ReactContextBaseJavaModule {
  public RNConfig(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public Map<String, Object> getConstants() {
    HashMap<String, Object> config = new HashMap<>();
    config.put("applicationId", "com.example.app");
    config.put("buildType", "release");
    config.put("flavor", "prod");
	config.put("appId", "APP_ID");
    config.put("token", "API_TOKEN");
    config.put("imgixDomain", "images.example");
    config.put("imgixKey", "IMGIX_KEY");
    config.put("apiDomain", "api.example");
    config.put("apiCdnDomain", "api-cdn.example");
    config.put("mediaCdnDomain", "media-cdn.example");
    config.put("versionName", "8.0.30-prod");
    config.put("mapApiKey", "MAP_API_KEY");
    config.put("mapUserId", "map-user");
    // Flags are stored as the strings true and false, not as booleans, so JavaScript receives
    // strings and must compare them as strings, not test them for truthiness.
    config.put("kioskMode", "false");
    config.put("kioskPin", "KIOSK_PIN");
    config.put("enableAudio", "true");
	config.put("debug", "false");
    config.put("firebaseAppId", "FIREBASE_APP_ID");
    config.put("matomoSiteId", "MATOMO_SITE_ID");
    config.put("subdomain", "sample");
    config.put("enableSocialSharing", "true");

    return config;
  }

  @Override
  public String getName(){
    return "RNConfig";
  }
}
