package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

/**
 * Callback wrapper, forwarding cancellation to the wrapped handle
 */

class DelegateCallback implements Cancellable {

    private Disposable delegate;

    public DelegateCallback(Disposable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void cancel() {
        delegate.dispose();
    }
}
