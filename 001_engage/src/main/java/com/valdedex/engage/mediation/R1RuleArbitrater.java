package com.valdedex.engage.mediation;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies mediation rules to the waterfall order lists that R1AdProxy runs. The server answers
 * {"banner":{"rule":"waterfall","order":["admob","engage"]},"interstitial":{...},...}.
 */
public class R1RuleArbitrater {

    public static final String RULE_WATERFALL = "waterfall";

    private static final String[] AD_TYPES = {R1MediationCallback.AD_STR_BANNER, R1MediationCallback.AD_STR_INTERSTITIAL,
            R1MediationCallback.AD_STR_OFFERWALL, R1MediationCallback.AD_STR_VIDEO};

    private static final R1RuleArbitrater instance = new R1RuleArbitrater();

    public static R1RuleArbitrater getInstance() {
        return instance;
    }

    /**
     * For a waterfall rule, the order list of that ad type becomes the given order. The proxy's
     * live list is changed, so the next load uses it.
     */
    public void initWithRules(String adType, String rule, ArrayList order) {
        ArrayList<String> orderList = orderListOf(adType);
        if (orderList != null && RULE_WATERFALL.equals(rule)) {
            orderList.clear();
            orderList.addAll(order);
        }
    }

    /**
     * Applies the rule of each ad type the answer holds; an ad type it leaves out keeps its order.
     */
    public void parseRuleObject(JSONObject rules) throws JSONException {
        for (String adType : AD_TYPES) {
            if (rules.has(adType)) {
                JSONObject typeRule = rules.getJSONObject(adType);
                JSONArray orderArray = typeRule.getJSONArray("order");
                ArrayList<String> order = new ArrayList<>();
                for (int i = 0; i < orderArray.length(); i++) {
                    order.add(orderArray.getString(i));
                }
                initWithRules(adType, typeRule.getString("rule"), order);
            }
        }
    }

    private ArrayList<String> orderListOf(String adType) {
        R1AdProxy proxy = R1AdProxy.getInstance();
        if (R1MediationCallback.AD_STR_BANNER.equals(adType)) {
            return proxy.getBannerOrderList();
        } else if (R1MediationCallback.AD_STR_INTERSTITIAL.equals(adType)) {
            return proxy.getInterstitialOrderList();
        } else if (R1MediationCallback.AD_STR_OFFERWALL.equals(adType)) {
            return proxy.getOfferwallOrderList();
        } else if (R1MediationCallback.AD_STR_VIDEO.equals(adType)) {
            return proxy.getVideoOrderList();
        }
        return null;
    }
}
