/*
 * Describes one reward-video click test as a request whose fields Gson serializes under the
 * annotated names. The BaseRequest overrides tag it with a fixed module and event name.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClickTest extends BaseRequest {

    @SerializedName("area")
    private String area;
    @SerializedName("source")
    private String source;
    @SerializedName("seconds")
    private long seconds;
    @SerializedName("cri")
    private String cri;
    @SerializedName("sid")
    private String sid;
    @SerializedName("place")
    private String place;

    /**
     * @param expectation one of "expected", "non-expected".
     */
    public RewardVideoClickTest(Expectation expectation, String source, long seconds, String cri, String place,
                                String sid) {
        // expectation must be non-null. Its label is what gets sent as area; for example,
        // NON_EXPECTED becomes "non-expected".
        area = expectation.label;
        this.source = source;
        this.seconds = seconds;
        this.cri = cri;
        this.place = place;
        this.sid = sid;
    }


    /**
     * This constant module name pairs with the event name below.
     */
    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoClickTest";
    }

    /**
     * Maps each outcome to the exact string stored in area.
     */
    public enum Expectation {
        EXPECTED("expected"),
        NON_EXPECTED("non-expected");

        private String label;

        Expectation(String label) {
            this.label = label;
        }
    }
}
