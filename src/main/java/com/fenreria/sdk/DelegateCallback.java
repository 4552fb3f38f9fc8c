package com.fenreria.sdk;

/**
 * Callback wrapper, forwarding cancellation to the wrapped handle
 */

class DelegateCallback implements Cancellable {

    private a.a.b.b_2 delegate;

    public DelegateCallback(a.a.b.b_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void cancel() {
        delegate.a();
    }
}
