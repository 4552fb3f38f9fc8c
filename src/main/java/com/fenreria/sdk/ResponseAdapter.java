package com.fenreria.sdk;

import vendor.ads.base.AdDelegate;

class ResponseAdapter implements Ad {

    private final AdDelegate delegate;

    public ResponseAdapter(AdDelegate delegate) {
        this.delegate = delegate;
    }
}
