/*
 * Base screen for the SDK's payment flows. onCreate secures the window, inflates the subclass
 * layout, reads the launch extras, and wires the close button and the accent-tinted loader.
 * Subclasses supply the layout and finishFlow, which the close button and back press reach through
 * onCloseClicked. Rx work added through addDisposable is disposed in onDestroy, together with
 * PaysResourceCleaner.release().
 */
package com.evvemex.sdk.pays;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.pays.utils.PaysResourceCleaner;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

abstract class PaymentActivity extends AppCompatActivity {
    protected String companyId;
    protected String externalAccountId;
    protected String processor;
    protected int accentColor;
    /**
     * Read in onCreate when extras are missing, so setLogger must run before that point.
     */
    protected EmlLogger logger;

    private ProgressBar loaderView;
    private CompositeDisposable disposables;

    /**
     * Missing keys give null strings and an accentColor of 0.
     */
    protected void readArguments(Bundle extras) {
        companyId = extras.getString("cid");
        externalAccountId = extras.getString("eaid");
        processor = extras.getString("processor");
        accentColor = extras.getInt("accentColor");
    }

    protected void hideLoader() {
        if (loaderView != null) {
            loaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after setContentView and readArguments; loaderView must exist in the layout, while the
     * close button is optional.
     */
    protected void setupViews() {
        final View closeView = findViewById(R.id.closeButton);
        if (closeView != null) {
            closeView.setOnClickListener(v -> onCloseClicked());
        }

        loaderView = findViewById(R.id.loaderView);

        // Before Lollipop the drawable is wrapped to apply the tint; later versions use an SRC_IN
        // color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = loaderView.getIndeterminateDrawable();
            progressDrawable = DrawableCompat.wrap(progressDrawable);

            DrawableCompat.setTint(
                    progressDrawable,
                    accentColor
            );

            progressDrawable = DrawableCompat.unwrap(progressDrawable);
            loaderView.setIndeterminateDrawable(progressDrawable);
        } else {
            loaderView.getIndeterminateDrawable().setColorFilter(
                    accentColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    protected void onCloseClicked() {
        finishFlow();
    }

    protected void showLoader() {
        if (loaderView != null) {
            loaderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, then the flow is finished through onCloseClicked.
        onCloseClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(getLayoutId());

        final Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            logger.e("No extras passed to " + getClass().getSimpleName());
            // Returns before disposables exist, so addDisposable must not be called after this
            // path.
            finish();
            return;
        }

        disposables = new CompositeDisposable();

        readArguments(arguments);
        // readArguments comes first because setupViews tints with accentColor.
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PaysResourceCleaner.release();

        // not created when the activity was finished for missing extras
        if (disposables != null) {
            disposables.dispose();
        }
        loaderView = null;
    }

    protected void addDisposable(Disposable disposable) {
        // Only valid after onCreate has passed the extras check.
        disposables.add(disposable);
    }

    protected void setLogger(EmlLogger logger) {
        this.logger = logger;
    }

    protected void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        final Window rootWindow = getWindow();

        if (imm != null && rootWindow != null) {
            // The decor view supplies the window token, so the keyboard hides whichever view has
            // focus.
            final View focusedView = rootWindow.peekDecorView();
            if (focusedView != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    abstract void finishFlow();

    abstract int getLayoutId();
}
