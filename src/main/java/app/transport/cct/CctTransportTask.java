/*
 * One class serves as the callback for several unrelated operations, and the constructor that
 * builds it fixes which one runs. Through apply it either posts a gzipped JSON batch over HTTP and
 * turns the reply into a response, or groups database cursor rows into sets in a caller's map.
 * Through flush it runs a store call or query, or hands every stored context to a scheduler.
 * Through then it deletes an uploaded report file or counts down a latch, and through onChanged
 * and onComplete it fills a screen or stores a component. No state is shared between instances
 * beyond the target object each one holds.
 */
package app.transport.cct;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.lifecycle.Observer;

import checks.NullChecks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;
import com.google.firebase.encoders.EncodingException;
import com.midadex.bytes.app.NetApplication;
import com.midadex.bytes.data.NetItem;
import com.midadex.bytes.ui.SuccessActivity;

import component.Component;
import component.ComponentHolder;

import encoding.PayloadFormat;

import events.EventDispatcher;

import inject.Deferred;
import inject.Provider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import logging.Logging;

import persistence.EventStore;
import persistence.StoreCall;
import persistence.StoreQuery;
import persistence.StoreTransaction;

import reports.ReportUploader;

import response.BatchResponse;

import retries.Retries;

import runtime.TransportContext;

import scheduling.ContextScheduler;

/**
 * One callback type for several operations; {@code kind}, fixed by the constructor used,
 * selects which operation runs on {@code target}.
 */
public final class CctTransportTask implements Retries.Function, EventStore.Producer, EventStore.Operation, Deferred.Handler, Continuation, Observer, EventDispatcher.Callback {
    /**
     * Kinds 0 and 6 run through apply, 1, 2 and 3 through flush, 8 and 9 through then, 7 through
     * onComplete and 10 through onChanged. Any other value reaches the default branch of whichever method
     * is called.
     */
    public final int kind;
    /**
     * Holds the object given to the constructor; each branch casts it to the type that constructor
     * took, so a method is only meaningful on a task whose kind selects one of its branches.
     */
    public final Object target;

    /**
     * Both branches run inside one try, so any throwable, checked I/O errors included, leaves
     * through rethrow unchanged rather than being wrapped.
     */
    @Override
    public final Object apply(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    // Sends the gzipped JSON request and maps the reply to a response.
                    TransportBackend backend = (TransportBackend) this.target;
                    TransportBackend.HttpRequest request = (TransportBackend.HttpRequest) obj;
                    // Fails before any connection is opened if the task was built with a null
                    // backend.
                    Objects.requireNonNull(backend);
                    Logging.d("CctTransportBackend", "Making request to: %s", request.url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) request.url.openConnection();
                    // The connect timeout is fixed at 30000 ms, while the read timeout comes from
                    // the backend.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(backend.readTimeout);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed here, so a 301, 302 or 307 is handed back to the
                    // caller with its Location instead of being re-posted automatically.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.0"));
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    // The API key header is sent only when the request carries a key.
                    if (request.apiKey != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", request.apiKey);
                    }
                    // The nested blocks close the gzip stream and then the raw output stream,
                    // attaching any close failure as suppressed so that the first error is the one
                    // thrown.
                    try {
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            OutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                            try {
                                backend.encoder.encode(request.body, new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)));
                            } catch (Throwable th3) {
                                try {
                                    gZIPOutputStream.close();
                                } catch (Throwable th4) {
                                    th3.addSuppressed(th4);
                                }
                                throw th3;
                            }
                            // Closing the gzip stream writes its trailer, which must happen before
                            // the response code is read, or the server receives an incomplete
                            // body.
                            gZIPOutputStream.close();
                        } catch (Throwable th) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (ConnectException | UnknownHostException e) {
                        Logging.d("CctTransportBackend");
                        return new TransportBackend.HttpResponse(500, null, 0L);
                    } catch (EncodingException | IOException e) {
                        Logging.d("CctTransportBackend");
                        return new TransportBackend.HttpResponse(400, null, 0L);
                    }
                    // Reading the response code waits for the server's reply to the body just
                    // written.
                    int responseCode = httpURLConnection.getResponseCode();
                    Logging.d("CctTransportBackend");
                    httpURLConnection.getHeaderField("Content-Type");
                    Logging.d("CctTransportBackend");
                    httpURLConnection.getHeaderField("Content-Encoding");
                    Logging.d("CctTransportBackend");
                    // For example, a 307 yields code 307, the Location header parsed as a URL, and
                    // a zero delay; a malformed Location throws and reaches rethrow.
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        return new TransportBackend.HttpResponse(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
                    }
                    // Any other non-200 code is returned with no URL and a zero delay, and the
                    // body is never read.
                    if (responseCode != 200) {
                        return new TransportBackend.HttpResponse(responseCode, null, 0L);
                    }
                    // Only a 200 reply is parsed; the body is unzipped only when the server
                    // declares gzip encoding, otherwise it is read as sent.
                    try (InputStream inputStream = httpURLConnection.getInputStream()) {
                        InputStream responseStream;
                        if ("gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))) {
                            responseStream = new GZIPInputStream(inputStream);
                        } else {
                            responseStream = inputStream;
                        }
                        TransportBackend.HttpResponse response;
                        try {
                            // The only value kept from the parsed batch reply is its next request
                            // delay.
                            response = new TransportBackend.HttpResponse(responseCode, null, BatchResponse.fromJson(new BufferedReader(new InputStreamReader(responseStream))).nextRequestDelay);
                        } catch (Throwable th) {
                            if (responseStream != null) {
                                try {
                                    responseStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                            throw th;
                        }
                        if (responseStream != null) {
                            responseStream.close();
                        }
                        return response;
                    }
                default:
                    // Groups the cursor rows into sets keyed by the id in column 0.
                    Map map = (Map) this.target;
                    Cursor cursor = (Cursor) obj;
                    PayloadFormat format = EventStore.DEFAULT_FORMAT;
                    // Each row adds one entry to the set under its id, so rows with ids 7, 7 and 9
                    // leave the map with a set for 7 holding two entries and a set for 9 holding
                    // one.
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        Set set = (Set) map.get(id);
                        if (set == null) {
                            set = new HashSet();
                            map.put(id, set);
                        }
                        set.add(new EventStore.Entry(cursor.getString(1), cursor.getString(2), null));
                    }
                    // The result reaches the caller only through the map passed to the
                    // constructor.
                    return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Kind 1 runs the store call and kind 2 the store query, returning their results; every other
     * kind takes the scheduling branch and returns null.
     */
    @Override
    public final Object flush() {
        switch (this.kind) {
            case 1:
                return ((StoreCall) this.target).call();
            case 2:
                return ((StoreQuery) this.target).query();
            default:
                ContextScheduler contextScheduler = (ContextScheduler) this.target;
                // Every context loaded from the store is scheduled with 1 as the second argument;
                // an empty store schedules nothing.
                for (TransportContext context : contextScheduler.store.loadContexts()) {
                    contextScheduler.scheduler.schedule(context, 1);
                }
                return null;
        }
    }

    /**
     * Shows the item's IP code and list name on the activity, then loads the flag picture for its
     * country.
     */
    @Override
    public final void onChanged(Object obj) {
        SuccessActivity successActivity = (SuccessActivity) this.target;
        NetItem netItem = (NetItem) obj;
        NullChecks.requireParameter(successActivity, "this$0");
        successActivity.binding().ipText.setText(netItem.getIpCode());
        successActivity.binding().listNameText.setText(netItem.getListName());
        // A null country would throw a NullPointerException on the upper-casing below, before any
        // flag lookup.
        String country = netItem.getCountry();
        Locale locale = Locale.ROOT;
        NullChecks.requireValue(locale, "ROOT");
        // Upper-casing ignores the device locale. For example, "us" becomes "US", and the asset
        // looked up is country/US.webp.
        String upperCase = country.toUpperCase(locale);
        NullChecks.requireValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
        NullChecks.requireParameter(upperCase, "fileName");
        // The assets come from the application instance, not from the activity.
        AssetManager assets = NetApplication.instance().getResources().getAssets();
        // The country flag is bundled as an asset; a missing file leaves the image unchanged.
        Bitmap imageBitmap;
        try {
            InputStream stream = assets.open("country/" + upperCase + ".webp");
            NullChecks.requireValue(stream, "am.open(\"country/$fileName.webp\")");
            // A file that cannot be decoded makes decodeStream return null, which also leaves the
            // current flag in place.
            imageBitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            imageBitmap = null;
        }
        if (imageBitmap != null) {
            successActivity.binding().flagImage.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Stores the component made by the provider in the holder's reference once the deferred value
     * is available.
     */
    @Override
    public final void onComplete(Provider provider) {
        ((ComponentHolder) this.target).reference.set((Component) provider.get());
    }

    /**
     * For kind 8 it returns TRUE when the upload task succeeded and FALSE otherwise; every other
     * kind counts down the latch and returns null.
     */
    @Override
    public final Object then(Task task) {
        boolean success;
        switch (this.kind) {
            case 8:
                ReportUploader uploader = (ReportUploader) this.target;
                Objects.requireNonNull(uploader);
                // The report file is deleted only after a successful upload, so a failed one
                // leaves it on disk; the result of delete is not checked.
                if (task.isSuccessful()) {
                    CrashlyticsReportWithSessionId result = (CrashlyticsReportWithSessionId) task.getResult();
                    result.getSessionId();
                    File file = result.getReportFile();
                    file.delete();
                    file.getPath();
                    success = true;
                } else {
                    task.getException();
                    success = false;
                }
                return Boolean.valueOf(success);
            default:
                CountDownLatch countDownLatch = (CountDownLatch) this.target;
                // Each call lowers the count by one, and threads waiting on the latch are released
                // once it reaches zero.
                countDownLatch.countDown();
                return null;
        }
    }

    /**
     * Kind 3 is served by the scheduling branch of flush.
     */
    public CctTransportTask(ContextScheduler contextScheduler) {
        this.kind = 3;
        this.target = contextScheduler;
    }

    public CctTransportTask(SQLiteDatabase database) {
        this.kind = 5;
        this.target = database;
    }

    public CctTransportTask(StoreQuery query) {
        this.kind = 2;
        this.target = query;
    }

    public CctTransportTask(StoreCall call) {
        this.kind = 1;
        this.target = call;
    }

    public CctTransportTask(StoreTransaction transaction) {
        this.kind = 4;
        this.target = transaction;
    }

    public CctTransportTask(SuccessActivity successActivity) {
        this.kind = 10;
        this.target = successActivity;
    }

    public CctTransportTask(EventDispatcher dispatcher) {
        this.kind = 11;
        this.target = dispatcher;
    }

    /**
     * Kind 6 fills this map through the default branch of apply.
     */
    public CctTransportTask(Map map) {
        this.kind = 6;
        this.target = map;
    }

    /**
     * Kind 9 is served by the default branch of then.
     */
    public CctTransportTask(CountDownLatch countDownLatch) {
        this.kind = 9;
        this.target = countDownLatch;
    }

    public CctTransportTask(ComponentHolder holder) {
        this.kind = 7;
        this.target = holder;
    }

    /**
     * Kind 0 selects the HTTP branch of apply.
     */
    public CctTransportTask(TransportBackend backend) {
        this.kind = 0;
        this.target = backend;
    }

    /**
     * Kind 8 selects the report cleanup branch of then.
     */
    public CctTransportTask(ReportUploader uploader) {
        this.kind = 8;
        this.target = uploader;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site and the cast is erased, so nothing
        // is checked at runtime and the original throwable propagates; the declared return type
        // lets callers write throw rethrow(...) so the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
