/*
 * Keeps only upstream items that are instances of the given class and emits them typed as that
 * class, dropping all others.
 */
package com.calrorel.rxandroid.operator;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.annotations.NonNull;

public class CastFilter<U, D> implements ObservableTransformer<U, D> {

	private Class<D> mType;

	public CastFilter(Class<D> type) {
		mType = type;
	}

	@Override
	public ObservableSource<D> apply(@NonNull Observable<U> upstream) {
		return upstream.filter(o -> mType.isInstance(o)).cast(mType);
	}
}
