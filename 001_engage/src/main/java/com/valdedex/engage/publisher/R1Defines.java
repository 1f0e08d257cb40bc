/*
 * Holds SDK constants: OS name, version, debug flag, server base URLs, and the page and API paths
 * appended to them.
 */
package com.valdedex.engage.publisher;

public final class R1Defines {

 public static final String OS_NAME = "Android";

 public static final String SDK_VERSION = "3.2";

 public static final boolean DEBUG = false;

 /**
  * These URLs and paths are not final, so they can be reassigned at runtime.
  */
 public static String R1_ENGAGE_SERVER = "https://panel.adnetwork.example/network-node/api/v3";
 public static String R1_ENGAGE_STATIC_SERVER = "https://static.adnetwork.example/network-node/sdk/";
 public static String OFFERWALL_PAGE = "/offerwall.html";
 public static String INTERSTITIAL_PAGE = "/mobile-interstitial.html";
 public static String BANNER = "/display-banner.html";
 public static String PLAY_VIDEO_PAGE = "/video-offer.html";

 public static String MEDIATION_RULES = "/mediation";
 public static String NOTIFY_IMPRESSION = "/notify/impression";
 public static String LIST_OFFERWALL = "/list/offerwall";
 public static String LIST_BANNERS = "/list/banner";
 public static String LIST_INTERSTITIAL = "/list/interstitial";
 public static String LIST_VIDEO = "/list/video";

 public static String CHECK_COMPLETIONS_URL = "/check";




 /**
  * Prefixes the version with v and replaces every dot with an underscore, so an SDK_VERSION of 3.2
  * yields v3_2.
  */
 public static String getVersionString() {
  String version = "v" + SDK_VERSION;
  version = version.replace(".", "_");
  return version;
 }

}
