/*
 * Runs a device-authorization sign-in on a car screen. A background thread asks for a device code,
 * and the screen then shows the user code, the verification address and a QR code for the full
 * verification URI. The same thread then waits for authorization. Every result is posted back to
 * the main thread, which updates the phase fields and calls invalidate so onGetTemplate redraws.
 * Success shows a toast and pops the screen. A failure moves to an ERROR phase with a Retry action
 * that runs startFlow again. Destroying the screen sets the shared cancelled flag, which is passed
 * into the wait.
 */
package eu.alvitra.app.car;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Device-authorization sign-in for the car: user code + QR; on success this
 *  screen pops itself. */
public final class CarSignInScreen extends Screen {

    private static final String TAG = "AlvitraCar";
    private static final int QR_SIZE = 480;

    /**
     * The phase decides which layout onGetTemplate builds.
     */
    private enum Phase { STARTING, WAITING, ERROR }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CarAuth auth;
    /**
     * This flag is shared with awaitAuthorization so the wait can tell that the screen is gone.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * These fields are written from posted main-thread tasks and from startFlow, and read in
     * onGetTemplate.
     */
    private volatile Phase phase = Phase.STARTING;
    private volatile String userCode;
    private volatile String verificationUri;
    private volatile CarIcon qr;
    private volatile String errorMsg;

    public CarSignInScreen(CarContext carContext) {
        super(carContext);
        this.auth = new CarAuth(carContext);
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onDestroy(LifecycleOwner owner) {
                cancelled.set(true);
            }
        });
        // The flow starts as soon as the screen is built, so the first template already shows
        // "Preparing sign-in…".
        startFlow();
    }

    private void startFlow() {
        phase = Phase.STARTING;
        errorMsg = null;
        // The flag is cleared so that a Retry flow is not treated as already cancelled.
        cancelled.set(false);
        invalidate();
        // Starting device auth and waiting for authorization both block, so they run off the main
        // thread.
        new Thread(() -> {
            final DeviceAuthClient.DeviceCode dc;
            try {
                dc = auth.startDeviceAuth();
            } catch (Exception e) {
                CarLog.w(TAG, "device auth start failed: " + e.getMessage());
                fail("Could not start sign-in. Try again.");
                return;
            }
            // The QR is rendered on the worker thread. If rendering fails, qrIcon is null and the
            // WAITING pane shows only the code and the address.
            CarIcon qrIcon = buildQr(dc.verificationUriComplete);
            main.post(() -> {
                userCode = dc.userCode;
                verificationUri = dc.verificationUri;
                qr = qrIcon;
                phase = Phase.WAITING;
                invalidate();
            });
            // This call blocks until there is an outcome. The cancelled flag is passed so the wait
            // can see when the screen is destroyed.
            CarAuth.AuthOutcome outcome = auth.awaitAuthorization(dc, cancelled);
            main.post(() -> {
                // SUCCESS pops the screen, and EXPIRED, DENIED and ERROR each set their own
                // message. Any other outcome leaves the screen as it is.
                switch (outcome) {
                    case SUCCESS:
                        CarToast.makeText(getCarContext(), "Signed in", CarToast.LENGTH_LONG).show();
                        getScreenManager().pop();
                        break;
                    case EXPIRED:
                        phase = Phase.ERROR;
                        errorMsg = "The code expired. Try again.";
                        invalidate();
                        break;
                    case DENIED:
                        phase = Phase.ERROR;
                        errorMsg = "Sign-in was declined.";
                        invalidate();
                        break;
                    case ERROR:
                        phase = Phase.ERROR;
                        errorMsg = "Sign-in failed. Try again.";
                        invalidate();
                        break;
                    default:
                        break;
                }
            });
        }, "alvitra-car-device-auth").start();
    }

    /**
     * This is used when the device code request throws, before any code has been shown.
     */
    private void fail(String msg) {
        main.post(() -> {
            phase = Phase.ERROR;
            errorMsg = msg;
            invalidate();
        });
    }

    @Override
    public Template onGetTemplate() {
        Pane.Builder pane = new Pane.Builder();
        switch (phase) {
            case STARTING:
                pane.addRow(new Row.Builder().setTitle("Preparing sign-in…").build());
                break;
            case ERROR:
                pane.addRow(new Row.Builder()
                        .setTitle("Sign-in failed")
                        .addText(errorMsg != null ? errorMsg : "Try again.")
                        .build());
                // Retry resets the phase to STARTING and starts a new worker thread.
                pane.addAction(new Action.Builder()
                        .setTitle("Retry")
                        .setOnClickListener(this::startFlow)
                        .build());
                break;
            case WAITING:
            default:
                Row.Builder code = new Row.Builder()
                        .setTitle(userCode != null ? userCode : "—")
                        .addText("Scan the QR code with your phone, or open:")
                        .addText(verificationUri != null ? verificationUri : "");
                pane.addRow(code.build());
                // The pane image is only set once a QR bitmap exists.
                if (qr != null) pane.setImage(qr);
                break;
        }
        return new PaneTemplate.Builder(pane.build())
                .setTitle("Sign in to Alvitra")
                .setHeaderAction(Action.BACK)
                .build();
    }

    /**
     * Encodes the text as a 480×480 QR code with a one-module margin, UTF-8 text and level-M error
     * correction. Each set module becomes an opaque black pixel and every other module an opaque
     * white pixel, and the pixels are copied into an ARGB_8888 bitmap. Any exception is logged and
     * returns null.
     */
    private CarIcon buildQr(String text) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix matrix = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int off = y * w;
                for (int x = 0; x < w; x++) pixels[off + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return new CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build();
        } catch (Exception e) {
            CarLog.w(TAG, "QR render failed: " + e.getMessage());
            return null;
        }
    }
}
