/*
 * Wraps an RxJava Disposable so it can be passed around as an Ad.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class ResponseAdapter implements Ad {

    private final Disposable delegate;

    public ResponseAdapter(Disposable delegate) {
        this.delegate = delegate;
    }
}
