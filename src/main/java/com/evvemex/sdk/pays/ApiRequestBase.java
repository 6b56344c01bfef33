/*
 * Shared base for classes that call the SDK's HTTP API. It holds the API client, two schedulers, a
 * logger and an error handler, and gives subclasses helpers that run calls on one scheduler and
 * deliver results on the other. It also picks the accent color for screens the SDK launches.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.pays.entity.DisplayEntity;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import retrofit2.Response;

abstract class ApiRequestBase {

    final EmlApi api;
    final Scheduler subscribeScheduler;
    final Scheduler observeScheduler;
    final EmlLogger logger;
    private final EmlApiErrorHandler errorHandler;

    ApiRequestBase(
            EmlApi api,
            Scheduler subscribeScheduler,
            Scheduler observeScheduler,
            EmlApiErrorHandler errorHandler,
            EmlLogger logger) {
        this.api = api;
        this.subscribeScheduler = subscribeScheduler;
        this.observeScheduler = observeScheduler;
        this.errorHandler = errorHandler;
        this.logger = logger;
    }

    /**
     * Runs the call on subscribeScheduler and delivers on observeScheduler. errorHandler sees each
     * Response before its body is unwrapped, and the M extends T bound lets a call typed to a
     * subtype return its supertype. A null body ends the Single with an error, since RxJava 2 map
     * rejects nulls.
     */
    final <T, M extends T> Single<T> processResponse(Single<Response<M>> api) {
        return api.subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .doOnSuccess(errorHandler::handleResponseError)
                .map(Response::body);
    }

    final Completable applySchedulers(Completable completable) {
        return completable.subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler);
    }

    @ColorInt
    final int resolveAccentColor(@Nullable DisplayEntity customization, @NonNull Activity activity) {
        // Precedence: an explicit color int wins, then a color resource, then the accent from the
        // activity theme.
        if (customization != null) {
            if (customization.getAccentColor() != null) {
                return customization.getAccentColor();
            }
            if (customization.getAccentColorRes() != null) {
                return ContextCompat.getColor(activity, customization.getAccentColorRes());
            }
        }
        return defaultAccentColor(activity);
    }

    @ColorInt
    private Integer defaultAccentColor(@NonNull Activity activity) {
        // From Lollipop up the framework colorAccent attribute is read, below it the library's
        // own; a theme without it yields emlDefaultAccentColor.
        int accentAttr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorAccent : R.attr.colorAccent;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { accentAttr });
        @ColorInt int color = a.getColor(0, ContextCompat.getColor(activity, R.color.emlDefaultAccentColor));
        // The TypedArray must be recycled once the color is read.
        a.recycle();
        return color;
    }
}
