/*
 * Contract for an ad's lifecycle: listener, placement loading, readiness, teardown.
 */
package com.fenreria.sdk.ads;

public interface AdController {

    void setListener(AdEventListener listener);

    void load(String placementId);

    boolean isReady();

    void destroy();

    void pause();
}
