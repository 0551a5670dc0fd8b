package com.prilelix.model;

import b00li.tv.LanguageText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The price list of ProductConfig.getPriceLink():
// {"discountPoster": url, "trialMsg": LT, "vipMsg": LT, "plans": [{"name": LT, "price": LT, "originalPrice": LT, "discount": LT}]}
// where LT is a plain string or {"English": "...", "Japanese": "..."} (LanguageText).
public class VIPInfo {
    private String _discountPoster;
    private LanguageText _trialMsg;
    private LanguageText _vipMsg;
    private List<PlanInfo> _plans;

    public void parse(JSONObject json) {
        _discountPoster = json.optString("discountPoster", "");
        _trialMsg = new LanguageText(json.opt("trialMsg"));
        _vipMsg = new LanguageText(json.opt("vipMsg"));
        _plans = new ArrayList<PlanInfo>();
        JSONArray plans = json.optJSONArray("plans");
        if (plans == null) return;
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan != null) _plans.add(new PlanInfo(plan));
        }
    }

    public String getDiscountPoster() {
        return _discountPoster;
    }

    public LanguageText getTrialMsg() {
        return _trialMsg;
    }

    public LanguageText getVIPMsg() {
        return _vipMsg;
    }

    public List<PlanInfo> getPlans() {
        return _plans;
    }
}
