/*
 * A base form screen: subclasses supply the layout, read their fields in prepareSend and react in
 * onSent. A tap on R.id.submit runs prepareSend on the main thread. A SendTask then disables the
 * button and calls the returned Callable in the background. Back on the main thread, it re-enables
 * the button and then runs onSent and finishes, shows the server's message, or shows the standard
 * error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.best.daily.devotional.R;

import java.util.concurrent.Callable;

import app.core.api.ApiResponse.ApiResult;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.forum.ForumTopicFragment;

/**
 * A form that goes to the forum server of the module ARG_MODULE_ID when its submit button is
 * tapped. When the server accepts it the screen closes; a refusal shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    protected abstract int getLayoutId();

    /**
     * Reads the form on the main thread and returns the call that sends it, which runs in the
     * background.
     */
    protected abstract Callable<ApiResult<?>> prepareSend();

    /** Runs after the server accepted the form, before the screen closes. */
    protected abstract void onSent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module 0.
        moduleId = getIntent().getLongExtra(ForumTopicFragment.ARG_MODULE_ID, 0);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepareSend runs here on the main thread, so it may read views; only the
                // Callable it returns goes to the background.
                new SendTask(prepareSend()).execute();
            }
        });
    }

    /**
     * The id must name an EditText in the layout, or the cast fails.
     */
    protected String text(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString();
    }

    private class SendTask extends BackgroundTask<Void, Void, ApiResult<?>> {
        private final Callable<ApiResult<?>> send;

        SendTask(Callable<ApiResult<?>> send) {
            this.send = send;
        }

        @Override
        public void onPreExecute() {
            // Disabled while sending, so a second tap cannot start a duplicate send.
            findViewById(R.id.submit).setEnabled(false);
        }

        @Override
        public ApiResult<?> doInBackground(Void... params) {
            try {
                return send.call();
            } catch (Exception ex) {
                // Any exception is logged and turned into null, which onPostExecute treats like a
                // reply without a message.
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<?> result) {
            // Re-enabled on every outcome, so a refused or failed form can be edited and sent
            // again.
            findViewById(R.id.submit).setEnabled(true);
            if (result != null && result.success) {
                onSent();
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
