/*
 * Holds a product's host addresses, owner and cid values, referer, web links and EPG days, read
 * from a JSON object. Each host is a pair: index 0 is returned when forceHls is true and index 1
 * otherwise. When a specific first host key is missing or empty, _initData falls back to the
 * general vms_host and vms_rtmfp_host, or, for record hosts, to the resolved VOD pair. equals and
 * empty compare all fields.
 */
package b00li.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductConfig {
    /**
     * Each host array has two slots. Slot 0 is the forceHls choice and slot 1 is the alternative.
     */
    private String[] _channelListHost = new String[2];
    private String[] _livePlayHost = new String[2];
    private String[] _vodPlayHost = new String[2];
    private String[] _recordPlayHost = new String[2];
    private String _liveOwnerId = "";
    private String _liveCid = "";
    private String _vodOwnerId = "";
    private String _vodCid = "";
    private String _referer = "";
    private String _purchaseLink = "";
    private String _website = "";
    private String _websiteName = "";
    private String _priceLink = "";

    private String _epgDays = "";

    /**
     * Sets every host slot to "", so equals and empty can call methods on each field without null
     * checks.
     */
    public ProductConfig() {
        _channelListHost[0] = "";
        _channelListHost[1] = "";
        _livePlayHost[0] = "";
        _livePlayHost[1] = "";
        _recordPlayHost[0] = "";
        _recordPlayHost[1] = "";
        _vodPlayHost[0] = "";
        _vodPlayHost[1] = "";
        _referer = "";

        _website = "";
        _websiteName = "";
        _priceLink = "";
        _purchaseLink = "";

        _epgDays = "";
    }

    /**
     * Throws JSONException if json is not a valid JSON object.
     */
    public ProductConfig(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        _initData(data);
    }

    public ProductConfig(JSONObject data) {
        _initData(data);
    }

    /**
     * Assigns every field on each call, so calling it again replaces the whole configuration.
     * Missing keys read as "".
     */
    public void _initData(JSONObject data) {
        String vmsHost = data.optString("vms_host", "");
        String vmsRtmfpHost = data.optString("vms_rtmfp_host", "");
        String vmsUid = data.optString("vms_uid", "");

        _channelListHost[0] = data.optString("vms_channel_list_host", "");
        // Both slots take the general values together. Any vms_channel_list_rtmfp_host is then
        // ignored, even if present.
        if (_channelListHost[0].isEmpty()) {
            _channelListHost[0] = vmsHost;
            _channelListHost[1] = vmsRtmfpHost;
        } else {
            _channelListHost[1] = data.optString("vms_channel_list_rtmfp_host", "");
        }
        _livePlayHost[0] = data.optString("vms_live_host", "");
        if (_livePlayHost[0].isEmpty()) {
            _livePlayHost[0] = vmsHost;
            _livePlayHost[1] = vmsRtmfpHost;
        } else {
            _livePlayHost[1] = data.optString("vms_live_rtmfp_host", "");
        }
        // An empty live uid falls back to vms_uid. The cid values have no fallback.
        _liveOwnerId = data.optString("vms_live_uid", "");
        if (_liveOwnerId.isEmpty()) {
            _liveOwnerId = vmsUid;
        }
        _liveCid = data.optString("vms_live_cid", "");
        _vodPlayHost[0] = data.optString("vms_vod_host", "");
        if (_vodPlayHost[0].isEmpty()) {
            _vodPlayHost[0] = vmsHost;
            _vodPlayHost[1] = vmsRtmfpHost;
        } else {
            _vodPlayHost[1] = data.optString("vms_vod_rtmfp_host", "");
            // If vms_vod_rtmfp_host is empty, the key vms_vod_rtmfp is tried as well.
            if (_vodPlayHost[1].isEmpty()) {
                _vodPlayHost[1] = data.optString("vms_vod_rtmfp", "");
            }
        }

        _vodOwnerId = data.optString("vms_vod_uid", "");
        if (_vodOwnerId.isEmpty()) {
            _vodOwnerId = vmsUid;
        }
        _vodCid = data.optString("vms_vod_cid", "");
        _recordPlayHost[0] = data.optString("vms_record_host", "");
        // This must run after the VOD pair is resolved, because an empty vms_record_host copies
        // both VOD slots, including their own fallbacks.
        if (_recordPlayHost[0].isEmpty()) {
            _recordPlayHost[0] = _vodPlayHost[0];
            _recordPlayHost[1] = _vodPlayHost[1];
        } else {
            _recordPlayHost[1] = data.optString("vms_record_rtmfp_host", "");
        }
        _referer = data.optString("vms_referer", "");

        _website = data.optString("website", "");
        _websiteName = data.optString("websiteName", "");
        _priceLink = data.optString("priceLink", "");
        _purchaseLink = data.optString("purchaseLink", "");
    
        _epgDays = data.optString("epg_days", "");
    }

    /**
     * For example, with vms_host "a", vms_rtmfp_host "b" and no vms_channel_list_host, true
     * returns "a" and false returns "b".
     */
    public String getChannelListHost(boolean forceHls) {
        return forceHls ? _channelListHost[0] : _channelListHost[1];
    }
    public String getLivePlayHost(boolean forceHls) {
        return forceHls ? _livePlayHost[0] : _livePlayHost[1];
    }
    public String getRecordPlayHost(boolean forceHls) {
        return forceHls ? _recordPlayHost[0] : _recordPlayHost[1];
    }
    public String getVodPlayHost(boolean forceHls) {
        return forceHls ? _vodPlayHost[0] : _vodPlayHost[1];
    }

    public String getLiveOwnerId() {
        return _liveOwnerId;
    }
    public String getLiveCid() {
        return _liveCid;
    }
    public String getVodOwnerId() {
        return _vodOwnerId;
    }
    public String getVodCid() {
        return _vodCid;
    }
    public String getReferer() {
        return _referer;
    }


    /**
     * Compares all fields by string equality. This overloads rather than overrides Object.equals,
     * so only calls with a ProductConfig-typed argument reach it. A null product throws.
     */
    public boolean equals(ProductConfig product) {
        return _channelListHost[0].equals(product._channelListHost[0]) && _channelListHost[1].equals(product._channelListHost[1])
            && _livePlayHost[0].equals(product._livePlayHost[0]) && _livePlayHost[1].equals(product._livePlayHost[1])
            && _recordPlayHost[0].equals(product._recordPlayHost[0]) && _recordPlayHost[1].equals(product._recordPlayHost[1])
            && _vodPlayHost[0].equals(product._vodPlayHost[0]) && _vodPlayHost[1].equals(product._vodPlayHost[1])
            && _liveOwnerId.equals(product._liveOwnerId) && _liveCid.equals(product._liveCid)
            && _vodOwnerId.equals(product._vodOwnerId) && _vodCid.equals(product._vodCid)
            && _referer.equals(product._referer)
            && _website.equals(product._website) && _websiteName.equals(product._websiteName)
            && _priceLink.equals(product._priceLink)
            && _purchaseLink.equals(product._purchaseLink)
            && _epgDays.equals(product._epgDays);
    }

    /**
     * True only when every field is "", as after the no-argument constructor or after parsing JSON
     * with none of the keys.
     */
    public boolean empty() {
        return _channelListHost[0].isEmpty() && _channelListHost[1].isEmpty()
            && _livePlayHost[0].isEmpty() && _livePlayHost[1].isEmpty()
            && _recordPlayHost[0].isEmpty() && _recordPlayHost[1].isEmpty()
            && _vodPlayHost[0].isEmpty() && _vodPlayHost[1].isEmpty()
            && _liveOwnerId.isEmpty() && _liveCid.isEmpty()
            && _vodOwnerId.isEmpty() && _vodCid.isEmpty()
            && _referer.isEmpty()
            && _website.isEmpty() && _websiteName.isEmpty()
            && _priceLink.isEmpty() && _purchaseLink.isEmpty()
            && _epgDays.isEmpty();
    }

    public String getWebsite() {
        return _website;
    }
    public String getWebsiteName() {
        return _websiteName;
    }
    public String getPriceLink() {
        return _priceLink;
    }
    public String getPurchaseLink() {
        return _purchaseLink;
    }
    public String getEPGDays() {
        return _epgDays;
    }
}
