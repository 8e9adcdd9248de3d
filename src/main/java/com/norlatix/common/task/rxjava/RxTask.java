package com.norlatix.common.task.rxjava;

import com.norlatix.common.exception.PaymentException;

import rx.Observable;
import rx.Subscriber;

/** A piece of work as an observable's source: it fills a new result, or ends in an error. */
public abstract class RxTask<R> implements Observable.OnSubscribe<R> {
    private final Class<R> mResultClass;

    public RxTask(Class<R> resultClass) {
        mResultClass = resultClass;
    }

    @Override
    public void call(Subscriber<? super R> subscriber) {
        R result;
        try {
            // A fresh result object for every subscription, so subscribers never share one; R
            // needs a no-argument constructor it can reach, or this throws IllegalStateException.
            result = mResultClass.newInstance();
            doLoad(result);
        } catch (PaymentException e) {
            // A load failure ends the stream with onError alone, with no onNext.
            subscriber.onError(e);
            return;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        subscriber.onNext(result);
        subscriber.onCompleted();
    }

    protected abstract void doLoad(R result) throws PaymentException;
}
