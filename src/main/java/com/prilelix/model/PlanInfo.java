/*
 * Holds one subscription plan parsed from a JSON object, with name, price, original price and
 * discount each wrapped as a LanguageText.
 */
package com.prilelix.model;

import b00li.tv.LanguageText;

import org.json.JSONObject;

public class PlanInfo {
    private LanguageText _name;
    private LanguageText _price;
    private LanguageText _originalPrice;
    private LanguageText _discount;

    /**
     * Package-private, so plans are built from inside this package; opt returns null for absent
     * keys, and that null is passed to LanguageText as is.
     */
    PlanInfo(JSONObject json) {
        _name = new LanguageText(json.opt("name"));
        _price = new LanguageText(json.opt("price"));
        _originalPrice = new LanguageText(json.opt("originalPrice"));
        _discount = new LanguageText(json.opt("discount"));
    }

    public LanguageText getName() {
        return _name;
    }

    public LanguageText getPrice() {
        return _price;
    }

    public LanguageText getOriginalPrice() {
        return _originalPrice;
    }

    public LanguageText getDiscount() {
        return _discount;
    }
}
