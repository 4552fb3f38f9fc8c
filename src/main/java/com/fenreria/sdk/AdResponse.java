/*
 * Read-only holder for an ad response; nothing in this class assigns its two fields, so either may
 * be null.
 */
package com.fenreria.sdk;

import java.util.List;

/**
 * Ad response
 */
public class AdResponse {

    private AdSessionState adInfo;
    private List<ExpiringWordList> adList;

    public AdSessionState getAdInfo() {
        return adInfo;
    }

    public List<ExpiringWordList> getAdList() {
        return adList;
    }
}
